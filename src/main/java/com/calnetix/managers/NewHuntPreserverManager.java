/*
 * Holds the in-progress state of a hunt being created as one serializable singleton: route method,
 * duration, party sizes, map points, assignments, arrow-to-assignment map, theme and prize
 * selections, and the TreasureHunt. allValuesToDefault resets every field and runs from both the
 * constructor and startNewHunt. Drafts go through PreferencesManager: saveDraftHunt removes the
 * entry for the current hunt id and then stores this instance, while loadDraftHunt copies a stored
 * draft's fields into the singleton. The CommandManager and camera position are transient, and
 * loading builds a fresh CommandManager.
 */
package com.calnetix.managers;

import com.google.android.gms.maps.model.CameraPosition;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureHunt;
import com.calnetix.command.CommandManager;
import com.calnetix.entities.MapPointItem;
import com.calnetix.main.MainApplicationClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NewHuntPreserverManager implements Serializable{

	private static final long serialVersionUID = 1L;
	private static NewHuntPreserverManager instance = null;
	
	/**
	 * These defaults are public, static and not final, so changing them alters what every later
	 * reset uses.
	 */
	public static int HUNT_DURATION_DEFAULT = 30;
	public static int HUNT_NUMBER_OF_CHILDREN_DEFAULT = 1;
	public static int HUNT_NUMBER_OF_ADULTS_DEFAULT = 1;
	
	private CreateRouteMethod createRouteMethod;
	private int huntDuration = 0;
	private int huntNumberOfChildren = 0;
	private int huntNumberOfAdults = 0;
	private ArrayList<MapPointItem> mapPoints;
	private ArrayList<TreasureAssignment> allAssignments;
	/**
	 * Marked transient, so serialization skips it; loadDraftHunt creates a new one rather than
	 * reading it from the draft.
	 */
	private transient CommandManager commandManager;
	private HashMap<Integer, TreasureAssignment> arrowToAssignment;
	
	/**
	 * Also transient; if a draft is restored through Java serialization this field comes back
	 * null, and loadDraftHunt copies that null.
	 */
	private transient CameraPosition lastCameraPosition;
	
	/**
	 * A reset sets both theme ids to -1 and the two selections to 0, and currentAssignmentId
	 * starts at 1.
	 */
	private int themeId = -1;
	private int realThemeId = -1;
	private int selectedTheme = 0;
	private int selectedPrize = 0;
	private int currentAssignmentId = 1;
	private TreasureHunt hunt;
	private boolean megaHunt = false;
	
	private boolean bannerTheme = false;
	
	public static enum CreateRouteMethod {
		Create, Plot
	}
	
	private NewHuntPreserverManager() {
		allValuesToDefault();
	}

	public static NewHuntPreserverManager getInstance() {
		if (instance == null) {
			instance = new NewHuntPreserverManager();
		}
		return instance;
	}
	
	/**
	 * Creates new empty collections, so lists or maps a caller got from a getter before the reset
	 * are no longer the ones held here.
	 */
	private void allValuesToDefault() {
		megaHunt = false;
		bannerTheme = false;
		createRouteMethod = CreateRouteMethod.Create;
		huntDuration = HUNT_DURATION_DEFAULT;
		huntNumberOfChildren = HUNT_NUMBER_OF_CHILDREN_DEFAULT;
		huntNumberOfAdults = HUNT_NUMBER_OF_ADULTS_DEFAULT;
		allAssignments = new ArrayList<TreasureAssignment>();
		mapPoints = new ArrayList<MapPointItem>();
		commandManager = new CommandManager();
		arrowToAssignment = new HashMap<Integer, TreasureAssignment>();
		lastCameraPosition = null;
		themeId = -1;
		realThemeId = -1;
		selectedTheme = 0;
		selectedPrize = 0;
		currentAssignmentId = 1;
		
		hunt = null;
	}
	
	public void startNewHunt() {
		allValuesToDefault();
	}
	
	public CreateRouteMethod getCreateRouteMethod() {
		return createRouteMethod;
	}

	public void setCreateRouteMethod(CreateRouteMethod newMethod) {
		createRouteMethod = newMethod;
	}

	public int getHuntDuration() {
		return huntDuration;
	}

	public void setHuntDuration(int newDuration) {
		huntDuration = newDuration;
	}

	public int getHuntNumberOfChildren() {
		return huntNumberOfChildren;
	}

	public void setHuntNumberOfChildren(int newNumber) {
		huntNumberOfChildren = newNumber;
	}

	public int getHuntNumberOfAdults() {
		return huntNumberOfAdults;
	}

	public void setHuntNumberOfAdults(int newNumber) {
		huntNumberOfAdults = newNumber;
	}

	/**
	 * Getters return the live collections rather than copies, so a caller that changes them
	 * changes the draft.
	 */
	public ArrayList<MapPointItem> getMapPoints() {
		return mapPoints;
	}

	public void setMapPoints(ArrayList<MapPointItem> mapPoints) {
		this.mapPoints = mapPoints;
	}

	public ArrayList<TreasureAssignment> getAllAssignments() {
		return allAssignments;
	}

	public void setAllAssignments(ArrayList<TreasureAssignment> allAssignments) {
		this.allAssignments = allAssignments;
	}

	public HashMap<Integer, TreasureAssignment> getArrowToAssignment() {
		return arrowToAssignment;
	}

	public void setArrowToAssignment(HashMap<Integer, TreasureAssignment> arrowToAssignment) {
		this.arrowToAssignment = arrowToAssignment;
	}
	
	public CommandManager getCommandManager() {
		return commandManager;
	}

	public void setCommandManager(CommandManager newCommandManager) {
		this.commandManager = newCommandManager;
	}

	public CameraPosition getLastCameraPosition() {
		return lastCameraPosition;
	}

	public void setLastCameraPosition(CameraPosition newPosition) {
		this.lastCameraPosition = newPosition;
	}

	public int getThemeId() {
		return themeId;
	}
	
	public void setThemeId(int newThemeId) {
		this.themeId = newThemeId;
	}

	public int getRealThemeId() {
		return realThemeId;
	}
	
	public void setRealThemeId(int newThemeId) {
		this.realThemeId = newThemeId;
	}
	
	public int getSelectedTheme() {
		return selectedTheme;
	}

	public void setSelectedTheme(int newSelectedTheme) {
		this.selectedTheme = newSelectedTheme;
	}

	public int getSelectedPrize() {
		return selectedPrize;
	}

	public void setSelectedPrize(int newSelectedPrize) {
		this.selectedPrize = newSelectedPrize;
	}

	public TreasureHunt getHunt() {
		return hunt;
	}
	
	public void setHunt(TreasureHunt newHunt) {
		this.hunt = newHunt;
	}

	public int getCurrentAssignmentId() {
		return currentAssignmentId;
	}

	public void setCurrentAssignmentId(int newCurrentAssignmentId) {
		this.currentAssignmentId = newCurrentAssignmentId;
	}

	public boolean isMegaHunt() {
		return megaHunt;
	}

	public void setMegaHunt(boolean megaHunt) {
		this.megaHunt = megaHunt;
	}
	
	
	public boolean isBannerTheme() {
		return bannerTheme;
	}

	public void setBannerTheme(boolean bannerTheme) {
		this.bannerTheme = bannerTheme;
	}
	
	public boolean isThereAssignmentWithStockAssignmentId(String stockAssignmentId) {
		boolean result = false;
		
		if (allAssignments != null) {
			for (int i = 0; i < allAssignments.size(); i++) {
				TreasureAssignment currentAssignment = allAssignments.get(i);
				// Calls equals on each stored assignment's stock id, so those ids must be
				// non-null; a null argument never matches. The scan stops at the first match.
				if (currentAssignment.getStockAssignmentId().equals(stockAssignmentId)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean isStandardAssignmentAlreadyAdded(TreasureAssignment assignment) {
		
		if (allAssignments != null) {
			for (TreasureAssignment ta : allAssignments) {
				// Each nested ternary is a null-safe equality: two nulls count as equal, otherwise
				// equals decides. A match needs title, description and timer all equal, e.g. an
				// existing {"A", null, "5"} and a new {"A", null, "5"} give true.
				if (!(ta.getTitle() != null ? !ta.getTitle().equals(assignment.getTitle()) : assignment.getTitle() != null)) {
					if (!(ta.getDescription() != null ? !ta.getDescription().equals(assignment.getDescription()) : assignment.getDescription() != null)) {
						if (!(ta.getTimer() != null ? !ta.getTimer().equals(assignment.getTimer()) : assignment.getTimer() != null)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public boolean isQuestionAssignmentAlreadyAdded(TreasureAssignment assignment) {
		
		if (allAssignments != null) {
			for (TreasureAssignment ta : allAssignments) {
				if (!(ta.getTitle() != null ? !ta.getTitle().equals(assignment.getTitle()) : assignment.getTitle() != null)) {
					if (!(ta.getDescription() != null ? !ta.getDescription().equals(assignment.getDescription()) : assignment.getDescription() != null)) {
						// Same null-safe test as the standard check, with answers in place of
						// timer as the third field.
						if (!(ta.getAnswers() != null ? !ta.getAnswers().equals(assignment.getAnswers()) : assignment.getAnswers() != null)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Save this current draft hunt on preferences for later usage.
	 */
	public void saveDraftHunt(){
		// Removing before adding keeps one stored draft per hunt id; hunt must be non-null here,
		// since unlike deleteDraftHunt there is no null check.
		PreferencesManager.getInstance().removeDraftHunt(MainApplicationClass.getAppContext(), hunt.getHuntId());
		PreferencesManager.getInstance().addDraftHunt(MainApplicationClass.getAppContext(), this);
	}
	
	/**
	 * Delete the draft hunt out of the preferences.
	 */
	public void deleteDraftHunt(){
		if(hunt != null){
			PreferencesManager.getInstance().removeDraftHunt(MainApplicationClass.getAppContext(), hunt.getHuntId());
		}
	}
	
	/**
	 * Load the draft hunt out of the preferences.
	 * 
	 * @param huntId hunt ID to load.
	 */
	public void loadDraftHunt(String huntId){
		NewHuntPreserverManager draft = PreferencesManager.getInstance().readDraftHuntWithId(MainApplicationClass.getAppContext(), huntId);
		// When no draft matches the id, the current state is left unchanged. Collections and the
		// hunt are taken by reference from the draft object, not copied.
		if(draft != null){
			megaHunt = draft.megaHunt;
			bannerTheme = draft.bannerTheme;
			createRouteMethod = draft.createRouteMethod;
			huntDuration = draft.huntDuration;
			huntNumberOfChildren = draft.huntNumberOfChildren;
			huntNumberOfAdults = draft.huntNumberOfAdults;
			allAssignments = draft.allAssignments;
			mapPoints = draft.mapPoints;
			// Command history is not carried over; the restored draft starts with an empty
			// CommandManager.
			commandManager = new CommandManager();
			arrowToAssignment = draft.arrowToAssignment;
			lastCameraPosition = draft.lastCameraPosition;
			themeId = draft.themeId;
			realThemeId = draft.realThemeId;
			selectedTheme = draft.selectedTheme;
			selectedPrize = draft.selectedPrize;
			currentAssignmentId = draft.currentAssignmentId;
			
			hunt = draft.hunt;
		}
	}
}
