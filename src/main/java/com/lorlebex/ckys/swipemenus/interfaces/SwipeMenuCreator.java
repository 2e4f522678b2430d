/*
 * Callback that fills in the SwipeMenu object passed to create.
 */
package com.lorlebex.ckys.swipemenus.interfaces;

import com.lorlebex.ckys.swipemenus.bean.SwipeMenu;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
