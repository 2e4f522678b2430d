package com.lorlebex.ckys.swipemenus.bean;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * The buttons shown when a row is swiped left, in order from left to right. A SwipeMenuCreator
 * fills one for every row.
 */
public class SwipeMenu {
	private Context context;
	private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
