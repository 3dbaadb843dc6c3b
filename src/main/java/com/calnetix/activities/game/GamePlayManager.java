/*
 * Tracks one player's progress through the current treasure hunt: an order index that steps
 * through the hunt's arrows, coins and chest, the kind, coordinates and assignment of the point
 * being headed for, the coins already passed, photo paths and a timer for automatic help. The
 * constructor takes the hunt from CurrentGameManager and computes the first target at once. Each
 * later call to calculateNextPointTypeAndLocation advances exactly one step.
 * updateCollectablesFound and setupAutoHelp read the index and coordinates it leaves behind, so
 * they are meant to run after it.
 */
package com.calnetix.activities.game;

import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasureLocation;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.CurrentGameManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class GamePlayManager implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The WITH_ASSIGNMENT variants are chosen whenever the location's assignment id is non-zero.
	 * WAYPOINT is any location from the arrow list whose type is not LOCATION_TYPE_ARROW.
	 */
	public enum NextPointType {ARROW, ARROW_WITH_ASSIGNMENT, WAYPOINT, COLLECTABLE, COLLECTABLE_WITH_ASSIGNMENT, CHEST, CHEST_WITH_ASSIGNMENT};
	
	// to know if we should warn the player that the GPS is off
	public long GPSWarningLastShown = 0;
	
	// to know if we should warn the player when 15%, 30%, 45% done
	public boolean passed45, passed30, passed15;
	
	/**
	 * Compared against each location's order number. It is incremented before the search, so it is
	 * 1 right after construction.
	 */
	private int playerPositionIndex;
	private int collectablesFound;
	private NextPointType nextPointType;
	/**
	 * Receives the previous value of nextDistance, which is the distance stored with the point
	 * just reached, leading to the new target.
	 */
	private float distanceToCurrentGoal;
	private double nextLocationLat;
	private double nextLocationLng;
	private TreasureAssignment nextAssignment;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	private float nextDistance;
	private TreasureHunt currentHunt;
	public boolean tutorialDone = false;
	
	private long currentSegmentStartedAt;
	private long segmentAssessedTimeMillis;
	private boolean autoHelpAlreadyShown;
			
	private String imagePath = "";
	
	/**
	 * calculates the type (arrow, arrow w/assignment, waypoint, collectable, collectable w/assignment, chest, chest w/assignment)
	 * and the location of the point we are going towards
	 */
	public void calculateNextPointTypeAndLocation() {
		// Cleared so the fallback at the end can tell that no location matched. Every matching
		// branch returns before reaching it.
		nextLocationLat = 0;
		nextLocationLng = 0;
		// The 15/30/45 percent warnings start over for each new segment.
		passed45 = passed30 = passed15 = false;
		
		// get the next point type
		playerPositionIndex++;
		
		// set currently displayed distance to the max distance to before the added distance for collection
		distanceToCurrentGoal = nextDistance;
		
		// Arrows are searched first, then coins, then the chest. The first location whose order
		// number equals the index wins, so a duplicate order number in a later list is never
		// reached.
		for(TreasureArrow a : currentHunt.getArrows()) {
			if(playerPositionIndex == a.getLocation().getOrderNr()) {
				// check if the arrow leads to an assignment 
				if(a.getLocation().getAssignmentId() != 0) {	
					nextPointType = NextPointType.ARROW_WITH_ASSIGNMENT;
					// nextAssignment is only written in the assignment branches, so a plain target
					// keeps the previous assignment object.
					nextAssignment = currentHunt.getAssignmentById(a.getLocation().getAssignmentId());

				} else {	
					 
					if(a.getLocation().getLocationType() == TreasureLocation.LOCATION_TYPE_ARROW) {
						nextPointType = NextPointType.ARROW;
					} else {
						nextPointType = NextPointType.WAYPOINT;
					}
				}
				
				nextDistance = a.getDistanceToNext();
				nextLocationLat = a.getLocation().getLatitude();
				nextLocationLng = a.getLocation().getLongitude();
			
				return;
			}
		} 
		
		for(TreasureCoin c : currentHunt.getCoins()) {
			if(playerPositionIndex == c.getLocation().getOrderNr()) {
				
				// check if the coin has an assignment
				if(c.getLocation().getAssignmentId() != 0) {
					nextPointType = NextPointType.COLLECTABLE_WITH_ASSIGNMENT;
					nextAssignment = currentHunt.getAssignmentById(c.getLocation().getAssignmentId());

				} else {
					nextPointType = NextPointType.COLLECTABLE;
				}
				
				nextDistance = c.getDistanceToNext();
				nextLocationLat = c.getLocation().getLatitude();
				nextLocationLng = c.getLocation().getLongitude();
			
				return;
			}
		}
		
		if(playerPositionIndex == currentHunt.getTreasureChest().getLocation().getOrderNr()) {
			// check if chest has assignment
			if(currentHunt.getTreasureChest().getLocation().getAssignmentId() != 0) {
				nextPointType = NextPointType.CHEST_WITH_ASSIGNMENT;
				nextAssignment = currentHunt.getAssignmentById(currentHunt.getTreasureChest().getLocation().getAssignmentId());

			} else {
				nextPointType = NextPointType.CHEST;
			}
			
			// The chest has no point after it, so there is no onward distance to carry.
			nextDistance = 0;
			nextLocationLat = currentHunt.getTreasureChest().getLocation().getLatitude();
			nextLocationLng = currentHunt.getTreasureChest().getLocation().getLongitude();
			return;
		}
		
		Toast.makeText(MainApplicationClass.getAppContext(), "Next point unknown. Redirecting to start.", Toast.LENGTH_LONG).show();
		
		// Here the coordinates are still zero, so the start point becomes the target.
		// nextPointType, nextDistance and nextAssignment keep their previous values.
		if(nextLocationLat == 0 && nextLocationLng == 0) {
			nextLocationLat = currentHunt.getStartPoint().getLocation().getLatitude();
			nextLocationLng = currentHunt.getStartPoint().getLocation().getLongitude();
		}
	}
	
	/**
	 * Counts coins whose order number is below the index, that is, already passed. For example,
	 * index 5 with coins at 2, 4 and 5 gives 2, because the coin at 5 is the current target.
	 */
	public void updateCollectablesFound() {
		int cFoundTemp = 0;
		for(TreasureCoin c : currentHunt.getCoins()) {
			if(playerPositionIndex > c.getLocation().getOrderNr()) {
				cFoundTemp++;
			} 
		}
		
		collectablesFound = cFoundTemp;
	}
	
	/**
	 * Estimates how long the segment to the next point should take and restarts the auto-help timer.
	 * @param currentLocation
	 */
	public void setupAutoHelp(Location currentLocation) {
		// Location.distanceBetween writes the distance in meters into element 0, replacing the
		// initial 100.
		float[] dist = {100};
		Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), nextLocationLat, nextLocationLng, dist);
	
		// we assess that the running speed is 4km/h = 1.1111 meters per seconds
		float speedMPS = 4 * 1000/3600f;
		// For example, 500 m at 1.1111 m/s gives 450 s, stored as 450000 ms.
		float segmentAssessedTimeSeconds = dist[0] / speedMPS; 
		segmentAssessedTimeMillis = (long)(segmentAssessedTimeSeconds * 1000);
		currentSegmentStartedAt = System.currentTimeMillis();
		autoHelpAlreadyShown = false;
		Log.d("PHOTOS", "SETUP: assessed: " + segmentAssessedTimeMillis + " for distance: " + dist[0]);
	}
	
	public GamePlayManager() {
		playerPositionIndex = 0;
		collectablesFound = 0;
		// CurrentGameManager must already hold a hunt. The start point's first distance seeds
		// nextDistance, so the first calculation reports it as distanceToCurrentGoal.
		nextDistance = CurrentGameManager.getInstance().getCurrentGameHunt().getStartPoint().getFirstDistance();
		currentHunt = CurrentGameManager.getInstance().getCurrentGameHunt();
		currentSegmentStartedAt = System.currentTimeMillis();
		// Long.MAX_VALUE is the largest possible estimate. It holds until setupAutoHelp replaces
		// it with one based on distance.
		segmentAssessedTimeMillis = Long.MAX_VALUE;
		autoHelpAlreadyShown = false;
		// Moves the index from 0 to 1 and selects the first target.
		calculateNextPointTypeAndLocation();
	}

	public int getPlayerPositionIndex() {
		return playerPositionIndex;
	}

	public void setPlayerPositionIndex(int playerPositionIndex) {
		this.playerPositionIndex = playerPositionIndex;
	}

	public int getCollectablesFound() {
		return collectablesFound;
	}

	public void setCollectablesFound(int collectablesFound) {
		this.collectablesFound = collectablesFound;
	}

	public NextPointType getNextPointType() {
		return nextPointType;
	}

	public void setNextPointType(NextPointType nextPointType) {
		this.nextPointType = nextPointType;
	}

	public double getNextLocationLat() {
		return nextLocationLat;
	}
	
	public double getNextLocationLng() {
		return nextLocationLng;
	}

	public float getDistanceToCurrentGoal() {
		return distanceToCurrentGoal;
	}

	public TreasureAssignment getNextAssignment() {
		return nextAssignment;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isTutorialDone() {
		return tutorialDone;
	}

	public void setTutorialDone(boolean tutorialDone) {
		this.tutorialDone = tutorialDone;
	}

	/**
	 * Returns the list itself, not a copy, so callers that add to it change this manager's state.
	 */
	public ArrayList<String> getPhotoPaths() {
		return photoPaths;
	}

	public void setPhotoPaths(ArrayList<String> photoPaths) {
		this.photoPaths = photoPaths;
	}

	public TreasureHunt getCurrentHunt() {
		return currentHunt;
	}

	public long getCurrentSegmentStartedAt() {
		return currentSegmentStartedAt;
	}

	public void setCurrentSegmentStartedAt(long currentSegmentStartedAt) {
		this.currentSegmentStartedAt = currentSegmentStartedAt;
	}

	public long getSegmentAssessedTimeMillis() {
		return segmentAssessedTimeMillis;
	}

	public void setSegmentAssessedTimeMillis(long segmentAssessedTimeMillis) {
		this.segmentAssessedTimeMillis = segmentAssessedTimeMillis;
	}

	public boolean isAutoHelpAlreadyShown() {
		return autoHelpAlreadyShown;
	}

	public void setAutoHelpAlreadyShown(boolean autoHelpAlreadyShown) {
		this.autoHelpAlreadyShown = autoHelpAlreadyShown;
	}
}
