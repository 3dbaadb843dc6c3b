package com.calnetix.database;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.melletix.entities.TreasureHunt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data kept in memory for the life of the process: the downloaded hunts, the hunts not yet saved
 * on the server, the saved hunts not yet seen in a refreshed list, and the pin icons drawn on the
 * map. Nothing here is written to storage.
 */
public class SessionDataStore {

	private static ArrayList<TreasureHunt> treasureHuntList = new ArrayList<TreasureHunt>();
	private static ArrayList<TreasureHunt> notSavedHuntList = new ArrayList<TreasureHunt>();
	private static ArrayList<TreasureHunt> savedNotRefreshedHuntList = new ArrayList<TreasureHunt>();

	/**
	 * Pin icon bitmaps and map descriptors, keyed by icon file name.
	 */
	private static HashMap<String, Bitmap> pinIconBitmaps = new HashMap<String, Bitmap>();
	private static HashMap<String, BitmapDescriptor> pinIconDescriptors = new HashMap<String, BitmapDescriptor>();

	public static ArrayList<TreasureHunt> getTreasureHuntList() {
		return treasureHuntList;
	}

	public static void setTreasureHuntList(ArrayList<TreasureHunt> treasureHuntList) {
		// Stores the given list itself: later changes by the caller show up here, and lists handed
		// out earlier are no longer the store's list.
		SessionDataStore.treasureHuntList = treasureHuntList;
	}

	public static void appendTreasureHuntList(ArrayList<TreasureHunt> treasureHuntList) {
		// A setter may have stored null, so the list is recreated before appending.
		if (SessionDataStore.treasureHuntList == null) {
			SessionDataStore.treasureHuntList = new ArrayList<TreasureHunt>();
		}
		// A null argument throws.
		SessionDataStore.treasureHuntList.addAll(treasureHuntList);
	}

	public static ArrayList<TreasureHunt> getNotSavedHuntList() {
		// The live list is returned, so callers' changes alter the store.
		return notSavedHuntList;
	}

	public static void setNotSavedHuntList(ArrayList<TreasureHunt> notSavedHuntList) {
		SessionDataStore.notSavedHuntList = notSavedHuntList;
	}

	public static ArrayList<TreasureHunt> getSavedNotRefreshedHuntList() {
		return savedNotRefreshedHuntList;
	}

	public static void setSavedNotRefreshedHuntList(ArrayList<TreasureHunt> savedNotRefreshedHuntList) {
		SessionDataStore.savedNotRefreshedHuntList = savedNotRefreshedHuntList;
	}

	/**
	 * Both maps are returned live; callers fill them.
	 */
	public static HashMap<String, Bitmap> getPinIconBitmaps() {
		return pinIconBitmaps;
	}

	public static HashMap<String, BitmapDescriptor> getPinIconDescriptors() {
		return pinIconDescriptors;
	}
}
