/*
 * Persists the app's settings, flags, counters and saved hunt state in the default
 * SharedPreferences, with one shared instance obtained through getInstance. setContext must run
 * before any instance method, because each one looks up the preferences from the stored context;
 * it also loads three debug flags into public fields. Most members are get/set pairs on a single
 * key, and each setter commits synchronously. A few keep richer state: resumable hunts stored as
 * JSON strings, a numbered list of ratings, a semicolon-joined list of hunt log ids, and
 * credentials generated lazily on first use. Draft hunts are kept apart in a private file written
 * with Java serialization, and the static helpers take their own context.
 */
package com.calnetix.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.utility.InterruptedHuntInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesManager {

    /**
     * Held only in memory. No method shown here reads or writes it to preferences, so it starts
     * false on each new instance.
     */
    public boolean IndoorDebug = false;
    /**
     * Mirror of the CPBuild preference. It is loaded by setContext and kept in step by setCPBuild,
     * so callers can read the field instead of doing a preference lookup.
     */
    public boolean CPBuild = false;
    public boolean ARDebug = false;
    public boolean compassDebug = false;
    /**
     * Created lazily by getInstance and reused for the life of the process.
     */
    private static PreferencesManager instance = null;
    /**
     * Memory only, like IndoorDebug. Nothing in this class persists it, so it is false again
     * whenever a new instance is created.
     */
    public boolean offlineResumeHuntMode = false;

    /**
     * Every instance method uses this to reach the default preferences, so it stays null until
     * setContext runs.
     */
    private Context context;

    /**
     * Last value passed to setBatteryLevel. It is kept in memory only and starts at 0 on a new
     * instance.
     */
    private int batteryLevel = 0;

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * new instance has no context until setContext is called on it.
     */
    public static PreferencesManager getInstance() {
        if (instance == null)
            instance = new PreferencesManager();
        return instance;
    }

    /**
     * Must run before any instance preference method. Calling it again swaps the context and
     * re-reads the three debug flags from preferences.
     */
    public void setContext(Context context) {
        this.context = context;
        initFields();
    }

    /**
     * Copies the stored debug flags into the public fields so callers can check them without
     * touching preferences. Each flag reads false when it was never set.
     */
    private void initFields() {
        CPBuild = isCPBuild();
        ARDebug = isARDebug();
        compassDebug = isCompassDebug();
    }

    /**
     * Caches of the stored credentials, where null means not loaded yet. The first getter call
     * reads preferences and later calls return the cached value.
     */
    private String username = null;
    private String password = null;

    /**
     * Calls both getters only for their side effects: they load the cached values and generate and
     * save any credential that is still missing. The returned strings are discarded.
     */
    public void setUserDetails() {
        getUsername();
        getPassword();
    }

    public void setSettingsBackgroundMusic(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("SettingsBackgroundMusic", newValue);
        edit3.commit();
    }

    /**
     * Defaults to true when never set, unlike the other settings toggles in this group, which
     * default to false.
     */
    public boolean getSettingsBackgroundMusic() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("SettingsBackgroundMusic", true);
        return filter_not3;
    }

    public void setSettingsInformedTroovies(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("SettingsInformedTroovies", newValue);
        edit3.commit();
    }

    public boolean getSettingsInformedTroovies() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("SettingsInformedTroovies", false);
        return filter_not3;
    }

    public void setSettingsInformedAdventures(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("SettingsInformedAdventures", newValue);
        edit3.commit();
    }

    public boolean getSettingsInformedAdventures() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("SettingsInformedAdventures", false);
        return filter_not3;
    }

    public void setSettingsTipsAndTricks(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("SettingsTipsAndTricks", newValue);
        edit3.commit();
    }

    public boolean getSettingsTipsAndTricks() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("SettingsTipsAndTricks", false);
        return filter_not3;
    }

    /**
     * Writes the hunt as JSON, the photo paths as a JSON array, the position, the attempt count
     * and an availability flag in a single commit, so readers see either all of the new values or
     * none. There is only one interrupted-hunt slot, so a second call overwrites the first.
     * Returns true in every case.
     */
    public boolean storeInterruptedHunt(TreasureHunt hunt, ArrayList<String> images, int playerPosition, int numberOfAttempts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("interruptedHuntJSON", hunt.toJSONObject().toString());
        JSONArray jArray = new JSONArray(images);
        editor.putString("interruptedHuntPhotoPathsJSON", jArray.toString());
        editor.putInt("interruptedHuntPlayerPositionIndex", playerPosition);
        // The attempt count is stored under the numberOfPlayers key, and restoreInterruptedHunt
        // reads it back as the player count.
        editor.putInt("numberOfPlayers", numberOfAttempts);
        // Both restoreInterruptedHunt and isInterruptedHuntAvailable check this flag first, so the
        // other keys are ignored unless it is true.
        editor.putBoolean("interruptedHuntAvailable", true);
        editor.commit();
        return true;
    }

    /**
     * Returns null when the flag is false, when the hunt JSON, position or photo list is missing,
     * or when parsing throws a JSONException. Otherwise it wraps the hunt, position, player count
     * and photo paths. The flag is left unchanged, so the same hunt can be restored again until
     * clearInterruptedHunt runs.
     */
    public InterruptedHuntInfo restoreInterruptedHunt() {
        InterruptedHuntInfo interruptedHuntInfo = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean interruptionHuntAvailable = prefs.getBoolean("interruptedHuntAvailable", false);
        // Returning here skips all parsing when nothing was stored or the hunt was cleared.
        if (!interruptionHuntAvailable) {
            return null;
        }

        try {
            String stringToDeserialize = prefs.getString("interruptedHuntJSON", null);
            TreasureHunt interruptedHunt = new TreasureHunt(stringToDeserialize);
            // -1 is the missing-value sentinel checked below, so a stored position of -1 is also
            // treated as missing.
            int playerPositionIndex = prefs.getInt("interruptedHuntPlayerPositionIndex", -1);

            // Falls back to one player when the count key was never written.
            int numberOfPlayers = prefs.getInt("numberOfPlayers", 1);

            String jsonPaths = prefs.getString("interruptedHuntPhotoPathsJSON", null);
            ArrayList<String> pathsToReturn = new ArrayList<String>();
            JSONArray json = new JSONArray(jsonPaths);

            // Copies each JSON string into a plain list, keeping the stored order.
            for (int x = 0; x < json.length(); x++) {
                String path = json.getString(x);
                pathsToReturn.add(path);
            }

            // A missing value is logged and leaves the result null. The checks run in this order,
            // so only the first missing value is reported.
            if (stringToDeserialize == null) {
                Log.e("PHOTOS", "Hunt json was null while restoring.");
            }
            else if (playerPositionIndex == -1) {
                Log.e("PHOTOS", "Index was -1 while restoring.");
            }
            else if (jsonPaths == null) {
                Log.e("PHOTOS", "Photos array was null while restoring.");
            }
            else {
                interruptedHuntInfo = new InterruptedHuntInfo(interruptedHunt, playerPositionIndex, numberOfPlayers, pathsToReturn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return interruptedHuntInfo;
    }

    /**
     * Reads only the flag, not the stored data, so it can be true while restoreInterruptedHunt
     * still returns null because a value is missing or malformed.
     */
    public boolean isInterruptedHuntAvailable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean resumeHuntAvailable = prefs.getBoolean("interruptedHuntAvailable", false);
        return resumeHuntAvailable;
    }

    /**
     * Only lowers the flag. The stored JSON, position and photo keys stay in preferences but are
     * skipped, because every reader checks the flag first; the next storeInterruptedHunt
     * overwrites them.
     */
    public void clearInterruptedHunt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("interruptedHuntAvailable", false);
        editor.commit();
    }




    /**
     * Uses the same layout as storeInterruptedHunt, but every key ends with the hunt id, so
     * several started hunts can be kept at once. For an id of 42 the JSON goes under
     * startedHuntJSON42. Saving the same id again replaces its entry, and the method returns true
     * in every case.
     */
    public boolean storeStartedHunt(TreasureHunt hunt, ArrayList<String> images, int playerPosition, int numberOfAttempts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("startedHuntJSON" + hunt.getHuntId(), hunt.toJSONObject().toString());
        JSONArray jArray = new JSONArray(images);
        editor.putString("startedHuntPhotoPathsJSON" + hunt.getHuntId(), jArray.toString());
        editor.putInt("startedHuntPlayerPositionIndex" + hunt.getHuntId(), playerPosition);
        editor.putInt("startedNumberOfPlayers" + hunt.getHuntId(), numberOfAttempts);
        editor.putBoolean("startedHuntAvailable" + hunt.getHuntId(), true);
        editor.commit();
        return true;
    }

    /**
     * Works like restoreInterruptedHunt for a single hunt id: it returns null when that id's flag
     * is false, a value is missing or parsing fails. The id must be passed in the same text form
     * that getHuntId returned at store time, because it is appended to each key as is.
     */
    public InterruptedHuntInfo restoreStartedHunt(String huntId) {
        InterruptedHuntInfo interruptedHuntInfo = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean interruptionHuntAvailable = prefs.getBoolean("startedHuntAvailable" + huntId, false);
        if (!interruptionHuntAvailable) {
            return null;
        }

        try {
            String stringToDeserialize = prefs.getString("startedHuntJSON" + huntId, null);
            TreasureHunt interruptedHunt = new TreasureHunt(stringToDeserialize);
            int playerPositionIndex = prefs.getInt("startedHuntPlayerPositionIndex" + huntId, -1);

            // A missing count reads as 1, as in the interrupted-hunt restore.
            int numberOfPlayers = prefs.getInt("startedNumberOfPlayers" + huntId, 1);

            String jsonPaths = prefs.getString("startedHuntPhotoPathsJSON" + huntId, null);
            ArrayList<String> pathsToReturn = new ArrayList<String>();
            JSONArray json = new JSONArray(jsonPaths);

            for (int x = 0; x < json.length(); x++) {
                String path = json.getString(x);
                pathsToReturn.add(path);
            }

            if (stringToDeserialize == null) {
                Log.e("PHOTOS", "Hunt json was null while restoring.");
            }
            else if (playerPositionIndex == -1) {
                Log.e("PHOTOS", "Index was -1 while restoring.");
            }
            else if (jsonPaths == null) {
                Log.e("PHOTOS", "Photos array was null while restoring.");
            }
            else {
                interruptedHuntInfo = new InterruptedHuntInfo(interruptedHunt, playerPositionIndex, numberOfPlayers, pathsToReturn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return interruptedHuntInfo;
    }

    /**
     * Checks only this id's flag, so it can be true while restoreStartedHunt returns null for
     * malformed data.
     */
    public boolean isStartedHuntAvailable(String huntId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean resumeHuntAvailable = prefs.getBoolean("startedHuntAvailable" + huntId, false);
        return resumeHuntAvailable;
    }

    /**
     * Clears only this id's flag. The other per-id keys stay in preferences and are ignored until
     * that id is stored again.
     */
    public void clearStartedHunt(String huntId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("startedHuntAvailable" + huntId, false);
        editor.commit();
    }




    /**
     * Defaults to false, so a fresh install reads as not yet shown.
     */
    public boolean isWelcomeScreenShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean welcomeScreenShown = prefs.getBoolean("welcomeScreenShown", false);
        return welcomeScreenShown;
    }

    public void setWelcomeScreenShown(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("welcomeScreenShown", value);
        edit.commit();
    }

    /**
     * Looks up a flag under the key id_version, so id 7 with version 2 reads key 7_2. A null id or
     * version returns false without reading preferences, and any pair never marked by setTheme
     * also reads false.
     */
    public boolean getThemeByIdAndVersion(String id, String version) {

        if (id == null || version == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = id + "_" + version;
        boolean value = prefs.getBoolean(key, false);

        return value;

    }

    /**
     * Marks the id_version key true. There is no way to unmark a pair here, and null arguments are
     * ignored.
     */
    public void setTheme(String id, String version) {

        if (id == null || version == null)
            return;

        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        String key = id + "_" + version;
        edit.putBoolean(key, true);
        edit.commit();

    }

    public void setFacebookLoggedIn(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("FacebookLoggedIn", newValue);
        edit3.commit();
    }

    public boolean isFacebookLoggedIn() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("FacebookLoggedIn", false);
        return filter_not3;
    }

    /**
     * Returns null when no name has been stored.
     */
    public String getFacebookName() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        String name = filter3.getString("FacebookName", null);
        return name;
    }

    public void setFacebookName(String value) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putString("FacebookName", value);
        edit3.commit();
    }

    /**
     * The three info-dialog flags each default to false, so every dialog reads as not yet shown
     * until its setter stores true.
     */
    public void setInfoDialogShownBuy(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("InfoDialogShownBuy", newValue);
        edit3.commit();
    }

    public boolean getInfoDialogShownBuy() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("InfoDialogShownBuy", false);
        return filter_not3;
    }

    public void setInfoDialogShownCompass(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("InfoDialogShownCompass", newValue);
        edit3.commit();
    }

    public boolean getInfoDialogShownCompass() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("InfoDialogShownCompass", false);
        return filter_not3;
    }

    public void setInfoDialogShownMap(boolean newValue) {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit3 = filter3.edit();
        edit3.putBoolean("InfoDialogShownMap", newValue);
        edit3.commit();
    }

    public boolean getInfoDialogShownMap() {
        SharedPreferences filter3 = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not3 = filter3.getBoolean("InfoDialogShownMap", false);
        return filter_not3;
    }

    /**
     * Loads the stored value into the cache once, treating an empty string as absent. If the value
     * is empty, setUsername generates, saves and caches a new one. The generated name always
     * contains a number, so after the first call this returns the same non-empty value.
     */
    public String getUsername() {
        if (username == null) {
            SharedPreferences filter2 = PreferenceManager.getDefaultSharedPreferences(context);
            username = filter2.getString(CalnetixConstants.USERNAME, "");
        }

        if (username.equalsIgnoreCase("")) {
            setUsername();
        }

        System.out.println("Username: " + username);

        return username;
    }

    /**
     * Works like getUsername: a cached value, loaded once, that setPassword fills in when the
     * stored one is empty.
     */
    public String getPassword() {
        if (password == null) {
            SharedPreferences filter2 = PreferenceManager.getDefaultSharedPreferences(context);
            password = filter2.getString(CalnetixConstants.PASSWORD, "");
        }

        if (password.equalsIgnoreCase("")) {
            setPassword();
        }

        return password;
    }

    /**
     * Builds the name from a string resource, a six-digit number and the current date. The
     * expression 100000 + nextInt(900000) gives 100000 to 999999. With resource text P and number
     * 123456, the result is P123456, an underscore, the date as MM_dd_yy and a final underscore.
     * The name is committed to preferences and then cached.
     */
    private void setUsername() {
        String strPart = context.getResources().getString(R.string.userNamePart);
        int num = 100000 + new Random().nextInt(900000);
        String username = strPart + num;
        // SimpleDateFormat without a locale argument uses the default locale and time zone, so the
        // date part follows the device settings.
        String uid = new SimpleDateFormat("MM_dd_yy").format(new Date()) + "_";
        username = username + "_" + uid;

        SharedPreferences filter2 = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit2 = filter2.edit();
        edit2.putString(CalnetixConstants.USERNAME, username);
        edit2.commit();

        this.username = username;
    }

    /**
     * Draws 8 characters, each picked with SecureRandom from the 26 capital letters and 10 digits,
     * which gives 36^8 possible values. The result is saved and cached the same way as the
     * username.
     */
    private void setPassword() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append(chars[rnd.nextInt(chars.length)]);
        String password = sb.toString();

        SharedPreferences filter2 = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit2 = filter2.edit();
        edit2.putString(CalnetixConstants.PASSWORD, password);
        edit2.commit();

        this.password = password;
    }

    public void setMapFilterMine(boolean newValue) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.MAP_FILTER_MINE, newValue);
        edit.commit();
    }

    /**
     * The four map filters default to true, so each one reads as on until it is explicitly set to
     * false.
     */
    public boolean getMapFilterMine() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.MAP_FILTER_MINE, true);
        return filter_not;
    }

    public void setMapFilterSuper(boolean newValue) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.MAP_FILTER_SUPER, newValue);
        edit.commit();
    }

    public boolean getMapFilterSuper() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.MAP_FILTER_SUPER, true);
        return filter_not;
    }

    public void setMapFilterPartner(boolean newValue) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.MAP_FILTER_PARTNER, newValue);
        edit.commit();
    }

    public boolean getMapFilterPartner() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.MAP_FILTER_PARTNER, true);
        return filter_not;
    }

    public void setMapFilterGift(boolean newValue) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.MAP_FILTER_GIFT, newValue);
        edit.commit();
    }

    public boolean getMapFilterGift() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.MAP_FILTER_GIFT, true);
        return filter_not;
    }

    /**
     * Memory only; nothing in this class persists it.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Reads slots 0 through count minus 1 written by storeRating, skipping any slot whose id is
     * empty or whose rating is 0. Returns null, not an empty map, when the count is 0, so callers
     * must check for null. A non-zero count where every slot is skipped gives an empty map. With
     * slots (a,3), (b,4), (a,5), the result holds a=5 and b=4.
     */
    public HashMap<String, Integer> getStoredRatings() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int ratingsCount = filter.getInt("storedRatingsCount", 0);

        HashMap<String, Integer> retVal = null;
        if (ratingsCount == 0) {
            retVal = null;
        }
        else {
            retVal = new HashMap<String, Integer>();
            for (int i = 0; i < ratingsCount; i++) {
                String id = filter.getString("storedRatingHuntId" + i, "");
                int rating = filter.getInt("storedRating" +  i, 0);

                if (!"".equals(id) && rating != 0) {
                    retVal.put(id, rating);
                }
            }
        }

        return retVal;
    }

    /**
     * The new entry is appended at the index equal to the stored count, and the count is set to
     * that index plus one. For example, with a count of 3 the new rating goes to slot 3 and the
     * count becomes 4. A repeated id takes a new slot, and reading back keeps the latest rating.
     */
    public void storeRating(String id, int rating) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int ratingIndex = filter.getInt("storedRatingsCount", 0);
        Editor edit = filter.edit();
        edit.putString("storedRatingHuntId" + ratingIndex, id);
        edit.putInt("storedRating" + ratingIndex, rating);
        edit.putInt("storedRatingsCount", ratingIndex+1);
        edit.commit();
    }

    /**
     * Resets only the count. The old slot keys remain, but getStoredRatings never reads past the
     * count, and storeRating starts overwriting from slot 0.
     */
    public void clearStoredRatings() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("storedRatingsCount", 0);
        edit.commit();
    }

    public void setShowCrosshairTutorial(boolean newValue) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.SHOW_CROSSHAIR_TUTORIAL, newValue);
        edit.commit();
    }

    public boolean getShowCrosshairTutorial() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.SHOW_CROSSHAIR_TUTORIAL, true);
        return filter_not;
    }

    public void setCPBought(boolean available) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.CP_BOUGHT, available);
        edit.commit();
    }

    /**
     * Defaults to false when the purchase was never recorded.
     */
    public boolean isCPBought() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.CP_BOUGHT, false);
        return filter_not;
    }

    public void setCPCouponAvailable(boolean available) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.NORMAL_CP_COUPON_AVAILABLE, available);
        edit.commit();
    }

    public void setSTCouponAvailable(boolean available) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.NORMAL_ST_COUPON_AVAILABLE, available);
        edit.commit();
    }

    public boolean isCPCouponAvailable() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.NORMAL_CP_COUPON_AVAILABLE, false);
        return filter_not;
    }

    public boolean isSTCouponAvailable() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.NORMAL_ST_COUPON_AVAILABLE, false);
        return filter_not;
    }

    /**
     * Adds one to a persistent launch counter stored as a long; isFirstTimeRunning depends on this
     * value.
     */
    public void updateAppStartCount() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long value = filter.getLong(CalnetixConstants.APP_STARTED_COUNT, 0);
        Editor edit = filter.edit();
        edit.putLong(CalnetixConstants.APP_STARTED_COUNT, value + 1);
        edit.commit();
    }

    /**
     * True only when the counter is exactly 1. Before updateAppStartCount has run at all the
     * counter reads 0, so this returns false; from the second count on it also returns false.
     */
    public boolean isFirstTimeRunning() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long value = filter.getLong(CalnetixConstants.APP_STARTED_COUNT, 0);
        return value == 1;
    }

    /**
     * Can only set the flag to true; nothing in this class sets it back.
     */
    public void setNoHuntsDialogShown() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean(CalnetixConstants.NO_HUNTS_DIALOG_SHOWN, true);
        edit.commit();
    }

    public boolean isNoHuntsDialogShown() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean(CalnetixConstants.NO_HUNTS_DIALOG_SHOWN, false);
        return filter_not;
    }

    public boolean isShareAlarmEverSet() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("IsShareAlarmSet", false);
        return filter_not;
    }

    public void setShareAlarmEverSet(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("IsShareAlarmSet", value);
        edit.commit();
    }

    /**
     * This class only stores and returns the counter, reading 0 when unset; callers do the
     * incrementing.
     */
    public int getNumberOfShareNotificationsDisplayedSoFar() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int filter_not = filter.getInt("NumberOfShareNotificationsDisplayedSoFar", 0);
        return filter_not;
    }

    public void setNumberOfShareNotificationsDisplayedSoFar(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("NumberOfShareNotificationsDisplayedSoFar", value);
        edit.commit();
    }

    /**
     * Returns 0 when no time has been stored; the other alarm-time getters below behave the same
     * way.
     */
    public long getCurrentShareAlarmTimeLong() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long filter_not = filter.getLong("CurrentShareAlarmTimeLong", 0);
        return filter_not;
    }

    public void setCurrentShareAlarmTimeLong(long value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putLong("CurrentShareAlarmTimeLong", value);
        edit.commit();
    }

    public boolean shouldDisplayShareInGame() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("ShouldDisplayShare", false);
        return filter_not;
    }

    public void setShouldDisplayShareInGame(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("ShouldDisplayShare", value);
        edit.commit();
    }

    public boolean hasAlreadySharedCalnetix() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("HasAlreadySharedCalnetix", false);
        return filter_not;
    }

    public void setAlreadySharedCalnetix(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("HasAlreadySharedCalnetix", value);
        edit.commit();
    }

    public boolean isOneDayAfterPlayingHuntAlarmEverSet() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("HasAlreadySetOneDayAfterHuntAlarm", false);
        return filter_not;
    }

    public void setOneDayAfterPlayingHuntAlarmEverSet(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("HasAlreadySetOneDayAfterHuntAlarm", value);
        edit.commit();
    }

    public boolean isTwoWeeksWithoutPiratesAlarmEverSet() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("HasAlreadySetTwoWeeksWithoutPiratesAlarm", false);
        return filter_not;
    }

    public void setTwoWeeksWithoutPiratesAlarmEverSet(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("HasAlreadySetTwoWeeksWithoutPiratesAlarm", value);
        edit.commit();
    }

    /**
     * Like the share counter, this is only stored here, reads 0 when unset, and is advanced by
     * callers.
     */
    public int getNumberOfInactivityNotificationsDisplayedSoFar() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int filter_not = filter.getInt("NumberOfInactivityNotificationsDisplayedSoFar", 0);
        return filter_not;
    }

    public void setNumberOfInactivityNotificationsDisplayedSoFar(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("NumberOfInactivityNotificationsDisplayedSoFar", value);
        edit.commit();
    }

    public boolean isAlreadyShownNotificationOneDayAfterFirstHunt() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("NotificationOneDayAfterFirstHunt", false);
        return filter_not;
    }

    public void setAlreadyShownNotificationOneDayAfterFirstHunt(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("NotificationOneDayAfterFirstHunt", value);
        edit.commit();
    }

    public long getCurrentDayAfterFirstHuntAlarmTimeLong() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long filter_not = filter.getLong("CurrentDayAfterFirstHuntAlarmTimeLong", 0);
        return filter_not;
    }

    public void setCurrentDayAfterFirstHuntAlarmTimeLong(long value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putLong("CurrentDayAfterFirstHuntAlarmTimeLong", value);
        edit.commit();
    }

    public long getCurrentInactivityAlarmTimeLong() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long filter_not = filter.getLong("CurrentInactivityAlarmTimeLong", 0);
        return filter_not;
    }

    public void setCurrentInactivityAlarmTimeLong(long value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putLong("CurrentInactivityAlarmTimeLong", value);
        edit.commit();
    }

    public long getCurrentTwoWeeksWithoutPiratesAlarmTimeLong() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        long filter_not = filter.getLong("CurrentTwoWeeksWithoutPiratesAlarmTimeLong", 0);
        return filter_not;
    }

    public void setCurrentTwoWeeksWithoutPiratesAlarmTimeLong(long value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putLong("CurrentTwoWeeksWithoutPiratesAlarmTimeLong", value);
        edit.commit();
    }

    /**
     * Keeps the ids as one string joined by semicolons. The first id is stored alone and each
     * later id is appended after a semicolon, so adding a and then b gives a;b. Duplicates are
     * kept, and an id that itself contains a semicolon comes back as separate pieces.
     */
    public void addStoredHuntLog(String id) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        String storedHunts = filter.getString("StoredHuntLogs", "");
        if (!storedHunts.equals("")) {
            storedHunts += ";" + id;
        }
        else {
            storedHunts = id;
        }

        edit.putString("StoredHuntLogs", storedHunts);
        edit.commit();
    }

    /**
     * Stores the empty string, which getStoredHuntLogs reads as an empty list.
     */
    public void clearStoredHuntLogs() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("StoredHuntLogs", "");
        edit.commit();
    }

    /**
     * Splits the joined string back into ids in insertion order. An empty string gives an empty
     * list, never null. String.split drops trailing empty pieces, so the stored string a; yields
     * only a.
     */
    public ArrayList<String> getStoredHuntLogs() {
        ArrayList<String> storedHuntLogs = new ArrayList<String>();
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String storedHunts = filter.getString("StoredHuntLogs", "");
        if (!storedHunts.equals("")) {
            if (storedHunts.contains(";")) {
                String[] idArray = storedHunts.split(";");
                for (String id : idArray) {
                    storedHuntLogs.add(id);
                }
            }
            else {
                storedHuntLogs.add(storedHunts);
            }
        }
        return storedHuntLogs;
    }

    /**
     * Reads the preference directly. The public CPBuild field holds the same value once setContext
     * or setCPBuild has run.
     */
    public boolean isCPBuild() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("CPBuild", false);
        return filter_not;
    }

    /**
     * Writes the preference and the public field together so they stay in step; setARDebug and
     * setCompassDebug follow the same pattern.
     */
    public void setCPBuild(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("CPBuild", value);
        edit.commit();
        CPBuild = value;
    }

    public boolean isARDebug() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("ARDebug", false);
        return filter_not;
    }

    public void setARDebug(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("ARDebug", value);
        edit.commit();
        ARDebug = value;
    }

    public boolean isCompassDebug() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("CompassDebug", false);
        return filter_not;
    }

    public void setCompassDebug(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("CompassDebug", value);
        edit.commit();
        compassDebug = value;
    }

    public boolean isQuickNotifications() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("QuickNotifications", false);
        return filter_not;
    }

    public void setQuickNotifications(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("QuickNotifications", value);
        edit.commit();
    }

    /**
     * Returns null when unset; the web service URL and connection string getters below work the
     * same way.
     */
    public String getStorageUrl() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String storageUrl = filter.getString("ActiveStorageUrl", null);
        return storageUrl;
    }

    public void setStorageUrl(String value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("ActiveStorageUrl", value);
        edit.commit();
    }

    public String getWebServiceUrl() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String webServiceUrl = filter.getString("ActiveWebServiceUrl", null);
        return webServiceUrl;
    }

    public void setWebServiceUrl(String value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("ActiveWebServiceUrl", value);
        edit.commit();
    }

    public String getAzureStorageConnectionString() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String azureConnectionString = filter.getString("ActiveAzureStorageConnectionString", null);
        return azureConnectionString;
    }

    public void setAzureStorageConnectionString(String value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("ActiveAzureStorageConnectionString", value);
        edit.commit();
    }

    public boolean isAlwaysSaveAssignment() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean filter_not = filter.getBoolean("AlwaysSaveAssignment", false);
        return filter_not;
    }

    public void setAlwaysSaveAssignment(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("AlwaysSaveAssignment", value);
        edit.commit();
    }

    /**
     * Reads 0 when no hunt has been selected.
     */
    public int getSelectedCPHunt() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int selectedHunt = filter.getInt("SelectedCPHunt", 0);
        return selectedHunt;
    }

    public void setSelectedCPHunt(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("SelectedCPHunt", value);
        edit.commit();
    }

    /**
     * Defaults to an empty string rather than null.
     */
    public String getDeviceName() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String value = filter.getString("DeviceName", "");
        return value;
    }

    public void setDeviceName(String value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("DeviceName", value);
        edit.commit();
    }

    /**
     * Keeps one flag per file name, stored under a fixed prefix followed by the name, so x.jpg
     * maps to the key PrizeUploadedPrefixx.jpg. Names never set read false.
     */
    public boolean isPrizeUploadedToAzure(String fileName) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean prizeUploaded = filter.getBoolean("PrizeUploadedPrefix" + fileName, false);
        return prizeUploaded;
    }

    public void setPrizeUploadedToAzure(String fileName, boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("PrizeUploadedPrefix" + fileName, value);
        edit.commit();
    }

    public int getImagesVersion() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int imagesVersion = filter.getInt("downloadableImagesVersion", 0);
        return imagesVersion;
    }

    public void setImagesVersion(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("downloadableImagesVersion", value);
        edit.commit();
    }

    /**
     * A plain store; unlike setNumberOfMegaHunts, changing this count sends nothing to the server.
     */
    public int getNumberOfMiniHunts() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int miniHunts = filter.getInt("numberOfMiniHunts", 0);
        return miniHunts;
    }

    public void setNumberOfMiniHunts(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("numberOfMiniHunts", value);
        edit.commit();
    }

    public int getNumberOfMegaHunts() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int megaHunts = filter.getInt("numberOfMegaHunts", 0);
        return megaHunts;
    }

    /**
     * Compares the new value with the stored count and does nothing when they are equal. When they
     * differ, it first passes the old count minus the new one, together with the new count, to
     * updateCreditsOnServer, then saves the new count. Going from 5 to 3 sends 2 and 3; going from
     * 3 to 5 sends -2 and 5. The local value is written only after that call returns.
     */
    public void setNumberOfMegaHunts(int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int megaHunts = filter.getInt("numberOfMegaHunts", 0);

        if (megaHunts != value) {
            FacebookIntegrationManager.updateCreditsOnServer(megaHunts - value, value);
            Editor edit = filter.edit();
            edit.putInt("numberOfMegaHunts", value);
            edit.commit();
        }
    }

    /**
     * Keyed by the numeric theme id appended to a fixed prefix; ids never set read false.
     */
    public boolean isBannerThemeActivated(int themeID) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isActivated = filter.getBoolean("BannerThemeActivated" + themeID, false);
        return isActivated;
    }

    public void setBannerThemeActivated(int themeID, boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("BannerThemeActivated"  + themeID, value);
        edit.commit();
    }

    public boolean isMegaConsumed() {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        boolean consumed = filter.getBoolean("MegaVersionConsumed", false);
        return consumed;
    }

    public void setMegaConsumed(boolean value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putBoolean("MegaVersionConsumed", value);
        edit.commit();
    }

    /**
     * Reads the whole list from the draft file, appends the new draft and writes the whole list
     * back. No duplicate check is made, so adding a draft whose hunt id is already present leaves
     * two entries. In that case removeDraftHunt and readDraftHuntWithId act on the first of them.
     */
    public void addDraftHunt(Context context, NewHuntPreserverManager newDraftHunt) {
        ArrayList<NewHuntPreserverManager> allDraftHunts = getAllDraftHunts(context);
        // getAllDraftHunts returns null when the file is missing or unreadable, so a fresh list is
        // started in that case.
        if (allDraftHunts == null) {
            allDraftHunts = new ArrayList<NewHuntPreserverManager>();
        }
        allDraftHunts.add(newDraftHunt);

        saveAllDraftHunts(context, allDraftHunts);
    }

    /**
     * Does nothing for a null or blank id. Hunt ids are matched ignoring case, only the first
     * match is removed, and the file is rewritten only when a match is found.
     */
    public void removeDraftHunt(Context context, String huntID) {
        if (huntID == null || huntID.trim().length() == 0) return;

        ArrayList<NewHuntPreserverManager> allDraftHunts = getAllDraftHunts(context);
        if (allDraftHunts != null) {
            for (int i = 0; i < allDraftHunts.size(); i++) {
                NewHuntPreserverManager currentDraft = allDraftHunts.get(i);

                if (huntID.equalsIgnoreCase(currentDraft.getHunt().getHuntId())) {
                    // Returning right after the removal avoids continuing the index loop over a
                    // list whose elements have shifted.
                    allDraftHunts.remove(i);
                    saveAllDraftHunts(context, allDraftHunts);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the file's contents with the serialized list. Each element, and everything it
     * references, must be serializable, or writeObject throws and the error is only printed. No
     * failure is reported back to the caller.
     */
    public void saveAllDraftHunts(Context context, ArrayList<NewHuntPreserverManager> allDraftHunts) {
        ObjectOutputStream oos = null;
        try {

            // MODE_PRIVATE truncates any existing file, so the list passed in becomes the complete
            // set of drafts.
            FileOutputStream fos = context.openFileOutput("DraftHunt", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(allDraftHunts);
            // Asks the OS to push the written file bytes to storage before the stream is closed.
            fos.getFD().sync();

        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the object stream also closes the file stream beneath it; a failure while
            // closing is ignored.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Returns the deserialized list, or null when the file does not exist yet, cannot be read, or
     * holds a class that cannot be loaded; each failure is only printed. Reading goes through the
     * application context, which resolves to the same private files directory that
     * saveAllDraftHunts writes to.
     */
    public ArrayList<NewHuntPreserverManager> getAllDraftHunts(Context context) {
        ObjectInputStream ois = null;
        ArrayList<NewHuntPreserverManager> allDraftHunts = null;
        try {

            FileInputStream fis = context.getApplicationContext().openFileInput("DraftHunt");
            ois = new ObjectInputStream(fis);
            // The cast is unchecked; it relies on the file holding the list written by
            // saveAllDraftHunts.
            allDraftHunts = (ArrayList<NewHuntPreserverManager>) ois.readObject();

        }
        catch (FileNotFoundException  e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {}
            }
        }

        return allDraftHunts;

    }


    /**
     * Returns the first draft whose hunt id matches huntId ignoring case. It returns null for a
     * null or empty id, a missing file or no match. Unlike removeDraftHunt it rejects only a
     * zero-length id, so an id made of spaces is still searched.
     */
    public NewHuntPreserverManager readDraftHuntWithId(Context context, String huntId) {
        if (huntId == null || huntId.length() == 0) return null;

        NewHuntPreserverManager retVal = null;

        ArrayList<NewHuntPreserverManager> allDrafts = getAllDraftHunts(context);
        if (allDrafts != null) {
            for (NewHuntPreserverManager currentDraft : allDrafts) {
                String currentDraftHuntId = currentDraft.getHunt().getHuntId();
                if (huntId.equalsIgnoreCase(currentDraftHuntId)) {
                    retVal = currentDraft;
                    break;
                }
            }
        }

        return retVal;
    }


    /**
     * The static helpers below take a context on each call instead of using the instance's, so
     * they work even before setContext has run.
     */
    public static void setTargetPhoto(Context context, String path) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("TARGET_PHOTO", path);
        edit.commit();
    }

    public static String getTargetPhoto(Context context) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String path = filter.getString("TARGET_PHOTO", null);
        return path;
    }

    public static void setPhotoAccuracy(Context context, int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("PHOTO_ACCURACY", value);
        edit.commit();
    }

    /**
     * Defaults to 20 when never set; getMatchingPoints and getSecondsMatch default to 10 and 2.
     */
    public static int getPhotoAccuracy(Context context) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int value = filter.getInt("PHOTO_ACCURACY", 20);
        return value;
    }

    public static void setMatchingPoints(Context context, int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("MATCHING_POINTS", value);
        edit.commit();
    }

    public static int getMatchingPoints(Context context) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int value = filter.getInt("MATCHING_POINTS", 10);
        return value;
    }

    public static void setSecondsMatch(Context context, int value) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putInt("SECONDS_MATCH", value);
        edit.commit();
    }

    public static int getSecondsMatch(Context context) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        int value = filter.getInt("SECONDS_MATCH", 2);
        return value;
    }

    public static void setChosenLanguage(Context context, String language) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = filter.edit();
        edit.putString("CHOSEN_LANGUAGE", language);
        edit.commit();
    }

    /**
     * Returns null when no language has been chosen.
     */
    public static String getChosenLanguage(Context context) {
        SharedPreferences filter = PreferenceManager.getDefaultSharedPreferences(context);
        String language = filter.getString("CHOSEN_LANGUAGE", null);
        return language;
    }

}
