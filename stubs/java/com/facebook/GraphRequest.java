// Stand-in for the Facebook SDK (com.facebook.GraphRequest), which no registry serves; nothing is
// sent anywhere. The me-request answers, on the main looper, with the signed-in user's "id",
// "first_name" and "last_name" (only those named in a "fields" parameter, and always "id") while
// its token is the current one; otherwise the request fails: the callback gets a null object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				// Tokens are compared by identity, so another AccessToken object holding the same
				// token string makes the request fail.
				if (accessToken != null && accessToken == AccessToken.getCurrentAccessToken()) {
					me = me();
				}
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}

	private JSONObject me() {
		String fields = parameters.getString("fields");
		List<String> wanted = fields == null ? null : Arrays.asList(fields.split(","));
		JSONObject me = new JSONObject();
		try {
			me.put("id", accessToken.getUserId());
			if (wanted == null || wanted.contains("first_name")) {
				me.put("first_name", accessToken.firstName);
			}
			if (wanted == null || wanted.contains("last_name")) {
				me.put("last_name", accessToken.lastName);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return me;
	}
}
