package com.calnetix.activities.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasurePrize;
import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.LogHuntManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.RateHuntManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.AlarmUtils;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The end of a hunt: shows the prize of the hunt's treasure chest and the photos taken on the
 * way (extra "photoPaths"), logs the played hunt and lets the players rate it before going home.
 * Log and rating are sent when there is a network, otherwise stored and sent on the next start.
 */
public class GamePrizeActivity extends Activity {

	private TreasureHunt hunt = null;
	private RatingBar rbHuntRating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_prize_activity);

		ArrayList<String> photoPaths = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing extra or missing bundle leaves photoPaths null: no photos are kept or
			// shown.
			photoPaths = (ArrayList<String>) bundle.getSerializable("photoPaths");
		}

		hunt = CurrentGameManager.getInstance().getCurrentGameHunt();
		// Only on the first creation, so a recreated screen (after rotation, for example) does not
		// log the hunt or copy the photos twice.
		if (hunt != null && savedInstanceState == null) {
			logHunt();
			if (PreferencesManager.getInstance().CPBuild && photoPaths != null) {
				keepPhotosForMail(photoPaths);
			}
		}

		setupViews(photoPaths);
	}

	/**
	 * The hunt is finished: it is logged once and no longer offered to resume.
	 */
	private void logHunt() {
		PreferencesManager.getInstance().clearStartedHunt(hunt.getHuntId());
		// Each alarm is created at most once over the app's life, guarded by its "ever set" flag.
		if (!PreferencesManager.getInstance().isOneDayAfterPlayingHuntAlarmEverSet())
			AlarmUtils.createOneDayAfterFirstHuntAlarm(this);
		if (!PreferencesManager.getInstance().isTwoWeeksWithoutPiratesAlarmEverSet())
			AlarmUtils.createTwoWeeksWithoutPiratesAlarm(this);
		if (Utils.isNetworkAvailable(this)) {
			LogHuntManager.getInstance().logHunt(hunt.getHuntId());
		} else {
			PreferencesManager.getInstance().addStoredHuntLog(hunt.getHuntId());
		}
	}

	/**
	 * The partner (CP) build: the game's photos wait in "cpmails/<player's e-mail>/" until the
	 * tester menu's mail button sends them to the player.
	 */
	private void keepPhotosForMail(ArrayList<String> photoPaths) {
		File folder = new File(getFilesDir(), "cpmails/" + CurrentGameManager.getInstance().getUserEmail());
		folder.mkdirs();
		// One buffer is reused for every file.
		byte[] buffer = new byte[8192];
		for (String path : photoPaths) {
			try {
				InputStream in = new FileInputStream(path);
				OutputStream out = new FileOutputStream(new File(folder, new File(path).getName()));
				for (int read; (read = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				Log.e("GamePrizeActivity", "Photo not kept for the mail: " + e.getMessage());
			}
		}
	}

	private void setupViews(ArrayList<String> photoPaths) {
		ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
		Drawable background = ThemeManager.getInstance().getImageForRegionAndItemName("Prize", "Background");
		if (background != null) {
			Utils.setViewBackground(ivBackground, background);
		}

		if (hunt != null) {
			setupPrize(hunt.getTreasureChest());
		}

		// the photos of the photo assignments, small
		LinearLayout llPhotos = (LinearLayout) findViewById(R.id.llPrizePhotos);
		if (photoPaths != null) {
			// 100 dp in pixels: at density 2.0 that is 200 px square, with 20 px margins on each
			// side.
			int size = (int) (100 * getResources().getDisplayMetrics().density);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at 1/8 width and height (1/64 of the pixels), e.g. a 3264 x 2448 photo
			// becomes 408 x 306.
			options.inSampleSize = 8;
			for (String path : photoPaths) {
				Bitmap photo = BitmapFactory.decodeFile(path, options);
				// A file that cannot be decoded is skipped.
				if (photo != null) {
					ImageView ivPhoto = new ImageView(this);
					ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivPhoto.setImageBitmap(photo);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
					lp.setMargins(size / 10, 0, size / 10, 0);
					llPhotos.addView(ivPhoto, lp);
				}
			}
		}
		// The title is hidden when no photo is shown, including when none could be decoded.
		if (llPhotos.getChildCount() == 0) {
			findViewById(R.id.tvPrizePhotosTitle).setVisibility(View.GONE);
		}

		rbHuntRating = (RatingBar) findViewById(R.id.rbHuntRating);
		// Without a hunt there is nothing to rate; goHome checks hunt too.
		if (hunt == null) {
			findViewById(R.id.tvPrizeRateTitle).setVisibility(View.GONE);
			rbHuntRating.setVisibility(View.GONE);
		}

		Button btnHome = (Button) findViewById(R.id.btnPrizeHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();
			}
		});
	}

	/**
	 * A custom prize (id 0) is the creator's photo in the prizes folder; a stock prize is the
	 * bundled image named by the prize; otherwise (award prizes) the theme's prize image is shown.
	 */
	private void setupPrize(TreasureChest chest) {
		Drawable prizeImage = null;
		String prizeTitle = null;
		if (chest != null) {
			if (chest.getPrizeId() == 0) {
				Bitmap bitmap = ThemeManager.getInstance().getPrizeBitmap(chest.getImage());
				if (bitmap != null) {
					prizeImage = new BitmapDrawable(getResources(), bitmap);
				}
				prizeTitle = chest.getTitle();
			} else {
				TreasurePrize prize = PrizesDownloadManager.getInstance().getPrizeWithId(String.valueOf(chest.getPrizeId()));
				if (prize != null) {
					prizeTitle = TranslationManager.getInstance().getTranslation("Prize" + prize.getId() + "Title");
					// A missing or empty translation falls back to the prize's own title.
					if (prizeTitle == null || prizeTitle.length() == 0) {
						prizeTitle = prize.getTitle();
					}
					// Resource names carry no extension; getIdentifier returns 0 when no drawable
					// has that name.
					int resId = getResources().getIdentifier(Utils.removeExtension(prize.getImage()), "drawable", getPackageName());
					if (resId != 0) {
						prizeImage = getResources().getDrawable(resId);
					}
				}
			}
		}
		if (prizeImage == null) {
			prizeImage = ThemeManager.getInstance().getImageForRegionAndItemName("Prize", "Content");
		}

		ImageView ivPrizeImage = (ImageView) findViewById(R.id.ivPrizeImage);
		ivPrizeImage.setImageDrawable(prizeImage);
		TextView tvPrizeName = (TextView) findViewById(R.id.tvPrizeName);
		// With no chest, or no prize found, the title stays null and the text shows empty.
		tvPrizeName.setText(prizeTitle);
	}

	@Override
	public void onBackPressed() {
		goHome();
	}

	/**
	 * Sends (or stores) the rating, if one was given, and returns to the home menu.
	 */
	private void goHome() {
		// The cast truncates a half star, e.g. 3.5 becomes 3; 0 means no rating was given.
		int rating = (int) rbHuntRating.getRating();
		if (hunt != null && rating > 0) {
			if (Utils.isNetworkAvailable(this)) {
				// The receiver is registered before the request is sent, so the answer cannot come
				// first and be missed.
				keepRatingIfNotSent(hunt.getHuntId(), rating);
				RateHuntManager.getInstance().rateHunt(hunt.getHuntId(), rating);
			} else {
				PreferencesManager.getInstance().storeRating(hunt.getHuntId(), rating);
			}
		}

		Intent i = new Intent();
		i.setClass(this, HomeMenuActivity.class);
		// CLEAR_TOP brings back an existing home menu and closes the screens above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * A rating the server does not take is stored, like one given offline, and sent on the next
	 * start. The answer may come after this screen is gone, so the application listens for it.
	 */
	private void keepRatingIfNotSent(final String huntId, final int rating) {
		IntentFilter filter = new IntentFilter(RateHuntManager.RATE_HUNT_ERROR);
		filter.addAction(RateHuntManager.RATE_HUNT_SUCCEED);
		// Registered on the application context so the receiver outlives this activity.
		getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Removed on the first answer, so each rating's receiver handles exactly one
				// broadcast.
				context.unregisterReceiver(this);
				if (RateHuntManager.RATE_HUNT_ERROR.equals(intent.getAction())) {
					PreferencesManager.getInstance().storeRating(huntId, rating);
				}
			}
		}, filter);
	}
}
