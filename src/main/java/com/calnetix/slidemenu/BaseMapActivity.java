/*
 * Plain Activity that only declares a request code, a title resource and a list fragment.
 */
package com.calnetix.slidemenu;

import android.app.Activity;
import android.support.v4.app.ListFragment;

public class BaseMapActivity extends Activity {
	
	private final int REQUEST_CODE_AR = 99099;
	
	private int mTitleRes;
	protected ListFragment mFrag;
}
