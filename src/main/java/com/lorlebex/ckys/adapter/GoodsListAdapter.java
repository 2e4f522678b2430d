/*
 * Shows a list of goods, one item_goods_list row each, and lets the user add an item to the
 * shopping cart or open its detail page. getView reuses recycled rows through a ViewHolder that
 * stores itself as the row's tag. It loads each picture through the shared ImageLoader using
 * options1. A tap on the add-to-cart area posts the saved openid and the item id to the server and
 * shows a toast when the reply's code is "200". A tap on the row opens DetailActvity.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListAdapter extends BaseAdapter{

    private Context context;
    private List<GoodsEntity> mGoodsList;
	/**
	 * ImageLoader.getInstance() returns the library's single instance, shared by every adapter
	 * here. It has to be configured with init before displayImage is first called.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	
	/**
	 * The list is held by reference. Later changes the caller makes to it show up only when the
	 * list view next asks for rows, for example after notifyDataSetChanged.
	 */
	public GoodsListAdapter(Context context, List<GoodsEntity> goodslist) {
		this.context = context;
		this.mGoodsList = goodslist;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The ViewHolder constructor stores itself with setTag, so its result need not be kept.
		// The getTag cast below depends on that.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_goods_list, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final GoodsEntity item = getItem(position);
		// Only a non-empty path1 is loaded; an empty one shows the placeholder instead of a recycled
		// row's picture. The list image uses path1, while the detail screen is given path.
		if(item.getPath1() != null && !item.getPath1().equals("")){
			imageLoader.displayImage(item.getPath1(), holder.iv_item_logo, options1);
		}else{
			imageLoader.displayImage(null, holder.iv_item_logo, options1);
		}
		holder.tv_goodsname.setText(item.getName());
		holder.tv_info.setText("规格："+item.getSpec());

		holder.tv_price.setText(item.getSalesprice());
		// The closing parenthesis pairs with the "(" in tv_official. For example, isvip "false"
		// and costprice "99" show "(VIP￥" next to "99)".
		holder.tv_officialprice.setText(item.getCostprice()+")");
		// isvip is compared as the string "true", so getIsvip() must not return null here.
		if(item.getIsvip().equals("true")){
			holder.tv_official.setText("(原价￥");
		}else{
			holder.tv_official.setText("(VIP￥");
		}
		
		holder.tv_salecount.setText(item.getSales());
		
		//分割线
		if(item.islast()){
			// The else branch resets the divider to GONE, so a recycled row does not keep the
			// last-item divider of the row it last showed.
			holder.tv_islastdata.setVisibility(View.VISIBLE);
		}else{
			holder.tv_islastdata.setVisibility(View.GONE);
		}
		// Listeners are set again on every bind so that a recycled row acts on its current item
		// and not on the one it showed before.
		holder.ll_addcart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {// 添加至购物车
				addItemToCart(item.getItemid());
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, DetailActvity.class);
				i.putExtra("id", item.getItemid());
				i.putExtra("imgpath", item.getPath());
				i.putExtra("name", item.getName());
				context.startActivity(i);
			}
		});
		return convertView;
	}

	/**
	 * 添加商品到购物车
	 * @param itemid
	 */
	private void addItemToCart(String itemid){
		// Whatever is stored under "appopenid" is sent as is, with no check on it first.
		String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
        para.put("openid",openid);
        para.put("itemids",itemid);
        // The post is asynchronous, and the handler below runs after the reply arrives. The
        // adapter's context is kept alive until then for the toast.
        MyApplication.getClient().post(context,EnvironmentConfig.getAddShoppingCart(), para, new TextHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
					// code stays empty when the reply has no "code" key, so no toast appears.
					// JSONObject.getString turns a number into text, so both {"code":"200"} and
					// {"code":200} give the toast.
					String code="";
					try {
						JSONObject jo=new JSONObject(responseString);
						if(jo.has("code")){
							code=jo.getString("code");
						}
						if(Utils.isNotEmptyString(code)&&code.equals("200")){//添加成功
							Toast.makeText(context, "亲，在购物车等你哦", Toast.LENGTH_SHORT).show();
						}
					
					} catch (JSONException e) {
						// A reply that is not a JSON object ends here, and no toast is shown.
						e.printStackTrace();
					}

			}

        });
	}
	
	/**
	 * All three placeholders use R.drawable.none. resetViewBeforeLoading clears a recycled row's
	 * old bitmap. Images are cached on disk only, not in memory, and are decoded as RGB_565, which
	 * takes two bytes per pixel instead of the four of ARGB_8888.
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
		LinearLayout ll_addcart;
		TextView tv_goodsname;
		TextView tv_info;
		TextView tv_price;
		TextView tv_official;
		TextView tv_officialprice;
		TextView tv_salecount;
		TextView tv_islastdata;

		public ViewHolder(View view) {
			iv_item_logo = view.findViewById(R.id.iv_item_logo);
			// FIT_XY stretches the picture to fill the view and does not keep its aspect ratio.
			iv_item_logo.setScaleType(ImageView.ScaleType.FIT_XY);
			ll_addcart=view.findViewById(R.id.ll_addcart);
			tv_goodsname=view.findViewById(R.id.tv_goodsname);
			tv_info=view.findViewById(R.id.tv_info);
			tv_price=view.findViewById(R.id.tv_price);
			tv_official=view.findViewById(R.id.tv_official);
			tv_officialprice=view.findViewById(R.id.tv_officialprice);
			tv_salecount=view.findViewById(R.id.tv_salecount);
			tv_islastdata = view.findViewById(R.id.tv_islastdata);
			view.setTag(this);
		}
	}
	
	/**
	 * pos must be a valid index into the list. Only the entity's flag changes here; getView shows
	 * it the next time the row is bound.
	 */
	public void setLastDataNotify(int pos , boolean islastdata){
		mGoodsList.get(pos).setIslast(islastdata);
	}
}
