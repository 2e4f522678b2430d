package com.lorlebex.ckys.swipemenus.view;

import java.util.List;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.swipemenus.bean.SwipeMenu;
import com.lorlebex.ckys.swipemenus.bean.SwipeMenuItem;
import com.lorlebex.ckys.swipemenus.interfaces.OnSwipeItemClickListener;

/**
 * The buttons of one row's menu side by side. A tap on button i calls
 * OnSwipeItemClickListener.onItemClick(this, menu, i); getPosition tells which row it belongs to.
 */
public class SwipeMenuView extends LinearLayout {
	private SwipeMenu mMenu;
	private OnSwipeItemClickListener onItemClickListener;
	private int position;
	private int menuWidth = 0;

	public SwipeMenuView(SwipeMenu menu) {
		super(menu.getContext());
		mMenu = menu;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			addItem(items.get(i), i);
		}
	}

	private void addItem(SwipeMenuItem item, final int index) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText(item.getTitle());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
		tv.setTextColor(item.getTitleColor());
		tv.setBackground(item.getBackground());
		// Not focusable, so the ListView still takes clicks on the row.
		tv.setFocusable(false);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(SwipeMenuView.this, mMenu, index);
				}
			}
		});
		addView(tv, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
		menuWidth += item.getWidth();
	}

	/** The sum of the item widths. */
	public int getMenuWidth() {
		return menuWidth;
	}

	public void setOnSwipeItemClickListener(OnSwipeItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
