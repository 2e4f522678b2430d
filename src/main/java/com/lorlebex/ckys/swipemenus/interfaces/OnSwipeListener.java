package com.lorlebex.ckys.swipemenus.interfaces;

public interface OnSwipeListener {

    /**
     * SwipeMenu Open.
     *
     * @param position
     */
    void onSwipeStart(int position);

    /**
     * SwipeMenu Close
     *
     * @param position
     */
    void onSwipeEnd(int position);
}
