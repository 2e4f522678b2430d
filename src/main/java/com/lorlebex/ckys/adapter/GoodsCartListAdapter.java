/*
 * Binds shopping-cart entries to rows that show a picture, name, price, spec, a quantity stepper
 * and a buy checkbox, and writes the user's changes straight back into the entries. Plus and minus
 * taps read the shown quantity, adjust it and pass it to change, which updates the row's text and
 * the entry's count together. Checkbox taps set the entry's status to "1" or "0". After either
 * kind of change, the whole list is handed to CalTotalMoneyListener. Tapping the picture or the
 * name opens DetailActvity with the item's id.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车Adapter
 */
public class GoodsCartListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ShoppingCartGoodsEntity> mGoodsCartList;

    private CalTotalMoneyListener calTotalMoneyListener;
    /**
     * A scratch value shared by every row's plus and minus handlers. It is reloaded from the
     * tapped row's text on each click, so no count carries over from one row to another.
     */
    private int num;
    private String ckid;
    private static View.OnClickListener onclickListener;

    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by every instance; its fade-in lasts only 10 ms.
     */
    private static DisplayImageOptions options1 = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.none)    // 设置图片Uri为空或是错误的时候显示的图片
            .cacheInMemory(false)    // 设置下载的图片是否缓存在内存中
            .showImageOnLoading(R.drawable.none)   // 设置图片在下载期间显示的图片
            .showImageOnFail(R.drawable.none)        // 设置图片加载或解码过程中发生错误显示的图片
            .resetViewBeforeLoading(true)  // 设置图片在加载前是否重置、复位
            .cacheOnDisk(true)   // 设置下载的图片是否缓存在SD卡中
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  // 设置图片以如何的编码方式显示
            .bitmapConfig(Bitmap.Config.RGB_565)    // 设置图片的解码类型
            .considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转，翻转）
            .displayer(new FadeInBitmapDisplayer(10)).build();


    public GoodsCartListAdapter(Context context, ArrayList<ShoppingCartGoodsEntity> mGoodsCartList) {
        this.context = context;
        this.mGoodsCartList = mGoodsCartList;
        ckid = SharedPreferenceUtils.getStringValue(context, "ckid");
    }

    @Override
    public int getCount() {
        return mGoodsCartList.size();
    }

    @Override
    public ShoppingCartGoodsEntity getItem(int position) {
        return mGoodsCartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final int pos = position;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_goods_cart, null);
            new ViewHolder(convertView);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final ShoppingCartGoodsEntity item = getItem(position);
        // The path is stored as the ImageView's tag so that an asynchronous load can check, when
        // it finishes, whether the view still shows the same item.
        holder.iv_item_logo.setTag(item.getPath());
        // Only paths starting with "http" are fetched, and any other path shows the placeholder at
        // once. Because loadImage hands the Bitmap to the listener instead of binding a view, the
        // listener sets the image itself.
        if (item.getPath().startsWith("http")) {
            imageLoader.loadImage(item.getPath(), options1, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The placeholder is skipped when this recycled view has since been bound to
                    // another path, so a late failure does not blank the newer picture.
                    if (holder.iv_item_logo.getTag().equals(item.getPath()))
                        holder.iv_item_logo.setImageResource(R.drawable.none);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                    if (bmp != null) {
                        // The bitmap is applied only if the view still carries this item's path; a
                        // view reused for another item ignores the stale result.
                        if (holder.iv_item_logo.getTag().equals(item.getPath()))
                            holder.iv_item_logo.setImageBitmap(bmp);
                    } else {
                        holder.iv_item_logo.setImageResource(R.drawable.none);
                    }
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }});
        } else {
            holder.iv_item_logo.setImageResource(R.drawable.none);
        }

        holder.tv_goodsname.setText(item.getName());
        holder.tv_price.setText(item.getPrice());
        holder.tv_num.setText(item.getCount());
        holder.tv_spec.setText(item.getSpec());

        // Status "1" means the entry is selected for purchase, and any other value shows the box
        // unchecked. Both branches run, so a recycled row drops the previous item's check state.
        if (mGoodsCartList.get(pos).getStatus().equals("1")) {
            holder.cb_buy.setChecked(true);
        } else {
            holder.cb_buy.setChecked(false);
        }

        holder.ib_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read from the row's text, which change keeps equal to the entry's
                // count, so that text must parse as a decimal integer. For example, "3" becomes 4
                // and is written back as "4".
                num = Integer.parseInt(holder.tv_num.getText().toString());
                num = num + 1;
                change(holder, pos, String.valueOf(num));
            }
        });

        holder.ib_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num = Integer.parseInt(holder.tv_num.getText().toString());
                // The count never drops below 1. At "1" it stays 1, yet change still runs, so the
                // listener is called with an unchanged list.
                if (num > 1) {
                    num = num - 1;
                }
                change(holder, pos, String.valueOf(num));
            }
        });

        holder.ll_item_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row layout toggles the checkbox itself and then reads the new state, so the
                // stored status always matches what the box now shows.
                holder.cb_buy.toggle();
                if (holder.cb_buy.isChecked()) {
                    mGoodsCartList.get(pos).setStatus("1");
                } else {
                    mGoodsCartList.get(pos).setStatus("0");
                }
                if (calTotalMoneyListener != null)
                    calTotalMoneyListener.calTotalMoney(mGoodsCartList);
            }
        });


        holder.iv_item_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(context, DetailActvity.class);
                // DetailActvity receives the entry's item id under the extra key "id"; the name
                // tap below does the same.
                i.putExtra("id", item.getItemid());
                context.startActivity(i);
            }
        });

        holder.tv_goodsname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(context, DetailActvity.class);
                i.putExtra("id", item.getItemid());
                context.startActivity(i);
            }
        });
        return convertView;
    }

    public void setCalTotalMoneyListener(CalTotalMoneyListener calTotalMoneyListener) {
        this.calTotalMoneyListener = calTotalMoneyListener;
    }

    /**
     * Keeps the view and the data in step: the shown text and the entry's count get the same
     * string, and then the listener receives the whole updated list.
     */
    private void change(ViewHolder holder, int pos, String num) {
        holder.tv_num.setText(num);
        mGoodsCartList.get(pos).setCount(num);
        if (calTotalMoneyListener != null)
            calTotalMoneyListener.calTotalMoney(mGoodsCartList);
    }

    class ViewHolder {
        ImageView iv_item_logo;
        TextView tv_goodsname;
        TextView tv_price;
        TextView tv_num;
        TextView tv_spec;
        ImageView ib_add;
        ImageView ib_minus;
        CheckBox cb_buy;
        LinearLayout ll_item_cb;
        Bitmap bitmap;

        /**
         * Finds the row's views once and stores the holder as the view's tag, which getView reads
         * back for both new and reused rows.
         */
        public ViewHolder(View view) {
            iv_item_logo = view.findViewById(R.id.iv_item_logo);
            iv_item_logo.setScaleType(ImageView.ScaleType.FIT_XY);
            tv_goodsname = view.findViewById(R.id.tv_goodsname);
            tv_price = view.findViewById(R.id.tv_price);
            tv_num = view.findViewById(R.id.tv_num);
            tv_spec = view.findViewById(R.id.tv_spec);
            ib_add = view.findViewById(R.id.ib_add);
            ib_minus = view.findViewById(R.id.ib_minus);
            cb_buy = view.findViewById(R.id.item_cb);
            ll_item_cb = view.findViewById(R.id.ll_item_cb);
            bitmap = iv_item_logo.getDrawingCache();

            view.setTag(this);
        }
    }

    /**
     * Receives the full list after each count or selection change, not only the entry that
     * changed.
     */
    public interface CalTotalMoneyListener {
        void calTotalMoney(List<ShoppingCartGoodsEntity> list);
    }
}
