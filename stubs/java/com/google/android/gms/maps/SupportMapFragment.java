// Stand-in for the Google Maps SDK (com.google.android.gms.maps.SupportMapFragment), which no
// registry serves: a fragment showing a plain empty view where the map would be drawn. Its
// GoogleMap is made with the view; getMapAsync hands it over on the main looper once it exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		if (map == null) {
			map = new GoogleMap(view);
		} else {
			map.view = view;
		}
		for (OnMapReadyCallback callback : waiting) {
			deliver(callback);
		}
		waiting.clear();
		return view;
	}

	/**
	 * The callback runs on the main looper, once the fragment has made its view.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		// This stub never checks the thread; the real fragment throws IllegalStateException when
		// called off the main thread.
		if (map == null) {
			waiting.add(callback);
		} else {
			deliver(callback);
		}
	}

	@Override
	public void onDestroy() {
		if (map != null) {
			map.release();
		}
		super.onDestroy();
	}

	private void deliver(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
