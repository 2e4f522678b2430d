/*
 * Shows the user's orders in item_myorder rows. Each row has a nested ListView of its order lines,
 * sized to its full height. Each order's status decides which of the two operation buttons show
 * and what they say. Taps on those buttons go to whichever listeners the caller has set, together
 * with the order and its position. A tap on the row, or on any of its order lines, opens
 * OrderDetailWebViewActvity with the order passed as the "data" extra.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.activity.OrderDetailWebViewActvity;
import com.lorlebex.ckys.entity.MyOrderSheetListEntity;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.view.LoadingProgressDialog;

import java.util.ArrayList;

public class MyOrderListAdapter extends BaseAdapter{

    private Context context;
	private ArrayList<OrderEntity> orderList;
	

	/**
	 * Static, so it is shared by every instance. Each getView overwrites it with the adapter it
	 * just made for that row.
	 */
	private static MyOrderSheetListAdapter adapter;
	private static LoadingProgressDialog dialog;
	
	public MyOrderListAdapter(
			Context context, ArrayList<OrderEntity> orderList) {
		this.context = context;
		this.orderList = orderList;
	}
	
	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public OrderEntity getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_myorder, null);
			new ViewHolder(convertView);
		}
		// item is final so that the click listeners below capture this row's order.
		final OrderEntity item = getItem(position);
		final String status = item.getOrderstatus();
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.tv_orderNo.setText(item.getNo());
		holder.tv_ordermoney.setText(item.getOrdermoney());
		holder.tv_count.setText(item.getOrdernumber());
		// A null or empty status clears the status text and hides the buttons, as does a status not
		// named below.
		if(status!=null&&!status.equals("")){
			holder.tv_orderstatus.setText(status);
			//显示或隐藏按钮
			if(status.equals("待付款")||status.equals("已发货")||status.equals("已收货")||status.equals("已完成")){
				// Visibility is set first and the texts after it.
				holder.tv_operation1.setVisibility(View.VISIBLE);
				holder.tv_operation2.setVisibility(View.VISIBLE);
				holder.ll_operation.setVisibility(View.VISIBLE);
			}else if(status.equals("已付款")||status.equals("退货成功")||status.equals("已取消")){
				holder.tv_operation1.setVisibility(View.GONE);
				holder.tv_operation2.setVisibility(View.GONE);
				holder.ll_operation.setVisibility(View.GONE);
			}else if(status.equals("正在退货")){
				// While a return is in progress only the first button, "联系客服", shows.
				holder.tv_operation1.setVisibility(View.VISIBLE);
				holder.tv_operation2.setVisibility(View.GONE);
				holder.ll_operation.setVisibility(View.VISIBLE);
			}else{
				holder.tv_operation1.setVisibility(View.GONE);
				holder.tv_operation2.setVisibility(View.GONE);
				holder.ll_operation.setVisibility(View.GONE);
			}
			// The labels are set after the visibility block. For "已收货" this block also overrides
			// the second button: when iscomment is "true" the row shows only "查看物流".
			if(status.equals("待付款")){
				holder.tv_operation1.setText("取消订单");
				holder.tv_operation2.setText("去付款");
			}else if(status.equals("已发货")){
				holder.tv_operation1.setText("查看物流");
				holder.tv_operation2.setText("确认收货");
			}else if(status.equals("已收货")){
				holder.tv_operation1.setText("查看物流");
				// iscomment is compared as the string "true", so it must not be null for received
				// orders.
				if(item.iscomment().equals("true")){//已评价
					holder.tv_operation2.setVisibility(View.GONE);
				}else{
					holder.tv_operation2.setVisibility(View.VISIBLE);
					holder.tv_operation2.setText("去评价");
				}
				
			}else if(status.equals("已完成")){
				holder.tv_operation1.setText("删除订单");
				holder.tv_operation2.setText("再次购买");
			}else if(status.equals("正在退货")){
				holder.tv_operation1.setText("联系客服");
			}
		}else{
			// Only the bar is hidden here and the button visibilities are left as they were;
			// hiding the bar is what keeps them off screen.
			holder.tv_orderstatus.setText("");
			holder.ll_operation.setVisibility(View.GONE);
		}

		MyOrderSheetListEntity entity = orderList.get(position).getOrderSheetList();
		// A fresh sheet adapter is made for each bind, so a recycled row never shows another
		// order's lines.
		adapter = new MyOrderSheetListAdapter(context, entity,0);
		holder.lv_ordersheet.setAdapter(adapter);
		// The height is computed right after the adapter is set, because
		// setListViewHeightBasedOnChildren reads the adapter back from the ListView.
		setListViewHeightBasedOnChildren(holder.lv_ordersheet);
		adapter.notifyDataSetChanged();
		
		holder.tv_operation1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Until a listener is set, taps on the button do nothing.
				if(onOperationButton1ClickListener!=null){
					onOperationButton1ClickListener.onClick(item, position);
				}
			}
		});
		holder.tv_operation2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onOperationButton2ClickListener!=null){
					onOperationButton2ClickListener.onClick(item, position);
				}
			}
		});
		
		// The inner position parameter hides the outer one and is ignored, so every order line
		// opens the same whole order.
		holder.lv_ordersheet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(context, OrderDetailWebViewActvity.class);
				// Passing item through putExtra works because OrderEntity is Serializable or
				// Parcelable.
				intent.putExtra("data", item);
				context.startActivity(intent);
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, OrderDetailWebViewActvity.class);
				i.putExtra("data", item);
				context.startActivity(i);
			}
		});
		
		//分割线
		if(item.islastData()){
			holder.tv_islastdata.setVisibility(View.VISIBLE);
		}else{
			holder.tv_islastdata.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	//动态设置listview的高度
	private void setListViewHeightBasedOnChildren(ListView listView) {  
	    // 获取ListView对应的Adapter  
		MyOrderSheetListAdapter listAdapter = (MyOrderSheetListAdapter) listView.getAdapter();   
	    // With no adapter set, the ListView keeps its current height.
	    if (listAdapter == null) {  
	        return;  
	    }  
	  
	    int totalHeight = 0;  
	    // Each child is built fresh and measured with measure(0, 0), which gives an unspecified
	    // size and its natural height. For example, 3 rows of 120 px with a 2 px divider give 360
	    // + 2 × 2 = 364 px.
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目  
	        View listItem = listAdapter.getView(i, null, listView);  
	        listItem.measure(0, 0); // 计算子项View 的宽高  
	        totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
	    }  
	  
	    ViewGroup.LayoutParams params = listView.getLayoutParams();  
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
	    listView.setLayoutParams(params);  
	}  
	
	/**
	 * pos must be a valid index. The divider shows once the row is bound again.
	 */
	public void setLastDataNotify(int pos , boolean islastdata){
		orderList.get(pos).setIslastData(islastdata);
	}

	class ViewHolder {
		TextView tv_orderNo;
		TextView tv_orderstatus;
		TextView tv_ordermoney;
		TextView tv_count;
		TextView tv_operation1;
		TextView tv_operation2;
		ListView lv_ordersheet;
		LinearLayout ll_list;
		TextView tv_islastdata;
		LinearLayout ll_operation;

		public ViewHolder(View view) {
			tv_orderNo=view.findViewById(R.id.tv_orderNo);
			tv_orderstatus=view.findViewById(R.id.tv_orderstatus);
			tv_ordermoney=view.findViewById(R.id.tv_ordermoney);
			tv_operation1=view.findViewById(R.id.tv_operation1);
			tv_operation2=view.findViewById(R.id.tv_operation2);
			lv_ordersheet=view.findViewById(R.id.lv_ordersheet);
			ll_list=view.findViewById(R.id.ll_list);
			tv_islastdata = view.findViewById(R.id.tv_islastdata);
			tv_count=view.findViewById(R.id.tv_count);
			ll_operation=view.findViewById(R.id.ll_operation);
			// Storing the holder as the tag is what lets getView read it back from recycled rows.
			view.setTag(this);
		}
	}
	
	/**
	 * This stays null until the caller sets it, and the button's click handler checks for null
	 * first.
	 */
	private OnOperationButton1ClickListener onOperationButton1ClickListener;
	public void setOnOperationButton1ClickListener(OnOperationButton1ClickListener onClick){
		this.onOperationButton1ClickListener  = onClick;
	}
	private OnOperationButton2ClickListener onOperationButton2ClickListener;
	public void setOnOperationButton2ClickListener(OnOperationButton2ClickListener onClick){
		this.onOperationButton2ClickListener  = onClick;
	}
	
	/**
	 * Both interfaces receive the tapped order and its row position. The caller decides what to do
	 * from the order's status, because the button labels vary with it.
	 */
	public interface OnOperationButton1ClickListener{
		void onClick(OrderEntity order,int position);
	}
	public interface OnOperationButton2ClickListener{
		void onClick(OrderEntity order,int position);
	}
	
}
