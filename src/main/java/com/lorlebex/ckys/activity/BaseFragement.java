/*
 * Hosts the app's main screen: a radio-button bar switches between tab fragments placed in
 * R.id.content, and a banner appears when the network is reported as lost. A radio button can be
 * checked by the user, by onCreate, by onNewIntent or by the ll_ layout clicks. In every case
 * onCheckedChanged passes the choice to setTabSelection, which hides every existing fragment and
 * then shows the chosen one or adds it on first use. Fragments are tagged by tab index so that a
 * recreated activity finds the restored ones instead of adding duplicates. onCreate also exposes
 * the instance through a static getter and starts several Utils requests.
 */
package com.lorlebex.ckys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.NetUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

public class BaseFragement extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public static final int num = 5;

	private FragmentManager fragmentManager;

	private LinearLayout ll_main, ll_msg, ll_community, ll_shoppingcart, ll_me;

	private LinearLayout ll_networktips;

	private boolean netConnect;

	private RadioGroup rg_navigationbar;

	private Fragment mainFragment, messageFragment, communityFragment, goodscartFragment, meFragment;

	/**
	 * Set in onCreate to the newest instance and null until the first onCreate; nothing in this
	 * class clears it.
	 */
	private static BaseFragement instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate runs inspectNet here, so netState is set before initViews reads
		// isNetConnect.
		super.onCreate(savedInstanceState);
		instance = BaseFragement.this;
		SharedPreferenceUtils.saveBooleanValue(this, "guiderun", true);

		setContentView(R.layout.base_fragment);

		initViews();
		fragmentManager = getSupportFragmentManager();
		// After a recreation the manager has restored the tabs' fragments: take them up rather than add new ones.
		mainFragment = fragmentManager.findFragmentByTag("0");
		messageFragment = fragmentManager.findFragmentByTag("1");
		goodscartFragment = fragmentManager.findFragmentByTag("3");
		meFragment = fragmentManager.findFragmentByTag("4");
		// Checking rb_main fires onCheckedChanged, which selects tab 0 and either shows a restored
		// main fragment or adds a new one.
		rg_navigationbar.check(R.id.rb_main);

		Utils.requestUserInfoByOpenid(MyApplication.getInstance().getApplicationContext());
		
		Utils.user_in_shop_notice(this);
		
		// AdvertisementActivity sets the gotoADDetail preference when its ad is tapped, before
		// this screen opens.
		Utils.checkGotoADDetail(this);
		
		Utils.getSplahAD(this);
	}

	public static BaseFragement getInstance() {
		return instance;
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Both extras are checked in turn, so when both are true the cart tab, checked last, wins.
		if (intent.getBooleanExtra("gotoFragmentMain", false)) {
			rg_navigationbar.check(R.id.rb_main);
		}

		if (intent.getBooleanExtra("gotoFragmentGoodsCart", false)) {
			rg_navigationbar.check(R.id.rb_shoppingcart);
		}
	}

	private void initViews() {
		ll_networktips = findViewById(R.id.ll_networktips);
		ll_main = findViewById(R.id.ll_main);
		ll_msg = findViewById(R.id.ll_msg);
		ll_community = findViewById(R.id.ll_community);
		ll_shoppingcart = findViewById(R.id.ll_shoppingcart);
		ll_me = findViewById(R.id.ll_me);

		rg_navigationbar = findViewById(R.id.rg_navigationbar);

		ll_main.setOnClickListener(this);
		ll_msg.setOnClickListener(this);
		ll_community.setOnClickListener(this);
		ll_shoppingcart.setOnClickListener(this);
		ll_me.setOnClickListener(this);
		rg_navigationbar.setOnCheckedChangeListener(this);
		netConnect = isNetConnect();

		// The banner's first state comes from the netState read in BaseActivity.onCreate; later
		// changes arrive through onNetChange.
		if (netConnect) {
			ll_networktips.setVisibility(View.GONE);

		} else {
			ll_networktips.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs fragmentManager to be set first. The tags passed to add() must match the
	 * findFragmentByTag lookups in onCreate, or a recreated activity would add a second copy of a
	 * restored fragment.
	 */
	public void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面
		hideFragments(transaction);
		switch (index) {
		case 0:
			if (mainFragment == null) {
				mainFragment = new FragmentMain();
				transaction.add(R.id.content, mainFragment, "0");
			} else {
				transaction.show(mainFragment);
			}
			break;
		case 1:
			// 代购
			if (messageFragment == null) {
				messageFragment = new FragmentService();
				transaction.add(R.id.content, messageFragment, "1");
			} else {
				transaction.show(messageFragment);
			}
			break;
		case 2:
			if (communityFragment == null) {
			}
			break;
		case 3:
			// 购物车
			if (goodscartFragment == null) {
				goodscartFragment = new FragmentGoodsCart();
				transaction.add(R.id.content, goodscartFragment, "3");
			} else {
				transaction.show(goodscartFragment);
			}
			break;
		case 4:
			if (meFragment == null) {
				meFragment = new FragmentMyZone();
				transaction.add(R.id.content, meFragment, "4");
			} else {
				transaction.show(meFragment);
			}
			break;

		}
		// commit() schedules the transaction instead of running it immediately.
		transaction.commit();
	}

	private void clearSelection() {
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}

		if (messageFragment != null) {
			transaction.hide(messageFragment);
		}

		if (communityFragment != null) {
			transaction.hide(communityFragment);
		}

		if (goodscartFragment != null) {
			transaction.hide(goodscartFragment);
		}

		if (meFragment != null) {
			transaction.hide(meFragment);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_main:
			// 中云直发
			rg_navigationbar.check(R.id.rb_main);
			break;

		case R.id.ll_msg:
			// 代购
			// 进入聊天窗口
			boolean isvip = SharedPreferenceUtils.getBooleanValue(BaseFragement.this, "isvip", true);
			if (isvip) {
				//无登录状态或者已登录且是服务商
				Utils.startIM(BaseFragement.this);
			} else {
				Utils.startZhiChi(BaseFragement.this);
			}
			
			break;

		case R.id.ll_shoppingcart:
			// 购物车
			rg_navigationbar.check(R.id.rb_shoppingcart);
			break;

		case R.id.ll_me:
			// 我的
			rg_navigationbar.check(R.id.rb_me);
			break;

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioGroup.check() reports the button it unchecks too: only the checked one selects a tab.
		if (!((RadioButton) group.findViewById(checkedId)).isChecked()) {
			return;
		}
		switch (checkedId) {
		case R.id.rb_main:
			// 中云直发
			setTabSelection(0);
			break;

		case R.id.rb_msg:
			// 代购
			setTabSelection(1);
			break;

		case R.id.rb_community:
			// 云上社区
			setTabSelection(2);
			break;

		case R.id.rb_shoppingcart:
			// 购物车
			setTabSelection(3);
			break;

		case R.id.rb_me:
			// 我的
			setTabSelection(4);
			break;
		}
	}

	/**
	 * Every key press opens the exit confirmation, not only Back. Back is consumed here, so only
	 * the dialog's "确定" closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A new dialog is built on every key-down, including the repeats of a held key.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要退出应用吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				// killProcess ends the whole app process right after finish(), not just this
				// screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
		// Other keys still report the superclass's result after the dialog is shown.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNetChange(int netState) {
		// The superclass call records netState and updates NetStatus before the banner changes.
		// Codes other than the three below leave the banner as it was.
		super.onNetChange(netState);

		// Same codes as BaseActivity.isNetConnect: NETWORK_NONE shows the offline banner, the
		// others hide it.
		if (netState == NetUtils.NETWORK_NONE) {
			ll_networktips.setVisibility(View.VISIBLE);

		} else if (netState == NetUtils.NETWORK_MOBILE) {
			ll_networktips.setVisibility(View.GONE);

		} else if (netState == NetUtils.NETWORK_WIFI) {
			ll_networktips.setVisibility(View.GONE);
		}
	}
}
