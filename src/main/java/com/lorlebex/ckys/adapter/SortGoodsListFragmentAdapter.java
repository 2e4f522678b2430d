/*
 * Connects a support PagerAdapter to platform fragments by queuing adds, attaches and detaches in
 * one FragmentTransaction. The pager commits that transaction in finishUpdate. A page's fragment
 * is looked up by its "page:" tag; if found, it is attached again; otherwise the fragment at that
 * list position is added under that tag. Leaving a page only detaches its fragment, which keeps
 * the instance in the manager while its view is torn down.
 */
package com.lorlebex.ckys.adapter;

import java.util.ArrayList;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of platform fragments for a support ViewPager (the hosts are plain Activities). A page's
 * fragment is added once, tagged by its position, and afterwards only detached and attached again.
 */
public class SortGoodsListFragmentAdapter extends PagerAdapter {
	private FragmentManager fm;
	private ArrayList<Fragment> fragmentsList;
	/**
	 * Collects every change from one pager update; it is null whenever nothing is pending.
	 */
	private FragmentTransaction curTransaction = null;

	public SortGoodsListFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentsList) {
		this.fm = fm;
		this.fragmentsList = fragmentsList;
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null) {
			curTransaction = fm.beginTransaction();
		}
		String tag = "page:" + position;
		// A fragment already in the manager is reused, so the list entry at that position is only
		// used the first time the page is added.
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
			curTransaction.attach(fragment);
		} else {
			fragment = fragmentsList.get(position);
			curTransaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null) {
			curTransaction = fm.beginTransaction();
		}
		// detach rather than remove keeps the fragment, so the tag lookup finds it again later.
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// This commit is allowed after the activity has saved its state, and such changes can
			// be lost on restore.
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			// Running the transaction right away creates the fragment views before the pager calls
			// isViewFromObject.
			fm.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A fragment whose view has not been created yet matches no page view.
		return ((Fragment) object).getView() == view;
	}
}
