/*
 * Runs one treasure-hunt session: it holds the active TreasureHunt, the player's last location and
 * an integer status code, and turns location fixes, device angles and timer expiries into
 * callbacks on one ICurrentGameListener. Each fix passed to setCurrentLocation goes to
 * onLocationUpdated, which moves the status through distance tiers of 45, 30 and 15 metres from
 * the next object. Pointing checks act only while the status is 10, and moveNextObject advances
 * the hunt and re-arms the search. Delayed tasks on a lazily created Handler move the status on
 * after 2 or 10 seconds. setCurrentGameHunt must come first, since the game, location and search
 * methods use the hunt directly.
 */
package com.calnetix.managers;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.melletix.interfaces.ICurrentGameListener;
import com.calnetix.R;
import com.calnetix.main.MainApplicationClass;

import java.util.ArrayList;
import java.util.Random;

public class CurrentGameManager {
	/**
	 * Distance tiers in metres, compared inclusively with Location.distanceTo from the current fix
	 * to the next object's location.
	 */
	public static final int OBJECT_IN_45_POSITION_MIN_DISTANCE = 45;
	public static final int OBJECT_IN_30_POSITION_MIN_DISTANCE = 30;
	public static final int OBJECT_IN_15_POSITION_MIN_DISTANCE = 15;
	public static final int FIND_START_POSITION_MIN_DISTANCE = 15;
	/**
	 * Used only in calculateNextPointProximities, where it is subtracted from the distance before
	 * the tiers are compared; the validatePosition checks ignore it.
	 */
	private static final int OBJECT_IN_OFFSET = 5; // Meters

	private static CurrentGameManager instance = null;
	private TreasureHunt currentGameHunt;
	private int numberOfPlayers;
	private Handler handler = null;
	private ICurrentGameListener currentGamelistener = null;
	/**
	 * Target azimuth in degrees, drawn by randomizeAngles for each new object and matched against
	 * the sensor azimuth in validatePointingToObject.
	 */
	private double randomizeHorisontalSearchAngle = 0;
	/**
	 * Target pitch in degrees, drawn with the horizontal angle and matched against the sensor
	 * pitch.
	 */
	private double randomizeVerticalSearchAngle = 0;

	private Location currentLocation = null;
	/**
	 * Status saved by doStartHelp and put back by doCancelHelp.
	 */
	private int beforeHelpStatus = 0;

	/**
	 * State code: 0 after startGame, 1/2/3 searching or within 45 m/30 m, 8 within 15 m, 9 after
	 * the 2-second timer, 10 find-object screen, 11 assignment, 6/7/12 object found, 13 compass
	 * after an advance; only 1, 2, 3, 5 and 13 react to location fixes.
	 */
	private int currentGameStatus = 0;
	/**
	 * Coin numbers in the order found; startGame clears it, and its size decides onAddCoin and the
	 * lookups by position.
	 */
	private ArrayList<Integer> listOfFoundCoins = new ArrayList<Integer>();
	private Object objectLastInGame = null;
	/**
	 * Tier gates recomputed for each new object by calculateNextPointProximities; is45Enabled is
	 * read only in the status-13 branch of onLocationUpdated.
	 */
	private boolean is45Enabled = true;
	private boolean is30Enabled = true;

	/**
	 * Half-width in degrees of the pointing window around each random angle.
	 */
	private final static double OBJECT_ANGLE_TOLERANCE = 5;

	private double helpStartedAngle = 0;
	
	private String userEmail = null;
	private static final int MIN_ANGLE = 61; // down angle
	private static final int MAX_ANGLE = 239; // span of the horizontal angle range
	private static final int MAX_V_ANGLE = 180; // max vertical angle
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static CurrentGameManager getInstance() {
		if (instance == null) {
			instance = new CurrentGameManager();
		}
		return instance;
	}

	public TreasureHunt getCurrentGameHunt() {
		return currentGameHunt;
	}

	public void setCurrentGameHunt(TreasureHunt currentGameHunt) {
		this.currentGameHunt = currentGameHunt;
	}

	public String getUserEmail() {
		return userEmail;
	}
	
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	
	public void startGame(){
		// Status 0 is not handled by onLocationUpdated, so location fixes do nothing until a
		// search method sets a handled status.
		currentGameStatus = 0;
		objectLastInGame = null;
		currentGameHunt.startThisGame();
		listOfFoundCoins.clear();
	}

	public int getNumberOfPlayers() {
		return numberOfPlayers;
	}

	public void setNumberOfPlayers(int numberOfPlayers) {
		this.numberOfPlayers = numberOfPlayers;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location newLocation) {
		// Every new fix re-runs the state machine at once.
		this.currentLocation = newLocation;
		onLocationUpdated();
	}

	public double getRandomizeHorisontalSearchAngle() {
		return randomizeHorisontalSearchAngle;
	}

	public double getRandomizeVerticalSearchAngle() {
		return randomizeVerticalSearchAngle;
	}

	public void addCurrentGamelistener(ICurrentGameListener currentGamelistener) {
		// Holds one listener only; a later call replaces the earlier one.
		this.currentGamelistener = currentGamelistener;
	}
	
	public void addFoundCoin(int coinNum){
		listOfFoundCoins.add(coinNum);
	}

	public void removeCurrentGamelistener() {
		this.currentGamelistener = null;
	}

	public void startSearchForAnObject() {
		// Type codes 1, 2 and 3 match the casts below to arrow, coin and chest; other codes do
		// nothing.
		int nextObjectType = currentGameHunt.getNextObjectType();
		currentGameHunt.hasAssignementInNextObject();
		if (nextObjectType == 1) {
			TreasureArrow ta = (TreasureArrow) currentGameHunt
					.getNextInGameObject();
			// A non-zero assignment id on the object's location shows the assignment first (status
			// 11); if the assignment is not found or no listener is set, neither the status nor
			// the screen changes.
			if (ta.getLocation().getAssignmentId() != 0) {
				TreasureAssignment tassig = currentGameHunt
						.getTreasureAssignementByID(ta.getLocation()
								.getAssignmentId());
				if (tassig != null && currentGamelistener != null) {
					currentGamelistener.doAssignment(tassig, currentGameHunt.getNextObjectType());
					currentGameStatus = 11;
				}
			} else {
				showFindObjectScreen();
			}

		} else if (nextObjectType == 2) {
			TreasureCoin tc = (TreasureCoin) currentGameHunt
					.getNextInGameObject();
			if (tc.getLocation().getAssignmentId() != 0) {
				TreasureAssignment tassig = currentGameHunt
						.getTreasureAssignementByID(tc.getLocation()
								.getAssignmentId());
				if (tassig != null && currentGamelistener != null) {
					currentGamelistener.doAssignment(tassig, currentGameHunt.getNextObjectType());
					currentGameStatus = 11;
				}
			} else {
				showFindObjectScreen();
			}

		} else if (nextObjectType == 3) {
			TreasureChest tc = (TreasureChest) currentGameHunt
					.getNextInGameObject();
			if (tc.getLocation().getAssignmentId() != 0) {
				TreasureAssignment tassig = currentGameHunt
						.getTreasureAssignementByID(tc.getLocation()
								.getAssignmentId());
				if (tassig != null && currentGamelistener != null) {
					currentGamelistener.doAssignment(tassig, currentGameHunt.getNextObjectType());
					currentGameStatus = 11;
				}
			} else {
				showFindObjectScreen();
			}
		}
	}
	 
	public void onAssignementResolved(){
		// After an assignment the search continues on the find-object screen.
		showFindObjectScreen();
	}
	
	public void onObjectPointedByAR(){
		// Reports the found object by type and sets status 6, 7 or 12, but only when a listener is
		// set.
		int nextObjectType = currentGameHunt.getNextObjectType();
		boolean hasAssign = currentGameHunt.hasAssignementInNextObject();
		if (nextObjectType == 1) {
			if(currentGamelistener != null){
				currentGamelistener.onArrowFound(hasAssign);
				currentGameStatus = 6;
			}
		}else if(nextObjectType == 2){
			if(currentGamelistener != null){
				TreasureCoin tc = (TreasureCoin)currentGameHunt.getNextInGameObject();
				currentGamelistener.onCoinFound(tc.getCoinNumber(), hasAssign);
				currentGameStatus = 7;
			}
		}else if(nextObjectType == 3){
			if(currentGamelistener != null){
				currentGamelistener.onChestFound(hasAssign);
				currentGameStatus = 12;
			}
		}
	}
	
	public void showCompassOnLimitedTime(){
			// Arms the 10-second timer; status 13 lets the next fix check every tier, and the
			// timer turns 13 back into 1.
			startMeasure(false);
			currentGameStatus = 13;
			currentGamelistener.onCompassPosition();
	}
	
	public void showFindObjectScreen(){
		if(currentGamelistener != null){
			// Status 10 is the only state in which objectPointed and validatePointingToObject act.
			currentGameStatus = 10;
			currentGamelistener.onFindObject(currentGameHunt.getNextObjectType());
		}
	}
	
	public void onAddCoin(){
		// Fewer than four found coins give story info; four or more report that all coins are
		// found.
		if(listOfFoundCoins.size() < 4){
			currentGamelistener.onCollectableStoryInfo();
		}else{
			if(currentGamelistener != null){
				currentGamelistener.onFoundAllCoins();
			}
		}
	}

	public void moveNextObject() {
		// The object is read before the hunt advances, so lastObjectType belongs to the object
		// just finished; type 1 or 0 leads to status 13, any other to status 1.
		objectLastInGame = currentGameHunt.getNextInGameObject();
		int lastObjectType = currentGameHunt.getObjectType(objectLastInGame);
		currentGameHunt.moveNextObject();
		if(lastObjectType == 1 || lastObjectType == 0){
			currentGameStatus = 13;
		}else{
			currentGameStatus = 1;
		}
		
		// New angles and tier gates are set before the listener and the location check run, so
		// both see the new object.
		randomizeAngles();
		calculateNextPointProximities();
		currentGamelistener.onCompassPosition();
		// Re-checks the last known fix against the new object without waiting for the next update.
		onLocationUpdated();
	}

	public void randomizeAngles() {
		Random r = new Random();
		// nextInt(239) gives 0 to 238, so the azimuth target lies in 61 to 299 degrees; the pitch
		// target lies in 0 to 179.
		randomizeHorisontalSearchAngle = r.nextInt(MAX_ANGLE) + MIN_ANGLE;
		randomizeVerticalSearchAngle = r.nextInt(MAX_V_ANGLE);
	}

	private void calculateNextPointProximities() {
		// With no fix or no next location both tiers stay enabled.
		if (currentLocation == null) {
			is30Enabled = true; 
			is45Enabled = true;
		} else {
			if(currentGameHunt.getNextObjectLocation() != null){
				
				Location nextlocation = currentGameHunt
						.getNextObjectLocation().getLocationData();
				float nextLocationDistance = currentLocation
						.distanceTo(nextlocation);
	
				// Example: at 52 m, 52 - 5 - 45 = 2 > 0 and both tiers stay on; at 40 m only the
				// 30 m tier stays on (35 > 30); at 30 m neither does (25 is not over 30).
				if ((nextLocationDistance - OBJECT_IN_OFFSET) - OBJECT_IN_45_POSITION_MIN_DISTANCE > 0) {
					is30Enabled = true;
					is45Enabled = true;
				} else if ((nextLocationDistance - OBJECT_IN_OFFSET)
						- OBJECT_IN_30_POSITION_MIN_DISTANCE > 0) {
					is45Enabled = false;
					is30Enabled = true;
				} else {
					is45Enabled = false;
					is30Enabled = false;
				}
			}else{
				is30Enabled = true;
				is45Enabled = true;
			}
		}
	}

	/**
	 * Synchronized with the pointing methods, since all of them read and write currentGameStatus.
	 */
	private synchronized void onLocationUpdated() {
		if (currentLocation != null) {
			if(!currentGameHunt.isNextObjectNull()){
				switch (currentGameStatus) {
				case 1:
				case 5:
					// Tiers are tried nearest first, so a fix already within 15 m skips straight
					// to status 8 and the 2-second timer.
					if(validatePositionIn15m() && currentGamelistener != null){
						currentGamelistener.onIn15MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 8;
						startMeasure(true);
					}else if(currentGameHunt.getNextObjectType() != 2 && validatePositionIn30m() && is30Enabled && currentGamelistener != null){
						startMeasure(false);
						currentGamelistener.onIn30MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 3;
					}else if(currentGameHunt.getNextObjectType() != 2 && validatePositionIn45m() && currentGamelistener != null){
						startMeasure(false);
						currentGamelistener.onIn45MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 2;
					}
					break;
				case 2:
					// From status 2 the state only moves closer: to 15 m or, if enabled, to 30 m.
					if(validatePositionIn15m() && currentGamelistener != null){
						currentGamelistener.onIn15MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 8;
						startMeasure(true);
					}else if(validatePositionIn30m() && currentGamelistener != null && is30Enabled){
						startMeasure(false);
						currentGamelistener.onIn30MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 3;
					}
					break;
				case 3:
					// From status 3 only the 15 m tier remains.
					if(validatePositionIn15m() && currentGamelistener != null){
						currentGamelistener.onIn15MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 8;
						startMeasure(true);
					}
					break;
				case 13:
					// After an advance every tier is tried with both gates.
					int nextObjectType = currentGameHunt.getNextObjectType();
					if(validatePositionIn15m() && currentGamelistener != null){
						currentGamelistener.onIn15MPosition(currentGameHunt.getNextObjectType());
						currentGameStatus = 8;
						startMeasure(true);
					}else if(nextObjectType != 2 && validatePositionIn30m() && currentGamelistener != null && is30Enabled){
						startMeasure(false);
						currentGamelistener.onIn30MPosition(nextObjectType);
						currentGameStatus = 3;
					}else if(nextObjectType != 2 && validatePositionIn45m() && currentGamelistener != null && is45Enabled){
						startMeasure(false);
						currentGamelistener.onIn45MPosition(nextObjectType);
						currentGameStatus = 2;
					}else if(validatePositionFromLastIn15m() && currentGamelistener != null){
						currentGamelistener.onDoNothing();
						currentGameStatus = 1;
					}
					break;
				}
			}
		}
	}

	private boolean validatePositionFromLastIn15m(){
		// True when the next object is 15 m away or farther.
		return currentLocation.distanceTo(currentGameHunt
				.getNextObjectLocation().getLocationData()) >= OBJECT_IN_15_POSITION_MIN_DISTANCE;
	}
	
	private boolean validatePositionIn15m() {
		// Inclusive: exactly 15 m counts as within.
		return currentLocation.distanceTo(currentGameHunt
				.getNextObjectLocation().getLocationData()) <= OBJECT_IN_15_POSITION_MIN_DISTANCE;
	}

	private boolean validatePositionIn30m() {
		return currentLocation.distanceTo(currentGameHunt
				.getNextObjectLocation().getLocationData()) <= OBJECT_IN_30_POSITION_MIN_DISTANCE;
	}
	
	public int getCurrentGameStatus(){
		return currentGameStatus;
	}

	private boolean validatePositionIn45m() {
		return currentLocation.distanceTo(currentGameHunt
				.getNextObjectLocation().getLocationData()) <= OBJECT_IN_45_POSITION_MIN_DISTANCE;

	}

	private boolean validatePositionOutOf45m() {
		return currentLocation.distanceTo(currentGameHunt
				.getNextObjectLocation().getLocationData()) > OBJECT_IN_45_POSITION_MIN_DISTANCE;

	}

	public synchronized void objectPointed(){
		// Cancels the 10-second timer before reporting, so it cannot later send onDoNothing.
		if (currentGameStatus == 10) {
			cancelTimer();
			onObjectPointedByAR();
		}
	}
	
	public synchronized void validatePointingToObject(double azimuth, double pitch) {
		if (currentGameStatus == 10) {

			// The azimuth window is built from the horizontal target and the pitch window from the
			// vertical target; for example a target of 100 accepts azimuths strictly between 95
			// and 105.
			double startVAngle =  randomizeHorisontalSearchAngle - OBJECT_ANGLE_TOLERANCE;
			double endVAngle = randomizeHorisontalSearchAngle + OBJECT_ANGLE_TOLERANCE;
			
			double startHAngle = randomizeVerticalSearchAngle - OBJECT_ANGLE_TOLERANCE;
			double endHAngle = randomizeVerticalSearchAngle + OBJECT_ANGLE_TOLERANCE;

			boolean isInAngleRange = startVAngle < azimuth && azimuth < endVAngle;
			boolean isInPitchRange = startHAngle < pitch && pitch < endHAngle;
			if (isInAngleRange && isInPitchRange) {
				cancelTimer();
				onObjectPointedByAR();
			}
		}
	}
	
	public void doStartHelp(){
		// Forces the 15 m state whatever the distance, keeping the old status for doCancelHelp.
		beforeHelpStatus = currentGameStatus;
		currentGameStatus = 8;
		if(currentGamelistener != null){
			currentGamelistener.onIn15MPosition(currentGameHunt.getNextObjectType());
		}
		startMeasure(true);
	}
	
	public void doCancelHelp(){
		// Does not cancel the 2-second timer; that task acts only if the restored status is 8.
		currentGameStatus = beforeHelpStatus;
		if(currentGamelistener != null){
			currentGamelistener.onSearchForObjectPosition();
		}
	}
	
	public int getCoinAtPosition(int position){
		// Returns -1 when fewer coins than position + 1 have been found.
		if(listOfFoundCoins.size() > position){
			return listOfFoundCoins.get(position);
		}
		return -1;
	}
	
	public Drawable getResourceForCoinAtPossition(int position){
		if(listOfFoundCoins.size() > position){
			 return getValidCoinResource(listOfFoundCoins.get(position));
		}
		return null;
	}
	
	/**
	 * Coin numbers 1 to 9 map to "coin_N.png" in theme 1, any other number to "coin_0.png"; the
	 * a_quiz drawable is used when theme 1 is not valid or the image is null.
	 */
	private Drawable getValidCoinResource(int coinNumber) {
		Drawable coinImage;
		switch (coinNumber) {
		case 1:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_1.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 2:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_2.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 3:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_3.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 4:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_4.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 5:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_5.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 6:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_6.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 7:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_7.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 8:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_8.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		case 9:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_9.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		default:
			if(ThemeManager.getInstance().hasValidTheme(1)){
				coinImage = ThemeManager.getInstance().getImageForFileName("coin_0.png");
				if(coinImage == null){
					coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
				}
			}else{
				coinImage = MainApplicationClass.getInstance().getResources().getDrawable(R.drawable.a_quiz);
			}
			break;
		}
		return coinImage;
	}
	
	public void cancelTimer() {
		// Removes only runnableTask; a pending runnableTaskForCompassBroken stays queued.
		if (handler != null) {
			handler.removeCallbacks(runnableTask);
		}
	}

	private void startMeasure(boolean isForCompassBroken) {
		// The Handler is made on first use and binds to the calling thread's Looper, so the first
		// call must come from a thread that has one.
		if (handler != null) {
			cancelTimer();
		} else {
			handler = new Handler();
		}
		
		if(isForCompassBroken){
			handler.postDelayed(runnableTaskForCompassBroken,
					2000);
		}else{
			handler.postDelayed(runnableTask,
					10000);
		}
	}

	/**
	 * Runs 10 seconds after startMeasure(false); status 13 falls back to 1 before the listener is
	 * told nothing happened.
	 */
	Runnable runnableTask = new Runnable() {
		@Override
		public void run() {
			if (currentGamelistener != null) {
				if(currentGameStatus == 13){
					currentGameStatus = 1;
				}
				currentGamelistener.onDoNothing();
			}
		}
	};
	
	Runnable runnableTaskForCompassBroken = new Runnable() {
		@Override
		public void run() {
			if(currentGamelistener != null){
				// Acts only if the status is still 8 two seconds later, moving it to 9 with the
				// object info.
				if(currentGameStatus == 8){
					currentGameStatus = 9;
					currentGamelistener.onFindObjectInfo(
							currentGameHunt.getNextObjectType(), currentGameHunt.hasAssignementInNextObject());
				}
			}
		}
	};

}
