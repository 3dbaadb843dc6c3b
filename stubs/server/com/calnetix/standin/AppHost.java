// Stand-in for the device that hosts the app: Robolectric plays the phone. This helper starts the
// stand-in game server and the blob service (the npm package azurite), points the app's stored URLs
// at them, and walks the screens the app opens as a user would. The start command and the tests use it.
package com.calnetix.standin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.database.SessionDataStore;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.melletix.entities.TreasureHunt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

	/** Azurite's account and its publicly documented development key, on this machine. */
	public static final String AZURITE_CONNECTION = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
			+ "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
			+ "BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1;";

	private static StandInServer server;
	private static Process azurite;
	/** The screens this phone has started, so that those that finish are closed as Android would. */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/** The screens that a later one covers: paused and stopped. */
	private static final Set<Activity> covered = new HashSet<Activity>();

	private AppHost() {
	}

	/** Starts the stand-in server and azurite once, and resets the server's data. */
	public static synchronized StandInServer startServices() throws Exception {
		if (server == null) {
			server = new StandInServer();
			server.start();
		}
		server.reset();
		screens.clear(); // an earlier test's phone is gone; its screens are not closed into this one
		covered.clear();

		newProcess();
		startAzurite();
		if (System.getenv("APP_LOG") != null)
			ShadowLog.stream = System.out;
		return server;
	}

	/**
	 * The app's singletons outlive a test in this JVM, holding the screens, callbacks and context of
	 * earlier tests: forget them all, then start the application again, as a new process would.
	 */
	public static void newProcess() throws Exception {
		for (String file : new File("src/main/java/com/calnetix/managers").list()) {
			Class<?> type = Class.forName("com.calnetix.managers." + file.replace(".java", ""));
			try {
				Field instance = type.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (NoSuchFieldException e) {
				// not a singleton
			}
		}
		SessionDataStore.setTreasureHuntList(new ArrayList<TreasureHunt>());
		SessionDataStore.setNotSavedHuntList(new ArrayList<TreasureHunt>());
		SessionDataStore.setSavedNotRefreshedHuntList(new ArrayList<TreasureHunt>());
		SessionDataStore.getPinIconBitmaps().clear();
		SessionDataStore.getPinIconDescriptors().clear();
		SessionDataStoreManager.setLaunchHuntWithId(null);
		SessionDataStoreManager.setClickedOnNotification(false);
		MainApplicationClass.singletonsLoaded = false;
		ErrorManager.showingDialog = false;
		DeviceLocationShadow.gpsStatusListeners.clear(); // the earlier process's listeners
		app().onCreate();
	}

	public static StandInServer server() {
		return server;
	}

	private static void startAzurite() throws Exception {
		if (isListening(10000))
			return;
		File location = new File("target/azurite");
		location.mkdirs();
		azurite = new ProcessBuilder("azurite-blob", "--silent", "--location", location.getAbsolutePath(),
				"--blobHost", "127.0.0.1", "--blobPort", "10000", "--skipApiVersionCheck", "--loose")
				.redirectErrorStream(true).redirectOutput(new File(location, "azurite.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				azurite.destroy();
			}
		});
		long end = System.currentTimeMillis() + 30000;
		while (!isListening(10000)) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("azurite did not start");
			Thread.sleep(100);
		}
	}

	private static boolean isListening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes the settings through which the app finds the stand-ins. */
	public static void pointAppAtStandIns() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		edit.putString("ActiveStorageUrl", server.getStorageUrl());
		edit.putString("ActiveWebServiceUrl", server.getWebServiceUrl());
		edit.putString("ActiveAzureStorageConnectionString", AZURITE_CONNECTION);
		edit.putString("ActiveRouteServiceUrl", server.getRouteServiceUrl());
		edit.putString("ActiveVoucherServiceUrl", server.getVoucherServiceUrl());
		edit.commit();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			closeFinishedScreens();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Lets time pass on the main looper (delayed messages run). */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Starts the screen an intent names, as the system would, and prints it: the screens it covers
	 * pause, the new one is created and resumed, and once the app is idle the covered ones stop.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		closeFinishedScreens();
		List<ActivityController<?>> pausing = new ArrayList<ActivityController<?>>();
		for (ActivityController<?> screen : screens)
			if (covered.add(screen.get()))
				pausing.add(screen.pause());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		T activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<?> screen : pausing)
			screen.stop();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(describe(activity));
		return activity;
	}

	/** Pauses, stops and destroys the screens that called finish(), as the system does. */
	public static void closeFinishedScreens() {
		for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
			ActivityController<?> screen = it.next();
			if (screen.get().isFinishing()) {
				it.remove();
				covered.remove(screen.get());
				close(screen);
			}
		}
	}

	/**
	 * The finished screen's result goes to the screen that started it, which comes to the front
	 * again (restarted and resumed if it was covered), as the system does.
	 */
	public static void back(Activity parent, Activity child) {
		int code = shadowOf(child).getResultCode();
		Intent data = shadowOf(child).getResultIntent();
		closeFinishedScreens();
		shadowOf(parent).receiveResult(child.getIntent(), code, data);
		for (ActivityController<?> screen : screens)
			if (screen.get() == parent && covered.remove(parent))
				screen.restart().resume();
		pass(100);
	}

	/** Ends every screen still open, as the system does when the app's task ends. */
	public static void closeAll() {
		for (int i = screens.size() - 1; i >= 0; i--)
			close(screens.get(i));
		screens.clear();
		covered.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void close(ActivityController<?> screen) {
		try {
			screen.close(); // from the state it is in: pause, stop, destroy
		} catch (Throwable e) {
			// a screen of an earlier test, or one already closed
		}
	}

	/**
	 * Waits for the app to start a screen of the given class and opens the last one started; the
	 * other screens started by then are skipped.
	 */
	public static <T extends Activity> T follow(Class<T> type, long timeoutMs) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(app()).getNextStartedActivity()) != null)
					if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
						found[0] = i;
				return found[0] != null;
			}
		}, timeoutMs);
		return open(found[0]);
	}

	/** The phone as the tests use it: permissions granted, GPS on, the hardware the app needs. */
	public static void prepareDevice() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_LOCATION_GPS,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_COMPASS})
			pm.setSystemFeature(feature, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		app().unregisterActivityLifecycleCallbacks(DeviceDisplay.INSTANCE);
		app().registerActivityLifecycleCallbacks(DeviceDisplay.INSTANCE);
	}

	/** Starts the app from the launcher and goes on to the loading screen, printing each screen. */
	public static LoadingResourcesActivity startToLoading() throws Exception {
		pointAppAtStandIns();
		prepareDevice();
		open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		pass(3000);
		return follow(LoadingResourcesActivity.class, 10000);
	}

	/** Waits until the loading screen enables Next, then presses it. */
	public static void pressNextWhenReady(LoadingResourcesActivity loading) throws Exception {
		final View next = loading.findViewById(R.id.btnNext);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return next.isEnabled();
			}
		}, 60000);
		System.out.println(describe(loading));
		next.performClick();
	}

	/** From the launcher to the home menu as a returning user (the onboarding already seen). */
	public static HomeMenuActivity startToHome() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("welcomeScreenShown", true).commit();
		pressNextWhenReady(startToLoading());
		return follow(HomeMenuActivity.class, 10000);
	}

	/** The activity's class and its visible texts. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("SCREEN " + activity.getClass().getSimpleName() + ":");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				sb.append(" [").append(text.toString().trim().replace('\n', ' ')).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), sb);
		}
	}
}
