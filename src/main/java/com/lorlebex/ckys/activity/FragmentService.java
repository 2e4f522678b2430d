package com.lorlebex.ckys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlebex.ckys.R;

/**
 * Tab 1 (代购) of BaseFragement. Nothing fills it: tapping its tab opens the chat instead.
 */
public class FragmentService extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_service, null);
	}
}
