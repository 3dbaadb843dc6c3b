/*
 * Gives static access to the in-memory hunt lists held by SessionDataStore. The playable view
 * joins the downloaded treasure hunt list, the not-saved list and the saved-not-refreshed list,
 * and can append gift hunts from GiftHuntsManager, skipping any hunt id already present. Other
 * methods filter that view by type, theme or creator, or add, replace and remove entries in the
 * two local lists. It also caches pin icon bitmaps and map descriptors by icon name, and holds two
 * static values: a hunt id to launch and a notification-click flag.
 */
package com.calnetix.managers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.melletix.entities.PinIcon;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasureLocation;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.database.SessionDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Manager for accessing SessionDataStore
 */
public class SessionDataStoreManager {

	public static String TAG = SessionDataStoreManager.class.getSimpleName();

	private static String launchHuntWithId = "";
	private static boolean clickedOnNotification = false;

	/**
	 * True only when the list exists and has at least one hunt.
	 */
	public static boolean isCachedMyObjectDataList() {
		return (SessionDataStore.getTreasureHuntList() != null && SessionDataStore
				.getTreasureHuntList().size() > 0);
	}

	public static TreasureHunt getHuntWithId(String huntId) {
		return getHuntWithIdInList(huntId, getTreasureHuntList());
	}

	public static TreasureHunt getPlayableHuntWithId(String huntId) {
		return getHuntWithIdInList(huntId, getAllPlayableHuntsWithGifts());
	}

	/**
	 * Scans in list order and returns the first hunt whose id equals huntId, or null when the list
	 * is null or nothing matches. Every hunt in the list needs a non-null id, because equals is
	 * called on it.
	 */
	private static TreasureHunt getHuntWithIdInList(String huntId,
			ArrayList<TreasureHunt> allHunts) {
		TreasureHunt result = null;
		if (allHunts != null) {
			for (int i = 0; i < allHunts.size(); i++) {
				TreasureHunt currentHunt = allHunts.get(i);
				if (currentHunt.getHuntId().equals(huntId)) {
					result = currentHunt;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Matches on the creator plus exact equality of start and chest coordinates, not on hunt id.
	 * Any difference in a coordinate, however small, means no match. Every non-null hunt in the
	 * list must have a creator, a start point and a treasure chest with locations. The method
	 * returns the first match; result is never reassigned, so the end of the method always returns
	 * null.
	 */
	public static TreasureHunt getHuntFromHunt(TreasureHunt hunt) {
		if (hunt == null)
			return null;

		TreasureHunt result = null;
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		if (allHunts != null) {
			for (int i = 0; i < allHunts.size(); i++) {
				TreasureHunt currentHunt = allHunts.get(i);
				if (currentHunt != null) {
					TreasureLocation startLocation = currentHunt.getStartPoint()
							.getLocation();
					TreasureLocation endLocation = currentHunt
							.getTreasureChest().getLocation();
					if (currentHunt.getCreator().equals(hunt.getCreator()))
						if (startLocation.getLatitude() == hunt.getStartPoint()
								.getLocation().getLatitude()
								&& startLocation.getLongitude() == hunt
										.getStartPoint().getLocation()
										.getLongitude()
								&& endLocation.getLatitude() == hunt
										.getTreasureChest().getLocation()
										.getLatitude()
								&& endLocation.getLongitude() == hunt
										.getTreasureChest().getLocation()
										.getLongitude()) {
							return currentHunt;
						}
				}
			}
		}
		return result;
	}

	/**
	 * Get ALL items which user could play, this list is composed of the
	 * treasure hunt list, the not saved hunts and the saved but not refreshed
	 * hunts from SessionDataStore
	 */
	public static ArrayList<TreasureHunt> getAllPlayableHuntsWithoutGifts() {
		// Builds a fresh list on each call, in this order: downloaded, then not saved, then saved
		// but not refreshed. A hunt held in more than one list appears more than once. The hunt
		// objects are shared with the store, not copied.
		ArrayList<TreasureHunt> allHunts = new ArrayList<TreasureHunt>();

		ArrayList<TreasureHunt> hunts = getTreasureHuntList();
		if (hunts != null) {
			allHunts.addAll(hunts);
		}

		ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
				.getNotSavedHuntList();
		if (notSavedHunts != null) {
			allHunts.addAll(notSavedHunts);
		}

		ArrayList<TreasureHunt> savedNotRefreshedHunts = SessionDataStore
				.getSavedNotRefreshedHuntList();
		if (savedNotRefreshedHunts != null) {
			allHunts.addAll(savedNotRefreshedHunts);
		}

		return allHunts;
	}

	/**
	 * Expects the saved-not-refreshed list to exist, because it is dereferenced without a null
	 * check.
	 */
	public static void clearSavedNotRefreshedHuntList() {
		SessionDataStore.getSavedNotRefreshedHuntList().clear();
	}

	/**
	 * Removes hunts with the same hunt id as a downloaded hunt from the saved
	 * but not refreshed hunts list.
	 * 
	 * @param downloadedHunts
	 *            Downloaded hunts
	 */
	public static void clearSavedNotRefreshedHuntsWhichAreInList(
			ArrayList<TreasureHunt> downloadedHunts) {

		// For each downloaded hunt, scans the whole local list. Removal goes through the iterator
		// so the scan can continue. Example: downloaded ids A and B, local ids A, C and A; only C
		// is left.
		for (TreasureHunt downloadedHunt : downloadedHunts) {
			Iterator<TreasureHunt> localIter = SessionDataStore
					.getSavedNotRefreshedHuntList().iterator();
			while (localIter.hasNext()) {
				TreasureHunt localHunt = localIter.next();
				if (downloadedHunt.getHuntId().equals(localHunt.getHuntId())) {
					localIter.remove();
				}
			}
		}

	}

	/**
	 * Get ALL items which user could play, this list is composed of
	 * getAllPlayableHuntsWithoutGifts() and the hunts from GiftHuntsManager
	 */
	public static ArrayList<TreasureHunt> getAllPlayableHuntsWithGifts() {
		// The map is seeded with every id from the base list. Duplicates already in that list
		// stay; a later put only replaces the map entry.
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		// To prevent adding hunts already in all hunts
		HashMap<String, TreasureHunt> hmAddedHunts = new HashMap<String, TreasureHunt>();
		for (int i = 0; i < allHunts.size(); i++) {
			TreasureHunt currentHunt = allHunts.get(i);
			if (currentHunt != null) {
				hmAddedHunts.put(currentHunt.getHuntId(), currentHunt);
			}
		}
		// Add ALL hunts from Gift list
		for (int i = 0; i < GiftHuntsManager.getInstance()
				.getNumberOfGiftHunts(); i++) {
			TreasureHunt currentHunt = GiftHuntsManager.getInstance()
					.getGiftHuntAtPosition(i);
			if (currentHunt != null
					&& !hmAddedHunts.containsKey(currentHunt.getHuntId())) {
				allHunts.add(currentHunt);
				hmAddedHunts.put(currentHunt.getHuntId(), currentHunt);
			}
		}
		return allHunts;
	}

	public static ArrayList<TreasureHunt> getTreasureHuntList() {
		return SessionDataStore.getTreasureHuntList();
	}

	public static void setTreasureHuntList(
			ArrayList<TreasureHunt> treasureHuntList) {
		SessionDataStore.setTreasureHuntList(treasureHuntList);
	}

	public static void appendTreasureHuntList(
			ArrayList<TreasureHunt> treasureHuntList) {
		SessionDataStore.appendTreasureHuntList(treasureHuntList);
	}

	/**
	 * Creates the list on first use and stores it in SessionDataStore, so later reads see the same
	 * list.
	 */
	public static void addSavedNotRefreshedHunt(TreasureHunt hunt) {
		ArrayList<TreasureHunt> savedNotRefreshedHunts = SessionDataStore
				.getSavedNotRefreshedHuntList();
		if (savedNotRefreshedHunts == null) {
			savedNotRefreshedHunts = new ArrayList<TreasureHunt>();
			SessionDataStore.setSavedNotRefreshedHuntList(savedNotRefreshedHunts);
		}
		savedNotRefreshedHunts.add(hunt);
	}

	/**
	 * A null hunt is ignored. When a non-null entry has the same id, that entry is replaced in
	 * place and keeps its position. Otherwise the hunt is appended, and the list is created first
	 * if it does not exist.
	 */
	public static void addNotSavedHunt(TreasureHunt hunt) {
		if (hunt != null) {
			ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
					.getNotSavedHuntList();
			if (notSavedHunts != null) {
				boolean isUpdate = false;
				for (int i = 0; i < notSavedHunts.size(); i++) {
					if (notSavedHunts.get(i) != null
							&& notSavedHunts.get(i).getHuntId() != null
							&& notSavedHunts.get(i).getHuntId()
									.equals(hunt.getHuntId())) {
						isUpdate = true;
						notSavedHunts.set(i, hunt);
						break;
					}
				}
				if (!isUpdate)
					notSavedHunts.add(hunt);
			} else {
				notSavedHunts = new ArrayList<TreasureHunt>();
				SessionDataStore.setNotSavedHuntList(notSavedHunts);
				notSavedHunts.add(hunt);
			}
		}
	}

	public static int getNotSavedHuntCount() {
		ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
				.getNotSavedHuntList();
		return (notSavedHunts != null) ? notSavedHunts.size() : 0;
	}

	/**
	 * Returns null for a missing list or an out-of-range position instead of throwing.
	 */
	public static TreasureHunt getNotSavedHunt(int position) {
		TreasureHunt result = null;
		ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
				.getNotSavedHuntList();
		if (notSavedHunts != null && position >= 0
				&& position < notSavedHunts.size()) {
			result = notSavedHunts.get(position);
		}
		return result;
	}

	/**
	 * Returns -1 when the list is missing or no id matches. Every entry must be non-null with a
	 * non-null id.
	 */
	public static int getNotSavedHuntPosition(String huntId) {
		int result = -1;
		ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
				.getNotSavedHuntList();
		if (notSavedHunts != null) {
			for (int i = 0; i < notSavedHunts.size(); i++) {
				TreasureHunt currentHunt = notSavedHunts.get(i);
				if (currentHunt.getHuntId().equals(huntId)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * An out-of-range position or a missing list is silently ignored.
	 */
	public static void removeNotSavedHunt(int position) {
		ArrayList<TreasureHunt> notSavedHunts = SessionDataStore
				.getNotSavedHuntList();
		if (notSavedHunts != null && position >= 0
				&& position < notSavedHunts.size()) {
			notSavedHunts.remove(position);
		}
	}

	public static void removeSavedNotRefreshedHunt(String id) {
		ArrayList<TreasureHunt> savedNotRefreshedHunts = SessionDataStore
				.getSavedNotRefreshedHuntList();
		// The break right after the removal stops the for-each loop before its iterator runs again
		// on the changed list. Only the first hunt with the id is removed, and the list must
		// exist.
		for (TreasureHunt hunt : savedNotRefreshedHunts) {
			if (hunt.getHuntId().equals(id)) {
				savedNotRefreshedHunts.remove(hunt);
				break;
			}
		}
	}

	/**
	 * Returns treasure hunt list with partner hunts filtered by partner theme id
	 */
	public static ArrayList<TreasureHunt> getFilteredPartnerHuntsList(int partnerThemeId) {
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		ArrayList<TreasureHunt> newList = new ArrayList<TreasureHunt>();
		// Keeps a hunt only when its type is partner and its theme id equals partnerThemeId. The
		// combined order is kept.
		for (TreasureHunt hunt : allHunts) {
			if (hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_PARTNER 
					&& hunt.getThemeId() == partnerThemeId)
				newList.add(hunt);
		}
		return newList;
	}
	
	/**
	 * Returns treasure hunt list with partner and super hunts
	 */
	public static ArrayList<TreasureHunt> getPartnerAndSuperHuntsList(int partnerThemeId) {
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		ArrayList<TreasureHunt> newList = new ArrayList<TreasureHunt>();
		// Keeps hunts whose type is partner or super, in combined order.
		for (TreasureHunt hunt : allHunts) {
			if ((hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_PARTNER 
					|| hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX))
				newList.add(hunt);			
		}
		return newList;
	}
	

	/**
	 * Returns treasure hunt list filtered by username given by
	 * PreferencesManager.getUsername()
	 */
	public static ArrayList<TreasureHunt> getUserCreatedHuntsList() {
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		ArrayList<TreasureHunt> newList = new ArrayList<TreasureHunt>();
		String username = PreferencesManager.getInstance().getUsername();
		// The creator is compared with the stored username, ignoring case. Every hunt must have a
		// non-null creator.
		for (TreasureHunt hunt : allHunts) {
			if (hunt.getCreator().equalsIgnoreCase(username))
				newList.add(hunt);
		}
		return newList;
	}

	/**
	 * Returns treasure hunt list filtered by username given by
	 * PreferencesManager.getUsername(), plus gift hunts not yet in the list
	 * (by hunt ID) and draft hunts
	 */
	public static ArrayList<TreasureHunt> getUserCreatedHuntsListWithGiftsAndDrafts(Context context) {
		ArrayList<TreasureHunt> retVal = getUserCreatedHuntsList();
		HashSet<String> addedHuntsIds = new HashSet<String>();
		for (TreasureHunt hunt : retVal)
			addedHuntsIds.add(hunt.getHuntId());

		// Gifts are added only when their hunt id is unseen, the same way as in
		// getAllPlayableHuntsWithGifts.
		for (int i = 0; i < GiftHuntsManager.getInstance().getNumberOfGiftHunts(); i++) {
			TreasureHunt currentHunt = GiftHuntsManager.getInstance().getGiftHuntAtPosition(i);
			if (currentHunt != null 
					&& !addedHuntsIds.contains(currentHunt.getHuntId())) {
				retVal.add(currentHunt);
				addedHuntsIds.add(currentHunt.getHuntId());
			}
		}
		
		ArrayList<NewHuntPreserverManager> drafts = 
				PreferencesManager.getInstance().getAllDraftHunts(context);
		
		// Drafts are appended without the id check, so a draft can share an id with a hunt already
		// in the result.
		if (drafts != null) {
			for (NewHuntPreserverManager draft : drafts)
				retVal.add(draft.getHunt());
		}
		
		return retVal;
	}
	
	public static ArrayList<TreasureHunt> getFilteredHuntsList(Context context) {
		ArrayList<TreasureHunt> newList = getAllPlayableHuntsWithGifts();

		// Returns null rather than an empty list when there are no playable hunts.
		if (newList.size() <= 0)
			return null;

		return newList;
	}

    public static int getMyHuntsCount() {
        int result = 0;
        ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
        String username = PreferencesManager.getInstance().getUsername();

        // The count is 0 whenever the map filter for own hunts is off. Otherwise it counts hunts
        // whose creator matches the username, ignoring case.
        if (PreferencesManager.getInstance().getMapFilterMine()) {
            for (TreasureHunt hunt : allHunts) {
                if (hunt.getCreator().equalsIgnoreCase(username)) {
                    result++;
                }
            }
        }

        return result;
    }

	public static TreasureHunt getOnePartnerHunt() {
		ArrayList<TreasureHunt> allHunts = getAllPlayableHuntsWithoutGifts();
		TreasureHunt hunt = null;
		// Returns the first partner hunt in combined order, or null when there is none.
		for (TreasureHunt curHunt : allHunts) {
			if (curHunt.getHuntType() == CalnetixConstants.HUNT_TYPE_PARTNER) {
				return curHunt;
			}
		}
		return hunt;
	}

	public static void addPinIcon(String name, Bitmap bmpIcon) {
		SessionDataStore.getPinIconBitmaps().put(name, bmpIcon);
	}

	/**
	 * On a cache miss, loads the image named after the icon from the theme's pin_icons folder and
	 * caches it. A null result is stored but still reads as a miss, so the load is tried again on
	 * the next call.
	 */
	public static Bitmap getBitmapForPinIcon(PinIcon pinIcon) {
		Bitmap retVal = SessionDataStore.getPinIconBitmaps().get(
				pinIcon.getName());
		if (retVal == null) {
			retVal = ThemeManager.getInstance().getImageFromFolderAndFileName(
					"pin_icons", pinIcon.getName());
			SessionDataStore.getPinIconBitmaps().put(pinIcon.getName(), retVal);
		}
		return retVal;
	}

	public static BitmapDescriptor getBitmapDescriptorForPinIcon(
			PinIcon pinIcon) {
		BitmapDescriptor retVal = SessionDataStore.getPinIconDescriptors()
				.get(pinIcon.getName());
		// When there is no bitmap, returns null without caching anything. Otherwise the descriptor
		// is built once and cached by name; the second getBitmapForPinIcon call is served from the
		// bitmap cache.
		if (retVal == null) {
			if (getBitmapForPinIcon(pinIcon) == null) {
				retVal = null;
			} else {
				retVal = BitmapDescriptorFactory.fromBitmap(
						getBitmapForPinIcon(pinIcon));
				SessionDataStore.getPinIconDescriptors().put(
						pinIcon.getName(), retVal);
			}
		}
		return retVal;
	}

	public static String getLaunchHuntWithId() {
		return launchHuntWithId;
	}

	public static void setLaunchHuntWithId(String newHuntId) {
		SessionDataStoreManager.launchHuntWithId = newHuntId;
	}

	/**
	 * If user clicks on notification (on status bar) the value of
	 * {@code clickedOnNotification} is set
	 * 
	 * @param value
	 *            new value of the flag
	 */
	public static void setClickedOnNotification(boolean value) {
		// Set when the user opens the app from a status bar notification, and read back through
		// isClickedOnNotification.
		SessionDataStoreManager.clickedOnNotification = value;
	}

	public static boolean isClickedOnNotification() {
		return SessionDataStoreManager.clickedOnNotification;
	}
}
