/*
 * Adapts a list of AreaItemEntity to rows showing each entry's name. Rows are recycled through a
 * ViewHolder that stores itself as the row view's tag. The adapter holds the caller's list
 * directly, so the caller must call notifyDataSetChanged after changing it.
 */
package com.lorlebex.ckys.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.AreaItemEntity;

/**
 * One row per province, city or district, showing its name.
 */
public class AreaListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AreaItemEntity> areaList;

	public AreaListAdapter(Context context, ArrayList<AreaItemEntity> areaList) {
		super();
		this.context = context;
		this.areaList = areaList;
	}

	@Override
	public int getCount() {
		return areaList.size();
	}

	@Override
	public AreaItemEntity getItem(int position) {
		return areaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_area, null);
			// The holder attaches itself as the view's tag in its constructor, so the reference is
			// not kept here.
			new ViewHolder(convertView);
		}
		// New rows and recycled rows both get their holder back from the tag.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.tv_areaname.setText(getItem(position).getName());
		return convertView;
	}

	class ViewHolder {
		TextView tv_areaname;

		public ViewHolder(View view) {
			tv_areaname = view.findViewById(R.id.tv_areaname);
			view.setTag(this);
		}
	}
}
