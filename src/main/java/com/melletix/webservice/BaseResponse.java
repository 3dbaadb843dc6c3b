package com.melletix.webservice;

import org.json.JSONObject;

/**
 * A response body wrapped in the status envelope: a root object whose "STANDARDRESPONSE" object
 * holds "Code" (0 means success) and "Message", next to the payload keys of the call. A body that
 * is not such an object gets status -99999.
 */
public class BaseResponse {

	private StatusMessage status;
	private JSONObject responseObject;

	public BaseResponse(String response) {
		status = new StatusMessage();
		try {
			responseObject = new JSONObject(response);
			// A missing or non-object envelope throws here. The whole body then gets the -99999
			// status, even when it is valid JSON.
			JSONObject standardResponse = responseObject.getJSONObject("STANDARDRESPONSE");
			status.setErrorCode(standardResponse.getLong("Code"));
			status.setDescription(standardResponse.optString("Message", ""));
		} catch (Exception e) {
			status.setErrorCode(-99999L);
			status.setDescription("Response error");
		}
	}

	public StatusMessage getStatus() {
		return status;
	}

	/**
	 * The whole root object, payload keys and envelope alike.
	 */
	public JSONObject getResponseObject() {
		// Null when the body did not parse as a JSON object. It is set when only the envelope is
		// missing.
		return responseObject;
	}
}
