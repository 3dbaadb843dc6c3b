// Stand-in for the Facebook SDK (com.facebook.CallbackManager), which no registry serves. The
// stand-in sign-in opens no screen, so no activity result is ever its own: LoginManager reports to
// the registered callback directly, on the main looper.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	private CallbackManager() {
	}

	/**
	 * Returns whether the result belonged to the sign-in service: never, here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
