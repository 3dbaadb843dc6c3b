// Stand-in for the Facebook SDK (com.facebook.FacebookSdk), which no registry serves: there is no
// sign-in service to set up, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
