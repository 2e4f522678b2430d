/*
 * Callback invoked with a row position, its SwipeMenu and an item index.
 */
package com.lorlebex.ckys.swipemenus.interfaces;

import com.lorlebex.ckys.swipemenus.bean.SwipeMenu;

public interface OnMenuItemClickListener {

	void onMenuItemClick(int position, SwipeMenu menu, int index);
}
