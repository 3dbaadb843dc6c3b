package com.calnetix.activities.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melletix.entities.ThemeItem;
import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.game.ar.ARActivity;
import com.calnetix.activities.game.ar.MarkerPositionListener;
import com.calnetix.activities.views.ArFindBatteryView;
import com.calnetix.activities.views.ArFindCollectableView;
import com.calnetix.activities.views.ArFindDeviceView;
import com.calnetix.activities.views.ArFindFinishView;
import com.calnetix.activities.views.ArFoundObjectView;
import com.calnetix.animations.AnimationManager;
import com.calnetix.common.ThemeConstants;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;

/**
 * The AR screen of a hunt. The extra "PAGE" (ThemeConstants.AR_*) names the object searched and
 * the theme region its images and sounds come from. The page's find view is shown first; once the
 * marker is caught the found view follows, and tapping it ends the page: the device page goes on
 * to the main game, every other page returns RESULT_OK to GameMainActivity.
 */
public class GameARActivity extends ARActivity implements MarkerPositionListener, IARViewAction {
	public static final String TAG = "GameARActivity";

	public static final int DIALOG_CLOSE_HUNT = 0;

	private String page;
	private String findSound;
	private String foundSound;
	private boolean objectFound = false;

	private FrameLayout flArPage;
	private View findView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is required: with it missing, page is null and the startsWith tests below
		// throw.
		page = getIntent().getStringExtra(ThemeConstants.PAGE);
		// DrawSurfaceView reports a catch through the base class's listener field, so it is set
		// before the marker can be caught.
		listener = this;
		flArPage = (FrameLayout) findViewById(R.id.flArPage);

		// The sounds follow the kind of object searched.
		if (page.startsWith("ARCollectable")) {
			findSound = ThemeConstants.ITEM_SOUND_FIND_COLLECTABLE;
			foundSound = ThemeConstants.ITEM_SOUND_FOUND_COLLECTABLE;
		} else if (page.startsWith(ThemeConstants.AR_FINISH)) {
			findSound = ThemeConstants.ITEM_SOUND_FIND_FINISH;
			foundSound = ThemeConstants.ITEM_SOUND_FOUND_FINISH;
		} else {
			findSound = ThemeConstants.ITEM_SOUND_FIND_OBJECT;
			foundSound = ThemeConstants.ITEM_SOUND_FOUND_OBJECT;
		}

		setupMarker();
		showFindView();

		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem(page, findSound));
	}

	/**
	 * The marker and its contour come from the page's theme items; where the theme has none,
	 * plain circles are drawn instead, since DrawSurfaceView needs both before its first layout.
	 */
	private void setupMarker() {
		Bitmap marker = ThemeManager.getInstance().getBitmapForItem(page, ThemeConstants.ITEM_OBJECT);
		if (marker == null) {
			// 15 x 15 filled gives a radius of 15 / 2 = 7.5, so the circle fills the bitmap.
			marker = createCircleBitmap(15, 15, true);
		}
		Bitmap contour = ThemeManager.getInstance().getBitmapForItem(page, ThemeConstants.ITEM_CONTENT_OVERLAY);
		if (contour == null) {
			// 90 x 160 ring: min 90 / 3.5 ≈ 25.7, less 1 gives a radius of about 24.7, stroked 2
			// px wide.
			contour = createCircleBitmap(90, 160, false);
		}
		drawSurfaceView.setImageResources(null, marker, contour);

		// An object with several frames is animated.
		ThemeItem objectItem = ThemeManager.getInstance().getThemeItem(page, ThemeConstants.ITEM_OBJECT);
		// A single-frame object is drawn as a still bitmap.
		if (objectItem != null && objectItem.getItemResources().size() > 1) {
			AnimationManager.getInstance().startARAnimation(drawSurfaceView, objectItem);
		}

		Drawable arrow = ThemeManager.getInstance().getImageForRegionAndItemName(page, ThemeConstants.ITEM_DIRECTION_SMALL_ARROW);
		if (arrow != null) {
			compassImgView.setImageDrawable(arrow);
		}
	}

	/**
	 * A circle centred in a width x height bitmap, filled (marker) or as a ring (contour).
	 */
	private Bitmap createCircleBitmap(int width, int height, boolean filled) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float radius = Math.min(width, height) / (filled ? 2f : 3.5f);
		if (filled) {
			paint.setColor(getResources().getColor(R.color.game_ar_marker));
		} else {
			paint.setColor(getResources().getColor(R.color.game_ar_contour));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			radius -= 1;
		}
		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
		return bitmap;
	}

	/**
	 * Shows what is searched on this page; a tap puts it away and leaves the camera view.
	 */
	private void showFindView() {
		// Any page that matches none of these prefixes gets the device find view.
		if (page.startsWith("ARCollectable")) {
			findView = new ArFindCollectableView(this);
		} else if (page.startsWith(ThemeConstants.AR_BATTERY)) {
			findView = new ArFindBatteryView(this);
		} else if (page.startsWith(ThemeConstants.AR_FINISH)) {
			findView = new ArFindFinishView(this);
		} else {
			findView = new ArFindDeviceView(this);
		}
		findView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findObjectInfoReadAction();
			}
		});
		flArPage.addView(findView);
	}

	@Override
	public void onMarkerCaught() {
		// DrawSurfaceView may report the catch on several frames; only the first one counts.
		if (objectFound) {
			return;
		}
		objectFound = true;

		// The find sound is stopped first so it does not keep playing under the found sound.
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound(page, findSound);
		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem(page, foundSound));

		// Also drops the find view if it was never tapped away.
		flArPage.removeAllViews();
		ArFoundObjectView foundView = new ArFoundObjectView(this, page);
		foundView.setDelegate(this);
		flArPage.addView(foundView);
		foundView.showFoundObject();
	}

	/**
	 * Tapping the found object ends the page.
	 */
	@Override
	public void hideAction() {
		// Exact match here, unlike the prefix tests above: only this page opens the game, and any
		// other page returns a result to its caller.
		if (ThemeConstants.AR_FIND_DEVICE.equals(page)) {
			// The device page is started without waiting for a result: it opens the game itself.
			Intent i = new Intent();
			i.setClass(this, GameMainActivity.class);
			startActivity(i);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void findObjectInfoReadAction() {
		flArPage.removeView(findView);
	}

	// The views of this screen call no other actions.
	@Override
	public void showCompassOnFarAwayAction() {
	}

	@Override
	public void openTheChestAction() {
	}

	@Override
	public void moveToNextStepAction() {
	}

	@Override
	public void doAssignementAction() {
	}

	@Override
	public void collectableIntroStoryPresented() {
	}

	@Override
	public void addCoinAction(int coinLocationId) {
	}

	@Override
	public void helpAction() {
	}

	@Override
	public void cancelHelpAction() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks whether to end the hunt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A managed dialog: onCreateDialog builds it on the first press, and later presses
			// show the same instance.
			showDialog(DIALOG_CLOSE_HUNT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_CLOSE_HUNT:
				dialog = getCloseQuestionDialog();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	private AlertDialog getCloseQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.end_game_message));
		builder.setTitle(getResources().getString(R.string.question_title));
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finishTheHunt();
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	/**
	 * A cancelled page ends the hunt in GameMainActivity; before the game has started (device
	 * page) the players go straight home.
	 */
	private void finishTheHunt() {
		if (ThemeConstants.AR_FIND_DEVICE.equals(page)) {
			Intent i = new Intent();
			i.setClass(this, HomeMenuActivity.class);
			// Clearing the task means back from the home menu cannot return to the hunt's screens.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		} else {
			// GameMainActivity takes RESULT_CANCELED as the end of the hunt.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Both sounds are released whichever of them played, and the animation is released even if
		// none was started.
		AnimationManager.getInstance().releaseARAnimation();
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound(page, findSound);
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound(page, foundSound);
		super.onDestroy();
	}
}
