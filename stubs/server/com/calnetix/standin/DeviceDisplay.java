// Stand-in for the device's display: the SurfaceViews of a screen get their surfaces once it is
// resumed, as on a phone (Robolectric's SurfaceView never tells its holder's callbacks), so a
// camera preview starts.
package com.calnetix.standin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class DeviceDisplay implements Application.ActivityLifecycleCallbacks {

	public static final DeviceDisplay INSTANCE = new DeviceDisplay();

	@Override
	public void onActivityPostResumed(Activity activity) {
		createSurfaces(activity.getWindow().getDecorView());
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
