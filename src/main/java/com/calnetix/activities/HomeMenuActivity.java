/*
 * Builds the home menu screen. onCreate takes an optional geo-grid flag and partner theme from the
 * launching intent, or the partner theme manager's default theme when there are no extras, then
 * setupViews wires the create, play, banner, settings, help and share controls. onResume chooses
 * one of three paths: restart the app, jump to the partner player chooser, or show the themed
 * partner popup while the partner theme manager says the user is inside a geo grid and the popup
 * is still due. Two independent asynchronous loads fetch the banner images and share the
 * bannerImageActive and bannerImagePressed fields, so whichever load finishes second builds the
 * combined pressed/active drawable. setupViews runs again on configuration changes and re-binds
 * listeners to the same views.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.activities.indoor.ChooseIndoorOutdoorActivity;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.activities.partnerthemes.PartnerThemePlayerChooserActivity;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

public class HomeMenuActivity extends BaseActivity {
	
	/**
	 * onActivityResult compares against this code to hide the soft keyboard again after returning
	 * from that request.
	 */
	public static final int SHARE_CALNETIX_REQUEST_CODE = 0;
	private static final int DIALOG_CONTINUE_HUNT = 0;
	/**
	 * The only id onCreateDialog turns into a dialog; any other id gets null.
	 */
	private static final int DIALOG_THANK_YOU_FOR_SHARING = 1;
	private static final int MEGA_BOUGHT = 3300;
	
	private ImageView ivCalnetixLogo;
	RelativeLayout rlShareCalnetix;
	Button btnShare;
	ImageButton btnCloseCalnetixShare;
	
	/**
	 * Each load task stores its drawable in the matching field below, so the other task's callback
	 * can tell whether both banner states are ready.
	 */
	private LoadImageTask loadBannerImagePressedTask;
	private Drawable bannerImagePressed;
	private LoadImageTask loadBannerImageActiveTask;
	private Drawable bannerImageActive;
	
	private boolean firstTime;
	/**
	 * Stays false unless the launching intent carries a true "show_geogrid_popup" extra.
	 */
	private boolean showGeoGridPopup = false;

	/**
	 * Decides which branch the create button takes, and which theme's images the partner popup
	 * draws.
	 */
	private Theme partnerTheme = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_menu_activity);
	
		Bundle extras = getIntent().getExtras();
		// If the intent has any extras, the theme comes only from them, so extras without a
		// "partner_theme" entry leave this null instead of falling back to the default theme.
		if(extras != null) {
			showGeoGridPopup = extras.getBoolean("show_geogrid_popup");
			partnerTheme = (Theme) extras.getSerializable("partner_theme");
		} else {
			partnerTheme = PartnerThemeManager.getInstance().getCalnetixTheme();
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlMain);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		firstTime = true;
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (firstTime) {
					firstTime = false;
				}

			}
		});

		// Must run before the share check below, because it assigns rlShareCalnetix, which
		// showShareCalnetixLayout uses.
		setupViews();
		
		// Either flag shows the share panel. Both are cleared first so the panel appears once per
		// trigger, not on every recreation.
		if (SessionDataStoreManager.isClickedOnNotification() || PreferencesManager.getInstance().shouldDisplayShareInGame()){
			SessionDataStoreManager.setClickedOnNotification(false);
			PreferencesManager.getInstance().setShouldDisplayShareInGame(false);
			showShareCalnetixLayout();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The checks run in priority order: offline resume mode wins over the partner-build flag,
		// which wins over the popup, and only the last branch hides the keyboard.
		if (PreferencesManager.getInstance().offlineResumeHuntMode){
			Utils.restartApp(this);
		} else if (PreferencesManager.getInstance().CPBuild){
			Intent i = new Intent();
			i.setClass(this, PartnerThemePlayerChooserActivity.class);
			startActivity(i);
			// Finishing removes the home menu from the back stack, so Back from the chooser does
			// not return here.
			finish();
		} else {
			// Both flags must be set. The popup's close button clears shouldShowPopup, so it stays
			// hidden on later resumes. Done or a cancel leaves it set, so the popup shows again on
			// the next resume.
			if (PartnerThemeManager.getInstance().insideGeoGrid && PartnerThemeManager.getInstance().shouldShowPopup) {
				showPopupDialog(partnerTheme, this);
			}
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	

	private void setupViews() {
		
		
		ImageView btnCreate = (ImageView) findViewById(R.id.btCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The indoor debug flag skips every geo-grid check and goes to the indoor/outdoor
				// chooser instead.
				if (PreferencesManager.getInstance().IndoorDebug) {
					Intent i = new Intent(HomeMenuActivity.this,
							ChooseIndoorOutdoorActivity.class);
					startActivity(i);
				} else {
					if (partnerTheme != null) {
						GPSLocationManager gpsManger = GPSLocationManager
								.getInstance(HomeMenuActivity.this);
						// The warning blocks hunt creation only when the entered grid is exclusive
						// and the user is inside it. Any other case starts a hunt exactly as the
						// no-theme branch does.
						if (gpsManger.enteredGeoGridIsExclusive
								&& PartnerThemeManager.getInstance().insideGeoGrid) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									HomeMenuActivity.this);
							builder.setTitle(R.string.warning)
									.setMessage(R.string.geo_grid_exclusive_message)
									.setCancelable(false)
									.setPositiveButton(R.string.btnOkText,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});
							final AlertDialog alert = builder.create();
							alert.show();
						} else {
							
							//Create a new instance of a hunt.
							NewHuntPreserverManager.getInstance().startNewHunt();
							
							// startNewHunt runs before the intent, so CreateHuntHintStartActivity
							// begins from a fresh hunt.
							Intent i = new Intent();
							i.setClass(HomeMenuActivity.this,
									CreateHuntHintStartActivity.class);
							startActivity(i);
						}
					} else {
						
						//Create a new instance of a hunt.
						NewHuntPreserverManager.getInstance().startNewHunt();
						
						Intent i = new Intent();
						i.setClass(HomeMenuActivity.this,
								CreateHuntHintStartActivity.class);
						startActivity(i);
					}
				}
			}
		});
		
		// Connectivity is checked only when setupViews runs, so the button reflects the network at
		// creation or at the last configuration change. Nothing here enables it again.
		if (!Utils.isNetworkAvailable(HomeMenuActivity.this)) {
			btnCreate.setEnabled(false);
			btnCreate.setImageResource(R.drawable.button_create_disabled);
		}
		
		ImageView btPlayMyHunts = (ImageView) findViewById(R.id.btPlayMyHunts);
		btPlayMyHunts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Storing true in preferences is the only difference from the all-hunts button,
				// which stores false and opens the same MainActivity.
				PreferencesManager.getInstance().setMapFilterMine(true);
				Intent i = new Intent();
				i.setClass(HomeMenuActivity.this, MainActivity.class);
				startActivity(i);

			}
		});

		ImageView btPlayAllHunts = (ImageView) findViewById(R.id.btPlayAllHunts);
		btPlayAllHunts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only the exact translation "1" shows the message dialog instead of opening the
				// map. Any other value, including null, navigates.
				if ("1".equals(TranslationManager.getInstance().getTranslation("SUPERTROOVIESHOWPOPUPMSG"))){
					showCustomDialog(TranslationManager.getInstance().getTranslation("SUPERTROOVIEPOPUPTITLE"),
							TranslationManager.getInstance().getTranslation("SUPERTROOVIEPOPUPDESC"),
							"OK");
				} else {
					PreferencesManager.getInstance().setMapFilterMine(false);
					Intent i = new Intent();
					i.setClass(HomeMenuActivity.this, MainActivity.class);
					startActivity(i);
				}

			}
		});
		
		ImageView btBanner = (ImageView) findViewById(R.id.btBanner);
		final String bannerActiveFileName = TranslationManager.getInstance()
				.getTranslation("HomepageBannerImg");
		String bannerPressedFileName = TranslationManager.getInstance()
				.getTranslation("HomepageBannerImg_pushed");
		final String bannerThemeId = TranslationManager.getInstance()
				.getTranslation("HomepageBannerThemeId");
		// Only the exact value "Y" makes the banner clickable. The image may still be shown when
		// it is not clickable.
		boolean bannerClickable = TranslationManager.getInstance()
				.getTranslation("HomepageBannerClickable").equals("Y");

		btBanner.setClickable(bannerClickable);
		if (bannerClickable) {

			btBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new hunt starts before the theme id is parsed, so it starts even when
					// parsing fails.
					NewHuntPreserverManager.getInstance().startNewHunt();
					Intent i = new Intent();
					try {

						// A theme id that is not a number, such as "abc", throws here. The catch
						// then opens SelectThemeActivity with no "theme_id" extra.
						int themeId = Integer.parseInt(bannerThemeId);
						i.putExtra("theme_id", themeId);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					i.setClass(HomeMenuActivity.this, SelectThemeActivity.class);
					startActivity(i);
				}
			});

		}

		// The banner is shown only when both the active image name and the theme id are non-empty.
		// The pressed image is optional.
		if (bannerActiveFileName != null
				&& !"".equals(bannerActiveFileName)
				&& bannerThemeId != null
				&& !"".equals(bannerThemeId)) {
			// Cleared so that drawables from an earlier setupViews run are not paired with the new
			// loads.
			bannerImageActive = null;
			bannerImagePressed = null;
			// Both loads use the folder Constants.BlobRootUrl + "generic/" + locale + "/" +
			// density + "/". For example, with locale "en" and density "hdpi" the path ends in
			// "generic/en/hdpi/" followed by the file name.
			loadBannerImageActiveTask = new LoadImageTask(new LoadImageTask.ILoadsImage() {
				@Override
				public Context getContext() {
					return MainApplicationClass.getAppContext();
				}

				@Override
				public void onImageLoaded(Drawable image, Object tag) {
					// The tag is btBanner, passed as the last constructor argument, and comes back
					// here once the load finishes.
					if (tag != null && tag instanceof ImageView) {
						ImageView imageView = (ImageView) tag;
						bannerImageActive = image;
						// If the pressed image arrived first, both states are combined now.
						// Otherwise the plain active image is shown until the pressed one arrives.
						if (bannerImagePressed != null) {
							imageView
									.setImageDrawable(Utils
											.createStateListDrawableActivePressed(
													bannerImageActive,
													bannerImagePressed));
						} else {
							imageView.setImageDrawable(image);
						}
					}
				}

			}, "generic", Constants.BlobRootUrl + "generic/"
					+ Utils.getInternationalLocale() + "/"
					+ Constants.displayDencitySize + "/", bannerActiveFileName,
					btBanner);
			loadBannerImageActiveTask.execute();

			// A missing pressed image leaves the plain active image on the banner.
			if (bannerPressedFileName != null
					&& !"".equals(bannerPressedFileName)) {
				loadBannerImagePressedTask = new LoadImageTask(new LoadImageTask.ILoadsImage() {
					@Override
					public Context getContext() {
						return MainApplicationClass.getAppContext();
					}

					@Override
					public void onImageLoaded(Drawable image, Object tag) {
						if (tag != null && tag instanceof ImageView) {
							ImageView imageView = (ImageView) tag;
							bannerImagePressed = image;
							// The pressed image alone is never displayed. It is applied only once
							// the active image exists, in whichever callback runs second.
							if (bannerImageActive != null) {
								imageView
										.setImageDrawable(Utils
												.createStateListDrawableActivePressed(
														bannerImageActive,
														bannerImagePressed));
							}
						}

					}

				}, "generic", Constants.BlobRootUrl + "generic/"
						+ Utils.getInternationalLocale() + "/"
						+ Constants.displayDencitySize + "/",
						bannerPressedFileName, btBanner);
				loadBannerImagePressedTask.execute();
			}
		} else {
			btBanner.setVisibility(View.GONE);
		}

		// With no network the banner is hidden even if loads were started above, so their results
		// land on a view that is gone.
		if (!Utils.isNetworkAvailable(HomeMenuActivity.this)) {
			btBanner.setVisibility(View.GONE);
		}
		
		ImageView btSettings = (ImageView) findViewById(R.id.btnSettings);
		btSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(HomeMenuActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		});

		ImageView btHelp = (ImageView) findViewById(R.id.btnHelp);
		btHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(HomeMenuActivity.this, HelpActivity.class);
				startActivity(i);
			}
		});

		ivCalnetixLogo = (ImageView) findViewById(R.id.ivCalnetixLogo);
		rlShareCalnetix = (RelativeLayout) findViewById(R.id.rlShareCalnetix);

		/*
		 * Capture touch events not consumed by buttons
		 */
		rlShareCalnetix.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning true consumes each touch that reaches the panel, so the menu buttons
				// underneath do not react while it is visible.
				return true;
			}
		});

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setText(TranslationManager.getInstance().getTranslation(
				"ShareTitle"));
		btnShare.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing does not hide the panel. It is hidden by the close button or by the
				// thank-you dialog's button.
				Utils.shareCalnetix(HomeMenuActivity.this);
			}
		});

		btnCloseCalnetixShare = (ImageButton) findViewById(R.id.btnShareCalnetixClose);
		btnCloseCalnetixShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only hides the panel. It does not record a share, unlike the thank-you
				// dialog's button.
				rlShareCalnetix.setVisibility(View.GONE);
			}
		});

		TextView tvShareTitle = (TextView) findViewById(R.id.tvShareCalnetixTitle);
		tvShareTitle.setText(Utils.unescape(TranslationManager.getInstance()
				.getTranslation("ShareCalnetixAndroidTitle")));
		tvShareTitle.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		TextView tvShareDescription = (TextView) findViewById(R.id.tvShareCalnetixDescription);
		tvShareDescription.setText(Utils.unescape(TranslationManager
				.getInstance().getTranslation("ShareCalnetixAndroidMessage")));
		tvShareDescription.setTypeface(FontManager.getInstance(this)
				.getLunchboxNormal());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the base class call above.
		if (requestCode == SHARE_CALNETIX_REQUEST_CODE) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only DIALOG_THANK_YOU_FOR_SHARING builds a dialog. Every other id returns null.
		switch (id) {
		case DIALOG_THANK_YOU_FOR_SHARING:
			dialog = getThankYouForSharingCalnetixDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Message, title and button text come from translations and are unescaped before display.
	 */
	private AlertDialog getThankYouForSharingCalnetixDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Utils.unescape(TranslationManager
				.getInstance()
				.getTranslation(
						"CalnetixSharedAndroidMessage")));
		builder.setTitle(Utils.unescape(TranslationManager
				.getInstance().getTranslation("ThankYouAndroidTitle")));
		builder.setPositiveButton(Utils.unescape(TranslationManager
				.getInstance().getTranslation("DoneButtonTitle")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						// The preference is recorded before the dialog closes, then the share
						// panel is hidden so it does not stay over the menu.
						PreferencesManager.getInstance()
								.setAlreadySharedCalnetix(true);
						dialog.cancel();
						rlShareCalnetix.setVisibility(View.GONE);
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Depends on setupViews having assigned rlShareCalnetix. Before that the field is null.
	 */
	private void showShareCalnetixLayout() {
		rlShareCalnetix.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The dialog cannot be dismissed by Back or an outside tap. It closes only through its X
	 * button, which cancels it, or its OK button, which dismisses it.
	 */
	private void showCustomDialog(String Title, String Description, String ButtonText) {
		final Dialog dialog = new Dialog(this);

		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_layout);

		TextView tvTitle = (TextView) dialog
				.findViewById(R.id.tvCustomDialogTitle);
		tvTitle.setText(Title);
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		TextView tvDescription = (TextView) dialog
				.findViewById(R.id.tvCustomDialogDescription);
		tvDescription.setText(Description);
		tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

		Button btnX = (Button) dialog.findViewById(R.id.btnCustomDialogClose);
		btnX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		// This lookup runs on the dialog, so it finds the dialog layout's button with this id, not
		// the activity's share button.
		Button btnOK = (Button) dialog.findViewById(R.id.btnShare);
		btnOK.setText(ButtonText);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * The partnerTheme parameter hides the field of the same name. Every image and style is looked
	 * up in the theme's "Home" region by item name.
	 */
	private void showPopupDialog(final Theme partnerTheme, final Context context){
		final Dialog dialog = new Dialog(context, R.style.AlertDialogCustom);
		dialog.setContentView(R.layout.partner_popup_dialog);
		
		//Bg
		View vg = (View) dialog.findViewById(R.id.partner_popup_layout);
		BitmapDrawable bgImg  = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "Background");
		vg.setBackgroundDrawable(bgImg);
			
		//Title
		TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
		ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Title");
		// When the theme has no title item, the title view keeps its layout defaults and no text
		// is set from resources.
		if (titleItem != null){
			TextStyle ts = titleItem.getTextStyle();
			if (ts.getFont() != null){
				FontManager.setFontStyle(titleTextView, ts.getFont());
			}
	
			if (ts.getSize() != null){
				// The theme supplies the size as a string. It is parsed to a float and applied in
				// scaled pixels, so "18" gives 18sp.
				titleTextView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			
			if (ts.getColor() != null){
				// The theme's color string is first normalised to hex by the helper, because
				// Color.parseColor accepts only its own hex or named forms.
				titleTextView.setTextColor (Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			
			titleTextView.setText(getResources().getString(R.string.Theme2HomeTitle));
		}
				
		//Logo
		ImageView logoImageView = (ImageView) dialog.findViewById(R.id.logoImgView);
		BitmapDrawable img = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "Image");
		logoImageView.setImageDrawable(img);
		
		
		//Description
		TextView descTextView = (TextView) dialog.findViewById(R.id.descTextView);		
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Description");
		// Styled like the title. Each style attribute that is null keeps the layout's value.
		if (descItem != null){
			TextStyle ts = descItem.getTextStyle();
			if (ts.getFont() != null){
				FontManager.setFontStyle(descTextView, ts.getFont());
			}
	
			if (ts.getSize() != null){
				descTextView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			
			if (ts.getColor() != null){
				descTextView.setTextColor (Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
		
			descTextView.setText(getResources().getString(R.string.Theme2HomeDescription));
		}
		
				
		//Exit Button
		BitmapDrawable closePressed  = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitPushed");
		BitmapDrawable closeNormal  = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitActive");
		ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.closeBtn);
		// A StateListDrawable uses the first state set that matches, so pressed must come before
		// focused, and the empty set goes last as the catch-all normal image.
		StateListDrawable states = new StateListDrawable();
		
		states.addState(new int[] {android.R.attr.state_pressed}, closePressed );
		states.addState(new int[] {android.R.attr.state_focused}, closeNormal );
		states.addState(new int[] { }, closeNormal);
		closeBtn.setBackgroundDrawable(states);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the manager's flag is what keeps onResume from showing the popup again.
				PartnerThemeManager.getInstance().shouldShowPopup = false;
				dialog.dismiss();
			}
		});
		
		//Continue Button
		BitmapDrawable donePressed  = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDonePushed");
		BitmapDrawable doneNormal  = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDoneActive");
		ImageButton doneBtn = (ImageButton) dialog.findViewById(R.id.doneBtn);
		StateListDrawable conStates = new StateListDrawable();
		// Same state order as the close button: pressed, then focused, then the empty catch-all.
		conStates.addState(new int[] {android.R.attr.state_pressed}, donePressed );
		conStates.addState(new int[] {android.R.attr.state_focused}, doneNormal );
		conStates.addState(new int[] { }, doneNormal);
		doneBtn.setBackgroundDrawable(conStates);
		
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the lookup, so it is gone whether or not a hunt is
				// found.
				dialog.dismiss();
				// find the item
				TreasureHunt hunt = SessionDataStoreManager.getOnePartnerHunt();
				// With no partner hunt stored in the session, only a toast is shown and the user
				// stays on the home menu.
				if (hunt == null){
					Toast.makeText(HomeMenuActivity.this, "No partner hunts found.", Toast.LENGTH_LONG).show();
				} else {

					Bundle infoBundle = new Bundle();
					// The detail screen receives the manager's default theme, not the theme drawn
					// in this popup, along with the selected hunt.
					infoBundle.putSerializable("partner_theme", PartnerThemeManager.getInstance().getCalnetixTheme());
					infoBundle.putSerializable("hunt", hunt);
					
					Intent i = new Intent();
					i.setClass(HomeMenuActivity.this, PartnerHuntDetailActivity.class);
					i.putExtras(infoBundle);
					startActivity(i);
					
				}
		      	
			}
		});
	
	// Cancelling does nothing extra. Unlike the close button, it leaves shouldShowPopup set, so
	// the popup returns on the next resume.
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			}
	});
		
	dialog.show();
	}
	
}
