/*
 * Shows the startup screen, a fixed layout with no behaviour of its own, which Main displays for
 * instance when storage is shared or unmounted.
 */
package net.galdeza.c4m.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.galdeza.c4m.R;

/**
 * 启动界面
 * 
 */
public class Startup extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_startup, container, false);
	}
}
