package com.calnetix.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.ImageView;

import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.FileBackupManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.melletix.entities.Theme;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Constants;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * The user's own assignments are kept as one JSON array under this key of the default
	 * SharedPreferences.
	 */
	private static final String CUSTOM_ASSIGNMENTS_KEY = "CustomAssignments";

	// ---------------------------------------------------------------- environments

	public static void switchToProduction() {
		switchToUrls(Constants.PRODUCTION_STORAGE_URL, Constants.PRODUCTION_WEB_SERVICE_URL, Constants.PRODUCTION_AZURE_CONNECTION_STRING);
	}

	public static void switchToStaging() {
		switchToUrls(Constants.STAGING_STORAGE_URL, Constants.STAGING_WEB_SERVICE_URL, Constants.STAGING_AZURE_CONNECTION_STRING);
	}

	public static void switchToDev() {
		switchToUrls(Constants.DEV_STORAGE_URL, Constants.DEV_WEB_SERVICE_URL, Constants.DEV_AZURE_CONNECTION_STRING);
	}

	/**
	 * Makes the given roots the active ones and stores them, so the next start applies them again.
	 */
	public static void switchToUrls(String storageUrl, String webServiceUrl, String azureConnectionString) {
		// The statics are set first so code running now uses the new roots. The stored values only
		// matter at the next start.
		Constants.BlobRootUrl = storageUrl;
		Constants.WebServiceUrl = webServiceUrl;
		Constants.AzureStorageConnectionString = azureConnectionString;

		PreferencesManager.getInstance().setStorageUrl(storageUrl);
		PreferencesManager.getInstance().setWebServiceUrl(webServiceUrl);
		PreferencesManager.getInstance().setAzureStorageConnectionString(azureConnectionString);
	}

	/**
	 * Reads the stored setting, because it is asked at application start, before the loading screen
	 * applies the roots. No stored storage URL means production is used.
	 */
	public static boolean isSetForProd() {
		String storageUrl = PreferencesManager.getInstance().getStorageUrl();
		// With no stored value this counts as production. Any other stored URL, such as staging's,
		// gives false.
		return storageUrl == null || storageUrl.equals(Constants.PRODUCTION_STORAGE_URL);
	}

	/**
	 * Whether the web service root in use now is production's.
	 */
	public static boolean isTargetingProd() {
		// This can differ from isSetForProd until the stored roots are applied at start.
		return Constants.PRODUCTION_WEB_SERVICE_URL.equals(Constants.WebServiceUrl);
	}

	// ---------------------------------------------------------------- app

	public static boolean isNetworkAvailable(Context context) {
		// Connected means a network link, not that the server can be reached.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Starts the app again from its launcher in a fresh task and closes the calling screen.
	 */
	public static void restartApp(Activity activity) {
		// getLaunchIntentForPackage gives null when the app has no launcher activity.
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		// CLEAR_TASK with NEW_TASK removes every activity of the task, so back cannot return to
		// the old screens.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(i);
		activity.finish();
	}

	/**
	 * The singletons get their data on the loading screen. When neither that nor the application
	 * start is under way and they were never loaded, the process was recreated straight into a
	 * later screen, so the app is started again from its launcher. The flag is raised first so
	 * the other singletons asked in the same pass don't start it again.
	 */
	public static void checkIfSingletonsAlive() {
		// Both are statics of the application class. They are back to their defaults in a new
		// process, which is how a recreated process is noticed.
		if (!MainApplicationClass.singletonsLoaded && !MainApplicationClass.singletonsBeingLoaded) {
			Log.d(TAG, "Singletons not loaded, restarting the app");
			MainApplicationClass.singletonsBeingLoaded = true;
			Context context = MainApplicationClass.getAppContext();
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Starting an activity from the application context needs NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * Offers the app's share text to any app that takes text. Sharing unlocks the share assignment
	 * pack.
	 */
	public static void shareCalnetix(Activity activity) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, TranslationManager.getInstance().getTranslation("ShareCalnetixAndroidText"));
		activity.startActivityForResult(Intent.createChooser(shareIntent,
				TranslationManager.getInstance().getTranslation("ShareTitle") + "..."), HomeMenuActivity.SHARE_CALNETIX_REQUEST_CODE);
		// Set as soon as the chooser opens. The result of the share is not waited for.
		PreferencesManager.getInstance().setAlreadySharedCalnetix(true);
	}

	/**
	 * Opens a mail to technical support with the device details and the error text.
	 */
	public static void sendTechnicalSupportMail(Activity activity, String errorText) {
		// The date uses the device's default locale, as in "05.03.2024".
		String emailBody = String.format("Device: %s\nAndroid: %s\nUsername: %s\nDate: %s\n\n%s",
				Build.MODEL, Build.VERSION.RELEASE, PreferencesManager.getInstance().getUsername(),
				new SimpleDateFormat("dd.MM.yyyy").format(new Date()), errorText);
		// ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CalnetixConstants.CONTACT_EMAIL, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, TranslationManager.getInstance().getTranslation("SupportMessageSubject"));
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		activity.startActivity(Intent.createChooser(emailIntent, "Email..."));
	}

	// ---------------------------------------------------------------- custom assignments

	public static ArrayList<TreasureAssignment> loadCustomAssignments() {
		ArrayList<TreasureAssignment> assignments = new ArrayList<TreasureAssignment>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplicationClass.getAppContext());
		try {
			// A missing key gives "[]", so the list is empty. A broken entry ends the loop and
			// keeps the entries read before it.
			JSONArray jsonArray = new JSONArray(prefs.getString(CUSTOM_ASSIGNMENTS_KEY, "[]"));
			for (int i = 0; i < jsonArray.length(); i++) {
				assignments.add(new TreasureAssignment(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "loadCustomAssignments: " + e.getMessage());
		}
		return assignments;
	}

	/**
	 * Adds the assignment to the user's own ones, unless an equal one is already kept.
	 */
	public static void saveAssignment(TreasureAssignment assignment) {
		// Every save reads and rewrites the whole stored array.
		ArrayList<TreasureAssignment> assignments = loadCustomAssignments();
		for (TreasureAssignment ta : assignments) {
			if (areStandardAssignmentsEqual(ta, assignment))
				return;
		}
		assignments.add(assignment);
		storeCustomAssignments(assignments);
	}

	public static void deleteAssignment(TreasureAssignment assignment) {
		ArrayList<TreasureAssignment> assignments = loadCustomAssignments();
		ArrayList<TreasureAssignment> kept = new ArrayList<TreasureAssignment>();
		for (TreasureAssignment ta : assignments) {
			// Removes every stored assignment equal to the given one, not just the first.
			if (!areStandardAssignmentsEqual(ta, assignment))
				kept.add(ta);
		}
		storeCustomAssignments(kept);
	}

	private static void storeCustomAssignments(ArrayList<TreasureAssignment> assignments) {
		JSONArray jsonArray = new JSONArray();
		for (TreasureAssignment ta : assignments) {
			jsonArray.put(ta.getTreasureAssigmentJSONObject());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplicationClass.getAppContext());
		// commit writes at once and blocks the calling thread until the value is stored.
		prefs.edit().putString(CUSTOM_ASSIGNMENTS_KEY, jsonArray.toString()).commit();
	}

	/**
	 * Stock assignments (a stock id other than "" or "0") are the same when their stock ids are;
	 * the user's own ones when type, title and description are. A null never equals anything.
	 */
	public static boolean areStandardAssignmentsEqual(TreasureAssignment first, TreasureAssignment second) {
		// A type mismatch is false even when the stock ids match.
		if (first == null || second == null || first.getType() != second.getType())
			return false;
		String firstStockId = first.getStockAssignmentId();
		String secondStockId = second.getStockAssignmentId();
		boolean firstIsStock = !TextUtils.isEmpty(firstStockId) && !firstStockId.equals("0");
		boolean secondIsStock = !TextUtils.isEmpty(secondStockId) && !secondStockId.equals("0");
		// If only one side is stock, the ids differ. For example "12" against "0" gives false.
		if (firstIsStock || secondIsStock)
			return TextUtils.equals(firstStockId, secondStockId);
		// Two custom assignments with the same type and title but different descriptions are
		// different.
		return TextUtils.equals(first.getTitle(), second.getTitle())
				&& TextUtils.equals(first.getDescription(), second.getDescription());
	}

	/**
	 * A translated stock title wins; a blank translation falls back to the assignment's own title.
	 */
	public static String getAssignmentTitleFromTranslations(TreasureAssignment assignment) {
		// When the lookup gives null or only spaces, the assignment's own title is used.
		String result = TranslationManager.getInstance().getStockAssignmentTitle(assignment.getStockAssignmentId());
		if (result == null || result.trim().length() == 0)
			result = assignment.getTitle();
		return result;
	}

	public static String getAssignmentDescriptionFromTranslations(TreasureAssignment assignment) {
		String result = TranslationManager.getInstance().getStockAssignmentDescription(assignment.getStockAssignmentId());
		if (result == null || result.trim().length() == 0)
			result = assignment.getDescription();
		return result;
	}

	// ---------------------------------------------------------------- partner (CP) build, offline

	/**
	 * Takes the selected CP hunt (0 Netherlands, 1 Belgium) among the partner hunts of the cached
	 * public hunts and makes it the current game hunt.
	 */
	public static void loadCPHuntOffline(Context context) {
		ArrayList<TreasureHunt> partnerHunts = new ArrayList<TreasureHunt>();
		for (TreasureHunt hunt : HuntsDownloadManager.getInstance().getLstPublicHunts()) {
			if (hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_PARTNER)
				partnerHunts.add(hunt);
		}
		int selected = PreferencesManager.getInstance().getSelectedCPHunt();
		// The index counts only partner hunts, in their order in the cached public list. When it
		// is out of range, the current game hunt is left unchanged.
		if (selected < partnerHunts.size()) {
			CurrentGameManager.getInstance().setCurrentGameHunt(partnerHunts.get(selected));
		} else {
			Log.d(TAG, "No cached CP hunt " + selected + ", partner hunts cached: " + partnerHunts.size());
		}
	}

	/**
	 * The partner resources theme (id 4) from the theme cache.
	 */
	public static void loadCPThemeOffline(Context context) {
		Theme theme = loadCachedTheme(context, PartnerThemeManager.PARTNER_THEME_RESOURCES_ID);
		if (theme != null)
			PartnerThemeManager.getInstance().setTheme(theme);
	}

	/**
	 * The partner ("Calnetix") theme (id 2) from the theme cache.
	 */
	public static void loadCPCalnetixThemeOffline(Context context) {
		Theme theme = loadCachedTheme(context, 2);
		if (theme != null)
			PartnerThemeManager.getInstance().setCalnetixTheme(theme);
	}

	private static Theme loadCachedTheme(Context context, int themeId) {
		// Both a missing cache and a parse error give null, and the caller then leaves the
		// manager's theme as it was.
		String themeJSON = new FileBackupManager(context).loadThemeJSONFromCache(themeId);
		if (themeJSON == null) {
			Log.d(TAG, "No cached theme " + themeId);
			return null;
		}
		try {
			return new Theme(themeJSON);
		} catch (JSONException e) {
			Log.e(TAG, "Cached theme " + themeId + ": " + e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------- Azure blobs

	public static boolean sendFileToAzure(File file, String connectionString, String containerName, String blobName) {
		try {
			CloudBlobContainer container = CloudStorageAccount.parse(connectionString).createCloudBlobClient()
					.getContainerReference(containerName);
			// Network calls; run this off the main thread.
			container.createIfNotExists();
			container.getBlockBlobReference(blobName).uploadFromFile(file.getPath());
			return true;
		} catch (Exception e) {
			Log.e(TAG, "sendFileToAzure: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Downloads the blob into the prizes folder, under the blob's name.
	 */
	public static boolean downloadFileFromAzure(String connectionString, String containerName, String blobName) {
		try {
			// The blob name becomes the local file name inside "prizes".
			File prizesDir = FilesDownloader.getDirForSubfolder("prizes");
			prizesDir.mkdirs();
			CloudBlobContainer container = CloudStorageAccount.parse(connectionString).createCloudBlobClient()
					.getContainerReference(containerName);
			container.getBlockBlobReference(blobName).downloadToFile(new File(prizesDir, blobName).getPath());
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadFileFromAzure: " + e.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------- images and camera

	/**
	 * A new, empty JPEG file in the public pictures folder, so photos show up in the gallery.
	 */
	public static File createImageFile() throws IOException {
		// Seconds only, but createTempFile adds its own random part, so two calls in the same
		// second still get different files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		storageDir.mkdirs();
		return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
	}

	public static Drawable createStateListDrawableActivePressed(Drawable active, Drawable pressed) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable takes the first matching state, and the empty set matches everything,
		// so it must be added last.
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, active);
		return states;
	}

	public static void setViewBackground(ImageView view, Drawable drawable) {
		// setBackground exists only from API 16.
		view.setBackground(drawable);
	}

	/**
	 * Any other value, including the flipped and transposed ones, gives 0.
	 */
	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Turns the camera preview so it stands upright for the current display rotation.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front camera is mirrored
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// Adding 360 keeps it non-negative. An orientation of 90 at display rotation 270 gives
			// 90 - 270 + 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * The size whose aspect ratio is nearest the display's (camera sizes are landscape), and among
	 * equally near ones the widest.
	 */
	public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
		// Always 1 or more, whichever way round the sizes are given. 1080x1920 gives 1.778, and
		// 1280x720 is off by about 0.0004.
		double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - targetRatio);
			// Any finite ratio beats Double.MAX_VALUE, so optimalSize is set before a width is
			// compared. An empty list returns null.
			if (diff < minDiff || (diff == minDiff && size.width > optimalSize.width)) {
				optimalSize = size;
				minDiff = diff;
			}
		}
		return optimalSize;
	}

	/**
	 * The device's natural orientation: Configuration.ORIENTATION_LANDSCAPE for devices that are
	 * landscape at rotation 0, otherwise ORIENTATION_PORTRAIT.
	 */
	public static int getDefaultScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// A tablet that reports landscape at rotation 0 is landscape. A phone that reports
		// landscape at rotation 90 is portrait.
		if ((!rotated && orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| (rotated && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		return Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Bearing from the first location to the second, in degrees east of true north (-180..180).
	 */
	public static double headingInDegrees(Location from, Location to) {
		return from.bearingTo(to);
	}

	/**
	 * A file path for a picked image: file URIs give their path, content and document URIs the
	 * media store's data column.
	 */
	public static String uriToFileNameAllAPIs(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// document ids look like "image:<media id>"
			String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Images.Media._ID + "=?", new String[] { idParts[idParts.length - 1] }, null);
		} else {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
		}
		String path = null;
		if (cursor != null) {
			// An empty result or a null cursor leaves the path null.
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	// ---------------------------------------------------------------- text

	/**
	 * Turns literal "\n" and "\t" sequences from the translations into real line breaks and tabs.
	 */
	public static String unescape(String text) {
		// In the replacement the backslash escapes the character after it, so a literal
		// backslash-n becomes just a newline.
		return text.replaceAll("\\\\n", "\\\n").replaceAll("\\\\t", "\\\t");
	}

	/**
	 * Theme text colours come as "R,G,B" (decimal, an alpha part after them is left out) or as hex;
	 * the result is "#RRGGBB" for Color.parseColor.
	 */
	public static String getHexColorFromString(String color) {
		String value = color.trim();
		if (value.contains(",")) {
			String[] parts = value.split(",");
			// "255, 128, 0" gives "#FF8000". A fourth part is ignored, and values over 255 give
			// more than two digits.
			return String.format("#%02X%02X%02X", Integer.parseInt(parts[0].trim()),
					Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		}
		// "ff8000" gives "#ff8000".
		return value.startsWith("#") ? value : "#" + value;
	}

	/**
	 * The language folder of the translations and localized images.
	 */
	public static String getInternationalLocale() {
		// "EN" gives "en".
		return Constants.locale.toLowerCase();
	}

	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static String generateRandomString(int length) {
		// Each character is uniform over the 62 characters, about 5.95 bits each. Length 0 gives
		// "".
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
		}
		return sb.toString();
	}

	public static String removeExtension(String fileName) {
		// Only the last extension goes: "a.tar.gz" gives "a.tar" and ".hidden" gives "".
		int dot = fileName.lastIndexOf('.');
		return (dot == -1) ? fileName : fileName.substring(0, dot);
	}

	/**
	 * 125 gives "2:05".
	 */
	public static String secondsToMinutesColonSeconds(int seconds) {
		// Minutes are not capped, so 3725 gives "62:05".
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Sizes measured on the hdpi design, turned into dp (hdpi is 1.5 pixels per dp).
	 */
	public static float ptToDpHdpi(int pt) {
		// 30 pt on the hdpi design gives 20 dp.
		return pt / 1.5f;
	}
}
