// Stand-in for the Facebook SDK (com.facebook.AccessToken), which no registry serves: the token of
// a signed-in user. The current token is set by a successful LoginManager login and cleared by
// LoginManager.logOut. The stand-in's token also carries the user's names, which the me-request
// of GraphRequest answers with.
package com.facebook;

public final class AccessToken {
	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	final String firstName;
	final String lastName;

	public AccessToken(String token, String userId, String firstName, String lastName) {
		this.token = token;
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
