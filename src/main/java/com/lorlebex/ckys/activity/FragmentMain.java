/*
 * Builds a shop home screen from one JSON response: a pull-to-refresh page with a banner carousel,
 * a shop header, category tabs bound to a pager, and two product lists. When the view is created,
 * a response cached under "mainData" is rendered at once, and in either case a network request
 * follows. Each response with code "200" is cached and passed to generateData, which fills the
 * static data fields; displayData then fans out to the top background, header, tabs, banner and
 * lists, in that order. Banner images load asynchronously, and each one that finishes rebuilds the
 * carousel. Taps on banners and on both lists share one routing rule built on activityid, id and
 * link.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.MainNavigatorAdapter;
import com.lorlebex.ckys.adapter.SaleGoodsListAdapter;
import com.lorlebex.ckys.common.Commons;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.BannerItemEntity;
import com.lorlebex.ckys.entity.MainGoodsListItemEntity;
import com.lorlebex.ckys.entity.ShopInfoEntity;
import com.lorlebex.ckys.entity.ShopMainInfoEntity;
import com.lorlebex.ckys.entity.SortListIEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the carousel's item-click listener through onItemClick(int) and as the click listener
 * for every header button through onClick. Most data fields are static, so they are shared by all
 * instances and outlive a recreated view; generateData is their only writer after the view is
 * created.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class FragmentMain extends Fragment implements OnItemClickListener, View.OnClickListener{
	
	private String TAG = "MainFragment";
	private String openid = "";
	// Filled from the shop info in generateData. Until then it is empty, and onClick shows a toast
	// instead of opening the dial prompt.
	private String mobile = "";
	// Filled from the shop info in generateData and read by both the copy prompt in onClick and
	// the copy step in onActivityResult.
	private String wxaccount = "";
	
	private Context context;
	private ConvenientBanner<Bitmap> convenientBanner; 	//顶部广告栏
	// Null until a response is parsed. onItemClick and generateBannerBitmaps index into it, so
	// they depend on generateData having run first.
	private static ArrayList<BannerItemEntity> bannerList;	//广告列表数据
	private static ArrayList<MainGoodsListItemEntity> goodsList; //主商品列表数据
	private static ArrayList<MainGoodsListItemEntity> topicList; //专题列表数据
	// Compared with the URL stored under "topBgUrl" in generateTopBg, to decide between a network
	// load and a disk-cache decode.
	private static String shopTopBg = "";	//顶部广告背景
	private LinearLayout ib_share;
	private static AlphaAnimation alphaAnimation;
	
	private static SortListIEntity categoryList; //分类列表数据
	
	private static ShopMainInfoEntity mainInfo; //首页全部信息数据
	private static ShopInfoEntity shopInfo;	//商户信息数据
	
	private LinearLayout iv_mobile;
	private LinearLayout iv_wx;
	private LinearLayout iv_search;
	private ImageView iv_certificate;
	private ListView lv_salegoods;
	private ListView lv_topicgoods;

	private PhotoViewAttacher attacher;
	
	private ImageView imageView;
	private LinearLayout ll_certificate;
	private SaleGoodsListAdapter adapter;
	private SaleGoodsListAdapter topicadapter;
	
	private ImageView iv_photo;
	private TextView tv_shopName;
	private TextView tv_smallName;
	private static ImageLoader imageLoader;	
	private static DisplayImageOptions options1;
	private static DisplayImageOptions options2;
	private static DisplayImageOptions optionsPhoto;
	// Holds the most recent top background image, from either the network callback or the
	// disk-cache decode.
	private static Bitmap bitmap;
	// Holds the most recently loaded banner image. The same bitmap is also stored in banners at
	// its own position.
	private static Bitmap bitmapBanner; //广告背景图
	private LinearLayout ll_shopTopBg; //顶部背景布局
	private LinearLayout ll_img_back;
	private ViewPager mPager;
	private CommonNavigator commonNavigator;
	private CommonNavigatorAdapter navigatorAdapter;
	private MagicIndicator magicIndicator;
	
	// Screen width in pixels, taken from the display metrics and used to size the carousel.
	private static int width;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private String refreshTime;
	// Stays parallel to bannerList: slot i holds the bitmap for banner i, or null until that image
	// has loaded.
	private static ArrayList<Bitmap> banners;
	private NetworkImageHolderView nihv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		// Initial text for the pull-to-refresh label, replaced with a clock time after each
		// request finishes.
		refreshTime = "从未更新";
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_main, null);
		// Resets the shared static shop info to an empty entity, so a shop left over from an
		// earlier instance is not used before generateData assigns the parsed one.
		shopInfo = new ShopInfoEntity();
		InitView(view);
		return view;
	}
	
	/**
	 * 初始化控件视图
	 * @param parentView
	 */
	private void InitView(View parentView) {
		
		//右上角分享按钮
		ib_share = parentView.findViewById(R.id.ib_share);
		ib_share.setOnClickListener(this);
		
		// Fades from 10% to full opacity over 300 ms after a 100 ms offset, then reverses and
		// repeats without end.
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(100);
        alphaAnimation.setRepeatCount(Animation.INFINITE );
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.start();
		
		//顶部轮播ImageView
		convenientBanner = parentView.findViewById(R.id.convenientBanner); 
		//直接获取屏幕宽度，计算出屏幕适应的高度，宽为屏幕宽度全屏显示，高根据宽度等比例缩放
		DisplayMetrics dm = getResources().getDisplayMetrics();  
		// Keeps the carousel at an 8:5 aspect ratio. For a 1080 px screen the height is 1080*5/8 =
		// 675; integer division truncates, so 1081 px also gives 675.
		width = dm.widthPixels; 
		ViewGroup.LayoutParams lp = convenientBanner.getLayoutParams();
		lp.width = width;
		lp.height = width * 5/8;
		convenientBanner.setLayoutParams(lp);
		
		ll_shopTopBg = parentView.findViewById(R.id.ll_shopTopBg);
		
		//返回按钮
		ll_img_back = parentView.findViewById(R.id.ll_img_back);
		ll_img_back.setOnClickListener(this);
		
		//店铺头像、名称、电话、放大镜、资质认证按钮
		iv_photo = parentView.findViewById(R.id.iv_photo);
		// Shows the default photo until generateHeadPhoto loads the shop logo.
		iv_photo.setImageResource(R.drawable.photo);
		tv_shopName = parentView.findViewById(R.id.tv_shopname);
		tv_smallName = parentView.findViewById(R.id.tv_smallname);
		iv_mobile = parentView.findViewById(R.id.iv_mobile);
		iv_search = parentView.findViewById(R.id.iv_search);
		iv_wx = parentView.findViewById(R.id.iv_wx);
		iv_certificate = parentView.findViewById(R.id.iv_certificate);
		
		//列表商品列表、专题商品列表
		lv_salegoods = parentView.findViewById(R.id.lv_salegoods);
		lv_topicgoods = parentView.findViewById(R.id.lv_topicgoods);
	    
	    imageView = parentView.findViewById(R.id.pv_certificate);
		ll_certificate = parentView.findViewById(R.id.ll_certificate);
		iv_certificate.setOnClickListener(this);
		ll_certificate.setOnClickListener(this);
		iv_mobile.setOnClickListener(this);
		iv_wx.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		
		// Routing rule. A non-empty activityid other than "0" opens ADDetailActvity, adding id and
		// limitnum when id is non-empty. Otherwise a non-empty id other than "0" opens
		// DetailActvity with link, id and imgpath. Otherwise a non-empty link opens
		// ADDetailActvity with the link alone, and when none apply the tap does nothing. Example:
		// activityid "0", id "15" opens DetailActvity.
		lv_salegoods.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
	        	// The row position indexes goodsList directly; this holds because generateList
	        	// builds this list's adapter from the same list.
	        	MainGoodsListItemEntity entity = goodsList.get(pos);
	    		String activityid = entity.getActivityid();
	    		String id = entity.getId();
	    		String link = entity.getLink();
	    		String limitnum = entity.getLimitnum();
	    		// In this branch an id of "0" still counts as non-empty, so activityid "7" with id
	    		// "0" takes the inner branch and sends id "0" along. Unlike the topic and banner
	    		// handlers, this list's no-id branch sends no limitnum.
	    		if(Utils.isNotEmptyString(activityid) && ! activityid.equals("0")){
	    			if(Utils.isNotEmptyString(id)){
	    				Intent i = new Intent();
	    	    		i.putExtra("link", link);
	    	    		i.putExtra("id", id);
	    	    		i.putExtra("activityid", activityid);
	    	    		i.putExtra("limitnum", limitnum);
	    	    		i.setClass(getActivity(), ADDetailActvity.class);
	    				startActivity(i);
	    			}else{
	    				Intent i = new Intent();
		    	    	i.putExtra("link", link);
		    	    	i.putExtra("activityid", activityid);
		    	    	i.setClass(getActivity(), ADDetailActvity.class);
	    				startActivity(i);
	    			}
	    		}else if(Utils.isNotEmptyString(id) && ! id.equals("0")){
	    			Intent i = new Intent();
	    			i.putExtra("link", link);
	    			i.putExtra("id", id);
	    			i.putExtra("imgpath", entity.getImgpath());
	    			i.setClass(getActivity(), DetailActvity.class);
	    			startActivity(i);
	    		}else if(Utils.isNotEmptyString(link)){
	    			Intent i = new Intent();
	    	    	i.putExtra("link", link);
	    	    	i.setClass(getActivity(), ADDetailActvity.class);
	    			startActivity(i);
	    		}
	        }
	    });
		
		// Applies the same routing rule to topicList. Here limitnum is sent in both activity
		// branches.
		lv_topicgoods.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
	        	MainGoodsListItemEntity entity = topicList.get(pos);
	    		String activityid = entity.getActivityid();
	    		String id = entity.getId();
	    		String link = entity.getLink();
	    		String limitnum = entity.getLimitnum();
	    		if(Utils.isNotEmptyString(activityid) && ! activityid.equals("0")){
	    			if(Utils.isNotEmptyString(id)){
	    				Intent i = new Intent();
	    	    		i.putExtra("link", link);
	    	    		i.putExtra("id", id);
	    	    		i.putExtra("activityid", activityid);
	    	    		i.putExtra("limitnum", limitnum);
	    	    		i.setClass(getActivity(), ADDetailActvity.class);
	    				startActivity(i);
	    			}else{
	    				Intent i = new Intent();
		    	    	i.putExtra("link", link);
		    	    	i.putExtra("activityid", activityid);
		    	    	i.putExtra("limitnum", limitnum);
		    	    	i.setClass(getActivity(), ADDetailActvity.class);
	    				startActivity(i);
	    			}
	    		}else if(Utils.isNotEmptyString(id) && ! id.equals("0")){
	    			Intent i = new Intent();
	    			i.putExtra("link", link);
	    			i.putExtra("id", id);
	    			i.putExtra("imgpath", entity.getImgpath());
	    			i.setClass(getActivity(), DetailActvity.class);
	    			startActivity(i);
	    		}else if(Utils.isNotEmptyString(link)){
	    			Intent i = new Intent();
	    	    	i.putExtra("link", link);
	    	    	i.setClass(getActivity(), ADDetailActvity.class);
	    			startActivity(i);
	    		}
	        }
	    });
		
		// Adds pinch zoom to the certificate image shown in the overlay that iv_certificate opens.
		attacher = new PhotoViewAttacher(imageView);
		attacher.setZoomable(true);
		
		//图片加载初始设置
		imageLoader = ImageLoader.getInstance();
		options1 = new DisplayImageOptions.Builder()  
		         .showImageForEmptyUri(R.drawable.placeholder)  
		         .cacheInMemory(false)  
		         .showImageOnLoading(R.drawable.placeholder)  
		         .showImageOnFail(R.drawable.placeholder)  
		         .resetViewBeforeLoading(true)  
		         .cacheOnDisk(true)  
		         .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
		         .bitmapConfig(Bitmap.Config.RGB_565)  
		         .considerExifParams(true)  
		         .displayer(new FadeInBitmapDisplayer(1000))  
		         .build(); 
		options2 = new DisplayImageOptions.Builder()  
		         .showImageForEmptyUri(R.drawable.topbg)  
		         .cacheInMemory(false)  
		         .showImageOnLoading(R.drawable.topbg)  
		         .showImageOnFail(R.drawable.topbg)  
		         .resetViewBeforeLoading(true)  
		         .cacheOnDisk(true)  
		         .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
		         .bitmapConfig(Bitmap.Config.RGB_565)  
		         .considerExifParams(true)  
		         .displayer(new FadeInBitmapDisplayer(1000))  
		         .build();
		optionsPhoto = new DisplayImageOptions.Builder()  
		         .showImageForEmptyUri(R.drawable.photo)  
		         .cacheInMemory(false)  
		         .showImageOnLoading(R.drawable.photo)  
		         .showImageOnFail(R.drawable.photo)  
		         .resetViewBeforeLoading(true)  
		         .cacheOnDisk(true)  
		         .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
		         .bitmapConfig(Bitmap.Config.RGB_565)  
		         .considerExifParams(true)  
		         .displayer(new FadeInBitmapDisplayer(1000))  
		         .build();
		
		mPullRefreshScrollView = parentView.findViewById(R.id.pull_refresh_scrollview);
		// Pull-to-refresh passes 0, so the main AD fetch in requestData's onFinish runs only for
		// the load started here in InitView.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestData(0);
			}
		});
		// Refresh is allowed only when pulling down from the top.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		magicIndicator = parentView.findViewById(R.id.magic_indicator);
		mPager = parentView.findViewById(R.id.pager);
		
		//有缓存数据时先直接加载，然后再刷新
		if(Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(context, "mainData"))){
			generateData(SharedPreferenceUtils.getStringValue(context, "mainData"));
			requestData(1);
		}else{
			requestData(1);
		}
	}
	
	/**
	 * 广告栏重写onResume和onPause用户控制广告在Fragment tab切换时其Banner自定义轮播状态
	 */
	@Override
	public void onResume() {
		//开始自动翻页
		super.onResume();
		// Restarts auto-paging every 3000 ms whenever the fragment resumes. onPause and
		// onHiddenChanged stop it again.
		convenientBanner.startTurning(3000);
	}
	
	@Override
	public void onPause() {
		//停止翻页
		super.onPause();
		convenientBanner.stopTurning();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			convenientBanner.startTurning(3000);
			//再切回tab时刷新用户信息
			Utils.requestUserInfoByOpenid(MyApplication.getInstance().getApplicationContext());
			String token = SharedPreferenceUtils.getStringValue(context, "token");
			if(Utils.isNotEmptyString(token)){
				MyApplication.getInstance().IMConnect(token);
			}else{
				openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
				if(Utils.isNotEmptyString(openid)){
					MyApplication.getInstance().getIMToken();
				}
			}
		}else{
			convenientBanner.stopTurning();
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
    }

	@Override
	public void onItemClick(int position) {
		String activityid = bannerList.get(position).getActivityid();
		String id = bannerList.get(position).getId();
		String link = bannerList.get(position).getLink();
		String limitnum = bannerList.get(position).getLimitnum();
		if(Utils.isNotEmptyString(activityid) && ! activityid.equals("0")){
			if(Utils.isNotEmptyString(id)){
				Intent i = new Intent();
	    		i.putExtra("link", link);
	    		i.putExtra("id", id);
	    		i.putExtra("activityid", activityid);
	    		i.putExtra("limitnum", limitnum);
	    		i.setClass(getActivity(), ADDetailActvity.class);
				startActivity(i);
			}else{
				Intent i = new Intent();
    	    	i.putExtra("link", link);
    	    	i.putExtra("activityid", activityid);
    	    	i.putExtra("limitnum", limitnum);
    	    	i.setClass(getActivity(), ADDetailActvity.class);
				startActivity(i);
			}
		}else if(Utils.isNotEmptyString(id) && ! id.equals("0")){
			Intent i = new Intent();
			i.putExtra("link", link);
			i.putExtra("id", id);
			i.putExtra("imgpath", bannerList.get(position).getPath());
			i.setClass(getActivity(), DetailActvity.class);
			startActivity(i);
		}else if(Utils.isNotEmptyString(link)){
			Intent i = new Intent();
	    	i.putExtra("link", link);
	    	i.setClass(getActivity(), ADDetailActvity.class);
			startActivity(i);
		}
	}
	
	/**
	 * 更新Head栏头像和店铺名称
	 */
	private void generateHeadPhoto(){

		String uriLogo;
		if(shopInfo.getLogopath().startsWith("http")){
			uriLogo = shopInfo.getLogopath();
		}else{
			uriLogo = Commons.PHOTO_URL + shopInfo.getLogopath();
		}
		
		String uriCertificate;
		if(shopInfo.getCerpath().startsWith("http")){
			uriCertificate = shopInfo.getCerpath();
		}else{
			uriCertificate = Commons.PHOTO_URL + shopInfo.getCerpath();
		}
		
		imageLoader.displayImage(uriLogo, iv_photo, optionsPhoto);
		// The certificate image goes into the zoomable overlay view, not the header, and is loaded
		// ahead of time so the overlay is ready when opened.
		imageLoader.displayImage(uriCertificate, imageView, optionsPhoto);
		if(Utils.isNotEmptyString(shopInfo.getName())){
			tv_shopName.setText(shopInfo.getName());
			tv_shopName.setVisibility(View.VISIBLE);
		}else{
			tv_shopName.setVisibility(View.GONE);
		}
		if(Utils.isNotEmptyString(shopInfo.getSmallname())){
			tv_smallName.setText(shopInfo.getSmallname());
			tv_smallName.setVisibility(View.VISIBLE);
		}else{
			tv_smallName.setVisibility(View.GONE);
		}
		
		if(shopInfo != null){
			// Each icon is shown only for the exact, case-sensitive string "true"; a value such as
			// "TRUE" or "1" hides it.
			if(shopInfo.getMobileshow().equals("true")){
				iv_mobile.setVisibility(View.VISIBLE);
			}else{
				iv_mobile.setVisibility(View.GONE);
			}
			if(shopInfo.getCershow().equals("true")){
				iv_certificate.setVisibility(View.VISIBLE);
			}else{
				iv_certificate.setVisibility(View.GONE);
			}
			if(shopInfo.getWxshow().equals("true")){
				iv_wx.setVisibility(View.VISIBLE);
			}else{
				iv_wx.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 更新商品列表
	 */
	private void generateList(){
		//促销商品列表适配
		adapter = new SaleGoodsListAdapter(getActivity(), goodsList,"goodslist");
		//专题商品列表适配
		topicadapter = new SaleGoodsListAdapter(getActivity(), topicList,"topiclist");
		lv_salegoods.setAdapter(adapter);
		lv_topicgoods.setAdapter(topicadapter);
	    topicadapter.notifyDataSetChanged();
	    // Both lists are sized to the full height of their rows, so every row shows inside the
	    // outer pull-to-refresh scroll view.
	    setListViewHeightBasedOnChildren(lv_topicgoods,"topiclist");
	    adapter.notifyDataSetChanged();
	    setListViewHeightBasedOnChildren(lv_salegoods,"goodslist");
	}
	
	/**
	 * 更新全部界面内容
	 */
	private void displayData(){
		
		// Runs after generateData has filled the static fields. Each step reads the fields it
		// needs: shopTopBg, shopInfo, categoryList, bannerList, and goodsList with topicList.
		generateTopBg(); //顶部背景
		
		generateHeadPhoto(); //顶栏头像及名称
		
		generateIndicator(); //分类标签

		generateBannerBitmaps(); //广告焦点图
		
		generateList(); //商品列表
	}
	
	/**
	 * 分类标签
	 */
	private void generateIndicator(){
		/* 
		 * 分类标签，超过3个时不平分宽度
		 */
		commonNavigator = new CommonNavigator(context);
		// With more than 3 categories, adjust mode is off, so tabs keep their natural width and
		// the strip scrolls. With 3 or fewer, the tabs split the width evenly.
		if(categoryList.getList().size() > 3){
			commonNavigator.setAdjustMode(false);
		}else{
			commonNavigator.setAdjustMode(true);
		}
		navigatorAdapter = new MainNavigatorAdapter(context,categoryList);
		commonNavigator.setAdapter(navigatorAdapter);
		magicIndicator.setNavigator(commonNavigator);
		magicIndicator.setBackgroundColor(Color.parseColor("#ffffff"));
		commonNavigator.notifyDataSetChanged();
		// Links the tab strip to the pager, so page swipes move the selected tab.
		ViewPagerHelper.bind(magicIndicator, mPager);
	}
	
	// Measures each row with measure(0, 0), which is unspecified in both dimensions, so each row
	// reports its own preferred height. The rows and the dividers between them are summed.
	// Example: rows of 200, 200 and 250 px with a 2 px divider give 650 + 2*2 = 654. The adapter
	// is read from the list that type names, so type must match the listView passed in.
	private void setListViewHeightBasedOnChildren(ListView listView,String type) {
		SaleGoodsListAdapter listAdapter;
		if(type.equals("topiclist")){
			listAdapter= (SaleGoodsListAdapter) lv_topicgoods.getAdapter();
		}else{
			listAdapter = (SaleGoodsListAdapter) lv_salegoods.getAdapter();
		}
		if (listAdapter == null) {
            return;
        }
		int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);  
            totalHeight += listItem.getMeasuredHeight(); 
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With no rows the sum is 0, and the divider term is multiplied by -1.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

	@Override
	public void onClick(View v) {
		// One Intent serves every case; only the branches that start an activity configure it.
		Intent i = new Intent();
		switch(v.getId()){
		case R.id.ib_share:
			showShare();
			break;
		// Opens the certificate overlay. Tapping the overlay or its back button closes it again.
		case R.id.iv_certificate:
			imageView.setVisibility(View.VISIBLE);
			ll_certificate.setVisibility(View.VISIBLE);
			break;
		// Asks for confirmation in AlertActivity with request code 1. The copy happens in
		// onActivityResult only if the user confirms.
		case R.id.iv_wx:
			if(Utils.isNotEmptyString(wxaccount)){
				i.setClass(context, AlertActivity.class);
	    		i.putExtra("type", "copywx");
	    		i.putExtra("alertMessage", "店铺微信号: "+wxaccount); 
	    		i.putExtra("title", "提示");
	    		i.putExtra("content", wxaccount);
				startActivityForResult(i,1);
			}else{
				Toast.makeText(context, "微信号为空", Toast.LENGTH_SHORT).show();
			}
			break;
		// Asks for confirmation with request code 0. The dialer is opened in onActivityResult only
		// if the user confirms.
		case R.id.iv_mobile:
			if(Utils.isNotEmptyString(mobile)){
				i.setClass(context, AlertActivity.class);
	    		i.putExtra("type", "dial");
	    		i.putExtra("alertMessage", "确定拨打店铺电话"+mobile+"?"); 
	    		i.putExtra("title", "提示");
				startActivityForResult(i,0);
			}else{
				Toast.makeText(context, "电话号码为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.iv_search:
			i.setClass(context, SearchGoodsActvity.class);
			startActivity(i);
			break;
		case R.id.ll_certificate:
			ll_certificate.setVisibility(View.GONE);
			break;
		case R.id.ll_img_back:
			ll_certificate.setVisibility(View.GONE);
			break;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed result (RESULT_OK) acts. Request code 0 opens the dialer and code 1
		// copies the account, matching the codes set in onClick.
		if( resultCode == Activity.RESULT_OK){
			if(requestCode == 0){
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// Hyphens are removed before the tel: URI is built, so "010-1234" becomes
				// "tel:0101234". ACTION_DIAL only pre-fills the dialer and does not place the
				// call.
				String telNum = "tel:" + mobile.replace("-", "");
				Uri uri = Uri.parse(telNum);
				intent.setData(uri);
				startActivity(intent);
			}
			if(requestCode == 1){
				Utils.copy(context,wxaccount);
			}
		}
	}
	
	/**
	 * 请求主要数据
	 */
	private void requestData(final int showAL){
		// The openid is re-read for every request, so a login since the last refresh is included.
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
	    MyApplication.getClient().get(context,EnvironmentConfig.getFinalInfo(), para, new TextHttpResponseHandler(){     
	        @Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the refresh spinner always
				// stops and the last-updated label is always reset.
				mPullRefreshScrollView.onRefreshComplete();
				//更新返回时间
				refreshTime = Utils.getCurrentTime("HH:mm:ss");
	    		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新:"+refreshTime);
				//取得AD数据(一次)
				if(showAL == 1){
					Utils.getMainAD(context);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,String responseString) {
				JSONObject jo;
				try {
					jo = new JSONObject(responseString);
					if (jo.has("code") && jo.getString("code").equals("200")) {
						// Stores the raw response before parsing it, so the next launch can render
						// it right away through InitView.
						SharedPreferenceUtils.saveStringValue(context, "mainData", responseString);
						generateData(responseString);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}     
	    });
	}
	
	/**
	 * 生成数据（请求后或读取缓存后）
	 * @param data
	 */
	private void generateData(String data){
		// Returns without touching any state when the JSON is malformed or its code is not "200",
		// so the previous data stays on screen. A valid response replaces every shared field and
		// then redraws the whole screen through displayData.
		JSONObject jo;
		try {
			jo = new JSONObject(data);
			if (jo.has("code") && jo.getString("code").equals("200")) {
				SharedPreferenceUtils.saveStringValue(context, "mainData", data);
				mainInfo = new ShopMainInfoEntity(jo);
			}else{
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
			
		if(mainInfo != null){
			//顶部背景
			shopTopBg = mainInfo.getShopTopBackGround();
			//商家信息
			shopInfo = mainInfo.getShopInfoEntity();
			//焦点图列表
			bannerList = mainInfo.getBannerItemEntityArrayList();
			//专题列表
			topicList = mainInfo.getTopicArrayList();
			//选项列表
			categoryList = new SortListIEntity(mainInfo.getSortListItemArrayList());
			//商品数据列表
			goodsList = mainInfo.getGoodsListItemEntityArrayList();
			//取得电话和微信
			mobile = shopInfo.getMobile();
			wxaccount = shopInfo.getWxaccount();
			// Stores the logo path, the short name under "shopname", and the full name under
			// "name" for reading through SharedPreferenceUtils.
			SharedPreferenceUtils.saveStringValue(context, "logopath", shopInfo.getLogopath());
			SharedPreferenceUtils.saveStringValue(context, "shopname", shopInfo.getSmallname());
			SharedPreferenceUtils.saveStringValue(context, "name", shopInfo.getName());
		}
		displayData();
	}
	
	private void showShare(){
		// Uses the stored "mallshareurl" when it is non-empty and falls back to
		// EnvironmentConfig.getSHAREURL() otherwise. Either way "?type=index&ckid=" and the stored
		// ckid are appended, so a ckid of "42" adds "?type=index&ckid=42".
		String shareurl = SharedPreferenceUtils.getStringValue(context, "mallshareurl");
		String ckid = SharedPreferenceUtils.getStringValue(context, "ckid");
		if(Utils.isNotEmptyString(shareurl)){
			shareurl = shareurl+"?type=index&ckid="+ckid;
		}else{
			shareurl = EnvironmentConfig.getSHAREURL()+"?type=index&ckid="+ckid;
		}
		Utils.showShare(context, "创客云商", shopInfo.getName(), shareurl, "");
	}
	
	//自定义的Holder，直接显示Bitmap
    public  static class NetworkImageHolderView implements Holder<Bitmap> {
        private ImageView imageView;
        @Override
        public View createView(Context context) { 
            //直接在这里定义UI，不使用布局文件
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }
 
        @SuppressWarnings("deprecation")
		@Override
        public void UpdateUI(Context context, final int position, Bitmap data) { 
            Drawable drawable = new BitmapDrawable(null, data);
            imageView.setBackground(drawable);
        }
    } 
    
    // The list is filled with nulls first, so each asynchronous load can set its own index
    // whatever order the loads finish in. With 3 banners where the second finishes first, the list
    // is [null, bitmap, null].
    private void generateBannerBitmaps(){
    	banners = new ArrayList<Bitmap>();
    	for (int i = 0; i < bannerList.size(); i++) {
    		banners.add(null);
    	}
    	for (int i = 0; i < bannerList.size(); i++) {
    		generateBannerBitmap(bannerList.get(i).getPath(), i);
    	}
    }
    
    // Each completed load stores its bitmap at pos and rebuilds the whole carousel, so n banners
    // cause up to n rebuilds. A failed or cancelled load leaves its slot null.
    private void generateBannerBitmap(String uri,final int pos){
		//加载广告图片
        imageLoader.loadImage(uri, options1, new ImageLoadingListener() {
         @Override
         public void onLoadingStarted(String imageUri, View view) {
             
         }
 
         @Override
         public void onLoadingFailed(String imageUri, View view,
                 FailReason failReason) {
             
         }
 
         @Override
         public void onLoadingComplete(String imageUri, View view,
                 Bitmap loadedImage) {
    		 bitmapBanner = loadedImage;
    		 banners.set(pos, bitmapBanner);
    		 generateBanner();
         }
 
         @Override
         public void onLoadingCancelled(String imageUri, View view) {
             
         }
        });
	}

    private void generateBanner(){
    	/* 
		 * 广告Banner
		 */
    	//设置点击事件
		convenientBanner.setOnItemClickListener(this);
    	//设置翻页监听
		convenientBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                           
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			                   
	    });
		
		//更新界面视图
		convenientBanner.setPages(
				new CBViewHolderCreator<NetworkImageHolderView>() {
					@Override
					public NetworkImageHolderView createHolder() {
						nihv = new NetworkImageHolderView();
						return nihv;
					}
				}, banners) 
				.setPageIndicator(new int[]{R.drawable.dot_unselected, R.drawable.dot_selected})
				.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_LEFT);
		//顶部轮播ImageView设置
		if(banners.size() == 1){
			convenientBanner.setPointViewVisible(false);
		}else{
			convenientBanner.setPointViewVisible(true).setManualPageable(true);
		}
	    
    }
    
    private void generateTopBg(){
    	// The previous URL is read before the new one overwrites it, because the comparison below
    	// needs the old value.
    	String topBgUrl = SharedPreferenceUtils.getStringValue(context, "topBgUrl");

		//生成顶部背景
		if(Utils.isNotEmptyString(shopTopBg)){
			SharedPreferenceUtils.saveStringValue(context, "topBgUrl", shopTopBg);
			// A changed URL, or one whose file is gone from the image loader's disk cache, triggers
			// a network load; an unchanged one is decoded straight from that cache.
			if(!topBgUrl.equals(shopTopBg) || DiskCacheUtils.findInCache(topBgUrl,ImageLoader.getInstance().getDiskCache()) == null){
				imageLoader.loadImage(shopTopBg, options2, new ImageLoadingListener() {
		         @Override
		         public void onLoadingStarted(String imageUri, View view) {
		             
		         }
		 
		         @Override
		         public void onLoadingFailed(String imageUri, View view,
		                 FailReason failReason) {
		             
		         }
		 
		         @Override
		         public void onLoadingComplete(String imageUri, View view,
		                 Bitmap loadedImage) {
		    		 // A null loaded image falls back to a white background.
		    		 bitmap = loadedImage;
					 Drawable drawable = new BitmapDrawable(null, bitmap);  
					 if(bitmap == null){
						 ll_shopTopBg.setBackgroundColor(Color.parseColor("#ffffff"));
					 }else{
						 ll_shopTopBg.setBackground(drawable);
					 }
		         }
		 
		         @Override
		         public void onLoadingCancelled(String imageUri, View view) {
		             
		         }
		        });
			}else{
				// This branch is reached only when the condition above found the file, so the
				// lookup returns the same file the condition found.
				File file = DiskCacheUtils.findInCache(topBgUrl,ImageLoader.getInstance().getDiskCache());
				bitmap = BitmapFactory.decodeFile(file.getPath());
				Drawable drawable = new BitmapDrawable(null, bitmap);  
				ll_shopTopBg.setBackground(drawable);
			}
			
		}else{
			// Without a background URL the header is plain white, and the stored URL is left
			// unchanged.
			ll_shopTopBg.setBackgroundColor(Color.parseColor("#ffffff"));
		}
    }
}
