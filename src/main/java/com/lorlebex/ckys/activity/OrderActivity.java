/*
 * Shows an order list screen. Five status labels become both the tab titles and one
 * OrderListFragment each, shown in a ViewPager that a MagicIndicator tab bar follows. The "index"
 * intent extra picks the starting tab, and a later intent delivered to the running activity
 * switches tabs. The activity filters nothing itself: the keyword text is broadcast from either
 * the keyboard search action or the search button, and emptying the box broadcasts an empty
 * keyword under a separate action. A static field exposes the live instance.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.OrderListNavigatorAdapter;
import com.lorlebex.ckys.adapter.SortGoodsListFragmentAdapter;
import com.lorlebex.ckys.utils.Utils;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;

public class OrderActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "OrderActivity";
    private Context context;

    private SortGoodsListFragmentAdapter pagerAdapter;
    private CommonNavigator commonNavigator;
    private CommonNavigatorAdapter navigatorAdapter;
    private MagicIndicator magicIndicator;
    private ViewPager mPager;
    private ArrayList<String> orderStatus;
    private ArrayList<Fragment> fragmentsList;
    
    private LinearLayout ib_back;//返回按钮
    private LinearLayout ll_search;//搜索按钮
    private EditText et_search;//搜索框

    /**
     * Returned by getInstance; it is null before the first onCreate and after this instance is
     * destroyed.
     */
    private static OrderActivity instance = null;//保存Activity实例

    private int index;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.context = this;
        instance = this;
        
    	// Insertion order fixes the tab positions 0 to 4, and the "index" extra refers to these
    	// positions, so index 1 opens the second tab. The list must be filled before init, which
    	// sizes the navigator, fragments and offscreen limit from it.
    	orderStatus = new ArrayList<String>();
    	orderStatus.add(0,"待付款");
    	orderStatus.add(1,"待收货");
    	orderStatus.add(2,"待评价");
    	orderStatus.add(3,"退货");
    	orderStatus.add(4,"全部");

		// A missing extra yields 0, the first tab. It is read before init so that both the pager
		// and the indicator start on it.
		index = this.getIntent().getIntExtra("index",0);//获取传递过来的参数
    	setContentView(R.layout.order_list_layout);
    	init();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new index is stored even when the pager is not built yet; the null check only keeps
		// setCurrentItem from running on a missing pager.
		index = intent.getIntExtra("index",0);//获取传递过来的参数，选中对应的Fragment
		if (mPager != null) {
			mPager.setCurrentItem(index);
		}
	}

	public static OrderActivity getInstance() {
        return  instance;
    }

	private void init(){
		commonNavigator = new CommonNavigator(context);
        // With the five labels above, the size is 5, so adjust mode is true and the tabs share the
        // bar width equally.
        if(orderStatus.size() > 6){
            commonNavigator.setAdjustMode(false);//标签超过6个时不平分宽度
        }else{
            commonNavigator.setAdjustMode(true);
        }
        fragmentsList = new ArrayList<Fragment>();
        for (int i = 0; i < orderStatus.size(); i++) {
        	fragmentsList.add(OrderListFragment.newInstance(orderStatus.get(i)));
        }

		ib_back = findViewById(R.id.ib_back);
		et_search = findViewById(R.id.et_search);
		ll_search = findViewById(R.id.ll_search);

		ll_search.setOnClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			//监听搜索框的搜索动作
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Any other action, or a search on an empty box, shows at most a toast and returns
				// false, leaving the event to default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					if(et_search.getText().toString().equals("")){
						Toast.makeText(context,"请输入您要查询的订单内容",Toast.LENGTH_SHORT).show();
					}else{
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);//收起软键盘
						//发送广播通知Fragment按关键字搜索
						Intent intent = new Intent();
						intent.setAction("com.lorlebex.ckys.ordersearch");
						intent.putExtra("keywords",et_search.getText().toString());
						sendBroadcast(intent);
						return true;//消费回车事件
					}
				}
				return false;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This runs only when the box becomes empty. It sends "" under the
				// ordersearchkeywords action rather than the search action, so receivers get a
				// distinct clear signal.
				if(et_search.getText().toString().length() == 0){
                    Intent intent = new Intent();
                    intent.setAction("com.lorlebex.ckys.ordersearchkeywords");
                    intent.putExtra("keywords","");
                    sendBroadcast(intent);
                }
			}
		});
		
		mPager = findViewById(R.id.pager);
        magicIndicator = findViewById(R.id.magic_indicator);
        pagerAdapter = new SortGoodsListFragmentAdapter(getFragmentManager(), fragmentsList);
        // Every tab's fragment is created at once so each one registers for the search broadcasts.
        mPager.setOffscreenPageLimit(orderStatus.size());
        mPager.setAdapter(pagerAdapter);
        // The indicator is bound to the pager only a few steps later, so it would not see this
        // first selection; the onPageSelected call below passes it the same index directly.
        mPager.setCurrentItem(index);

        navigatorAdapter = new OrderListNavigatorAdapter(context,mPager,orderStatus);
        commonNavigator.setAdapter(navigatorAdapter);
		magicIndicator.setNavigator(commonNavigator);
		magicIndicator.onPageSelected(index);//默认选中指定的页面
		magicIndicator.setBackgroundColor(Color.parseColor("#ffffff"));
		ViewPagerHelper.bind(magicIndicator, mPager);
		commonNavigator.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();

		ib_back.setOnClickListener(this);//设置返回按钮监听事件
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced the static reference. Clearing it only when
		// it still points here keeps an older activity's destruction from wiping the newer one.
		if (instance == this) {
			instance = null;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.ib_back:
				finish();//关闭Activity
				break;
			case R.id.ll_search:
				// This sends the same action and extra as the keyboard search, but it leaves the
				// soft keyboard open.
				if(Utils.isNotEmptyString(et_search.getText().toString())){
					//发送广播通知对应的Fragment更新数据
					Intent intent = new Intent();
					intent.setAction("com.lorlebex.ckys.ordersearch");
					intent.putExtra("keywords",et_search.getText().toString());
					sendBroadcast(intent);
				}else{
					Toast.makeText(context,"请输入您要查询的订单",Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}
}
