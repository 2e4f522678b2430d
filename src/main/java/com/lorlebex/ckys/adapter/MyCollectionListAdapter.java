/*
 * Shows the user's collected goods in the item_goods_list layout, but fills in only each row's
 * picture and name. The other text views are looked up and keep whatever the layout gives them.
 * Rows are reused through a ViewHolder stored as the view's tag. Pictures load through the shared
 * ImageLoader with the same display options as GoodsListAdapter. No click handling is set on the
 * rows here.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.Commons;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class MyCollectionListAdapter extends BaseAdapter{

    private Context context;
    private List<GoodsEntity> mGoodsList;
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	
	/**
	 * The list is kept by reference, so the caller's later changes show once the list view rebinds
	 * its rows.
	 */
	public MyCollectionListAdapter(Context context, List<GoodsEntity> list) {
		this.context = context;
		this.mGoodsList = list;
	}
	
	@Override
	public int getCount() {
		return mGoodsList.size();
	}

	@Override
	public GoodsEntity getItem(int position) {
		return mGoodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_goods_list, null);
			// The ViewHolder constructor tags the view with itself, and getTag on the next line
			// reads it back.
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		GoodsEntity item = getItem(position);
		// Here path is relative and is prefixed with Commons.PHOTO_URL, so "a.jpg" loads PHOTO_URL
		// + "a.jpg". An empty or null path shows the placeholder instead of a recycled row's picture.
		if(item.getPath() != null && !item.getPath().equals("")){
			imageLoader.displayImage(Commons.PHOTO_URL+item.getPath(), holder.iv_item_logo, options1);
		}else{
			imageLoader.displayImage(null, holder.iv_item_logo, options1);
		}
		// Only the name is rebound. Other text views in a recycled row keep whatever they held
		// before.
		holder.tv_goodsname.setText(item.getName());
		
		return convertView;
	}
	
	
	
	/**
	 * Placeholder R.drawable.none is shown while loading, on failure and for an empty URI. Images
	 * are disk-cached only, decoded as RGB_565 and faded in over 500 ms.
	 */
	private static DisplayImageOptions options1 = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.none) // 设置图片Uri为空或是错误的时候显示的图片
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.showImageOnLoading(R.drawable.none).showImageOnFail(R.drawable.none)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(500)) // 淡入
			.build();

	class ViewHolder {
		ImageView iv_item_logo;														
		TextView tv_goodsname;
		TextView tv_info;
		TextView tv_price;
		TextView tv_official;
		TextView tv_officialprice;
		TextView tv_salecount;
		TextView tv_haoping;
		TextView tv_hplabel;
		TextView tv_xllabel;

		public ViewHolder(View view) {
			iv_item_logo = view.findViewById(R.id.iv_item_logo);
			// FIT_XY stretches the picture to the view's bounds without keeping its proportions.
			iv_item_logo.setScaleType(ImageView.ScaleType.FIT_XY);
			tv_goodsname=view.findViewById(R.id.tv_goodsname);
			tv_info=view.findViewById(R.id.tv_info);
			tv_price=view.findViewById(R.id.tv_price);
			tv_official=view.findViewById(R.id.tv_official);
			tv_officialprice=view.findViewById(R.id.tv_officialprice);
			tv_salecount=view.findViewById(R.id.tv_salecount);
			view.setTag(this);
		}
	}
}
