package com.calnetix.activities.game.ar;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.game.GamePhotoOverlayAssignmentActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.utility.Utils;

import java.io.IOException;

/**
 * Base of the AR screen: the camera preview (when the device has a camera) under a
 * DrawSurfaceView that draws the target marker from the orientation sensor's azimuth and pitch.
 * DrawSurfaceView reads and sets the public fields below and reports a catch to the listener.
 */
public abstract class ARActivity extends Activity implements SensorEventListener {
	public static final String TAG = "ARActivity";

	/**
	 * Switched on by DrawSurfaceView 15 s after creationTime; the marker then moves to the centre
	 * by itself.
	 */
	public boolean helpActive = false;
	/**
	 * Set in onCreate; DrawSurfaceView counts the 15 s to help mode from it.
	 */
	public long creationTime;
	public MarkerPositionListener listener = null;
	public ImageView compassImgView = null;

	protected DrawSurfaceView drawSurfaceView = null;

	private SensorManager sensorManager;
	private Sensor orientationSensor;

	private Camera camera = null;
	private SurfaceHolder cameraHolder = null;

	// debug texts, shown and kept up to date in AR debug mode only
	private boolean debug = false;
	private TextView tvBearing = null;
	private TextView tvXY = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the players aim the device without touching it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_ar_activity);
		creationTime = System.currentTimeMillis();

		drawSurfaceView = (DrawSurfaceView) findViewById(R.id.drawSurfaceView);
		compassImgView = (ImageView) findViewById(R.id.ivArCompass);
		tvBearing = (TextView) findViewById(R.id.tvArBearing);
		tvXY = (TextView) findViewById(R.id.tvArXY);
		debug = PreferencesManager.getInstance().ARDebug;
		if (debug) {
			findViewById(R.id.llArDebug).setVisibility(View.VISIBLE);
		}

		SurfaceView cameraView = (SurfaceView) findViewById(R.id.svCameraPreview);
		cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				// The surface may be created before or after the camera is opened, so startPreview
				// is called from both places.
				cameraHolder = holder;
				startPreview();
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				// The camera itself stays open until onPause; only its preview stops with the
				// surface.
				cameraHolder = null;
				if (camera != null) {
					camera.stopPreview();
				}
			}
		});

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// values[0] is read as azimuth and values[1] as pitch, in degrees.
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is held only while the screen is in front; without one the marker is drawn
		// on the plain background.
		if (Camera.getNumberOfCameras() > 0) {
			// May return null; the check below then leaves the screen without a preview.
			camera = GamePhotoOverlayAssignmentActivity.getCameraInstance();
		}
		if (camera != null) {
			Utils.setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
			startPreview();
		}
		sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		// The camera is released so other apps can use it; camera is set to null so startPreview
		// does nothing until the next onResume.
		sensorManager.unregisterListener(this);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/**
	 * Starts the preview once both the camera and the surface are there, whichever comes last.
	 */
	private void startPreview() {
		if (camera != null && cameraHolder != null) {
			try {
				camera.setPreviewDisplay(cameraHolder);
				camera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor are ignored.
		if (event.sensor == orientationSensor) {
			drawSurfaceView.setAzimuth(event.values[0]);
			drawSurfaceView.setPitch(event.values[1]);
			// Each reading redraws the marker, which also moves it on in help mode.
			drawSurfaceView.invalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * These setters do nothing outside AR debug mode.
	 */
	public void setBearingText(int offset, double bearing) {
		if (debug)
			tvBearing.setText("Offset: " + offset + " bearing: " + bearing);
	}

	public void appendBearingText(float pitch) {
		if (debug)
			tvBearing.append(" pitch: " + pitch);
	}

	public void setXYText(float x, float y, float width, float height) {
		if (debug)
			tvXY.setText("X: " + x + " Y: " + y + " screen: " + width + "x" + height);
	}
}
