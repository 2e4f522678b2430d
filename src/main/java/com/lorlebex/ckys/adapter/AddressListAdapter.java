/*
 * Binds a list of AddressEntity objects to rows of R.layout.item_address and forwards four kinds
 * of taps to listeners set by the caller. Each row shows the name, the mobile number, the area
 * joined to the address, and a default marker. The radio button, the edit icon, the delete icon
 * and the whole-row layout each report the bound entity and its position to their own listener,
 * and a tap whose listener was never set does nothing. Rows are reused through a ViewHolder stored
 * as the inflated view's tag, so getView sets every field and click listener again on each call.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.AddressEntity;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter {
    private ArrayList<AddressEntity> itemList;
    private Context context;
    boolean success = false;
    boolean isdefault = false;

    private OnRadioBtClickListener onRadioBtClickListener;
    private OnDeleteClickListener onDeleteClickListener;
    private OnEditClickListener onEditClickListener;
    private OnListItemClickListener onListItemClickListener;

    public void setOnRadioBtClickListener(OnRadioBtClickListener onClickListener) {
        this.onRadioBtClickListener = onClickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onClickListener) {
        this.onDeleteClickListener = onClickListener;
    }

    public void setOnEditClickListener(OnEditClickListener onClickListener) {
        this.onEditClickListener = onClickListener;
    }

    public void setOnListItemClickListener(OnListItemClickListener onClickListener) {
        this.onListItemClickListener = onClickListener;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show after
     * notifyDataSetChanged; getCount and getView read it directly.
     */
    public AddressListAdapter(Context context, ArrayList<AddressEntity> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an item's id changes when rows above it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is offered. The ViewHolder constructor
        // attaches itself as the view's tag, and the getTag call below reads it back for new and
        // reused rows alike.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_address, null);
            holder = new ViewHolder(convertView);
        }

        holder = (ViewHolder) convertView.getTag();
        final AddressEntity item = itemList.get(position);
        final int pos = position;
        holder.tv_name.setText(item.getName());
        holder.tv_tel.setText(item.getMobile());
        // Area and address are joined with no separator, so any spacing between them must already
        // be in the strings.
        holder.tv_address.setText(item.getArea() + item.getAddress());

        // The default flag is a string, and only the exact text "true" marks the default address.
        // Both branches set the check state, colour and label, so a reused row never keeps the
        // previous item's look.
        if (item.getIsdefault().equals("true")) {
            holder.rb_default.setChecked(true);
            holder.tv_default.setTextColor(Color.parseColor("#e53b33"));
            holder.tv_default.setText("默认地址");
        } else {
            holder.rb_default.setChecked(false);
            holder.tv_default.setTextColor(Color.parseColor("#000000"));
            holder.tv_default.setText("设为默认");
        }

        // Listeners are replaced on every bind, so a reused row reports the item and position it
        // shows now rather than the ones it was first built for.
        holder.rb_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRadioBtClickListener != null)
                    onRadioBtClickListener.onClick(item, pos);
            }
        });
        holder.iv_eidt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEditClickListener != null)
                    onEditClickListener.onClick(item, pos);
            }
        });

        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteClickListener != null)
                    onDeleteClickListener.onClick(item, pos);
            }
        });

        holder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListItemClickListener != null)
                    onListItemClickListener.onClick(item, pos);
            }
        });

        return convertView;
    }

    /**
     * Looks up the row's child views once per inflated view and stores itself as that view's tag.
     */
    class ViewHolder {
        TextView tv_name;
        TextView tv_tel;
        TextView tv_address;
        TextView tv_default;
        RadioButton rb_default;
        ImageView iv_eidt, iv_delete;
        LinearLayout ll_item;

        public ViewHolder(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_tel = view.findViewById(R.id.tv_tel);
            tv_address = view.findViewById(R.id.tv_address);
            tv_default = view.findViewById(R.id.tv_default);
            rb_default = view.findViewById(R.id.rb_default);
            iv_eidt = view.findViewById(R.id.iv_eidt);
            iv_delete = view.findViewById(R.id.iv_delete);
            ll_item = view.findViewById(R.id.ll_item);

            view.setTag(this);
        }
    }

    /**
     * Each callback receives the bound entity and its adapter position.
     */
    public interface OnEditClickListener {
        void onClick(AddressEntity entity, int pos);
    }

    public interface OnRadioBtClickListener {
        void onClick(AddressEntity entity, int pos);
    }

    public interface OnDeleteClickListener {
        void onClick(AddressEntity entity, int pos);
    }

    public interface OnListItemClickListener {
        void onClick(AddressEntity entity, int pos);
    }
}
