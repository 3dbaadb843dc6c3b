package com.melletix.entities;

import com.melletix.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as the login service knows it. It is sent to the service with the Twitter
 * fields filled in and comes back with the user id and token. A user counts as logged in once
 * the service has given a token.
 */
public class UserData {

	/**
	 * -1 marks a user the service has not yet given an id.
	 */
	private int userId = -1;
	/**
	 * Empty rather than null, so isLogged is false and toJSON still writes the key; org.json drops
	 * a key whose value is null.
	 */
	private String token = "";
	private String twitterId = "";
	private String twitterToken = "";
	private String firstName = "";

	public UserData() {
	}

	/**
	 * A key that is absent or null leaves that field at its default.
	 */
	public UserData(JSONObject jsonObject) throws JSONException {
		// A UserId that cannot be read as an int throws, and the whole object fails to build.
		if (jsonObject.has("UserId") && !jsonObject.isNull("UserId"))
			this.userId = jsonObject.getInt("UserId");
		if (jsonObject.has("Token") && !jsonObject.isNull("Token"))
			this.token = jsonObject.getString("Token");
		if (jsonObject.has("TwitterId") && !jsonObject.isNull("TwitterId"))
			this.twitterId = jsonObject.getString("TwitterId");
		if (jsonObject.has("TwitterToken") && !jsonObject.isNull("TwitterToken"))
			this.twitterToken = jsonObject.getString("TwitterToken");
		if (jsonObject.has("FirstName") && !jsonObject.isNull("FirstName"))
			this.firstName = jsonObject.getString("FirstName");
	}

	/**
	 * Writes the same keys that the JSONObject constructor reads.
	 */
	public JSONObject toJSON() {
		JSONObject info = new JSONObject();
		try {
			info.put("UserId", userId);
			info.put("Token", token);
			info.put("TwitterId", twitterId);
			info.put("TwitterToken", twitterToken);
			info.put("FirstName", firstName);
		} catch (JSONException e) {
			// The keys put before the failure are kept, and that partial object is returned.
			Logger.log("Error serializing UserData class to JSON string : " + e, 10);
		}
		return info;
	}

	public boolean isLogged() {
		// Only the token decides; an id with no token is not logged in.
		return token != null && token.length() > 0;
	}

	public int getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public void setTwitterId(String twitterId) {
		this.twitterId = twitterId;
	}

	public void setTwitterToken(String twitterToken) {
		this.twitterToken = twitterToken;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
}
