/*
 * Lets the user choose the prize for the treasure chest of the hunt being built, one prize per
 * ViewPager page: first the theme's type 1 prizes, then its type 0 prizes, then a final page for a
 * custom prize with a typed title and a photo. Pressing select writes the choice into the chest
 * held by NewHuntPreserverManager, records the page index there, and opens
 * CreateHuntOverviewActivity. When that activity returns RESULT_OK, this one finishes with the
 * same data. A custom photo is copied into the "prizes" download folder under a random name, then
 * scaled and shown on the last page. The page index, title text and photo file name are carried
 * across pause, resume and saved instance state through shared fields.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.Theme;
import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasurePrize;
import com.calnetix.R;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.squarecamera.SquareCameraWithAwardActivity;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FileDownloader;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The custom page's views and the custom-prize fields are filled in by the pager adapter only when
 * it builds the last page, so code that reads them checks for null first.
 */
public class SelectPrizeActivity extends BaseActivity {
	/**
	 * Request code for picking an image with ACTION_GET_CONTENT; the result is handled in
	 * onActivityResult.
	 */
	private static final int LOAD_CUSTOM_IMAGE_REQUEST = 1;
	private static final int TAKE_SNAPSHOT_FROM_CAMERA_REQUEST = 2;
	/**
	 * Request code for CreateHuntOverviewActivity; a RESULT_OK answer to it makes this activity
	 * finish as well, passing the returned intent on.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3209;
	/**
	 * Sound set on the chest for custom prizes and for prizes whose type is not 1; type 1 prizes
	 * get an empty sound instead.
	 */
	private static final String DEFAULT_SOUND_FILENAME = "6.23.mp3";
	private ViewPager vpContent = null;
	private ResponsiveButton btFtrSelect = null;
	private ImageButton btNavigateLeft = null;
	private ImageButton btNavigateRight = null;
	private EditText txtCustomPrizeTitle = null;
	private ImageView ivCustomPrizeImage = null;
	private ImageView ivCustomPrizeFrame = null;
	/**
	 * Bare file name inside the "prizes" folder, not a full path; it is set only after a
	 * successful copy or a restore, and the select button on the custom page depends on it.
	 */
	private String customImageFileName = null;
	private Uri customImageUri = null;
	/**
	 * Set to a file URI before the camera is launched, then replaced with the URI the camera
	 * activity returns.
	 */
	private Uri tempCustomImageUri = null;
	private SelectPrizePagerAdapter pagerAdapter;
	/**
	 * Copied from the pager in onPause, applied again in onResume and kept in the saved instance
	 * state.
	 */
	int currentPrizeIndex;
	/**
	 * Custom title, updated from InputTextActivity results and from the field in onPause.
	 */
	String customPrizeDescription;
	/**
	 * File name read back from saved state; the custom page applies it when built, and a new
	 * successful copy clears it.
	 */
	String restoredPrizePath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_prize_activity);
		setupViews();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPrizeIndex", currentPrizeIndex);
		// The value stored under "customPrizeImagePath" is the bare file name;
		// onRestoreInstanceState reads it into restoredPrizePath, not into customImageFileName.
		outState.putString("customPrizeImagePath", customImageFileName);
		// The title is saved only if the custom page has been built at least once.
		if (txtCustomPrizeTitle != null) {
			outState.putString("customPrizeDescription", customPrizeDescription);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("PHOTOS", "onRestore");
		super.onRestoreInstanceState(savedInstanceState);
		customPrizeDescription = savedInstanceState
				.getString("customPrizeDescription");
		if (txtCustomPrizeTitle != null && customPrizeDescription != null) {
			txtCustomPrizeTitle.setText(customPrizeDescription);
		}
		// Left pending here; instantiateItem turns it into the shown image when it builds the
		// custom page.
		restoredPrizePath = savedInstanceState.getString("customPrizeImagePath");
		currentPrizeIndex = savedInstanceState.getInt("currentPrizeIndex");
		// The pager exists after setupViews in onCreate, so the restored index is applied straight
		// away; onResume applies it again.
		if (vpContent != null) {
			vpContent.setCurrentItem(currentPrizeIndex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (txtCustomPrizeTitle != null && customPrizeDescription != null) {
			txtCustomPrizeTitle.setText(customPrizeDescription);
		}
		if (vpContent != null) {
			vpContent.setCurrentItem(currentPrizeIndex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (txtCustomPrizeTitle != null) {
			customPrizeDescription = txtCustomPrizeTitle.getText().toString();
		}
		if (vpContent != null) {
			currentPrizeIndex = vpContent.getCurrentItem();
		}
	}
	
	private void setupViews() {
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);
		// Needed because inside the anonymous listeners "this" refers to the listener, not the
		// activity.
		final Context activity = this; // just for use in innerClass
		btHdrClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing asks for confirmation; Yes returns RESULT_OK with an empty intent and
				// finishes, while No only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.close_hunt_message).setCancelable(true)
						.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent data = new Intent();
								setResult(RESULT_OK, data);
								finish();
							}
						}).setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				
			}

		});
		ImageButton btPrev = (ImageButton) findViewById(R.id.btnPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Goes back without calling setResult, unlike the close button.
				finish();

			}

		});

		btFtrSelect = (ResponsiveButton) findViewById(R.id.btFtrSelect);
		btFtrSelect.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btFtrSelect.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));
		btFtrSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// options: custom prize with text and picture (last page),
				// or a prize from the theme of the current hunt

				// set values in chest object
				TreasureHunt hunt = NewHuntPreserverManager.getInstance().getHunt();
				if (hunt != null) {
					TreasureChest chest = hunt.getTreasureChest();
					if (chest != null) {
						// The last page is the custom page. It stores prize id 0, the trimmed
						// title, the bare image file name and the default sound.
						if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
							// custom prize
							chest.setPrizeId(0);
							chest.setTitle(txtCustomPrizeTitle.getText().toString().trim());
							chest.setImage(customImageFileName);
							chest.setSound(DEFAULT_SOUND_FILENAME);
						} else {
							// getPrizeAtPosition returns null for a position past the list; in
							// that case nothing is saved and no navigation happens.
							TreasurePrize currentAssignment = pagerAdapter
									.getPrizeAtPosition(vpContent.getCurrentItem());
							if (currentAssignment == null) {
								return;
							}
							int newChestId;
							String newChestSound;
							// Type 1 prizes get id -1 and no sound. Other prizes need a numeric
							// id, because Integer.parseInt throws NumberFormatException on any
							// other text.
							switch (currentAssignment.getType()) {
								case 1:
									newChestId = -1;
									newChestSound = "";
									break;
								default:
									newChestId = Integer.parseInt(currentAssignment.getId());
									newChestSound = DEFAULT_SOUND_FILENAME;
							}
							chest.setPrizeId(newChestId);
							chest.setTitle("");
							chest.setImage("");
							chest.setSound(newChestSound);
						}
					}
				}
				// Stored even when there is no hunt or chest; setupViews uses it to reopen the
				// same page next time.
				NewHuntPreserverManager.getInstance().setSelectedPrize(vpContent.getCurrentItem());
				Intent i = new Intent();
				i.setClass(activity, CreateHuntOverviewActivity.class);
				// The request code lets onActivityResult finish this activity when the overview
				// returns RESULT_OK.
				startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
			}
		});

		btNavigateLeft = (ImageButton) findViewById(R.id.btNavigateLeft);
		btNavigateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousView();
			}
		});

		btNavigateRight = (ImageButton) findViewById(R.id.btNavigateRight);
		btNavigateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextView();
			}
		});
		
		ArrayList<Integer> themeIds = new ArrayList<Integer>();
		// Prizes come from one theme only, the id given by getRealThemeId.
		themeIds.add(NewHuntPreserverManager.getInstance().getRealThemeId());
		
		// list of all prizes from the theme of the current hunt
		ArrayList<TreasurePrize> awardPrizes = PrizesDownloadManager
				.getInstance()
				.getPrizesForThemeIdsAndType(themeIds, 1);
		ArrayList<TreasurePrize> stockPrizes = PrizesDownloadManager
				.getInstance()
				.getPrizesForThemeIdsAndType(themeIds, 0);
		// Type 1 prizes come first and type 0 prizes follow; the adapter then adds the custom
		// page. For example, 3 type 1 and 2 type 0 prizes give 6 pages: 0–2, then 3–4, then custom
		// page 5.
		awardPrizes.addAll(stockPrizes);

		pagerAdapter = new SelectPrizePagerAdapter(awardPrizes);
		vpContent.setAdapter(pagerAdapter);
		// Keeps up to 10 pages built on each side of the current one, so the custom page and its
		// field references may exist before the user swipes to it.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				hideKeyboardOnSwipe();
				updateViews();
			}

		});
		// The stored index is used only while it is below the page count. For example, index 5
		// with 5 pages is skipped and the pager stays on page 0.
		if (pagerAdapter.getCount() > NewHuntPreserverManager.getInstance().getSelectedPrize()) {
			vpContent.setCurrentItem(NewHuntPreserverManager.getInstance().getSelectedPrize());
		}
		// Called after the page is set so the arrow buttons and the select button match the page
		// now shown.
		updateViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case LOAD_CUSTOM_IMAGE_REQUEST:
					// The gallery URI is first resolved to a file path through the MediaStore DATA
					// column; if that gives null, the URI's own path is used.
					customImageUri = data.getData();
					String tempImagePath = getPathFromUri(customImageUri);
					if (tempImagePath == null) {
						tempImagePath = customImageUri.getPath();
					}
					// The image is shown only if the copy succeeded, but the button state is
					// checked again either way.
					if (copyPhotoToPrizeFolderAndRename(tempImagePath)) {
						setCustomImageFromUri();
					}
					updateDoneButtonState();
					break;
				case TAKE_SNAPSHOT_FROM_CAMERA_REQUEST:
					if (data != null) {
						tempCustomImageUri = data.getData();
						if (tempCustomImageUri != null) {
							customImageUri = tempCustomImageUri;
							// The camera result's URI path is used directly as the source file and
							// must not be blank.
							String path = customImageUri.getPath();
							if (path != null && path.trim().length() > 0) {
								if (copyPhotoToPrizeFolderAndRename(path)) {
									setCustomImageFromUri();
								}
								updateDoneButtonState();
							}
						}
					}
					break;
				case PREPARE_THIS_ACTIVITY_FOR_KILL:
					// The overview finished with RESULT_OK, so its data is passed up and this
					// screen closes too.
					setResult(RESULT_OK, data);
					finish();
					break;
				default:
					break;
			}
		}
		// result of the text input activity for the custom prize title
		if (resultCode == RESULT_OK && requestCode == 1337) {
			Bundle b = data.getExtras();
			String text = b.getString("InputText");
			if (text != null) {
				customPrizeDescription = text;
				if (txtCustomPrizeTitle != null) {
					txtCustomPrizeTitle.setText(text);
				}
			}
			updateDoneButtonState();
		}
	}

	/**
	 * Returns null when the query gives no cursor, no DATA column or no row. The DATA column is
	 * read from the first row only.
	 */
	private String getPathFromUri(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery gives a cursor whose lifecycle is tied to the activity, so it is not closed
		// here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		String ret = null;
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				ret = cursor.getString(column_index);
			}
		}
		return ret;
	}
	
	private boolean copyPhotoToPrizeFolderAndRename(String path) {
		File sourceFile = new File(path);
		// The name is the username, "_", 8 random characters and ".png", whatever format the
		// source file has; for example "anna_x7Kq2LmP.png".
		String destFilename = PreferencesManager.getInstance().getUsername() + "_" + Utils.generateRandomString(8) + ".png";
		File outputDir = FilesDownloader.getDirForSubfolder("prizes");
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		File destFile = new File(outputDir, destFilename);
		
		
        InputStream in;
		try {
			in = new FileInputStream(sourceFile);

        OutputStream out = new FileOutputStream(destFile);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream; the loop also stops on a 0-byte read.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Clearing restoredPrizePath keeps a rebuilt custom page from putting back an older
		// restored image over this one.
		customImageFileName = destFilename;
		restoredPrizePath = null;
		return true;
	}

	/**
	 * Runs only once customImageUri is set, but it decodes the copy named by customImageFileName
	 * in the "prizes" folder, not the URI itself.
	 */
	private void setCustomImageFromUri() {
		if (customImageUri != null) {
			File destFile = new File(FilesDownloader.getDirForSubfolder("prizes"), customImageFileName);
			Bitmap originalBitmap = BitmapFactory.decodeFile(destFile.getPath());
			int height = originalBitmap.getHeight();
			int width = originalBitmap.getWidth();
			int bound = 450;
			int rotationInDegrees = 0;
			// get orientation
            ExifInterface exifInterface;
			try {
				exifInterface = new ExifInterface(destFile.getPath());
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		                ExifInterface.ORIENTATION_NORMAL);
				rotationInDegrees = Utils.exifToDegrees(orientation);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			
			// Scales the image to fit a 450-pixel box. For example, 900×600 gives ratios 450/600 =
			// 0.75 and 450/900 = 0.5; the smaller one, 0.5, yields 450×300. Images smaller than
			// 450 pixels are scaled up, so 300×300 uses 1.5.
			float ratioHeight =  (float) bound / height;
			float ratioWidth = (float) bound / width;
			float ratio = ratioHeight <= ratioWidth ? ratioHeight : ratioWidth;
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(ratio, ratio);
			// Rotation is applied after scaling; if the EXIF read fails, rotationInDegrees stays
			// 0.
			if (rotationInDegrees != 0) {
				scaleMatrix.postRotate(rotationInDegrees);
			}
			Bitmap bitmap =
					Bitmap.createBitmap(originalBitmap, 0, 0, width,
							height, scaleMatrix, true);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			ivCustomPrizeImage.setImageDrawable(bd);
			ivCustomPrizeFrame.setImageResource(R.drawable.prize_frame);
			originalBitmap.recycle();
		}
	}

	private class SelectPrizePagerAdapter extends PagerAdapter {

		private ArrayList<TreasurePrize> prizes;
		private static final int NUMBER_OF_DEFAULT_VIEWS = 1;

		public SelectPrizePagerAdapter(ArrayList<TreasurePrize> prizes) {

			this.prizes = prizes;

		}

		@Override
		public int getCount() {
			// the prizes plus one "make your own" page
			return prizes == null ? NUMBER_OF_DEFAULT_VIEWS : prizes.size() + NUMBER_OF_DEFAULT_VIEWS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View v;
			if (position == getCount() - 1) {

				// last position is the "create own" view
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.select_prize_default_flipper, null);
				// The page is added to the pager at index 0 and the view is returned as its key;
				// destroyItem removes it from the collection.
				vpContent.addView(v, 0);
				// The activity's custom-page fields point at whichever instance of this page was
				// built last.
				txtCustomPrizeTitle = (EditText) v.findViewById(R.id.txtCustomPrizeTitle);
				FontManager.setFontStyle(txtCustomPrizeTitle, 0);
				txtCustomPrizeTitle.setHint(TranslationManager.getInstance().getTranslation("PrizeTitlePlaceholder"));
				txtCustomPrizeTitle.addTextChangedListener(textWatcher);
				// Tapping the field opens InputTextActivity with a 50-character limit and the
				// current title; the answer comes back under request code 1337.
				txtCustomPrizeTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// open the text input activity
						Intent intent = new Intent(SelectPrizeActivity.this, InputTextActivity.class);
						intent.putExtra("InputMaxLength", 50);
						intent.putExtra("InputText", customPrizeDescription);
						intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputTitle"));
						startActivityForResult(intent, 1337);
					}
				});
				if (customPrizeDescription != null) {
					txtCustomPrizeTitle.setText(customPrizeDescription);
				}
				ivCustomPrizeImage = (ImageView) v.findViewById(R.id.ivCustomPrizeImage);
				ivCustomPrizeFrame = (ImageView) v.findViewById(R.id.ivCustomPrizeFrame);
				ivCustomPrizeFrame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Context finalContext = SelectPrizeActivity.this;
						String[] cameraItems = {TranslationManager.getInstance().getTranslation("CameraSourceTitle")};
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(finalContext, android.R.layout.select_dialog_item, cameraItems);

						AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
						builder.setTitle(TranslationManager.getInstance().getTranslation("ChooseImageSourceTitle"));

						builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// 0 == take new photo with the camera
								case 0:
									// A camera photo is named from the number of files already in
									// the folder; for example, 3 existing files give
									// "MyPrize00003.jpg".
									File outputDir = FileDownloader.getDir(SelectPrizeActivity.this,
											"MyCalnetixPrizes");
									if (!outputDir.exists()) {
										outputDir.mkdirs();
									}
									String outdir = outputDir.getPath();
									if (!outdir.endsWith("/")) {
										outdir += "/";
									}

									if (outputDir.listFiles() != null) {
										File dest = new File(outdir
												+ String.format("MyPrize%05d.jpg", outputDir.listFiles().length));
										try {
											dest.createNewFile();
										} catch (IOException e) {
										}
										tempCustomImageUri = Uri.fromFile(dest);
										Intent takePictureIntent = new Intent(SelectPrizeActivity.this,
												SquareCameraWithAwardActivity.class);
										startActivityForResult(takePictureIntent,
												TAKE_SNAPSHOT_FROM_CAMERA_REQUEST);
									}
									break;
								// 1 == load from phone
								case 1:
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(
											Intent.createChooser(intent, getString(R.string.custom_prize_select_image)),
											LOAD_CUSTOM_IMAGE_REQUEST);
							}
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
				// A restored file name becomes the current image and its URI, so
				// setCustomImageFromUri can run and the select button is rechecked.
				if (restoredPrizePath != null && !restoredPrizePath.equals("")) {
					customImageFileName = restoredPrizePath;
					customImageUri = Uri.parse(customImageFileName);
					setCustomImageFromUri();
					updateDoneButtonState();
				} else {
					// With no restored name, this shows the current image again when
					// customImageUri is already set, for example when the page is rebuilt after a
					// configuration change.
					setCustomImageFromUri();
				}
			} else {
				TreasurePrize currentPrize = prizes.get(position);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// inflate and add
				v = inflater.inflate(R.layout.select_prize_flipper, null);
				vpContent.addView(v, 0);
				TextView tvPrizeTitle = (TextView) v.findViewById(R.id.tvPrizeTitle);
				ImageView ivPrizeImage = (ImageView) v.findViewById(R.id.ivPrizeImage);
				// determine translation with prize id, if not translated use the default name
				String translationName = "Prize" + currentPrize.getId() + "Title";
				String translation = TranslationManager.getInstance().getTranslation(translationName);
				if (translation != null && translation.length() > 0) {
					tvPrizeTitle.setText(translation);
				} else if (currentPrize.getTitle() != null && !currentPrize.getTitle().trim().equals("")) {
					tvPrizeTitle.setText(currentPrize.getTitle());
					tvPrizeTitle.setVisibility(View.VISIBLE);
				} else {
					tvPrizeTitle.setVisibility(View.GONE);
				}
				FontManager.setFontStyle(tvPrizeTitle, 0);

				// determine whether to load from drawable or from theme folder.

				int resId = 0;
				// Type 1 images load from the theme's download folder named "<id>_<version>". If
				// the theme is not found, the case falls through to the drawable lookup below.
				switch (currentPrize.getType() ) {
					case 1:
						Theme theme = ThemesDownloadManager.getInstance().getThemeWithId(
									NewHuntPreserverManager.getInstance().getRealThemeId()
									);
						if (theme != null) {
							String path = String.format("%d_%d", theme.getId(), theme.getVersion());
							BitmapDrawable bd = FileDownloader.getImage(getApplicationContext(), path, "",
									currentPrize.getImage());
							ivPrizeImage.setImageDrawable(bd);
							break;
						}
					default:
						// getIdentifier returns 0 when no drawable has that name, and then the
						// image view is left empty.
						resId = getResources().getIdentifier(
								Utils.removeExtension(currentPrize.getImage()), "drawable",
								getApplicationContext().getPackageName());
				}

				if (resId != 0) {
					Drawable bd = getResources().getDrawable(resId);
					ivPrizeImage.setImageDrawable(bd);
				}

			}
			return v;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {

			collection.removeView((View) view);

		}

		@Override
		public void finishUpdate(ViewGroup arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) {

		}

		/**
		 * Any position at or past the list size, including the custom page, gives null.
		 */
		public TreasurePrize getPrizeAtPosition(int position) {
			if (prizes == null || prizes.size() <= position) {
				return null;
			} else {
				return prizes.get(position);
			}
		}

	}
	
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit of the title rechecks the select button, though its state depends only on
			// the image file name.
			updateDoneButtonState();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	private void showNextView() {
		// ViewPager clamps the index to the valid page range, so pressing the right arrow on the
		// last page has no effect; showPreviousView behaves the same on the first page.
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
	}

	private void showPreviousView() {
		vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
	}

	private void updateViews() {
		// A single page, which is the custom page only, hides both arrows. Otherwise the first
		// page hides the left arrow and the last page hides the right arrow.
		if (pagerAdapter.getCount() <= 1) {
			btNavigateLeft.setVisibility(View.INVISIBLE);
			btNavigateRight.setVisibility(View.INVISIBLE);
		} else {
			btNavigateLeft.setVisibility(View.VISIBLE);
			btNavigateRight.setVisibility(View.VISIBLE);
		if (vpContent.getCurrentItem() == 0) {
			btNavigateLeft.setVisibility(View.INVISIBLE);
		} else if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
			btNavigateRight.setVisibility(View.INVISIBLE);
		} 
		}
		updateDoneButtonState();
	}
	
	private void updateDoneButtonState() {
		// On the custom page, select is enabled only once an image file name is set, and the title
		// may be empty; on every other page it is enabled.
		if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
			if (customImageFileName != null && !customImageFileName.trim().equals("")) {
				btFtrSelect.setEnabled(true);
			} else {
				btFtrSelect.setEnabled(false);
			}
		} else {
			btFtrSelect.setEnabled(true);
		}		
	}
	  private void hideKeyboardOnSwipe() {
		  // The keyboard is left open on the custom page so typing the title is not interrupted.
		  if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
			  // remains open when on the right-most page
				  return;
		  } else {
				hideKeyboard();
			}
	  }

		private void hideKeyboard() {
		// The window token comes from the title field, so nothing happens until the custom page
		// has been built.
		if (txtCustomPrizeTitle != null) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtCustomPrizeTitle.getWindowToken(), 0);
		}
	}

	
}
