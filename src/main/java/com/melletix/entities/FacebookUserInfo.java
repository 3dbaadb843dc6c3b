/*
 * Holds a Facebook user's profile fields as strings and converts them between JSON and this
 * object. The constructor parses a JSON response and copies each known key through its setter.
 * toJSON writes the same eleven keys back, so passing toJSON().toString() to the constructor
 * reproduces every non-null value. Every field starts as an empty string, which is what callers
 * see for any key the response lacked.
 */
package com.melletix.entities;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserInfo implements Serializable{

	private static final long serialVersionUID = -7511192792868519865L;
	/**
	 * Because of these empty-string defaults, a getter returns "" rather than null unless a setter
	 * was given null.
	 */
	private String  facebookId = "";
	private String facebookName = "";
	private String facebookFirstName = "";
	private String facebookLastName = "";
	private String facebookLink = "";
	private String facebookUsername = "";
	private String facebookEmail = "";
	private String facebookGender = "";
	private String facebookLocale = "";
	private String facebookTimezone = "";
	private String facebookBirthday = "";

	/**
	 * Malformed JSON throws JSONException. A missing key is skipped and keeps its default, and no
	 * key depends on another, so their order does not matter.
	 */
	public FacebookUserInfo(String wsResponse) throws JSONException{
		JSONObject jsonUserInfo = new JSONObject(wsResponse);
		// has() is checked before each getString so that an absent key does not raise
		// JSONException.
		if(jsonUserInfo.has("id"))
			setFacebookId(jsonUserInfo.getString("id"));
		if(jsonUserInfo.has("name"))
			setFacebookName(jsonUserInfo.getString("name"));
		if(jsonUserInfo.has("first_name"))
			setFacebookFirstName(jsonUserInfo.getString("first_name"));
		if(jsonUserInfo.has("last_name"))
			setFacebookLastName(jsonUserInfo.getString("last_name"));
		if(jsonUserInfo.has("link"))
			setFacebookLink(jsonUserInfo.getString("link"));
		if(jsonUserInfo.has("username"))
			setFacebookUsername(jsonUserInfo.getString("username"));
		if(jsonUserInfo.has("email"))
			setFacebookEmail(jsonUserInfo.getString("email"));
		if(jsonUserInfo.has("gender"))
			setFacebookGender(jsonUserInfo.getString("gender"));
		if(jsonUserInfo.has("locale"))
			setFacebookLocale(jsonUserInfo.getString("locale"));
		if(jsonUserInfo.has("timezone"))
			setFacebookTimezone(jsonUserInfo.getString("timezone"));
		if(jsonUserInfo.has("birthday"))
			setFacebookBirthday(jsonUserInfo.getString("birthday"));
	}
	
	


	/**
	 * @return the facebookId
	 */
	public String getFacebookId() {
		return facebookId;
	}




	/**
	 * @param facebookId the facebookId to set
	 */
	public void setFacebookId(String facebookId) {
		// No validation is done, so any string, including null, is stored as given. A null later
		// makes toJSON drop the id key, because JSONObject.put with a null value removes the
		// entry.
		this.facebookId = facebookId;
	}




	/**
	 * @return the facebookName
	 */
	public String getFacebookName() {
		return facebookName;
	}




	/**
	 * @param facebookName the facebookName to set
	 */
	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}




	/**
	 * @return the facebookFirstName
	 */
	public String getFacebookFirstName() {
		return facebookFirstName;
	}




	/**
	 * @param facebookFirstName the facebookFirstName to set
	 */
	public void setFacebookFirstName(String facebookFirstName) {
		this.facebookFirstName = facebookFirstName;
	}




	/**
	 * @return the facebookLastName
	 */
	public String getFacebookLastName() {
		return facebookLastName;
	}




	/**
	 * @param facebookLastName the facebookLastName to set
	 */
	public void setFacebookLastName(String facebookLastName) {
		this.facebookLastName = facebookLastName;
	}




	/**
	 * @return the facebookLink
	 */
	public String getFacebookLink() {
		return facebookLink;
	}




	/**
	 * @param facebookLink the facebookLink to set
	 */
	public void setFacebookLink(String facebookLink) {
		this.facebookLink = facebookLink;
	}




	/**
	 * @return the facebookUsername
	 */
	public String getFacebookUsername() {
		return facebookUsername;
	}




	/**
	 * @param facebookUsername the facebookUsername to set
	 */
	public void setFacebookUsername(String facebookUsername) {
		this.facebookUsername = facebookUsername;
	}




	/**
	 * @return the facebookEmail
	 */
	public String getFacebookEmail() {
		return facebookEmail;
	}




	/**
	 * @param facebookEmail the facebookEmail to set
	 */
	public void setFacebookEmail(String facebookEmail) {
		this.facebookEmail = facebookEmail;
	}




	/**
	 * @return the facebookGender
	 */
	public String getFacebookGender() {
		return facebookGender;
	}




	/**
	 * @param facebookGender the facebookGender to set
	 */
	public void setFacebookGender(String facebookGender) {
		this.facebookGender = facebookGender;
	}




	/**
	 * @return the facebookLocale
	 */
	public String getFacebookLocale() {
		return facebookLocale;
	}




	/**
	 * @param facebookLocale the facebookLocale to set
	 */
	public void setFacebookLocale(String facebookLocale) {
		this.facebookLocale = facebookLocale;
	}




	/**
	 * @return the facebookTimezone
	 */
	public String getFacebookTimezone() {
		return facebookTimezone;
	}




	/**
	 * @param facebookTimezone the facebookTimezone to set
	 */
	public void setFacebookTimezone(String facebookTimezone) {
		this.facebookTimezone = facebookTimezone;
	}




	/**
	 * @return the facebookBirthday
	 */
	public String getFacebookBirthday() {
		return facebookBirthday;
	}




	/**
	 * @param facebookBirthday the facebookBirthday to set
	 */
	public void setFacebookBirthday(String facebookBirthday) {
		this.facebookBirthday = facebookBirthday;
	}

	/**
	 * Builds a new JSONObject on each call from the getters, so a subclass that overrides a getter
	 * changes the output. For example, after construction from {"id":"7"}, the result has "id":"7"
	 * and the ten other keys as empty strings.
	 */
	public JSONObject toJSON(){
		JSONObject info = new JSONObject();
		try {
			// These keys match the ones the constructor reads, which is what makes the round trip
			// work; renaming a key on only one side breaks it.
			info.put("id", this.getFacebookId());
			info.put("name", this.getFacebookName());
			info.put("first_name", this.getFacebookFirstName());
			info.put("last_name", this.getFacebookLastName());
			info.put("link", this.getFacebookLink());
			info.put("username", this.getFacebookUsername());
			info.put("email", this.getFacebookEmail());
			info.put("gender", this.getFacebookGender());
			info.put("locale", this.getFacebookLocale());
			info.put("timezone", this.getFacebookTimezone());
			info.put("birthday", this.getFacebookBirthday());
		} catch (JSONException e) {
			// On a JSONException the message is passed to Logger.log with 10, and the object built
			// so far is returned instead of throwing; it may lack the later keys.
			Logger.log("Error serializing UserInfo class to JSON string : "+e, 10);
		}
		
		return info;
	}

}
