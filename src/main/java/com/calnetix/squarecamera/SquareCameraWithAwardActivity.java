/*
 * Shows a full-width square camera preview, takes one photo, turns it upright, crops its centre
 * square and saves it as a JPEG whose file Uri is returned with RESULT_OK. The preview starts only
 * once both the surface exists and onResume has opened the camera, whichever comes second, and
 * onPause stops and releases the camera. When matching is asked for, the target's 10 x 10
 * brightness grid is built once in onCreate. Every preview frame is then scored against it in
 * checkMatch, which calls takePicture itself once the match has held long enough. The
 * takingPicture flag keeps the button and the matching from starting a second capture.
 */
package com.calnetix.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.game.GamePhotoOverlayAssignmentActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen that takes a square photo and returns its Uri as the result's data.
 * Extras: "show_overlay" shows the image "overlay_file_name" (a file of the overlays folder, or a
 * full path) over the preview and draws it on the photo; with "realtime_matching" that image is
 * the target photo instead: each preview frame is compared with it, and the photo is taken by
 * itself once enough points match (PreferencesManager photo accuracy, matching points, seconds).
 */
public class SquareCameraWithAwardActivity extends Activity {
	public static final String TAG = "SquareCameraWithAwardActivity";

	/**
	 * The target and the preview are compared on a grid of MATCH_GRID x MATCH_GRID points.
	 */
	private static final int MATCH_GRID = 10;

	private Camera camera = null;
	private SurfaceHolder cameraHolder = null;
	/**
	 * Guards startPreview and stopPreview so each acts once per start, whichever of onResume and
	 * surfaceCreated calls it.
	 */
	private boolean previewRunning = false;
	/**
	 * Read when the preview starts; checkMatch skips frames until it is set, since it needs the
	 * frame's width and height to find the brightness bytes.
	 */
	private Camera.Size previewSize = null;

	private RelativeLayout rlCameraPreview;
	private ImageView ivOverlay;
	private TextView tvMatch;

	private boolean showOverlay;
	private boolean realtimeMatching;
	/**
	 * Stays null when no overlay was asked for or the image could not be decoded; then the overlay
	 * view is hidden, nothing is drawn on the photo and no matching takes place.
	 */
	private Bitmap overlayBitmap = null;
	/**
	 * Non-null only when matching is on and an overlay was loaded; that alone decides whether
	 * startPreview installs the frame callback. Stored row by row at index gy * MATCH_GRID + gx,
	 * the same order checkMatch reads.
	 */
	private int[] targetLuma = null;
	/**
	 * Time of the first frame in the current unbroken run of frames with enough matching points,
	 * or 0 while no such run is going on.
	 */
	private long matchStartTime = 0;
	/**
	 * Set from the first capture until saving fails or the screen finishes, so neither the button
	 * nor checkMatch can start a second capture while the camera is busy.
	 */
	private boolean takingPicture = false;

	private PictureCallback pictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			savePictureAndFinish(data);
		}
	};

	private PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			checkMatch(data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_camera_activity);

		showOverlay = getIntent().getBooleanExtra("show_overlay", false);
		realtimeMatching = getIntent().getBooleanExtra("realtime_matching", false);
		String overlayFileName = getIntent().getStringExtra("overlay_file_name");

		// the preview is a square as wide as the screen
		rlCameraPreview = (RelativeLayout) findViewById(R.id.rlCameraPreview);
		int side = getResources().getDisplayMetrics().widthPixels;
		rlCameraPreview.getLayoutParams().width = side;
		rlCameraPreview.getLayoutParams().height = side;

		ivOverlay = (ImageView) findViewById(R.id.ivOverlay);
		tvMatch = (TextView) findViewById(R.id.tvMatch);
		if (showOverlay && overlayFileName != null) {
			// A full path is read straight from disk; any other name is looked up through
			// ThemeManager.
			if (new File(overlayFileName).isAbsolute()) {
				overlayBitmap = BitmapFactory.decodeFile(overlayFileName);
			} else {
				overlayBitmap = ThemeManager.getInstance().getOverlayBitmap(overlayFileName);
			}
		}
		if (overlayBitmap != null) {
			ivOverlay.setImageBitmap(overlayBitmap);
			if (realtimeMatching) {
				// the target photo is shown see-through, to line the camera up with it
				ivOverlay.setAlpha(0.5f);
				targetLuma = getGridLuma(overlayBitmap);
				tvMatch.setVisibility(View.VISIBLE);
			}
		} else {
			ivOverlay.setVisibility(View.INVISIBLE);
		}

		SurfaceView cameraView = (SurfaceView) findViewById(R.id.svCameraPreview);
		// The camera arrives in onResume and the surface here, in no fixed order, so both paths
		// call startPreview, and it only acts once both are present.
		cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				cameraHolder = holder;
				startPreview();
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				cameraHolder = null;
				stopPreview();
			}
		});

		Button btnCapture = (Button) findViewById(R.id.btnCapture);
		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePicture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null camera leaves the screen without a preview; the capture button then does nothing,
		// because previewRunning stays false.
		camera = GamePhotoOverlayAssignmentActivity.getCameraInstance();
		if (camera != null) {
			Utils.setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		stopPreview();
		if (camera != null) {
			// Released on every pause; onResume fetches a new instance, which is why startPreview
			// checks camera for null.
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		if (camera != null && cameraHolder != null && !previewRunning) {
			try {
				camera.setPreviewDisplay(cameraHolder);
				previewSize = camera.getParameters().getPreviewSize();
				if (targetLuma != null) {
					camera.setPreviewCallback(previewCallback);
				}
				camera.startPreview();
				previewRunning = true;
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}
	}

	private void stopPreview() {
		if (camera != null && previewRunning) {
			// The callback is removed before stopping so no further frames reach checkMatch.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewRunning = false;
		}
	}

	/**
	 * The photo comes from the camera once its preview runs.
	 */
	private void takePicture() {
		if (takingPicture || !previewRunning) {
			return;
		}
		takingPicture = true;
		// Frames stop being scored as soon as the capture is under way.
		camera.setPreviewCallback(null);
		camera.takePicture(null, null, pictureCallback);
	}

	private void savePictureAndFinish(byte[] data) {
		Bitmap taken = BitmapFactory.decodeByteArray(data, 0, data.length);
		// the back camera's picture lies on its side
		Matrix mat = new Matrix();
		// A 1600 x 1200 picture becomes 1200 x 1600 here, and cropToSquare then keeps rows 200 to
		// 1399, a 1200 x 1200 square.
		mat.postRotate(90);
		Bitmap photo = cropToSquare(Bitmap.createBitmap(taken, 0, 0, taken.getWidth(), taken.getHeight(), mat, true));

		// a target photo only guides the camera; an assignment overlay goes on the photo
		if (overlayBitmap != null && !realtimeMatching) {
			photo = drawOverlayOnImage(photo);
		}

		try {
			File pictureFile = Utils.createImageFile();
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// Quality 95 of 100 is the JPEG compression level; the stream is closed before the Uri
			// is handed back.
			photo.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();

			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile)));
			finish();
		} catch (IOException e) {
			Log.d(TAG, "Error saving the picture: " + e.getMessage());
			// Clearing both flags lets startPreview run again and the user try another capture;
			// with matching on, the frame callback is installed again too.
			takingPicture = false;
			// taking the picture stopped the preview
			previewRunning = false;
			startPreview();
		}
	}

	/**
	 * The centre square of the bitmap.
	 */
	private Bitmap cropToSquare(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Offsets are halved by integer division, so with an odd difference the extra row or
		// column is left out on the bottom or right.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	/**
	 * Draws the overlay over the whole (square) photo, keeping its proportions; returns the photo
	 * drawn on (a copy when the photo was not mutable).
	 */
	private Bitmap drawOverlayOnImage(Bitmap photo) {
		if (!photo.isMutable()) {
			// Bitmap.createBitmap results can be immutable, and a Canvas can only draw on a
			// mutable bitmap.
			photo = photo.copy(Bitmap.Config.ARGB_8888, true);
		}
		// Scaling by the smaller ratio fits the whole overlay: a 400 x 300 overlay on a 1200 photo
		// gives min(3, 4) = 3, so it is drawn 1200 x 900 at left 0, top 150.
		float scale = Math.min((float) photo.getWidth() / overlayBitmap.getWidth(), (float) photo.getHeight() / overlayBitmap.getHeight());
		int width = (int) (overlayBitmap.getWidth() * scale);
		int height = (int) (overlayBitmap.getHeight() * scale);
		int left = (photo.getWidth() - width) / 2;
		int top = (photo.getHeight() - height) / 2;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		new Canvas(photo).drawBitmap(overlayBitmap, null, new Rect(left, top, left + width, top + height), paint);
		return photo;
	}

	/**
	 * Brightness (0-255) of the centre square of the bitmap at each grid point.
	 */
	private int[] getGridLuma(Bitmap bitmap) {
		// Cropping first makes the grid cover the same centre square that checkMatch samples from
		// the preview; filtering blends neighbouring pixels into each grid value.
		Bitmap grid = Bitmap.createScaledBitmap(cropToSquare(bitmap), MATCH_GRID, MATCH_GRID, true);
		int[] luma = new int[MATCH_GRID * MATCH_GRID];
		for (int gy = 0; gy < MATCH_GRID; gy++) {
			for (int gx = 0; gx < MATCH_GRID; gx++) {
				int pixel = grid.getPixel(gx, gy);
				// Weights 299, 587 and 114 per mille turn colour into brightness on the same 0-255
				// scale as the NV21 Y bytes: white gives 255, pure red 299 * 255 / 1000 = 76.
				luma[gy * MATCH_GRID + gx] = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
			}
		}
		return luma;
	}

	/**
	 * Compares a preview frame (NV21: its first width x height bytes are the brightness, the
	 * sensor lying on its side) with the target at each grid point of the upright centre square.
	 * Once the matching points have held for the set seconds, the photo is taken.
	 */
	private void checkMatch(byte[] data) {
		if (takingPicture || previewSize == null) {
			return;
		}
		int width = previewSize.width;
		int height = previewSize.height;
		// A frame shorter than one brightness plane would overrun the indexes below, so it is
		// skipped.
		if (data.length < width * height) {
			return;
		}
		// upright, the frame is height wide and width high; its centre square has side height
		int side = Math.min(width, height);
		int accuracy = PreferencesManager.getPhotoAccuracy(this);
		int matching = 0;
		for (int gy = 0; gy < MATCH_GRID; gy++) {
			for (int gx = 0; gx < MATCH_GRID; gx++) {
				// Each point is the centre of its cell: with a 640 x 480 preview, side is 480 and
				// cells are 48 wide, so gx = 0 gives uprightX 24, and gy = 0 gives uprightY 80 +
				// 24 = 104.
				int uprightX = (height - side) / 2 + (2 * gx + 1) * side / (2 * MATCH_GRID);
				int uprightY = (width - side) / 2 + (2 * gy + 1) * side / (2 * MATCH_GRID);
				// turned back a quarter: upright (x, y) is sensor (y, height - 1 - x)
				int luma = data[(height - 1 - uprightX) * width + uprightY] & 0xff;
				// A point matches when its brightness lies within the accuracy setting of the
				// target's, both ends included.
				if (Math.abs(luma - targetLuma[gy * MATCH_GRID + gx]) <= accuracy) {
					matching++;
				}
			}
		}
		tvMatch.setText(getString(R.string.square_camera_matching_points, matching));

		if (matching >= PreferencesManager.getMatchingPoints(this)) {
			// The clock starts on the first good frame, and any frame below the required count
			// resets it, so the match must hold without a break.
			if (matchStartTime == 0) {
				matchStartTime = System.currentTimeMillis();
			}
			// Multiplying by 1000L keeps the millisecond limit in long arithmetic.
			if (System.currentTimeMillis() - matchStartTime >= PreferencesManager.getSecondsMatch(this) * 1000L) {
				takePicture();
			}
		} else {
			matchStartTime = 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on the overlay assignment screen, a photo with an overlay cannot be left without
		// taking it.
		if (keyCode == KeyEvent.KEYCODE_BACK && showOverlay) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
