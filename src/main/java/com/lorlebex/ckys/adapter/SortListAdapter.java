/*
 * Lists sort options by name, one item_option_sort row each, recycling rows through a ViewHolder
 * kept as the view's tag. The list is held by reference, so getCount and getItem read whatever the
 * caller's list holds at the time, and a null list makes getCount throw.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.SortListItem;

import java.util.List;

public class SortListAdapter extends BaseAdapter {
    private Context context;
    private List<SortListItem> mSortListItem = null;

    public SortListAdapter(Context context, List<SortListItem> sortListItem) {
        super();
        this.context = context;
        this.mSortListItem = sortListItem;
    }

    @Override
    public int getCount() {
        return mSortListItem.size();
    }

    @Override
    public SortListItem getItem(int position) {
        return mSortListItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_option_sort, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        SortListItem sortListItem = getItem(position);
        holder.tv_sortname.setText(sortListItem.getName());
        return convertView;
    }

    /**
     * Looks up the row's views once per inflated view and stores itself as the tag that getView
     * reads back.
     */
    class ViewHolder {
        TextView tv_sortname;
        LinearLayout ll_sortline;

        public ViewHolder(View view) {
            tv_sortname = view.findViewById(R.id.tv_sortname);
            ll_sortline = view.findViewById(R.id.ll_sortline);
            view.setTag(this);
        }
    }
}
