/*
 * Models an assignment with its texts, a type code, an optional timer and overlay image, answers,
 * age and player limits, pack and theme ids, and store information. Instances are built empty,
 * from core values, from a JSON string or from a JSONObject; parsing reads each known key into a
 * field and appends array elements to the lists created by the field initializers.
 * getTreasureAssigmentJSONObject writes back only the core fields and the answers, getTimerAsLong
 * turns the mm:ss timer into seconds, and equals and hashCode cover every instance field.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreasureAssignment implements Serializable {

	private static final long serialVersionUID = -3974618260420242825L;

	/**
	 * These are codes for the type field; no constant uses 3, and type keeps whatever integer the
	 * JSON supplies, even one that matches none of these.
	 */
	public static final int ASSIGNEMENT_TYPE_BASIC = 0;
	public static final int ASSIGNEMENT_TYPE_CAMERA = 1;
	public static final int ASSIGNEMENT_TYPE_CHOICE = 2;
	public static final int ASSIGNEMENT_TYPE_TIMER = 4;

	private int assignmentId;
	private String stockAssignmentId;
	private String title;
	private String description;
	/**
	 * Held as text; getTimerAsLong expects it in minutes:seconds form, mm:ss.
	 */
	private String timer;
	private String overlayImage;
	private int type;

	private String alternativeDescription;
	/**
	 * The list fields start empty rather than null so the parser can append straight into them.
	 * Only answers can become null, through the eight-argument constructor or setAnswers, which
	 * store the given list as is.
	 */
	private ArrayList<AssignementAnswer> answers = new ArrayList<AssignementAnswer>();
	private String materials;
	private int materialsRequired;
	private int maxAge;
	private int minAge;
	private ArrayList<String> packIds = new ArrayList<String>();
	private int playDuration;
	private int playDurationPlayerDependant;
	private int requiredPlayers;
	private ArrayList<StoreInfo> storeInformation = new ArrayList<StoreInfo>();
	private String tag;
	private ArrayList<Integer> themeIds = new ArrayList<Integer>();

	/**
	 * Leaves the strings null, the ints at 0 and the four lists empty.
	 */
	public TreasureAssignment() {

	}

	/**
	 * Fills only the core fields. The age, duration, player and materials ints stay 0, the other
	 * strings stay null, and packIds, themeIds and storeInformation stay empty.
	 */
	public TreasureAssignment(int assignmentId, String stockAssignmentId, String title, String description, String timer,
			String overlayImage, int type, ArrayList<AssignementAnswer> answers) {
		this.assignmentId = assignmentId;
		this.stockAssignmentId = stockAssignmentId;
		this.title = title;
		this.description = description;
		this.timer = timer;
		this.overlayImage = overlayImage;
		this.type = type;
		this.answers = answers;
	}

	/**
	 * The string is parsed first, so text that is not a JSON object throws JSONException before
	 * any field is set.
	 */
	public TreasureAssignment(String wsResponse) throws JSONException {
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}

	public TreasureAssignment(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	/**
	 * Only Timer, OverlayImage and the four array keys are also checked for JSON null; every other
	 * key is read whenever it exists. A getter that cannot convert its value throws JSONException,
	 * which ends construction partway.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		if (object.has("Title")) {
			this.title = object.getString("Title");
		}
		if (object.has("Description")) {
			this.description = object.getString("Description");
		}
		if (object.has("AssignmentId")) {
			this.assignmentId = object.getInt("AssignmentId");
		}
		if (object.has("AssignmentType")) {
			this.type = object.getInt("AssignmentType");
		}
		if (object.has("StockAssignmentId")) {
			this.stockAssignmentId = object.getString("StockAssignmentId");
		}
		if (object.has("Timer") && !object.isNull("Timer")) {
			this.timer = object.getString("Timer");
		}
		if (object.has("OverlayImage") && !object.isNull("OverlayImage")) {
			this.overlayImage = object.getString("OverlayImage");
		}
		if (object.has("AlternativeDescription")) {
			this.alternativeDescription = object.getString("AlternativeDescription");
		}
		if (object.has("Materials")) {
			this.materials = object.getString("Materials");
		}
		if (object.has("MaterialsRequired")) {
			this.materialsRequired = object.getInt("MaterialsRequired");
		}
		if (object.has("MaxAge")) {
			this.maxAge = object.getInt("MaxAge");
		}
		if (object.has("MinAge")) {
			this.minAge = object.getInt("MinAge");
		}
		if (object.has("PlayDuration")) {
			this.playDuration = object.getInt("PlayDuration");
		}
		if (object.has("PlayDurationPlayerDependant")) {
			this.playDurationPlayerDependant = object.getInt("PlayDurationPlayerDependant");
		}
		if (object.has("RequiredPlayers")) {
			this.requiredPlayers = object.getInt("RequiredPlayers");
		}
		if (object.has("Tag")) {
			this.tag = object.getString("Tag");
		}
		// Elements are appended to the list made by the field initializer, and null entries are
		// skipped: an array [a, null, b] yields two answers in their original order. An element
		// that is not an object throws JSONException.
		if (object.has("Answers") && !object.isNull("Answers")) {
			JSONArray listOfAnswers = object.getJSONArray("Answers");
			for (int i = 0; i < listOfAnswers.length(); i++) {
				if (!listOfAnswers.isNull(i)) {
					AssignementAnswer aa = new AssignementAnswer(listOfAnswers.getJSONObject(i));
					this.answers.add(aa);
				}
			}
		}
		// Pack ids stay strings, while theme ids are read as ints; a theme id that cannot be read
		// as an int throws JSONException.
		if (object.has("PackIds") && !object.isNull("PackIds")) {
			JSONArray listOfIds = object.getJSONArray("PackIds");
			for (int i = 0; i < listOfIds.length(); i++) {
				if (!listOfIds.isNull(i)) {
					this.packIds.add(listOfIds.getString(i));
				}
			}
		}
		if (object.has("ThemeIds") && !object.isNull("ThemeIds")) {
			JSONArray listOfIds = object.getJSONArray("ThemeIds");
			for (int i = 0; i < listOfIds.length(); i++) {
				if (!listOfIds.isNull(i)) {
					this.themeIds.add(listOfIds.getInt(i));
				}
			}
		}
		// Follows the same skip-null rule, and each remaining entry becomes a StoreInfo.
		if (object.has("StoreInformation") && !object.isNull("StoreInformation")) {
			JSONArray listOfInfo = object.getJSONArray("StoreInformation");
			for (int i = 0; i < listOfInfo.length(); i++) {
				if (!listOfInfo.isNull(i)) {
					StoreInfo info = new StoreInfo(listOfInfo.getJSONObject(i));
					this.storeInformation.add(info);
				}
			}
		}

	}

	/**
	 * Writes only Answers, the ids, the type and the core strings. Alternative description,
	 * materials, ages, durations, players, tag, pack ids, theme ids and store information are left
	 * out, so a round trip through the JSON constructor resets them to their defaults. A
	 * JSONException is printed and the object built so far is returned.
	 */
	public JSONObject getTreasureAssigmentJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// Answers is left out entirely, rather than written as an empty array, when the list
			// is null or empty.
			if (getAnswers() != null && getAnswers().size() > 0) {
				JSONArray answersArray = new JSONArray();
				for (AssignementAnswer answer : getAnswers()) {
					answersArray.put(answer.getAssigmentAnswerJSONObject());
				}
				jsonObj.put("Answers", answersArray);
			}

			// These are always written, so an unset id or type appears as 0.
			jsonObj.put("AssignmentId", this.getAssignmentId());
			jsonObj.put("AssignmentType", this.getType());

			if (this.getDescription() != null) {
				jsonObj.put("Description", this.getDescription());
			}
			if (this.getOverlayImage() != null) {
				jsonObj.put("OverlayImage", this.getOverlayImage());
			}
			if (this.getStockAssignmentId() != null) {
				jsonObj.put("StockAssignmentId", this.getStockAssignmentId());
			}
			if (this.getTimer() != null) {
				jsonObj.put("Timer", this.getTimer());
			}
			if (this.getTitle() != null) {

				jsonObj.put("Title", this.getTitle());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public String getOverlayImage() {
		return overlayImage;
	}

	public void setOverlayImage(String overlayImage) {
		this.overlayImage = overlayImage;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(int assignmentId) {
		this.assignmentId = assignmentId;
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

	public ArrayList<AssignementAnswer> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<AssignementAnswer> answers) {
		this.answers = answers;
	}

	public String getStockAssignmentId() {
		return stockAssignmentId;
	}

	public void setStockAssignmentId(String stockAssignmentId) {
		this.stockAssignmentId = stockAssignmentId;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

	/**
	 * Returns the timer as a number of seconds, or 0 when it is null, blank or cannot be parsed.
	 * Parsing mm:ss in UTC makes the resulting Date's epoch milliseconds equal the duration: 02:30
	 * gives 150000 ms, so the method returns 150. Without the UTC zone, the local offset would
	 * shift the result.
	 */
	public long getTimerAsLong() {
		long l = 0;
		if (timer != null && timer.trim().length() != 0) {
			TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
			// SimpleDateFormat is lenient by default, so minutes past 59 roll over: 75:10 is read
			// as 1:15:10 and still returns 4510.
			SimpleDateFormat df = new SimpleDateFormat("mm:ss");
			df.setTimeZone(utcTimeZone);
			Date d;

			try {
				d = df.parse(this.timer);
			} catch (ParseException e) {
				e.printStackTrace();
				// A malformed timer prints the stack trace and returns 0, the same as an empty
				// one.
				return l;
			}
			l = d.getTime() / 1000;
		}
		return l;
	}

	public String getAlternativeDescription() {
		return alternativeDescription;
	}

	public String getMaterials() {
		return materials;
	}

	public int getMaterialsRequired() {
		return materialsRequired;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public int getMinAge() {
		return minAge;
	}

	public int getPlayDuration() {
		return playDuration;
	}

	public int getPlayDurationPlayerDependant() {
		return playDurationPlayerDependant;
	}

	public int getRequiredPlayers() {
		return requiredPlayers;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this object's state, its equals
	 * result and its hashCode.
	 */
	public ArrayList<String> getPackIds() {
		return packIds;
	}

	public ArrayList<Integer> getThemeIds() {
		return themeIds;
	}

	public ArrayList<StoreInfo> getStoreInformation() {
		return storeInformation;
	}

	/**
	 * Multiplies the running total by 31 and adds each field in turn, using 0 for null references,
	 * so objects that equals treats as equal get the same hash. List fields hash element by
	 * element and so depend on the element classes' hashCode. Changing any field or any list's
	 * contents changes the hash, so an instance should not be changed while it sits in a
	 * hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alternativeDescription == null) ? 0 : alternativeDescription.hashCode());
		result = prime * result + ((answers == null) ? 0 : answers.hashCode());
		result = prime * result + assignmentId;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((materials == null) ? 0 : materials.hashCode());
		result = prime * result + materialsRequired;
		result = prime * result + maxAge;
		result = prime * result + minAge;
		result = prime * result + ((overlayImage == null) ? 0 : overlayImage.hashCode());
		result = prime * result + ((packIds == null) ? 0 : packIds.hashCode());
		result = prime * result + playDuration;
		result = prime * result + playDurationPlayerDependant;
		result = prime * result + requiredPlayers;
		result = prime * result + ((stockAssignmentId == null) ? 0 : stockAssignmentId.hashCode());
		result = prime * result + ((storeInformation == null) ? 0 : storeInformation.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		result = prime * result + ((themeIds == null) ? 0 : themeIds.hashCode());
		result = prime * result + ((timer == null) ? 0 : timer.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + type;
		return result;
	}

	/**
	 * Requires exactly the same runtime class, then compares every field with null-safe checks and
	 * returns false at the first difference. Lists match only when they have the same size and
	 * order and their elements are equal by the elements' own equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TreasureAssignment other = (TreasureAssignment) obj;
		if (alternativeDescription == null) {
			if (other.alternativeDescription != null)
				return false;
		} else if (!alternativeDescription.equals(other.alternativeDescription))
			return false;
		if (answers == null) {
			if (other.answers != null)
				return false;
		} else if (!answers.equals(other.answers))
			return false;
		if (assignmentId != other.assignmentId)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (materials == null) {
			if (other.materials != null)
				return false;
		} else if (!materials.equals(other.materials))
			return false;
		if (materialsRequired != other.materialsRequired)
			return false;
		if (maxAge != other.maxAge)
			return false;
		if (minAge != other.minAge)
			return false;
		if (overlayImage == null) {
			if (other.overlayImage != null)
				return false;
		} else if (!overlayImage.equals(other.overlayImage))
			return false;
		if (packIds == null) {
			if (other.packIds != null)
				return false;
		} else if (!packIds.equals(other.packIds))
			return false;
		if (playDuration != other.playDuration)
			return false;
		if (playDurationPlayerDependant != other.playDurationPlayerDependant)
			return false;
		if (requiredPlayers != other.requiredPlayers)
			return false;
		if (stockAssignmentId == null) {
			if (other.stockAssignmentId != null)
				return false;
		} else if (!stockAssignmentId.equals(other.stockAssignmentId))
			return false;
		if (storeInformation == null) {
			if (other.storeInformation != null)
				return false;
		} else if (!storeInformation.equals(other.storeInformation))
			return false;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		if (themeIds == null) {
			if (other.themeIds != null)
				return false;
		} else if (!themeIds.equals(other.themeIds))
			return false;
		if (timer == null) {
			if (other.timer != null)
				return false;
		} else if (!timer.equals(other.timer))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
