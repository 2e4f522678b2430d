package com.lorlebex.ckys.swipemenus.interfaces;

import com.lorlebex.ckys.swipemenus.bean.SwipeMenu;
import com.lorlebex.ckys.swipemenus.view.SwipeMenuView;

public interface OnSwipeItemClickListener {

    /**
     * SwipeMenu item Click listener
     *
     * @param view
     * @param menu
     * @param index The Indexed position of the menu item clicked
     */
    void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
}
