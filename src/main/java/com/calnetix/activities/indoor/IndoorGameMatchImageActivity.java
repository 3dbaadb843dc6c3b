/*
 * Shows a hunt's indoor photos one after another from the IndoorPoints folder, using the
 * TreasureHunt passed in the intent extras and the same layout as IndoorGameMainActivity. It
 * starts at index 0 and moves on each time the found button is pressed. Each photo is rotated by
 * its EXIF orientation and scaled to fit 450 by 450 pixels. No last point is checked: once no
 * photo decodes for the index, the previous image stays on screen while presses keep raising the
 * index.
 */
package com.calnetix.activities.indoor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.utility.FileDownloader;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.IOException;

public class IndoorGameMatchImageActivity extends Activity {

	private TreasureHunt hunt;

	private int pointIndex;
	
	private TextView tvPointTitle;
	private ImageView ivPointImage;
	private ImageView ivFrame;
	private Button btnFoundIt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.indoor_game_main_activity);
		
		// Missing extras end the screen with an error before any photo is loaded.
		if (getIntent().getExtras() != null) {
			hunt = (TreasureHunt) getIntent().getExtras().getSerializable("hunt");
		} else {
			Toast.makeText(this, "Error while creating hunt. Please try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setupGame();
		setupViews();
		
		updatePointImage();
	}
	
	private void setupGame() {
		pointIndex = 0;
	}
	
	private void setupViews() {
		tvPointTitle = (TextView) findViewById(R.id.tvPointTitle);
		ivPointImage = (ImageView) findViewById(R.id.ivPointImage);
		ivFrame = (ImageView) findViewById(R.id.ivPointFrame);
		btnFoundIt = (Button) findViewById(R.id.btnFoundIt);
		btnFoundIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The index has no upper bound here; the null check in updatePointImage is what
				// keeps the last photo on screen.
				pointIndex++;
				updatePointImage();
			}
		});
	}
	
	private void updatePointImage() {
		File dir = FileDownloader.getDir(this, "IndoorPoints");
		String fileName = pointIndex + hunt.getHuntId() + ".jpg";
		File photoFile = new File(dir, fileName);
		Log.d("PHOTOS", "path: " + photoFile.getPath());
		
		Bitmap takenImage = BitmapFactory.decodeFile(photoFile.getPath());
		// decodeFile returns null for a missing or unreadable file; leaving early keeps the
		// previous image and frame.
		if (takenImage == null) {
			return;
		}
		
		int height;
		int width = takenImage.getWidth();
		int newSize = 450;
		float scale;
		
		height = takenImage.getHeight();
		
		int rotate = 0;
		try {
			// Falls back to no rotation if the EXIF data cannot be read.
			ExifInterface exif = new ExifInterface(
					photoFile.getPath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			rotate = Utils.exifToDegrees(orientation);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The smaller ratio wins, so the longer side becomes 450. A 1000 by 2000 photo gives 0.45
		// and 0.225, keeps 0.225 and becomes about 225 by 450.
		scale = (float)newSize / width;
		float scaley = (float)newSize / height;
		if (scale > scaley)
			scale = scaley;

		Matrix newMatrix = new Matrix();
		newMatrix.postScale(scale, scale);
		if (rotate != 0) {
			newMatrix.preRotate(rotate);
		}
		
		Bitmap cropedImage = Bitmap.createBitmap(takenImage, 0, 0,
				width, height, newMatrix, true);
		
		BitmapDrawable croppedPic = new BitmapDrawable(cropedImage);
		ivPointImage.setImageDrawable(croppedPic); 
		
		ivFrame.setImageResource(R.drawable.prize_frame);
		
		takenImage.recycle();
	}
}
