// Stand-in for the Facebook SDK (com.facebook.login.LoginManager), which no registry serves. No
// sign-in screen opens and nothing is sent: a login ends on the main looper, and the callback
// registered last hears onCancel, because nobody signs in, unless a test has set a user.
//
// Test hook: LoginManager.setTestUser(userId, token, firstName, lastName) makes that user the one
// who signs in; a login then hears onSuccess with a LoginResult holding the user's AccessToken
// (which becomes the current token), and GraphRequest.newMeRequest with that token answers with the
// user's id, first_name and last_name. logOut() ends the signed-in session (the current token is
// cleared, so a me-request with the old token fails) but keeps the test user, so the next login
// signs the same user in again; setTestUser(null, null, null, null) removes the test user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static LoginManager instance;
	private static AccessToken testUser;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/**
	 * Test hook; see the top of this file. A null userId removes the test user.
	 */
	public static void setTestUser(String userId, String token, String firstName, String lastName) {
		testUser = userId == null ? null : new AccessToken(token, userId, firstName, lastName);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Both are read now: a callback registered or a test user set after this call does not
		// change how this login ends.
		final FacebookCallback<LoginResult> callback = this.callback;
		final AccessToken user = testUser;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user == null) {
					callback.onCancel();
				} else {
					AccessToken.setCurrentAccessToken(user);
					callback.onSuccess(new LoginResult(user));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
