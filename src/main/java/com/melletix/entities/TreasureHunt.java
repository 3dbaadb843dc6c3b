/*
 * Models a whole treasure hunt: its metadata, a start point, arrows, coins, assignments, pin
 * icons, store information and a treasure chest, all parsed from and serialised to the web
 * service's JSON. It also drives play through one shared field, nextInGameObject. startThisGame
 * makes the start point current, and each moveNextObject call advances to the object with the next
 * higher order number. Once the chest is current, the next call clears it to null. The query
 * methods read that field to report its order number, type code, location and whether an
 * assignment is attached. Serialisation and navigation both need startPoint and treasureChest to
 * be set.
 */
package com.melletix.entities;

import android.location.Location;

import com.melletix.utility.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreasureHunt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String huntId;
	private String title;
	private String description;
	private String creator;
	private String password;
	private Date dateOfCreation;
	private TreasureStart startPoint;
	/**
	 * The lists start empty rather than null. Parsing appends to them, and serialisation can loop
	 * over them even when the JSON had no such arrays.
	 */
	private ArrayList<TreasureArrow> arrows = new ArrayList<TreasureArrow>();
	private ArrayList<TreasureCoin> coins = new ArrayList<TreasureCoin>();
	private ArrayList<TreasureAssignment> assignments = new ArrayList<TreasureAssignment>();
	private ArrayList<PinIcon> pinIcons = new ArrayList<PinIcon>();
	private TreasureChest treasureChest;

	private ArrayList<StoreInfo> storeInformation = new ArrayList<>();

	private int themeId;

	private int paymentType;

	private String rating;

	private Location locationData;
	private int huntType;

	// in meters
	private int lenghtInM;

	/**
	 * Compared in isDefaultTheme. A new or parsed hunt without a ThemeId also has themeId 0, so it
	 * counts as the default theme.
	 */
	private static final int DEFAULT_THEME_ID = 0;

	// Helper objects for player. Objects in the list
	private Object nextInGameObject;

	// constructor

	public TreasureHunt() {
	}

	// JSON Constructors
	public TreasureHunt(String wsResponse) throws JSONException {
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}

	public TreasureHunt(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	private void fillFromJSONProperties(JSONObject object) throws JSONException {

		// HuntId is the one key whose absence aborts the parse: getString throws JSONException
		// when it is missing. Every other key is checked with has first.
		huntId = object.getString("HuntId");

		if (object.has("Title")) {
			title = object.getString("Title");
		}

		if (object.has("Description")) {
			description = object.getString("Description");
		}
		if (object.has("Creator")) {
			creator = object.getString("Creator");
		}

		if (object.has("Password")) {
			password = object.getString("Password");
		}

		if (object.has("LenghtInM")) {
			lenghtInM = object.getInt("LenghtInM");
		}

		if (object.has("ThemeId")) {
			themeId = object.getInt("ThemeId");
		}

		if (object.has("HuntType")) {
			huntType = object.getInt("HuntType");
		}

		if (object.has("PaymentType")) {
			paymentType = object.getInt("PaymentType");
		}

		// Checking both has and isNull skips an absent key as well as an explicit JSON null, and
		// either way startPoint stays null.
		if (object.has("StartPoint") && !object.isNull("StartPoint")) {
			startPoint = new TreasureStart(object.getJSONObject("StartPoint"));
		}

		try {
			if (object.has("DateOfCreation")) {
				// Expects month/day/year. A parse failure is logged at level 10 and leaves
				// dateOfCreation null instead of failing the whole hunt.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
				dateOfCreation = formatter.parse(object.getString("DateOfCreation"));
			}
		} catch (Exception ex) {
			Logger.log("Problem parsing date " + ex.getMessage(), 10);
		}

		if (object.has("Arrows") && !object.isNull("Arrows")) {

			JSONArray listOfObjects = object.getJSONArray("Arrows");

			for (int i = 0; i < listOfObjects.length(); i++) {
				// Null entries are skipped, so a list index can differ from the position in the
				// JSON array.
				if (!listOfObjects.isNull(i))
					arrows.add(new TreasureArrow(listOfObjects.getJSONObject(i)));
			}
		}

		if (object.has("Coins") && !object.isNull("Coins")) {

			JSONArray listOfObjects = object.getJSONArray("Coins");

			for (int i = 0; i < listOfObjects.length(); i++) {
				if (!listOfObjects.isNull(i))
					coins.add(new TreasureCoin(listOfObjects.getJSONObject(i)));
			}
		}

		if (object.has("Assignments") && !object.isNull("Assignments")) {
			JSONArray listOfObjects = object.getJSONArray("Assignments");

			for (int i = 0; i < listOfObjects.length(); i++) {
				if (!listOfObjects.isNull(i))
					assignments.add(new TreasureAssignment(listOfObjects.getJSONObject(i)));
			}
		}

		if (object.has("PinIcons") && !object.isNull("PinIcons")) {
			JSONArray listOfObjects = object.getJSONArray("PinIcons");

			for (int i = 0; i < listOfObjects.length(); i++) {
				if (!listOfObjects.isNull(i))
					pinIcons.add(new PinIcon(listOfObjects.getJSONObject(i)));
			}
		}

		// Like startPoint, the chest stays null when the key is absent or null, and navigation
		// then cannot run.
		if (object.has("TreasureChest") && !object.isNull("TreasureChest")) {
			treasureChest = new TreasureChest(object.getJSONObject("TreasureChest"));
		}

		if (object.has("StoreInformation") && !object.isNull("StoreInformation")) {
			JSONArray listOfObjects = object.getJSONArray("StoreInformation");

			for (int i = 0; i < listOfObjects.length(); i++) {
				// Null store entries are skipped, as in the other arrays.
				if (!listOfObjects.isNull(i))
					storeInformation.add(new StoreInfo(listOfObjects.getJSONObject(i)));
			}
		}
	}

	/**
	 * Requires startPoint and treasureChest to be non-null. A null one throws
	 * NullPointerException, which the JSONException handler does not catch. The parsed pinIcons
	 * list is not used here; pin icons are rebuilt from themeId below.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {

			JSONArray tempJSONArray = new JSONArray();

			for (int i = 0; i < arrows.size(); i++) {
				tempJSONArray.put(arrows.get(i).toJSONObject());
			}

			jsonObj.put("Arrows", tempJSONArray);

			JSONArray tempJSONArray1 = new JSONArray();

			for (int i = 0; i < assignments.size(); i++) {
				// Assignments are serialised through getTreasureAssigmentJSONObject, unlike arrows
				// and coins, which use toJSONObject.
				tempJSONArray1.put(assignments.get(i).getTreasureAssigmentJSONObject());
			}

			jsonObj.put("Assignments", tempJSONArray1);

			JSONArray tempJSONArray2 = new JSONArray();

			for (int i = 0; i < coins.size(); i++) {
				tempJSONArray2.put(coins.get(i).toJSONObject());
			}

			jsonObj.put("Coins", tempJSONArray2);

			if (this.getCreator() != null) {
				jsonObj.put("Creator", this.getCreator());
			}

			if (this.getDateOfCreation() != null) {
				// Uses the same MM/dd/yyyy pattern as parsing, so the date round-trips to day
				// precision.
				String dateFormatted = new SimpleDateFormat("MM/dd/yyyy").format(this.getDateOfCreation());
				jsonObj.put("DateOfCreation", dateFormatted);
			}

			if (this.getDescription() != null) {
				jsonObj.put("Description", this.getDescription());
			}

			// Both null and the empty string mean the hunt has no id yet, and either one is put as
			// null.
			if (huntId == null || huntId.equals("")) {
				jsonObj.put("HuntId", null);
			} else {
				jsonObj.put("HuntId", huntId);
			}

			jsonObj.put("LenghtInM", lenghtInM);

			// Password and Rating are put even when null, and in that case org.json leaves the key
			// out.
			jsonObj.put("Password", password);
			jsonObj.put("PaymentType", paymentType);

			// pin icon names are derived from the theme id
			JSONArray tempJSONArray3 = new JSONArray();

			// With themeId 3, the four names are 3_pin_default.png, 3_pin_default_pushed.png,
			// 3_pin_selected.png and 3_pin_selected_pushed.png, each with an empty ItemUrl.
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("ItemUrl", "");
			tempJSON.put("Name", String.format("%d_pin_default.png", themeId));
			tempJSONArray3.put(tempJSON);

			tempJSON = new JSONObject();
			tempJSON.put("ItemUrl", "");
			tempJSON.put("Name", String.format("%d_pin_default_pushed.png", themeId));
			tempJSONArray3.put(tempJSON);

			tempJSON = new JSONObject();
			tempJSON.put("ItemUrl", "");
			tempJSON.put("Name", String.format("%d_pin_selected.png", themeId));
			tempJSONArray3.put(tempJSON);

			tempJSON = new JSONObject();
			tempJSON.put("ItemUrl", "");
			tempJSON.put("Name", String.format("%d_pin_selected_pushed.png", themeId));
			tempJSONArray3.put(tempJSON);

			jsonObj.put("PinIcons", tempJSONArray3);
			jsonObj.put("Rating", rating);

			jsonObj.put("SafetyObjects", null);

			// The start point is written by hand with assignment id and order number fixed at 0.
			// Only its distance and coordinates come from startPoint, and the int cast drops any
			// fraction of the distance.
			JSONObject tempJSON4 = new JSONObject();
			tempJSON4.put("AssignmentId", 0);
			tempJSON4.put("DistanceToNext", (int) startPoint.getFirstDistance());

			tempJSON4.put("Latitude", startPoint.getLocation().getLatitude());
			tempJSON4.put("LocationType", 0);

			tempJSON4.put("Longitude", startPoint.getLocation().getLongitude());
			tempJSON4.put("OrderNr", 0);
			tempJSON4.put("StoryLineItem", null);

			jsonObj.put("StartPoint", tempJSON4);
			jsonObj.put("StoryLinePoints", null);

			jsonObj.put("ThemeId", themeId);
			jsonObj.put("Title", title);

			jsonObj.put("TreasureChest", treasureChest.toJSONObject());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Linear search that returns the first assignment whose id matches, or null when none does.
	 */
	public TreasureAssignment getAssignmentById(int id) {

		TreasureAssignment assignment = null;

		for (TreasureAssignment item : assignments) {

			if (item.getAssignmentId() == id) {
				assignment = item;
				break;
			}
		}

		return assignment;
	}

	// ::Helper functions for next object
	public void startThisGame() {
		// Makes the start point current, so the first moveNextObject call searches above the start
		// point's order number.
		nextInGameObject = null;
		nextInGameObject = getStartPoint();
	}

	// getter and setter

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public Object getNextInGameObject() {
		return nextInGameObject;
	}

	public void setNextInGameObject(Object nextInGameObject) {
		this.nextInGameObject = nextInGameObject;
	}

	public boolean isNextObjectNull() {
		return nextInGameObject == null;
	}

	public void moveNextObject() {
		// Picks the object with the smallest order number strictly greater than the current one.
		// It scans the start point, then arrows, then coins, then the chest. On equal order
		// numbers the first one scanned wins, because a later one must be strictly smaller to
		// replace it. Example: with the current arrow at order 2, arrows at 1, 3 and 5, a coin at
		// 4 and the chest at 6, the arrow at 3 is chosen. When nothing is larger, the current
		// object becomes null.
		if (nextInGameObject != null && nextInGameObject.getClass().equals(TreasureChest.class)) {
			nextInGameObject = null;
		} else {
			Object nextObject = null;

			int newOrderNumber = 0;

			// This is 0 while no object is current, so the search then takes every positive order
			// number.
			int nextOrderNumber = getNextOrderNumber();

			// first we check if the startpoint is not the actual startpoint
			// we just serve the startPoint as possible object at first
			if (nextOrderNumber < getStartPoint().getLocation().getOrderNr()) {

				nextObject = getStartPoint();
				newOrderNumber = getStartPoint().getLocation().getOrderNr();
			}

			// here we try to find out if there are arrows that have a higher
			// order number then the previously list item but at least the new
			// found object must be smaller then the one before
			for (int i = 0; i < getArrows().size(); i++) {

				TreasureArrow item = getArrows().get(i);

				if (nextOrderNumber < item.getLocation().getOrderNr()) {
					if (nextObject == null || newOrderNumber > item.getLocation().getOrderNr()) {
						nextObject = item;
						newOrderNumber = item.getLocation().getOrderNr();
					}
				}
			}

			// the same happens for the coins
			for (int i = 0; i < getCoins().size(); i++) {

				TreasureCoin item = getCoins().get(i);

				if (nextOrderNumber < item.getLocation().getOrderNr()) {
					if (nextObject == null || newOrderNumber > item.getLocation().getOrderNr()) {
						nextObject = item;
						newOrderNumber = item.getLocation().getOrderNr();
					}
				}
			}

			// last but not least we check the treasure chest here
			if (nextOrderNumber < getTreasureChest().getLocation().getOrderNr()) {
				if (nextObject == null || newOrderNumber > getTreasureChest().getLocation().getOrderNr()) {
					nextObject = getTreasureChest();
					newOrderNumber = getTreasureChest().getLocation().getOrderNr();
				}
			}

			// Null here means no later object exists, which isNextObjectNull then reports.
			nextInGameObject = nextObject;
		}
	}

	/**
	 * Returns false when no object is current. Otherwise it returns whether that object's location
	 * has a non-zero assignment id. Matching uses exact classes, so any object that is not exactly
	 * a chest, coin or arrow is cast to TreasureStart.
	 */
	public boolean hasAssignementInNextObject() {
		boolean result = true;
		if (nextInGameObject == null) {
			result = false;
		} else if (nextInGameObject.getClass().equals(TreasureChest.class)) {
			TreasureChest chest = (TreasureChest) nextInGameObject;
			result = chest.getLocation().getAssignmentId() != 0;
		} else if (nextInGameObject.getClass().equals(TreasureCoin.class)) {
			TreasureCoin coin = (TreasureCoin) nextInGameObject;
			if (coin.getLocation().getAssignmentId() == 0) {
				result = false;
			}
		} else if (nextInGameObject.getClass().equals(TreasureArrow.class)) {
			TreasureArrow arrow = (TreasureArrow) nextInGameObject;
			if (arrow.getLocation().getAssignmentId() == 0) {
				result = false;
			}
		} else {
			// This is the StartPoint
			TreasureStart start = (TreasureStart) nextInGameObject;
			if (start.getLocation().getAssignmentId() == 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Gives moveNextObject its lower bound: 0 with no current object, otherwise the order number
	 * of the current object's location.
	 */
	public int getNextOrderNumber() {

		if (nextInGameObject == null) {
			// it is the beginning with the start point, so the number is 0
			return 0;
		} else if (nextInGameObject.getClass().equals(TreasureChest.class)) {
			TreasureChest chest = (TreasureChest) nextInGameObject;
			return chest.getLocation().getOrderNr();
		} else if (nextInGameObject.getClass().equals(TreasureCoin.class)) {
			TreasureCoin coin = (TreasureCoin) nextInGameObject;
			return coin.getLocation().getOrderNr();
		} else if (nextInGameObject.getClass().equals(TreasureArrow.class)) {
			TreasureArrow arrow = (TreasureArrow) nextInGameObject;
			return arrow.getLocation().getOrderNr();
		} else {
			// This is the StartPoint
			TreasureStart start = (TreasureStart) nextInGameObject;
			return start.getLocation().getOrderNr();
		}
	}

	/**
	 * Type codes are 1 for an arrow, 2 for a coin and 3 for a chest. Both the start point and "no
	 * object" give 0, so 0 alone cannot tell them apart.
	 */
	public int getNextObjectType() {

		int result = 0;
		if (nextInGameObject != null) {
			if (nextInGameObject.getClass().equals(TreasureChest.class)) {
				result = 3;
			} else if (nextInGameObject.getClass().equals(TreasureCoin.class)) {
				result = 2;
			} else if (nextInGameObject.getClass().equals(TreasureArrow.class)) {
				result = 1;
			}
		}

		return result;
	}

	public TreasureLocation getNextObjectLocation() {

		// Both before play and for the start point itself, the start point's location is returned,
		// so startPoint must be set.
		if (nextInGameObject == null) {
			// it is the beginning with the start point
			return getStartPoint().getLocation();
		} else if (nextInGameObject.getClass().equals(TreasureChest.class)) {
			TreasureChest chest = (TreasureChest) nextInGameObject;
			return chest.getLocation();
		} else if (nextInGameObject.getClass().equals(TreasureCoin.class)) {
			TreasureCoin coin = (TreasureCoin) nextInGameObject;
			return coin.getLocation();
		} else if (nextInGameObject.getClass().equals(TreasureArrow.class)) {
			TreasureArrow arrow = (TreasureArrow) nextInGameObject;
			return arrow.getLocation();
		} else {
			return getStartPoint().getLocation();
		}
	}

	/**
	 * Uses the same codes as getNextObjectType, but for any object passed in, such as a list item.
	 */
	public int getObjectType(Object objectValue) {
		int result = 0;

		if (objectValue != null) {

			if (objectValue.getClass().equals(TreasureChest.class)) {
				result = 3;
			} else if (objectValue.getClass().equals(TreasureCoin.class)) {
				result = 2;
			} else if (objectValue.getClass().equals(TreasureArrow.class)) {
				result = 1;
			}

		}

		return result;
	}

	/**
	 * Returns the assignment with the given id or null if there is none.
	 */
	public TreasureAssignment getTreasureAssignementByID(int assignmentId) {
		TreasureAssignment resultObj = null;

		for (TreasureAssignment ta : assignments) {
			// The first match wins, and the loop stops there.
			if (ta.getAssignmentId() == assignmentId) {
				resultObj = ta;
				break;
			}
		}

		return resultObj;
	}

	/**
	 * Returns true if the treasure hunt uses the default theme.
	 */
	public boolean isDefaultTheme() {
		return themeId == DEFAULT_THEME_ID;
	}

	public String getHuntId() {
		return huntId;
	}

	public void setHuntId(String huntId) {
		this.huntId = huntId;
	}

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

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getDateOfCreation() {
		return dateOfCreation;
	}

	public void setDateOfCreation(Date dateOfCreation) {
		this.dateOfCreation = dateOfCreation;
	}

	public TreasureStart getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(TreasureStart startPoint) {
		this.startPoint = startPoint;
	}

	/**
	 * Returns the live list, so changes made by callers affect this hunt's navigation and
	 * serialisation.
	 */
	public ArrayList<TreasureArrow> getArrows() {
		return arrows;
	}

	public void setArrows(ArrayList<TreasureArrow> arrows) {
		this.arrows = arrows;
	}

	public ArrayList<TreasureCoin> getCoins() {
		return coins;
	}

	public void setCoins(ArrayList<TreasureCoin> coins) {
		this.coins = coins;
	}

	public ArrayList<TreasureAssignment> getAssignments() {
		return assignments;
	}

	public void setAssignments(ArrayList<TreasureAssignment> assignments) {
		this.assignments = assignments;
	}

	public ArrayList<PinIcon> getPinIcons() {
		return pinIcons;
	}

	public void setPinIcons(ArrayList<PinIcon> pinIcons) {
		this.pinIcons = pinIcons;
	}

	public TreasureChest getTreasureChest() {
		return treasureChest;
	}

	public void setTreasureChest(TreasureChest treasureChest) {
		this.treasureChest = treasureChest;
	}

	public int getThemeId() {
		return themeId;
	}

	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}

	public int getLenghtInM() {
		return lenghtInM;
	}

	public void setLenghtInM(int lenghtInM) {
		this.lenghtInM = lenghtInM;
	}

	public Location getLocationData() {
		return locationData;
	}

	public void setLocationData(Location locationData) {
		this.locationData = locationData;
	}

	public int getHuntType() {
		return huntType;
	}

	public void setHuntType(int huntType) {
		this.huntType = huntType;
	}

	/**
	 * Returns the store information list. Each entry will inform which store
	 * the information is about.
	 */
	public ArrayList<StoreInfo> getStoreInformation() {
		return storeInformation;
	}

	/**
	 * Returns the first store information fitting the store type or null if the
	 * store type could not be found.
	 */
	public StoreInfo getStoreInfoForStoreType(int storeType) {

		StoreInfo result = null;

		// Tolerates a null list and null entries. The first entry whose store type matches stops
		// the loop.
		if (storeInformation != null) {
			for (int i = 0; i < storeInformation.size(); i++) {
				StoreInfo currentInfo = storeInformation.get(i);

				if (currentInfo != null && currentInfo.getStoreType() == storeType) {
					result = currentInfo;
					break;
				}
			}
		}

		return result;
	}
}
