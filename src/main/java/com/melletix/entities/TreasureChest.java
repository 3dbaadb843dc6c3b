/*
 * Holds the final chest of a hunt, with its text, image and sound references, a prize id and a
 * location, and converts it to and from the web service's JSON form. Parsing reads the location
 * from the same flat object as the chest's own keys. Serialising writes the location keys beside
 * them, so one JSON object carries both.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureChest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String image;
	private String sound;
	private int prizeId;

	private TreasureLocation location;

	// constructor

	public TreasureChest(String title, String description, String image, String sound, TreasureLocation location) {
		// prizeId is not set here, so a chest built this way has prize id 0, not the -1 that marks
		// "no prize".
		this.title = title;
		this.description = description;
		this.image = image;
		this.sound = sound;
		this.location = location;
	}

	/**
	 * Malformed JSON throws JSONException before any field is set.
	 */
	public TreasureChest(String wsResponse) throws JSONException {
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}

	public TreasureChest(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	/**
	 * Absent keys leave title, description and image as they were, which is null for a new
	 * instance. Sound is not read here, so it stays null after parsing.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		if (object.has("Title")) {
			title = object.getString("Title");
		}
		if (object.has("Description")) {
			description = object.getString("Description");
		}
		if (object.has("Image")) {
			image = object.getString("Image");
		}
		// a missing, null or non-numeric prize id is stored as -1
		if (object.has("PrizeId")) {
			if (object.isNull("PrizeId")) {
				prizeId = -1;
			} else {
				String tempPrizeId = object.getString("PrizeId");
				try {
					// For example "12" gives 12, while "12a" fails to parse and drops into the
					// catch below.
					prizeId = Integer.parseInt(tempPrizeId);
				} catch (NumberFormatException e) {

					prizeId = -1;
				}
			}
		} else {
			prizeId = -1;
		}
		// The location is built from this same object, not from a nested one, matching the flat
		// layout that toJSONObject writes.
		location = new TreasureLocation(object);
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = new JSONObject();

			jsonObj.put("AssignmentId", location.getAssignmentId());
			// Distance and location type are fixed at 0 for a chest. Only assignment id,
			// coordinates and order number come from the location.
			jsonObj.put("DistanceToNext", 0);
			jsonObj.put("Latitude", location.getLatitude());
			jsonObj.put("LocationType", 0);
			jsonObj.put("Longitude", location.getLongitude());
			jsonObj.put("OrderNr", location.getOrderNr());
			jsonObj.put("StoryLineItem", null);

			jsonObj.put("Description", description);
			jsonObj.put("Image", image);
			jsonObj.put("Sound", sound);
			jsonObj.put("Title", title);
			// Putting null makes org.json drop the key, and fillFromJSONProperties maps a missing
			// PrizeId back to -1, so the value round-trips.
			if (prizeId == -1) {
				jsonObj.put("PrizeId", null);
			} else {
				jsonObj.put("PrizeId", prizeId);
			}
		} catch (JSONException e) {
			// JSON errors are only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return jsonObj;
	}

	// getter and setter
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public TreasureLocation getLocation() {
		return location;
	}

	public void setLocation(TreasureLocation location) {
		this.location = location;
	}

	public int getPrizeId() {
		return prizeId;
	}

	public void setPrizeId(int prizeId) {
		this.prizeId = prizeId;
	}
}
