/*
 * Renders the goods of an order, one row each, and lets the user change each item's quantity with
 * plus and minus buttons. getView binds the picture, name, price, count and spec. It then uses
 * limitnum and type to decide whether the quantity editor is visible, and attaches fresh click
 * listeners on every bind. Both buttons read the current number from the row's text, adjust it and
 * pass it to change. change writes the number back to the row, stores it on the list entity and
 * asks the registered listener to recompute the total from the whole list.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class OrderGoodsListAdapter extends BaseAdapter {
    private Context context;
    private List<ShoppingCartGoodsEntity> mOrderGoodsList = null;
    private int type;
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.none).cacheInMemory(false).showImageOnLoading(R.drawable.none).showImageOnFail(R.drawable.none).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(500)).build();

    /**
     * Purchase limit held as a string. "0" means no cap, "1" hides the editor, and any other
     * number caps the add button. It must parse as an int when add is pressed, or Integer.parseInt
     * throws.
     */
    private String limitnum="";
    public OrderGoodsListAdapter(Context context, List<ShoppingCartGoodsEntity> orderGoodsList, int type,String limitnum) {
        super();
        this.context = context;
        mOrderGoodsList = orderGoodsList;
        this.type = type;
        this.limitnum=limitnum;
    }

    @Override
    public int getCount() {
        return mOrderGoodsList.size();
    }

    @Override
    public ShoppingCartGoodsEntity getItem(int position) {
        return mOrderGoodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order_goods, null);
            new ViewHolder(convertView);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // A final copy lets the click listeners capture the position this row is bound to now.
        // Because listeners are replaced on each bind, a recycled row always edits its current
        // item.
        final int pos = position;
        ShoppingCartGoodsEntity shoppingCartGoodsEntity = getItem(position);
        // There is no empty check here; a null path falls back to the none drawable through
        // showImageForEmptyUri.
        imageLoader.displayImage(shoppingCartGoodsEntity.getPath(), holder.iv_ordergoods, options);
        holder.tv_goodsname.setText(shoppingCartGoodsEntity.getName());
        holder.tv_price.setText("￥" + shoppingCartGoodsEntity.getPrice());
        holder.tv_num.setText(shoppingCartGoodsEntity.getCount());
        holder.tv_spec.setText(shoppingCartGoodsEntity.getSpec());
        // For the editor's visibility, "0" hides it for type 0 and shows it otherwise, and "1"
        // always hides it. Any other limit, such as "5", shows it. An empty limit shows it for
        // type 0 and hides it otherwise.
        if (Utils.isNotEmptyString(limitnum)) {
            if (limitnum.equals("0")) {
                if (type == 0) {
                    holder.ll_mod_num.setVisibility(View.GONE);
                } else {
                    holder.ll_mod_num.setVisibility(View.VISIBLE);
                }
            }else if(limitnum.equals("1")){
                holder.ll_mod_num.setVisibility(View.GONE);
            }else {
                holder.ll_mod_num.setVisibility(View.VISIBLE);
            }
        } else {
            if (type == 0) {
                holder.ll_mod_num.setVisibility(View.VISIBLE);
            } else {
                holder.ll_mod_num.setVisibility(View.GONE);
            }
        }
        holder.ib_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the count from the row's text, so that text must be a plain integer or
                // parseInt throws NumberFormatException.
                num = Integer.parseInt(holder.tv_num.getText().toString());
                if (Utils.isNotEmptyString(limitnum)) {
                    if (limitnum.equals("0")) {
                        num = num + 1;
                        change(holder, pos, String.valueOf(num));
                    } else {
                        // With limitnum "3", a count of 3 makes the click do nothing, while a
                        // count of 2 becomes 3.
                        if (num < Integer.parseInt(limitnum)) {
                            num = num + 1;
                            change(holder, pos, String.valueOf(num));
                        }
                    }
                } else {
                    num = num + 1;
                    change(holder, pos, String.valueOf(num));
                }
            }
        });

        holder.ib_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num = Integer.parseInt(holder.tv_num.getText().toString());
                // The count never goes below 1, yet change still runs at 1, so the listener is
                // notified even when nothing changed.
                if (num > 1) {
                    num = num - 1;
                }
                change(holder, pos, String.valueOf(num));
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views and stores itself as the view's tag for getView to read back.
     */
    class ViewHolder {
        TextView tv_goodsname, tv_price, tv_num, tv_spec, tv_num_mod;
        ImageView iv_ordergoods, ib_add, ib_minus;
        LinearLayout ll_mod_num;

        public ViewHolder(View view) {
            ll_mod_num = view.findViewById(R.id.ll_mod_num);
            iv_ordergoods = view.findViewById(R.id.iv_item_logo);
            iv_ordergoods.setScaleType(ImageView.ScaleType.FIT_XY);
            tv_goodsname = view.findViewById(R.id.tv_goodsname);
            tv_price = view.findViewById(R.id.tv_price);
            tv_num = view.findViewById(R.id.tv_num);
            tv_spec = view.findViewById(R.id.tv_spec);
            ib_add = view.findViewById(R.id.ib_add);
            ib_minus = view.findViewById(R.id.ib_minus);
            tv_num_mod = view.findViewById(R.id.tv_num_mod);
            view.setTag(this);
        }
    }

    /**
     * A scratch value shared by every row's click handlers; each click overwrites it before use,
     * so it holds nothing between clicks.
     */
    private int num;
    /**
     * Keeps the row's two count views and the backing entity in step, then passes the full list to
     * the listener. The entity's count is stored as the same string shown on screen.
     */
    private void change(ViewHolder holder, int pos, String num) {
        // 修改文本框的内容
        holder.tv_num.setText(num);
        holder.tv_num_mod.setText(num);
        mOrderGoodsList.get(pos).setCount(num);
        // Without a registered listener the count still changes, but no total is recomputed.
        if (calTotalMoneyListener != null) {
            calTotalMoneyListener.calTotalMoney(mOrderGoodsList);
        }
    }

    private GoodsCartListAdapter.CalTotalMoneyListener calTotalMoneyListener;

    public void setCalTotalMoneyListener(GoodsCartListAdapter.CalTotalMoneyListener calTotalMoneyListener) {
        this.calTotalMoneyListener = calTotalMoneyListener;
    }

    public interface CalTotalMoneyListener {
        public void calTotalMoney(List<ShoppingCartGoodsEntity> mOrderGoodsList);
    }

}
