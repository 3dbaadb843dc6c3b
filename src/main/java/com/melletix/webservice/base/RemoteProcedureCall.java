/*
 * Hands each call to the shared ServerConnect object and returns the response body as a string.
 * Tables and plain text go out as GET requests with the values appended to the address. JSON
 * objects and strings go out as POSTs with an application/json header, and a bare address goes out
 * as a DELETE. ServerConnect catches the network I/O errors, so despite the throws clauses callers
 * get null or the text "Socket timeout error" instead of an IOException.
 */
package com.melletix.webservice.base;

import com.melletix.utility.Logger;

import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONObject;

public class RemoteProcedureCall implements IRemoteProcedureCall {

	/**
	 * Filled at construction from getInstance, so every RemoteProcedureCall works through the same
	 * ServerConnect object.
	 */
	ServerConnect connect = ServerConnect.getInstance();

	public RemoteProcedureCall() {
	}

	public String invokeRemoteProcedure(String wsMethod, Hashtable params)
			throws IOException {
		Logger.log(" RemoteProcedureCall.invokeRemoteProcedure() started wsMethod=" + wsMethod,
				0);

		// The table passes through unchanged; ServerConnect encodes it into a query string
		// appended to wsMethod.
		String returnValue = connect.getStringFromURL(wsMethod,
				ServerConnect.createURLEncodedPostData(params));

		Logger.log(" RemoteProcedureCall.invokeRemoteProcedure() ended wsMethod=" + wsMethod,
				0);

		return returnValue;
	}

	public String invokeRemoteProcedureInPlainText(String wsMethod,
			String value) throws IOException {
		// The text value is appended to the address and requested with a GET.
		Logger.log(" RemoteProcedureCall.invokeRemoteProcedure() started url=" + wsMethod, 0);
		String returnValue = connect.getStringFromURL(wsMethod, value);
		Logger.log(" RemoteProcedureCall.invokeRemoteProcedure() ended url=" + wsMethod,
				0);
		return returnValue;
	}

	public String invokeRemoteProcedureWithTextAsApplicationJson(String wsMethod,
			String value) throws IOException {
		String returnValue = connect.postPlainTextAsApplicationJson(wsMethod, value);

		return returnValue;
	}

	public String invokeRemoteProcedureWithJSON(String wsMethod,
			JSONObject jsonObj) throws IOException {

		String returnValue = connect.postJSON(wsMethod, jsonObj);

		return returnValue;
	}
	
	public String invokeRemoteProcedureWithStringAsJSON(String wsMethod, String stringToPost) throws IOException {
		
		String returnValue = connect.postStringAsJson(wsMethod, stringToPost);
		
		return returnValue;
	}

	public String invokeDelete(String wsMethod) throws IOException {
		String returnValue = connect.sendDeleteRequest(wsMethod);
		return returnValue;
	}
}
