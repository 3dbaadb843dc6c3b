/*
 * Holds a flag name and its string value, read from a JSON object with the keys CodeFlag and
 * FlagValue, or set through the setters after the no-argument constructor.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCode implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String codeFlag;
	public CustomCode(){}
	public CustomCode(JSONObject obj) throws JSONException{
		fillFromJSONProperties(obj);
	}
	
	private void fillFromJSONProperties(JSONObject obj) throws JSONException{
		// A key that is absent or JSON null leaves its field null rather than empty.
		if(obj.has("CodeFlag") && !obj.isNull("CodeFlag"))
			this.codeFlag = obj.getString("CodeFlag");
		if(obj.has("FlagValue") && !obj.isNull("FlagValue"))
			this.flagValue = obj.getString("FlagValue");
	}
	
	public String getCodeFlag() {
		return codeFlag;
	}
	public void setCodeFlag(String codeFlag) {
		this.codeFlag = codeFlag;
	}
	public String getFlagValue() {
		return flagValue;
	}
	public void setFlagValue(String flagValue) {
		this.flagValue = flagValue;
	}
	private String flagValue;
}
