/*
 * Shows a list of single banner images, each as wide as the screen and half as tall. The
 * constructor reads the screen width once and builds the display options. getView then resizes the
 * recycled image view and loads the picture URL that the type string selects from the item.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.MainGoodsListItemEntity;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class SaleGoodsListAdapter extends BaseAdapter {
    private int width;
    private Context context;
    private List<MainGoodsListItemEntity> mSaleGoodsList = null;
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so each new adapter rebuilds it and every instance uses the options from the latest
     * constructor. The placeholder drawable shows while loading, on failure and for an empty URI,
     * with a disk-only cache, RGB_565 decoding and a 1000 ms fade.
     */
    private static DisplayImageOptions options1;
    private String type = "";

    public SaleGoodsListAdapter(Context context, List<MainGoodsListItemEntity> saleGoodsList, String type) {
        super();
        this.context = context;
        this.type = type;
        this.mSaleGoodsList = saleGoodsList;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width in pixels, read once at construction; a later rotation does not change it for this
        // adapter.
        width = dm.widthPixels;
        options1 = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.placeholder).cacheInMemory(false).showImageOnLoading(R.drawable.placeholder).showImageOnFail(R.drawable.placeholder).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(1000)).build();
    }

    @Override
    public int getCount() {
        return mSaleGoodsList.size();
    }

    @Override
    public MainGoodsListItemEntity getItem(int position) {
        return mSaleGoodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_list_sales, null);
            new ViewHolder(convertView);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Resets a recycled row to the placeholder first, so a previous item's picture doesn't
        // show while loading or when the type matches neither case.
        holder.iv_sale.setImageResource(R.drawable.placeholder);
        MainGoodsListItemEntity saleGoodsListItem = getItem(position);
        
    	int screenWidth = width;
        android.view.ViewGroup.LayoutParams lp = holder.iv_sale.getLayoutParams();
        lp.width = screenWidth;
        // On a 1080-pixel-wide screen the image becomes 1080 by 540.
        lp.height = screenWidth / 2;
        holder.iv_sale.setLayoutParams(lp);
        // "goodslist" loads getImgpath and "topiclist" loads getPath. Any other or empty type
        // loads nothing and leaves the placeholder.
        if (Utils.isNotEmptyString(type)) {
            if (type.equals("goodslist")) {
                imageLoader.displayImage(saleGoodsListItem.getImgpath(), holder.iv_sale, options1);
            } else if (type.equals("topiclist")) {
                imageLoader.displayImage(saleGoodsListItem.getPath(), holder.iv_sale, options1);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView iv_sale;

        public ViewHolder(View view) {
            iv_sale = view.findViewById(R.id.iv_sales);
            iv_sale.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(this);
        }
    }

}
