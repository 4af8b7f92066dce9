/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a renderer that no
 * registry here serves: a support Fragment that shows a blank view and gives a
 * GoogleMap that keeps what the app puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
