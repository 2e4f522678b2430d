// Stands in for the shop's backend: the mall API at /api/<getterName>, the html pages, the share page and images,
// its SMS gateway (sms-outbox.txt);
// and, at /wx/, for the three calls of WeChat's sign-in web API that the app makes (a plain stand-in of a sign-in service).
'use strict';
const http = require('http');
const url = require('url');
const querystring = require('querystring');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');

const PORT = parseInt(process.env.PORT || '8090', 10);
// All state lives in memory, starting from the seed; "{base}" in strings becomes http://<host>/ on output.
const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
db.codes = {}; db.wxtokens = {}; db.wxrefresh = {}; db.visits = []; db.messages = []; db.payments = []; db.uploads = {}; db.shows = [];
db.carts = db.carts || {}; db.collections = db.collections || {}; db.comments = db.comments || [];

// Order status text (what the app shows and compares) by the numeric code the list tabs filter on.
const STATUS = { '1': '待付款', '2': '已付款', '7': '已发货', '3': '已收货', '4': '正在退货', '5': '退货成功', '6': '已完成', '8': '已取消' };
const CODE_OF = {}; Object.keys(STATUS).forEach(k => { CODE_OF[STATUS[k]] = k; });
const PAID = ['已付款', '已发货', '已收货', '正在退货', '退货成功', '已完成'];
const MOBILE_RE = /^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(14[57]))\d{8}$/;
const IM_SECRET = 'ckys-im-stand-in';
// Stands in for the SMS gateway: each code "sent" is a line "<number> <code>" here, never in the HTTP reply.
const SMS_OUTBOX = path.join(__dirname, 'sms-outbox.txt');
fs.writeFileSync(SMS_OUTBOX, '');

// ---- helpers ----
const pad = n => String(n).padStart(2, '0');
const now = () => { const d = new Date(); return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds()); };
const cents = s => Math.round(parseFloat(s || '0') * 100) || 0;
const money = c => (c / 100).toFixed(2);
const nextId = list => String(list.reduce((m, x) => Math.max(m, parseInt(x.id, 10) || 0), 0) + 1);
const ids = s => String(s || '').split(',').map(x => x.trim()).filter(Boolean);
const ok = o => Object.assign({ code: '200' }, o || {});
const err = (code, msg) => ({ code: code, msg: msg, codeinfo: msg });
const userBy = openid => openid ? db.users.find(u => u.appopenid === openid) : undefined;
const goodsBy = id => db.goods.find(g => g.itemid === id);
const orderBy = id => db.orders.find(o => o.id === id && !o.deleted);
const esc = s => String(s == null ? '' : s).replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
const NOUSER = err('401', '请先登录');

function page(p) { // 1-based inclusive startindex/endindex, pages of 10 by default
	const s = parseInt(p.startindex, 10) || 1;
	const e = parseInt(p.endindex, 10) || s + 9;
	return list => list.slice(s - 1, Math.max(s - 1, e));
}
function buyable(g) {
	if (g.isup !== 'true') return '已下架';
	if (g.islimit === '1') return '尚未开售';
	if (g.islimit !== '0' || (parseInt(g.libcnt, 10) || 0) <= 0) return '已售罄';
	return '';
}

// ---- entity output ----
function goodsOut(g, u) {
	const col = u ? (db.collections[u.id] || []) : [];
	return {
		itemid: g.itemid, path1: g.path1, name: g.name, spec: g.spec, salesprice: g.salesprice, costprice: g.costprice,
		sales: g.sales, fine: g.fine, isvip: u && u.ckid !== '0' ? 'true' : 'false', libcnt: String(g.libcnt), itemtype: g.itemtype,
		itemtypename: g.itemtypename, commentnum: String(g.commentnum), description: g.description, isup: g.isup,
		iscollection: col.indexOf(g.itemid) >= 0 ? 'true' : 'false', islimit: g.islimit, path: g.path, time: g.time
	};
}
function orderTotals(o) {
	let c = cents(o.transfee), n = 0;
	o.itemlist.forEach(l => { c += cents(l.price) * (parseInt(l.count, 10) || 0); n += parseInt(l.count, 10) || 0; });
	return { ordermoney: money(c), ordernumber: String(n) };
}
function orderOut(o) {
	const t = orderTotals(o);
	return {
		id: o.id, no: o.no, orderstatus: o.orderstatus, ordertime: o.ordertime, paytime: o.paytime, shiptime: o.shiptime,
		confirmtime: o.confirmtime, transname: o.transname, transfee: o.transfee, transno: o.transno,
		ordermoney: t.ordermoney, ordernumber: t.ordernumber, getteraddress: o.getteraddress, gettername: o.gettername,
		gettermobile: o.gettermobile, iscomment: o.iscomment,
		itemlist: o.itemlist.map(l => ({ itemid: l.itemid, name: l.name, price: l.price, count: l.count, spec: l.spec, path: l.path, status: l.status, iscomment: l.iscomment }))
	};
}
const addrOut = a => ({ id: a.id, name: a.name, mobile: a.mobile, area: a.area, address: a.address, isdefault: a.isdefault });
const adOut = a => ({ id: a.id, itemid: a.itemid, link: a.link, path: a.path, limitnum: a.limitnum, join: a.join, activityid: a.activityid });
function setState(o, st) { o.orderstatus = st; o.itemlist.forEach(l => { l.status = st; }); }

function findOrCreateUser(mobile) {
	let u = db.users.find(x => x.mobile === mobile);
	if (!u) {
		u = { id: nextId(db.users), appopenid: 'tk_' + crypto.randomBytes(12).toString('hex'), mobile: mobile, unionid: '', wx_openid: '',
			smallname: '', head: '', realname: '', sex: '', birthdate: '', ckid: '0', deviceid: '', ver: '', integral: '0' };
		db.users.push(u);
	}
	return u;
}

// Builds a new order (state 待付款) from [{g, count}] and reserves stock; answers the order or an error reply.
function makeOrder(u, addr, lines, activityid) {
	for (const l of lines) {
		if (!l.g) return err('404', '商品不存在');
		const why = buyable(l.g);
		if (why) return err('400', l.g.name + why);
		if (l.count > parseInt(l.g.libcnt, 10)) return err('400', l.g.name + '库存不足');
	}
	const id = nextId(db.orders), t = now();
	const o = {
		id: id, no: 'CK' + t.slice(0, 10).replace(/-/g, '') + id, user: u.id, orderstatus: '待付款', ordertime: t, paytime: '', shiptime: '',
		confirmtime: '', transname: '', transno: '', transfee: '0.00', gettername: addr.name, gettermobile: addr.mobile,
		getteraddress: addr.area + addr.address, activityid: activityid || '', iscomment: 'false',
		itemlist: lines.map(l => ({ itemid: l.g.itemid, name: l.g.name, price: l.g.salesprice, count: String(l.count), spec: l.g.spec, path: l.g.path1 || l.g.path, status: '待付款', iscomment: '0' }))
	};
	lines.forEach(l => { l.g.libcnt = String(parseInt(l.g.libcnt, 10) - l.count); });
	db.orders.push(o);
	return o;
}
function submitReply(o) { return o.code ? o : ok({ orderid: o.id }); }
function userAddress(u, id) { return db.addresses.find(a => a.user === u.id && a.id === id); }
function makeDefault(u, a) { db.addresses.forEach(x => { if (x.user === u.id) x.isdefault = x === a ? 'true' : 'false'; }); }

// Pay calls: the order must exist and wait for payment; the request is recorded.
function payCheck(p, method) {
	const o = orderBy(p.orderId);
	if (!o) return { e: err('404', '订单不存在') };
	if (o.orderstatus === '已取消') return { e: err('400', '该订单已取消，不能支付') };
	if (PAID.indexOf(o.orderstatus) >= 0) return { e: err('400', '该订单已支付，请勿重复支付') };
	if (o.orderstatus !== '待付款') return { e: err('400', '该订单当前不能支付') };
	const pay = { method: method, orderid: o.id, no: o.no, amount: orderTotals(o).ordermoney, openid: p.openid, ver: p.ver, time: now(), tradeno: crypto.randomBytes(8).toString('hex') };
	db.payments.push(pay);
	return { o: o, pay: pay };
}

// ---- the API: one handler per EnvironmentConfig getter; p = params (missing ones read ""), f = uploaded files ----
const api = {
	getValidateCode(p) {
		if (!MOBILE_RE.test(p.telNo)) return err('400', '请输入正确的手机号码');
		const code = String(crypto.randomInt(100000, 1000000));
		db.codes[p.telNo] = code;
		fs.appendFileSync(SMS_OUTBOX, p.telNo + ' ' + code + '\n');
		return ok();
	},
	getUserLogin(p) {
		let u;
		if (p.code || !p.unionid) { // mobile path (also binding a WeChat account to a phone)
			if (!MOBILE_RE.test(p.mobile)) return err('400', '请输入正确的手机号码');
			if (!db.codes[p.mobile] || db.codes[p.mobile] !== p.code) return err('400', '验证码错误');
			u = findOrCreateUser(p.mobile);
		} else { // WeChat path
			u = db.users.find(x => x.unionid === p.unionid);
			if (!u && p.mobile) u = findOrCreateUser(p.mobile);
			if (!u) return Object.assign(err('300', '请先绑定手机号'), { type: 'mobile' });
		}
		if (p.unionid) { u.unionid = p.unionid; u.wx_openid = p.openid; }
		if (p.head) u.head = p.head;
		if (p.smallname) u.smallname = p.smallname;
		u.deviceid = p.deviceid; u.ver = p.ver;
		return ok({ appopenid: u.appopenid });
	},
	getUserFromOpenid(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		return ok({ ckid: u.ckid, id: u.id, smallname: u.smallname, headimgurl: u.head, sex: u.sex, realname: u.realname, birthdate: u.birthdate, mobile: u.mobile });
	},
	getUpdateMeInfo(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		['smallname', 'realname', 'sex', 'birthdate'].forEach(k => { if (p[k]) u[k] = p[k]; });
		return ok({ integralnum: '0' });
	},
	getUser_in_shop_notice(p) {
		const u = userBy(p.openid);
		db.visits.push({ user: u ? u.id : '', openid: p.openid, smallname: p.smallname, head: p.head, time: now() });
		return ok();
	},
	getAppMallLoginType() { return ok({ appmalllogintype: db.config.appmalllogintype }); },
	getSomePath() { return ok(db.config.somepath); },
	getActivityItem() { return ok(adOut(db.promotion)); },
	getAdvertisementItem() { return ok(adOut(db.splash)); },
	getFinalInfo() {
		const s = db.shop;
		return ok({
			headerPic: s.headerPic,
			ckInfo: { logopath: s.logopath, name: s.name, cerpath: s.cerpath, cershow: s.cershow, wxshow: s.wxshow, wxaccount: s.wxaccount, mobile: s.mobile, mobileshow: s.mobileshow, smallname: s.smallname },
			bannerlist: db.home.bannerlist, topiclist: db.home.topiclist, goodslist: db.home.goodslist,
			categorylist: db.categories.map(c => ({ id: c.id, name: c.name }))
		});
	},
	getItem(p) {
		const u = userBy(p.openid), cat = p.categoryId, kw = p.keywords.trim();
		const list = db.goods.filter(g => (!cat || cat === '0' || g.categoryId === cat) && (!kw || g.name.indexOf(kw) >= 0 || g.spec.indexOf(kw) >= 0));
		return ok({ goodslist: page(p)(list).map(g => goodsOut(g, u)) });
	},
	getItemById(p) {
		const g = goodsBy(p.itemid);
		if (!g) return err('404', '商品不存在');
		return ok(goodsOut(g, userBy(p.openid)));
	},
	getAddShoppingCart(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const cart = db.carts[u.id] = db.carts[u.id] || [];
		const list = ids(p.itemids);
		if (!list.length) return err('400', '请选择商品');
		for (const id of list) {
			const g = goodsBy(id), line = cart.find(l => l.itemid === id);
			if (!g) return err('404', '商品不存在');
			const why = buyable(g);
			if (why) return err('400', '该商品' + why);
			if ((line ? parseInt(line.count, 10) : 0) + 1 > parseInt(g.libcnt, 10)) return err('400', '库存不足');
		}
		list.forEach(id => {
			const line = cart.find(l => l.itemid === id);
			if (line) line.count = String(parseInt(line.count, 10) + 1);
			else cart.push({ itemid: id, count: '1', status: '1', time: now() });
		});
		return ok({ msg: '' });
	},
	getShoppingCart(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const lines = (db.carts[u.id] || []).map(l => {
			const g = goodsBy(l.itemid);
			return { itemid: l.itemid, name: g.name, price: g.salesprice, count: l.count, spec: g.spec, path: g.path1 || g.path, status: l.status, time: l.time };
		});
		return ok({ cartlist: page(p)(lines) });
	},
	getUpdateShoppingCartInfo(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		let list;
		try { list = JSON.parse(p.cartlist || '[]'); } catch (e) { return err('400', '购物车数据格式不正确'); }
		if (!Array.isArray(list)) return err('400', '购物车数据格式不正确');
		const cart = db.carts[u.id] || [];
		list.forEach(x => {
			const line = cart.find(l => l.itemid === String(x.itemid));
			if (!line) return;
			const n = parseInt(x.count, 10);
			if (n > 0) line.count = String(n);
			if (x.status === '0' || x.status === '1') line.status = x.status;
		});
		return ok();
	},
	getDelShoppingCart(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const del = ids(p.itemids);
		db.carts[u.id] = (db.carts[u.id] || []).filter(l => del.indexOf(l.itemid) < 0);
		return ok();
	},
	getAddCollection(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const col = db.collections[u.id] = db.collections[u.id] || [];
		const list = ids(p.itemids || p.itemid);
		if (!list.length) return err('400', '请选择商品');
		if (list.some(id => !goodsBy(id))) return err('404', '商品不存在');
		list.forEach(id => { if (col.indexOf(id) < 0) col.push(id); });
		return ok();
	},
	// Answered as a bare JSON array (the app wraps the body itself), with each path relative to the server.
	getMeloveItemListHttpPostUrl(p) {
		const u = userBy(p.openid);
		return u ? (db.collections[u.id] || []).map(goodsBy).filter(Boolean).map(g => Object.assign(goodsOut(g, u), { path: g.path.replace('{base}', '') })) : [];
	},
	getAddressList(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		return ok({ addresslist: page(p)(db.addresses.filter(a => a.user === u.id)).map(addrOut) });
	},
	getAddress(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		if (!p.name || !p.mobile || !p.area || !p.address) return err('400', '请填写完整的收货地址');
		const a = { id: nextId(db.addresses), user: u.id, name: p.name, mobile: p.mobile, area: p.area, address: p.address, addresscode: p.addresscode, isdefault: 'false' };
		db.addresses.push(a);
		if (p.isdefault === 'true' || !db.addresses.some(x => x.user === u.id && x.isdefault === 'true')) makeDefault(u, a);
		return ok();
	},
	getUpdateAddress(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const a = userAddress(u, p.id);
		if (!a) return err('404', '地址不存在');
		['name', 'mobile', 'area', 'address', 'addresscode'].forEach(k => { if (p[k]) a[k] = p[k]; });
		if (p.isdefault === 'true') makeDefault(u, a);
		else if (p.isdefault === 'false') a.isdefault = 'false';
		return ok();
	},
	getDeleteAddress(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const a = userAddress(u, p.id);
		if (!a) return err('404', '地址不存在');
		db.addresses.splice(db.addresses.indexOf(a), 1);
		const rest = db.addresses.filter(x => x.user === u.id);
		if (a.isdefault === 'true' && rest.length) makeDefault(u, rest[0]);
		return ok();
	},
	getAddressById(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const mine = db.addresses.filter(x => x.user === u.id);
		const a = mine.find(x => x.isdefault === 'true') || mine[0];
		return ok(a ? addrOut(a) : { id: '', name: '', mobile: '', area: '', address: '', isdefault: 'false' });
	},
	getAreaList(p) {
		return ok({ arealist: db.areas.filter(a => a.parentId === p.areaCode).map(a => ({ id: a.id, name: a.name })) });
	},
	getItemCarSubmitOrder(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const addr = userAddress(u, p.addressid);
		if (!addr) return err('400', '请选择收货地址');
		const ticked = (db.carts[u.id] || []).filter(l => l.status === '1');
		if (!ticked.length) return err('400', '购物车中没有选中的商品');
		const o = makeOrder(u, addr, ticked.map(l => ({ g: goodsBy(l.itemid), count: parseInt(l.count, 10) || 1 })), '');
		if (!o.code) db.carts[u.id] = db.carts[u.id].filter(l => ticked.indexOf(l) < 0);
		return submitReply(o);
	},
	getJustBuySubmitOrder(p) { return justBuy(p, ''); },
	getAddOrderByActivity(p) {
		const act = [db.promotion].concat(db.home.bannerlist, db.home.goodslist).find(a => a.activityid && a.activityid !== '0' && a.activityid === p.activityid);
		if (!act) return err('404', '活动不存在');
		const lim = parseInt(act.limitnum, 10) || 0;
		if (lim > 0 && (parseInt(p.buynum, 10) || 0) > lim) return err('400', '该活动每单限购' + lim + '件');
		return justBuy(p, p.activityid);
	},
	getOrderList(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		const codes = p.status && p.status !== '99' ? ids(p.status) : null, kw = p.keywords.trim();
		const list = db.orders.filter(o => o.user === u.id && !o.deleted && (!codes || codes.indexOf(CODE_OF[o.orderstatus]) >= 0) &&
			(!kw || o.no.indexOf(kw) >= 0 || o.itemlist.some(l => l.name.indexOf(kw) >= 0)));
		list.sort((a, b) => b.ordertime.localeCompare(a.ordertime) || parseInt(b.id, 10) - parseInt(a.id, 10));
		return ok({ orderlist: page(p)(list).map(orderOut) });
	},
	getCancelOrder(p) {
		const o = orderBy(p.orderid);
		if (!o) return err('404', '订单不存在');
		if (o.orderstatus !== '待付款') return err('400', '订单状态为' + o.orderstatus + '，不能取消');
		o.itemlist.forEach(l => { const g = goodsBy(l.itemid); if (g) g.libcnt = String(parseInt(g.libcnt, 10) + parseInt(l.count, 10)); });
		setState(o, '已取消');
		return ok();
	},
	getConfirmOrderItem(p) {
		const o = orderBy(p.orderid);
		if (!o) return err('404', '订单不存在');
		if (o.orderstatus !== '已发货') return err('400', '订单状态为' + o.orderstatus + '，不能确认收货');
		setState(o, '已收货');
		o.confirmtime = now();
		return ok();
	},
	getDelOrder(p) {
		const list = ids(p.orderids).map(orderBy);
		if (!list.length || list.some(o => !o)) return err('404', '订单不存在');
		const bad = list.find(o => o.orderstatus !== '已完成' && o.orderstatus !== '已取消');
		if (bad) return err('400', '订单状态为' + bad.orderstatus + '，不能删除');
		list.forEach(o => { o.deleted = true; });
		return ok();
	},
	getUpdateOrderAddress(p) {
		const o = orderBy(p.orderid);
		if (!o) return err('404', '订单不存在');
		if (o.orderstatus !== '待付款' && o.orderstatus !== '已付款') return err('400', '订单状态为' + o.orderstatus + '，不能修改收货地址');
		if (!p.gettername && !p.gettermobile && !p.getteraddress) return err('400', '请选择收货地址');
		['gettername', 'gettermobile', 'getteraddress'].forEach(k => { if (p[k]) o[k] = p[k]; });
		return ok();
	},
	getWxPayHttpPostUrl(p) {
		const r = payCheck(p, 'wxpay');
		if (r.e) return r.e;
		const req = { prepayid: 'wx' + Date.now() + r.pay.tradeno, noncestr: crypto.randomBytes(16).toString('hex'), timestamp: String(Math.floor(Date.now() / 1000)), package: 'Sign=WXPay',
			sign: crypto.randomBytes(16).toString('hex').toUpperCase() };
		r.pay.prepayid = req.prepayid;
		return ok({ res: JSON.stringify(req) });
	},
	getAliPayHttpPostUrl(p) {
		const r = payCheck(p, 'alipay');
		if (r.e) return r.e;
		const q = { app_id: '2016000000000000', biz_content: JSON.stringify({ out_trade_no: r.o.no, total_amount: r.pay.amount, subject: db.shop.name + '订单' + r.o.no, product_code: 'QUICK_MSECURITY_PAY' }),
			charset: 'utf-8', method: 'alipay.trade.app.pay', sign_type: 'RSA2', timestamp: now(), version: '1.0', sign: crypto.randomBytes(32).toString('base64') };
		return ok({ res: querystring.stringify(q) });
	},
	getUnionPayHttpPostUrl(p) {
		const r = payCheck(p, 'unionpay');
		if (r.e) return r.e;
		r.pay.tn = now().replace(/\D/g, '') + String(crypto.randomInt(1000000, 10000000));
		return ok({ tn: r.pay.tn });
	},
	getUploadsPhoto(p, f) {
		if (!f.file || !f.file.data.length) return err('400', '请选择要上传的图片');
		return ok({ path: storeUpload(f.file) });
	},
	getAddCommentByOrder(p) {
		const o = orderBy(p.orderid);
		if (!o) return err('404', '订单不存在');
		if (o.orderstatus !== '已收货') return err('400', '订单状态为' + o.orderstatus + '，不能评价');
		let list = [];
		try { list = JSON.parse(p.commentlist || '[]'); } catch (e) { return err('400', '评价数据格式不正确'); }
		if (!Array.isArray(list) || !list.length) list = [{ itemid: p.itemid, score: p.score, content: p.content, paths: '' }];
		for (const c of list) {
			const line = o.itemlist.find(l => l.itemid === String(c.itemid));
			if (!line) return err('404', '订单中没有该商品');
			if (line.iscomment === '1') return err('400', '该商品已评价');
		}
		const u = userBy(p.openid);
		list.forEach(c => {
			db.comments.push({ orderid: o.id, itemid: String(c.itemid), user: u ? u.id : o.user, score: String(c.score || p.score || '5'), content: String(c.content || p.content), paths: String(c.paths || ''), time: now() });
			o.itemlist.find(l => l.itemid === String(c.itemid)).iscomment = '1';
			const g = goodsBy(String(c.itemid));
			if (g) g.commentnum = String((parseInt(g.commentnum, 10) || 0) + 1);
		});
		if (o.itemlist.every(l => l.iscomment === '1')) o.iscomment = 'true';
		return ok();
	},
	getSubmitItemShowHttpPostUrl(p, f) {
		if (!p.content) return err('400', '请填写内容');
		const u = userBy(p.openid);
		const images = ['files0', 'files1', 'files2', 'files3'].filter(k => f[k] && f[k].data.length).map(k => storeUpload(f[k]));
		db.shows.push({ itemid: p.itemid, user: u ? u.id : '', content: p.content, images: images, time: now() });
		return ok();
	},
	getSaveSentMessageToAppServer(p) {
		db.messages.push({ senderid: p.senderid, rcvid: p.rcvid, content: p.content, deviceid: p.deviceid, devicetype: p.devicetype, time: now() });
		return ok();
	},
	getIMToken(p) {
		const u = userBy(p.openid);
		if (!u) return NOUSER;
		return ok({ token: 'im_' + crypto.createHmac('sha1', IM_SECRET).update(u.id).digest('hex') });
	}
};
// WeChat's sign-in API: an auth code of a seeded WeChat account gives an access token and the account's openid for the app id;
// the token gives the account's user info. Unknown codes and tokens get WeChat's errcode answers.
const wxErr = (code, msg) => ({ errcode: code, errmsg: msg });
function wxToken(t) {
	const at = 'wxat_' + crypto.randomBytes(12).toString('hex'), rt = 'wxrt_' + crypto.randomBytes(12).toString('hex');
	db.wxtokens[at] = t; db.wxrefresh[rt] = t;
	return { access_token: at, expires_in: 7200, refresh_token: rt, openid: t.openid, scope: 'snsapi_userinfo' };
}
const wx = {
	'sns/oauth2/access_token'(p) {
		const a = db.wechat.find(x => x.code === p.code);
		if (!a) return wxErr(40029, 'invalid code');
		return wxToken({ account: a, openid: 'o' + crypto.createHash('md5').update(p.appid + a.unionid).digest('hex').slice(0, 27) });
	},
	'sns/oauth2/refresh_token'(p) {
		const t = db.wxrefresh[p.refresh_token];
		return t ? wxToken(t) : wxErr(40030, 'invalid refresh_token');
	},
	'sns/userinfo'(p) {
		const t = db.wxtokens[p.access_token];
		if (!t || t.openid !== p.openid) return wxErr(40001, 'invalid credential, access_token is invalid or not latest');
		return { openid: t.openid, nickname: t.account.nickname, headimgurl: t.account.headimgurl, unionid: t.account.unionid };
	}
};
function justBuy(p, activityid) {
	const u = userBy(p.openid);
	if (!u) return NOUSER;
	const addr = userAddress(u, p.addressid);
	if (!addr) return err('400', '请选择收货地址');
	const list = ids(p.itemids), n = parseInt(p.buynum, 10);
	if (!list.length) return err('400', '请选择商品');
	if (!(n > 0)) return err('400', '购买数量不正确');
	// The app sends one total; with a single item (the only case it has) that is the item's count.
	return submitReply(makeOrder(u, addr, list.map(id => ({ g: goodsBy(id), count: list.length === 1 ? n : 1 })), activityid));
}
function storeUpload(file) {
	const ext = /\.(png|jpe?g|gif)$/i.exec(file.filename || '');
	const name = Date.now() + '_' + crypto.randomBytes(4).toString('hex') + (ext ? ext[0].toLowerCase() : (/png/.test(file.type) ? '.png' : '.jpg'));
	db.uploads[name] = file;
	return '{base}uploads/' + name;
}

// ---- placeholder PNG: one solid colour per name ----
const CRC = []; for (let n = 0; n < 256; n++) { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; CRC[n] = c >>> 0; }
function crc32(b) { let c = 0xffffffff; for (let i = 0; i < b.length; i++) c = CRC[(c ^ b[i]) & 255] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; }
function chunk(type, data) {
	const len = Buffer.alloc(4), crc = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
	len.writeUInt32BE(data.length); crc.writeUInt32BE(crc32(td));
	return Buffer.concat([len, td, crc]);
}
function png(name) {
	const rgb = crypto.createHash('md5').update(name).digest(), W = 64, H = 64;
	const row = Buffer.alloc(1 + W * 3);
	for (let x = 0; x < W; x++) rgb.copy(row, 1 + x * 3, 0, 3);
	const ihdr = Buffer.alloc(13);
	ihdr.writeUInt32BE(W, 0); ihdr.writeUInt32BE(H, 4); ihdr[8] = 8; ihdr[9] = 2;
	return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
		chunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(H).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- html pages ----
function html(title, body) {
	return '<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">' +
		'<title>' + esc(title) + '</title><style>body{font-family:sans-serif;margin:0;padding:10px;color:#333}img{max-width:100%}' +
		'.row{padding:8px 0;border-bottom:1px solid #eee}.price{color:#f15353}.muted{color:#999;font-size:12px}button{padding:6px 12px;margin:4px 0}</style>' +
		'</head><body>' + body + '</body></html>';
}
function detailPage(q) {
	const g = goodsBy(q.itemid);
	if (!g) return html('商品详情', '<p id="notfound">商品不存在</p>');
	const state = g.isup !== 'true' ? '已下架' : (parseInt(g.libcnt, 10) <= 0 || g.islimit === '2') ? '已售罄' : g.islimit === '1' ? '待出售' : '在售';
	const cm = db.comments.filter(c => c.itemid === g.itemid);
	return html(g.name, '<img id="image" src="' + esc(g.path) + '"><h2 id="name">' + esc(g.name) + '</h2><p id="spec">' + esc(g.spec) + '</p>' +
		'<p><span class="price" id="salesprice">￥' + esc(g.salesprice) + '</span> <s class="muted">￥' + esc(g.costprice) + '</s></p>' +
		'<p id="state">' + state + '</p><p class="muted">销量 ' + esc(g.sales) + '　库存 ' + esc(g.libcnt) + '</p>' +
		'<h3>商品详情</h3><div id="description">' + esc(g.description) + '</div><h3>评价(' + cm.length + ')</h3><div id="comments">' +
		(cm.length ? cm.map(c => '<div class="row"><span>' + esc(c.score) + '分</span> ' + esc(c.content) + ' <span class="muted">' + esc(c.time) + '</span>' +
			ids(c.paths).map(s => '<img src="' + esc(s) + '" width="64">').join('') + '</div>').join('') : '<p class="muted">暂无评价</p>') + '</div>');
}
function orderDetailPage(q) {
	const o = orderBy(q.orderid);
	if (!o) return html('订单详情', '<p id="notfound">订单不存在</p>');
	const t = orderTotals(o), oid = esc(o.id);
	const btn = (id, type, item, text) => '<button id="' + id + '" onclick="op(\'' + type + '\',\'' + oid + '\',\'' + esc(item) + '\')">' + text + '</button>';
	const canMod = o.orderstatus === '待付款' || o.orderstatus === '已付款';
	return html('订单详情', '<script>function op(t,o,i){if(window.app&&window.app.operateOrder){window.app.operateOrder(t,o,i);}}</script>' +
		'<div class="row">订单状态：<b id="orderstatus">' + esc(o.orderstatus) + '</b></div>' +
		'<div class="row">订单号：<span id="no">' + esc(o.no) + '</span><br><span class="muted">下单时间：' + esc(o.ordertime) + '</span>' +
		(o.paytime ? '<br><span class="muted">付款时间：' + esc(o.paytime) + '</span>' : '') +
		(o.shiptime ? '<br><span class="muted">发货时间：' + esc(o.shiptime) + '</span>' : '') +
		(o.confirmtime ? '<br><span class="muted">收货时间：' + esc(o.confirmtime) + '</span>' : '') + '</div>' +
		'<div class="row" id="address"><b>收货信息</b><br><span id="gettername">' + esc(o.gettername) + '</span> <span id="gettermobile">' + esc(o.gettermobile) + '</span><br>' +
		'<span id="getteraddress">' + esc(o.getteraddress) + '</span>' + (canMod ? '<br>' + btn('changeaddress', '1', '', '修改收货地址') : '') + '</div>' +
		'<div id="goods">' + o.itemlist.map(l => '<div class="row item" data-itemid="' + esc(l.itemid) + '"><img src="' + esc(l.path) + '" width="64"> ' +
			esc(l.name) + ' <span class="muted">' + esc(l.spec) + '</span> <span class="price">￥' + esc(l.price) + '</span> ×' + esc(l.count) +
			(o.orderstatus === '已收货' ? (l.iscomment === '1' ? ' <span class="muted">已评价</span>' : ' ' + btn('comment_' + esc(l.itemid), '2', l.itemid, '去评价')) : '') + '</div>').join('') + '</div>' +
		'<div class="row">运费：￥' + esc(o.transfee) + '　共' + t.ordernumber + '件　合计：<span class="price" id="ordermoney">￥' + t.ordermoney + '</span></div>' +
		(o.transno ? '<div class="row">物流：<span id="transname">' + esc(o.transname) + '</span> <span id="transno">' + esc(o.transno) + '</span></div>' : '') +
		'<div class="row">' + btn('allorders', '3', '', '查看全部订单') + '</div>');
}
function logisticsPage(q) {
	const o = orderBy(q.orderid);
	if (!o) return html('物流详情', '<p id="notfound">订单不存在</p>');
	if (!o.transno) return html('物流详情', '<p>订单号：' + esc(o.no) + '</p><p id="nologistics">暂无物流信息</p>');
	const steps = [[o.confirmtime, '已签收，签收人：' + o.gettername], [o.shiptime, o.transname + '已揽件，运单号 ' + o.transno], [o.paytime, '商家已接单，等待发货'], [o.ordertime, '订单已提交']].filter(s => s[0]);
	return html('物流详情', '<div class="row">承运公司：<b id="transname">' + esc(o.transname) + '</b></div><div class="row">运单号：<b id="transno">' + esc(o.transno) + '</b></div>' +
		'<div class="row">订单状态：' + esc(o.orderstatus) + '</div><div id="timeline">' + steps.map(s => '<div class="row"><span class="muted">' + esc(s[0]) + '</span><br>' + esc(s[1]) + '</div>').join('') + '</div>');
}
function sharePage() {
	const s = db.shop, head = '<img src="' + esc(s.logopath) + '" width="64"><h2 id="shopname">' + esc(s.name) + '</h2>';
	const goodsRow = g => '<div class="row">' + esc(g.name) + ' <span class="price">￥' + esc(g.salesprice) + '</span></div>';
	return html(s.name, head + '<p>' + db.categories.map(c => esc(c.name)).join(' · ') + '</p>' + db.home.goodslist.map(h => goodsBy(h.id)).filter(Boolean).map(goodsRow).join(''));
}

// ---- http ----
function parseBody(req, buf) {
	const type = req.headers['content-type'] || '';
	const out = { fields: {}, files: {} };
	const m = /multipart\/form-data;.*boundary="?([^";]+)"?/i.exec(type);
	if (!m) { if (buf.length) out.fields = querystring.parse(buf.toString('utf8')); return out; }
	const sep = Buffer.from('--' + m[1]);
	let pos = buf.indexOf(sep);
	while (pos >= 0) {
		const start = pos + sep.length;
		if (buf.slice(start, start + 2).toString() === '--') break;
		const next = buf.indexOf(sep, start);
		if (next < 0) break;
		const part = buf.slice(start + 2, next - 2), he = part.indexOf('\r\n\r\n');
		const head = part.slice(0, he).toString('utf8'), body = part.slice(he + 4);
		const name = /;\s*name="([^"]*)"/i.exec(head), fn = /filename="([^"]*)"/i.exec(head), ct = /content-type:\s*([^\r\n]+)/i.exec(head);
		if (name && fn) out.files[name[1]] = { filename: fn[1], type: ct ? ct[1].trim() : 'application/octet-stream', data: body };
		else if (name) out.fields[name[1]] = body.toString('utf8');
		pos = next;
	}
	return out;
}
// Missing params read as "".
const params = raw => new Proxy(raw, { get: (o, k) => (typeof k !== 'string' || o[k] === undefined) ? '' : String(Array.isArray(o[k]) ? o[k][o[k].length - 1] : o[k]) });

function send(res, status, type, body) {
	res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
	res.end(body);
}

const server = http.createServer((req, res) => {
	const chunks = [];
	req.on('data', c => chunks.push(c));
	req.on('end', () => {
		const u = url.parse(req.url, true), base = 'http://' + (req.headers.host || 'localhost:' + PORT) + '/';
		const withBase = s => s.split('{base}').join(base);
		try {
			const m = /^\/api\/([A-Za-z_]+)$/.exec(u.pathname);
			if (m) {
				const body = parseBody(req, Buffer.concat(chunks));
				const raw = Object.assign({}, u.query, body.fields);
				const fn = Object.prototype.hasOwnProperty.call(api, m[1]) ? api[m[1]] : null;
				const out = fn ? fn(params(raw), body.files) : err('404', '接口不存在');
				console.log(req.method + ' ' + u.pathname + ' -> ' + (Array.isArray(out) ? 'list' : out.code));
				return send(res, fn ? 200 : 404, 'application/json; charset=utf-8', withBase(JSON.stringify(out)));
			}
			const w = /^\/wx\/(.+)$/.exec(u.pathname);
			if (w && Object.prototype.hasOwnProperty.call(wx, w[1])) return send(res, 200, 'application/json; charset=utf-8', withBase(JSON.stringify(wx[w[1]](params(Object.assign({}, u.query))))));
			// For tests: read what the server keeps (payments, messages, …) at /state/<list>.
			const st = /^\/state\/(\w+)$/.exec(u.pathname);
			if (st && Array.isArray(db[st[1]])) return send(res, 200, 'application/json; charset=utf-8', JSON.stringify(db[st[1]]));
			const q = params(Object.assign({}, u.query));
			const pages = { '/html/detail.html': detailPage, '/html/order_detail.html': orderDetailPage, '/html/logistics.html': logisticsPage, '/share': sharePage };
			if (pages[u.pathname]) return send(res, 200, 'text/html; charset=utf-8', withBase(pages[u.pathname](q)));
			const img = /^\/images\/([\w.-]+)\.png$/.exec(u.pathname);
			if (img) { const b = png(img[1]); res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': b.length }); return res.end(b); }
			const up = /^\/uploads\/([\w.-]+)$/.exec(u.pathname);
			if (up && db.uploads[up[1]]) { const f = db.uploads[up[1]]; res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.data.length }); return res.end(f.data); }
			send(res, 404, 'text/plain; charset=utf-8', 'not found');
		} catch (e) {
			console.error(e);
			send(res, 200, 'application/json; charset=utf-8', JSON.stringify(err('500', '服务器错误')));
		}
	});
});
server.keepAliveTimeout = 0;
server.listen(PORT, '127.0.0.1', () => console.log('shop server on http://localhost:' + PORT + '/'));
