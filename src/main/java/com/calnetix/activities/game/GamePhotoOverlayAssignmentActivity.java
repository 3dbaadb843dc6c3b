package com.calnetix.activities.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnetix.R;
import com.calnetix.managers.ThemeManager;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GamePhotoOverlayAssignmentActivity extends Activity {
	public static final String TAG = "GamePhotoOverlayAssignmentActivity";
	
	//camera related
	Camera camera;
	CameraPreview preview;
	boolean cameraReleased;
	List<Size> previewSizes;
	List<Size> pictureSizes;
	Size chosenPreviewSize;
	Size chosenPictureSize;
	
	//views
	ImageView btnCapture;
	ImageView ivOverlay;
	SurfaceView cameraView;
	SurfaceHolder cameraHolder;
	
	//intermediate
	boolean readyToTakePicture;
	String overlayFileName;
	
	
    private PictureCallback mPictureCallback = new PictureCallback() {
		
        @Override
        public void onPictureTaken(byte[] data, Camera camera){
 
        	// save it to file and return
        	File pictureFile = null;
        	try {
				pictureFile = Utils.createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "Error creating media file, check storage permissions.");
				// Re-arm the capture button so the player can retry after a failed file creation;
				// the capture stopped the preview, and takePicture needs it running.
				camera.startPreview();
				readyToTakePicture = true;
				
				return ;
			}
        	
        	if(pictureFile == null) {
                Log.d(TAG, "Error creating media file, check storage permissions.");
				camera.startPreview();
				readyToTakePicture = true;

                return;
        	}
        	
	        try {
	        	// Decodes the full JPEG into memory, then makes a second rotated copy, so two
	        	// full-size bitmaps are alive at once.
	        	Bitmap bmpTemp = BitmapFactory.decodeByteArray(data, 0, data.length);
	        	
	        	// rotate the taken picture
	        	Matrix mat = new Matrix();
	        	// Only camera id 0 is checked; front-facing images turn the other way, so the
	        	// rotation sign flips to keep the result upright.
	        	if(isFrontCamera()) {
	        		mat.postRotate(-90);                				
	        	} else {
	        		mat.postRotate(90);                				
	        	}
	        	Bitmap bmp = Bitmap.createBitmap(bmpTemp, 0, 0, bmpTemp.getWidth(), bmpTemp.getHeight(), mat, true);
	        	
	        	// draw the overlay on image
	        	drawOverlayOnImage(bmp);
	        	
	            FileOutputStream fos = new FileOutputStream(pictureFile);
	        	bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	            fos.close();
	            
				// The flag is cleared before finishing so no further capture can start while the
				// activity closes; every failure path above sets it back to true instead.
				readyToTakePicture = false;

	            // return the image to calling activity
                passTheImageAndFinish(pictureFile.getPath());
				
	        } catch (FileNotFoundException e) {
				camera.startPreview();
				readyToTakePicture = true;
	            Log.d(TAG, "File not found: " + e.getMessage());
	        } catch (IOException e) {
				camera.startPreview();
				readyToTakePicture = true;
	            Log.d(TAG, "Error accessing file: " + e.getMessage());  
	        }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_photo_overlay_assignment_activity);
		
		// initialize the camera
		camera = getCameraInstance();
		// Falls back to camera id 0 if the default open returned null; if that throws too,
		// onCreate fails.
		if(camera == null) { camera = Camera.open(0); }
		
		// set the correct camera display orientation
		Utils.setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);

		// get supported sizes for preview and picture
		Camera.Parameters cameraParams = camera.getParameters();
		previewSizes = cameraParams.getSupportedPreviewSizes();
		pictureSizes = cameraParams.getSupportedPictureSizes();
		// Start with the first supported picture size, then prefer the first one wider than 1000
		// pixels in list order; onMeasure later overrides this with the optimal size.
		cameraParams.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
		for(Camera.Size s : pictureSizes) {
			if(s.width > 1000) { 
				cameraParams.setPictureSize(s.width, s.height);
				break;
			}
		}
		camera.setParameters(cameraParams);
		
		
		// get the overlay id (from extras)
		if(getIntent().getExtras() != null) {
			overlayFileName = getIntent().getExtras().getString("overlayFileName");
			
			Log.d("PHOTOS", "overlay got from extras: ." + overlayFileName + ".");
		} else { Log.d("PHOTOS", "extras is null"); } 
		
		
		// setup the overlay
		ivOverlay = (ImageView) findViewById(R.id.ivOverlay);
		Matrix mat = new Matrix();
		// The overlay preview is turned -90 degrees, while the saved photo is rotated +90 (back
		// camera) before the unrotated overlay is drawn on it.
		mat.postRotate(-90);
		Bitmap overlayBitmap = ThemeManager.getInstance().getOverlayBitmap(overlayFileName);
		if(overlayBitmap != null) {
			overlayBitmap = Bitmap.createBitmap(overlayBitmap, 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight(), mat, true);
			ivOverlay.setImageBitmap(overlayBitmap);
		} else {
			ivOverlay.setVisibility(View.INVISIBLE);
		}
        
		// setup the camera preview view
		preview = new CameraPreview(this, camera);
		RelativeLayout previewLayout = (RelativeLayout)findViewById(R.id.rlCameraPreview);
		previewLayout.addView(preview);
		
		// button click - take the picture
		btnCapture = (ImageView) findViewById(R.id.btnCapture);
		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guards against a second takePicture call before the callback runs; the flag is
				// only set true once a preview has started.
				if(readyToTakePicture) {
					camera.takePicture(null, null, mPictureCallback);
					readyToTakePicture = false;
				}
			}
		});
    }

	class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		
		SurfaceView mSurfaceView;
		Camera camera;
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the sizes of the measure specs, so the view fills whatever its parent offers.
			super.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

			// get the display size to choose the preview and picture sizes from
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
	        display.getSize(size);
	        int displayWidth = size.x, displayHeight = size.y;
	        
	        // get optimal screen size for camera preview
	        if(previewSizes != null) {
	        	chosenPreviewSize = Utils.getOptimalSize(previewSizes, displayWidth, displayHeight); 
	        	Log.d("PHOTOS", "Optimal preview size: " + chosenPreviewSize.width + "-" + chosenPreviewSize.height);
	        	
	        	// get optimal picture size for camera
	        	chosenPictureSize = Utils.getOptimalSize(pictureSizes, displayWidth, displayHeight);
	        	Log.d("PHOTOS", "Optimal picture size: " + chosenPictureSize.width + "-" + chosenPictureSize.height);
	        	
	        	setCameraPreviewAndPictureSize(chosenPreviewSize, chosenPictureSize);
	        }
		}
		
		CameraPreview(Context context, Camera camera) {
			super(context);
			this.camera = camera;
		
			// Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
	    public void surfaceCreated(SurfaceHolder holder) {
	        // The surface comes back when the player returns to the screen, after surfaceDestroyed
	        // released the camera: it is opened again, for this view and the activity, and the
	        // next layout pass sets its preview and picture sizes again.
	        if (camera == null) {
	            camera = GamePhotoOverlayAssignmentActivity.this.camera = getCameraInstance();
	            cameraReleased = false;
	            Utils.setCameraDisplayOrientation(GamePhotoOverlayAssignmentActivity.this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
	            requestLayout();
	        }
	        try {
	            camera.setPreviewDisplay(holder);
	            camera.startPreview();
	            // Capture is enabled only after the preview is running, because takePicture needs
	            // an active preview.
	            readyToTakePicture = true;
	        } catch (IOException e) {
	            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
	        }
	    }
	
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        if (camera != null){
	            camera.setPreviewCallback(null);
	            camera.stopPreview();
	            camera.release();
	            // Marks the shared camera as released so setCameraPreviewAndPictureSize stops
	            // touching it until surfaceCreated opens it again; the activity field still holds
	            // the released object until then.
	            cameraReleased = true;
	            camera = null;
	        }
	    }
	
	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	        if (mHolder.getSurface() == null){
	          // preview surface does not exist
	          return;
	        }
	
	        // stop preview before making changes
	        try {
	            // stopPreview may throw when no preview is running; that case is ignored on
	            // purpose.
	            camera.stopPreview();
	        } catch (Exception e){
	          // ignore: tried to stop a non-existent preview
	        }
	
	        // start preview with new settings
	        try {
	            camera.setPreviewDisplay(mHolder);
	            camera.startPreview();
	            readyToTakePicture = true;
	
	        } catch (Exception e){
	            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
	        }
	    }
	}
	
	private void setCameraPreviewAndPictureSize(Size previewSize, Size pictureSize) {
		// pictureSize is not null-checked here and is dereferenced below.
		if(camera != null && !cameraReleased && previewSize != null) {
			// Parameters such as preview size are applied with the preview stopped, then it is
			// restarted.
			camera.stopPreview();

			Parameters cameraParams = camera.getParameters();
			
			cameraParams.setPreviewSize(previewSize.width, previewSize.height);
			cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
			
			camera.setParameters(cameraParams);
			
			try {
				camera.startPreview();
	            readyToTakePicture = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private boolean isFrontCamera() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // get the camera info
        Camera.getCameraInfo(0, camInfo);
        // determine what type of camera it is
        return (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
	    Camera cam = null;
	    try {
	        cam = Camera.open();
	    } catch (Exception e) {
	        // Camera is not available (in use or does not exist)
	    }
	    return cam;
	}
	
	/** Draws the overlay on the bitmap "bmp" */
	private void drawOverlayOnImage(Bitmap bmp) {
    	Canvas canvas = new Canvas(bmp);
    	Bitmap overlay = ThemeManager.getInstance().getOverlayBitmap(overlayFileName);
    	if(overlay != null) {
			Paint aaPaint = new Paint();
			aaPaint.setAntiAlias(true);
    		try {
    			Bitmap scaledFitCenter = createBitmapFitCenter(overlay, bmp.getWidth(), bmp.getHeight());
    			// Centres the scaled overlay; the halves use integer division, so an odd width or
    			// height loses one pixel, e.g. 101 wide gives a rectangle 100 wide.
    			canvas.drawBitmap(scaledFitCenter, null, 
    					new Rect(bmp.getWidth()/2 - scaledFitCenter.getWidth()/2, 
    							bmp.getHeight()/2 - scaledFitCenter.getHeight()/2, 
    							bmp.getWidth()/2 + scaledFitCenter.getWidth()/2,
    							bmp.getHeight()/2 + scaledFitCenter.getHeight()/2), aaPaint);
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}
	}
	
	/** Cuts the extra space by leaving only the translated (in case of different aspect-ratios between picture and preview) equal area */
	@SuppressWarnings("unused")
	private Bitmap cutExtraSpace(Bitmap uncut) {
		// Preview and picture sizes are given in landscape, so height maps to width of the rotated
		// image and vice versa.
		int width= Math.min(chosenPreviewSize.height, chosenPictureSize.height);
		int height = Math.min(chosenPreviewSize.width, chosenPictureSize.width);
		int x, y;
		
		if(chosenPreviewSize.height < chosenPictureSize.height) {
			x = chosenPictureSize.height / 2 - chosenPreviewSize.height / 2;
		} else {
			x = chosenPreviewSize.height / 2 - chosenPictureSize.height / 2;
		}
		
		if(chosenPreviewSize.width < chosenPictureSize.width) {
			y = chosenPictureSize.width / 2 - chosenPreviewSize.width / 2;
		} else {
			y = chosenPreviewSize.width / 2 - chosenPictureSize.width / 2;
		}
		
		Log.i("PHOTOS", "or size: " + uncut.getWidth() + "-" + uncut.getHeight());
		Log.i("PHOTOS", x + "-" + y + "-" + width + "-" + height);
		
		// The crop is 4 pixels smaller in each direction than the computed area.
		Bitmap cut = Bitmap.createBitmap(uncut, x, y, width - 4, height - 4);
		return cut;
	}
	
	private Bitmap createBitmapFitCenter(Bitmap overlay, int wantedWidth, int wantedHeight) {
		Bitmap result = null;
		
		Log.d("PHOTOS", "Wanted: " + wantedWidth + "-" + wantedHeight + " Real: " + overlay.getWidth() + "-" + overlay.getHeight());
		// Fit-centre scale: the smaller ratio keeps the whole overlay inside the target. E.g.
		// overlay 500x1000 into 1000x1500 gives ratios 2.0 and 1.5, so 1.5 and a 750x1500 result.
		float widthWantedRealRatio = (float)wantedWidth / overlay.getWidth();
		float heightWantedRealRatio = (float)wantedHeight / overlay.getHeight();
		float chosenScaleFactor = Math.min(widthWantedRealRatio, heightWantedRealRatio);
		
		result = Bitmap.createScaledBitmap(overlay, (int)(overlay.getWidth() * chosenScaleFactor), (int)(overlay.getHeight() * chosenScaleFactor), true);
		
		return result;
	}
	
	private void passTheImageAndFinish(String imagePath) {
		Bundle data = new Bundle();
		data.putString("imagePath", imagePath);
        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	    	// The back key is consumed so the player cannot leave without taking a picture.
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
