/*
 * Holds a release date and a version string read from a JSON object.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Class for reading JSON information about current version.
 */
public class VersionInfo implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	private String releaseDate = null;
	private String version = null;
	
	public VersionInfo(JSONObject object) throws JSONException
	{
		fillFromJSONProperties(object);
	}

	/**
	 * Each field is set only when its key is present and not JSON null; otherwise it keeps its
	 * initial null, so callers must handle null from both getters.
	 */
	private void fillFromJSONProperties(JSONObject obj) throws JSONException
	{
		if(obj.has("ReleaseDate") && !obj.isNull("ReleaseDate")) this.releaseDate = obj.getString("ReleaseDate");
		if(obj.has("Version") && !obj.isNull("Version")) this.version = obj.getString("Version");
	}
	
	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
