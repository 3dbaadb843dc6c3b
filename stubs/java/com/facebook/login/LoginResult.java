// Stand-in for the Facebook SDK (com.facebook.login.LoginResult), which no registry serves: what a
// successful sign-in hands to FacebookCallback.onSuccess.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
