/*
 * Appends the numeric assignment id to Constants.SetAssignmentServiceURL() and sends no
 * parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class SetAssignmentRequest implements BaseRequest {

	private int assignmentId;
	
	public SetAssignmentRequest(int assignmentId){
		this.assignmentId = assignmentId;
	}
	
	@Override
	public String getUrl() {
		// The int is concatenated in decimal with no separator, so 15 gives base + "15"; the base
		// must therefore carry any needed slash.
		return Constants.SetAssignmentServiceURL() + assignmentId;
	}

	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

}
