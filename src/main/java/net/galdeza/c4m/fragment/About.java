/*
 * Inflates the about screen and wires its single back button to return to the settings screen
 * through the hosting activity.
 */
package net.galdeza.c4m.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;

/**
 * 关于
 * 
 */
public class About extends Fragment {
	// UI控件引用
	View btnBack = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		// 返回设置。
		btnBack = view.findViewById(R.id.btn_back);
		// The handler casts the host activity to Main, so this fragment assumes Main as its host;
		// loadSetting replaces this screen with the settings screen.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) getActivity()).loadSetting();
			}
		});

		return view;
	}
}
