/*
 * Renders one row per order-sheet item for a list view, showing name, price, count, spec and a
 * product picture that loads asynchronously. Rows are recycled: getView inflates item_myordersheet
 * only when no view is passed in, and a ViewHolder stored as the view's tag carries the child
 * views it looked up. The type set at construction decides whether the operation row is shown.
 * Each item's comment flag and status string then choose which of the comment, return, spec and
 * return-info sections are visible.
 */
package com.lorlebex.ckys.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.MyOrderSheetListEntity;
import com.lorlebex.ckys.entity.OrderSheetEntity;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class MyOrderSheetListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept by reference, not copied, so getCount and getItem read whatever the caller's list holds
	 * once the list view refreshes.
	 */
	private ArrayList<OrderSheetEntity> orderSheetList = null;
	/**
	 * A value of 0 hides the operation and return-info rows before the status check; any other
	 * value shows the operation row and lets the comment flag decide the comment section.
	 */
	private int type;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by all instances. The none drawable stands in while loading, on failure and for an
	 * empty URI. Images are cached on disk but not in memory, decoded as RGB_565 and faded in over
	 * 500 ms.
	 */
	private static DisplayImageOptions options1 = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.none).cacheInMemory(false).showImageOnLoading(R.drawable.none).showImageOnFail(R.drawable.none).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(500)).build();
	private static ProgressDialog dialog;

	public MyOrderSheetListAdapter(Context context, ArrayList<OrderSheetEntity> orderSheetList, int type) {
		super();
		this.context = context;
		this.orderSheetList = orderSheetList;
		this.type = type;
	}

	/**
	 * Takes the item list out of the wrapper entity, so the wrapper must be non-null, and getCount
	 * needs the list it returns to be non-null.
	 */
	public MyOrderSheetListAdapter(Context context, MyOrderSheetListEntity myOrderSheetList, int type) {
		super();
		this.context = context;
		this.orderSheetList = myOrderSheetList.getOrderSheetList();
		this.type = type;
	}

	@Override
	public int getCount() {
		return orderSheetList.size();
	}

	@Override
	public OrderSheetEntity getItem(int position) {
		return orderSheetList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_myordersheet, null);
			// The holder is not kept in a variable here; its constructor stores itself as the
			// view's tag, which the next step reads back.
			new ViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		OrderSheetEntity orderSheetListItem = getItem(position);
		holder.tv_name.setText(orderSheetListItem.getName());
		String status = orderSheetListItem.getStatus();
		String iscomment = orderSheetListItem.getIscomment();
		String price = orderSheetListItem.getPrice();
		String count = orderSheetListItem.getCount();
		// The price string is shown as given behind a yuan sign, so "12.50" becomes "￥12.50".
		holder.tv_price.setText("￥" + price);
		holder.tv_count.setText(count);
		holder.tv_spec.setText(orderSheetListItem.getSpec());
		// A null or empty path skips loading and shows the placeholder.
		if (orderSheetListItem.getPath() != null && (!orderSheetListItem.getPath().equals(""))) {
			imageLoader.displayImage(orderSheetListItem.getPath(), holder.iv_item_logo, options1);
		} else {
			imageLoader.displayImage(null, holder.iv_item_logo, options1);
		}

		//////////// 状态
		if (type == 0) {
			holder.ll_operation.setVisibility(View.GONE);
			holder.ll_rejectinfo.setVisibility(View.GONE);
		} else {
			holder.ll_operation.setVisibility(View.VISIBLE);
			/** 进行评论 */
			if (Utils.isNotEmptyString(iscomment)) {
				if (iscomment.equals("0")) {// 0未评论 1已评论
					holder.ll_comment.setVisibility(View.VISIBLE);
				} else {
					holder.ll_comment.setVisibility(View.GONE);
				}
			} else {
				holder.ll_comment.setVisibility(View.GONE);
			}
		}

		/**进行退货*/
		if (Utils.isNotEmptyString(status)) {
			// A received item shows the return action and the spec section and hides the return
			// info.
			if (status.equals("已收货")) {
				holder.ll_reject.setVisibility(View.VISIBLE);
				holder.ll_spec.setVisibility(View.VISIBLE);
				holder.ll_rejectinfo.setVisibility(View.GONE);
			} else if (status.equals("退货成功") || status.equals("正在退货")) {
				holder.ll_reject.setVisibility(View.GONE);
				holder.ll_spec.setVisibility(View.GONE);
				holder.ll_rejectinfo.setVisibility(View.VISIBLE);
				holder.tv_status.setText(status);
			} else {
				holder.ll_spec.setVisibility(View.GONE);
				holder.ll_reject.setVisibility(View.GONE);
				holder.ll_rejectinfo.setVisibility(View.GONE);
			}
		} else {
			holder.ll_spec.setVisibility(View.GONE);
			holder.ll_reject.setVisibility(View.GONE);
			holder.ll_rejectinfo.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Looks up the row's child views once per inflated view, so getView can skip findViewById on
	 * recycled rows.
	 */
	class ViewHolder {
		TextView tv_name, tv_count, tv_status,tv_price,tv_spec;
		ImageView iv_item_logo;
		LinearLayout  ll_reject,ll_comment,ll_spec,ll_rejectinfo,ll_operation;
		public ViewHolder(View view) {
			tv_name = view.findViewById(R.id.tv_goodsname);// 商品名字
			tv_count = view.findViewById(R.id.tv_num);// 订单数量
			tv_status = view.findViewById(R.id.tv_status);
			tv_price = view.findViewById(R.id.tv_price);//订单价格
			tv_spec=view.findViewById(R.id.tv_spec);
			
			iv_item_logo = view.findViewById(R.id.iv_item_logo);// 商品图片
			ll_reject = view.findViewById(R.id.ll_reject);//退货
			ll_comment = view.findViewById(R.id.ll_comment);//评论
			ll_spec=view.findViewById(R.id.ll_spec);//选择规格
			ll_rejectinfo=view.findViewById(R.id.ll_rejectinfo);//正在退货  退货成功
			ll_operation=view.findViewById(R.id.ll_operation);
			// FIT_XY stretches the picture to the view's bounds without keeping its aspect ratio.
			iv_item_logo.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setTag(this);
		}
	}
}
