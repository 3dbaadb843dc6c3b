/*
 * Shows the details of one treasure hunt, picked by the "huntId" extra, and routes the user to
 * play, continue, download or update its theme, edit, unfold, buy, share or delete it. onCreate
 * resolves the hunt and works out whether its content counts as bought, then setupViews binds
 * every view, picks the starting button visibility from the hunt type, the owner and the theme
 * state on disk, and wires all click handlers. onResume then calls updateButtons, which adjusts
 * that visibility for the bought flag and the theme version. Child screens return through
 * onActivityResult, keyed by the request codes declared here. Sharing a large hunt costs one
 * stored mega credit, and the buy-megas and voucher overlays are the ways to add credits.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.Theme;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureHunt;
import com.calnetix.activities.fragments.HuntsMapFragment;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.DeleteHuntManager;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.ShareHuntManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.managers.WaitingActivityManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.BuyMegasManager;
import com.calnetix.utility.DialogFactory;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBuyMegasListener so that BuyMegasManager, created in showBuyMegasOverlay, and the
 * voucher flow can both report added credits through onBuyMegasSuccess.
 */
public class HuntDetailActivity extends BaseActivity implements IBuyMegasListener {

	
	// ----------- FIELDS
	private static String TAG = "HuntDetailActivity";
	/**
	 * Request code for EditHuntActivity; its result is matched against
	 * HuntsMapFragment.HUNT_DELETED_CODE or HUNT_EDITED_CODE in onActivityResult.
	 */
	public static final int CUSTOMIZE_HUNT_REQUEST_CODE = 1;
	/**
	 * Request code for ThemeDownloadActivity. On RESULT_OK, non-null result data carries an
	 * "error" extra, and null data means the download finished.
	 */
	public static final int THEME_DOWNLOAD_REQUEST	= 5121;

					
	// ---------- ID'S FOR DIALOGS
	private static final int DIALOG_DELETE = 0;

	/**
	 * Request code for the WaitingActivity started by the delete dialog while the server delete
	 * runs.
	 */
	public static final int HUNT_DELETE_REQUEST  = 3234;
	
					
	/**
	 * All of these view fields are bound again each time setupViews runs, including after a
	 * configuration change.
	 */
	private Button 		btnPlay, btnCustomize, btnShare;
	private ImageButton btnContinue;
	private ImageButton btnClose;
	private ImageButton btnDownload;
	private ImageButton btnUnfold;
	private ImageButton viewButton;
    
	private TextView tvTitle, tvDescription, tvLength;
	private ImageView  ivBasicCount, ivTimedCount, ivPhotoCount, ivQuestionCount;
	
														 
	
	/**
	 * Buy button for hunts of type HUNT_TYPE_SUPER_CALNETIX. updateButtons shows it only while
	 * tempIsSuperBoughtVariable is false.
	 */
	private Button btnHuntDetailBuy = null;
	
	// the real treasure hunt we are working with
	private TreasureHunt huntObj;

	private RelativeLayout rlBuyOverlay;
	private RelativeLayout rlBoughtOverlay;
	
	private ShareHuntManager shareHuntManager;

	private BuyMegasManager buyMegasManager;


	
	/**
	 * True when the hunt's payment type is 1, when the store key for store type 2 is purchased, or
	 * when an ST coupon is available. It is set again after a successful purchase and decides buy
	 * versus continue in updateButtons.
	 */
	private boolean tempIsSuperBoughtVariable = false;
	

	
	/**
	 * Stays empty unless the hunt has a non-blank store key for store type 2. It is formatted into
	 * the buy button label by setupViews.
	 */
	private String superPrice = "";
	/**
	 * Read from the "sharedHunt" intent extra. When set, the close button opens HomeMenuActivity
	 * in a fresh task instead of just returning.
	 */
	private boolean sharedHunt; 
	
	
	/**
	 * Calling finish() inside onCreate sends the activity straight to onDestroy without onStart or
	 * onResume, so updateButtons never runs against a null huntObj.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.hunt_detail_activity);
		String id = getIntent().getExtras().getString("huntId");
		sharedHunt = getIntent().getExtras().getBoolean("sharedHunt");
		// The id is looked up only among playable hunts held by SessionDataStoreManager. A hunt
		// missing from that store ends the screen below.
		huntObj = SessionDataStoreManager.getPlayableHuntWithId(id);
		
		if (huntObj == null)
		{
			// some error here
			Log.e(TAG, String.format("Hunt with ID='%s' could not be found", id));
			Toast.makeText(this, "Error while fetching data. Please, try again.", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			// The hunt is registered as the current game before any view is set up, so
			// GamePlayersChooserActivity and the other screens reached by the id extras can find
			// it.
			CurrentGameManager.getInstance().setCurrentGameHunt(huntObj);
			StoreInfo storeInfo = huntObj.getStoreInfoForStoreType(2);
			// Payment type 1 is treated as already bought, with no store lookup. In that case
			// superPrice stays empty.
			if (huntObj.getPaymentType() == 1)
			{
				this.tempIsSuperBoughtVariable = true;
			}
			else
			{
				
					// A store key made only of spaces counts as absent, so the hunt can then be
					// unlocked only by an ST coupon.
					if(storeInfo != null && storeInfo.getStoreKey().trim().length() > 0)
					{				
						tempIsSuperBoughtVariable = (PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey()) || PreferencesManager.getInstance().isSTCouponAvailable());
						superPrice = PurchasesManager.getInstance().getStorePrice(storeInfo.getStoreKey());
					}
					else					
					{
						tempIsSuperBoughtVariable = PreferencesManager.getInstance().isSTCouponAvailable();
					}
			}			

			// Created before setupViews because the share click handler checks this manager before
			// sharing.
			shareHuntManager = new ShareHuntManager(this);
			
			this.setupViews();
			Log.d("PHOTOS", "Theme id: " + huntObj.getThemeId() + " is available: "+tempIsSuperBoughtVariable);
		}
	}
	

	/**
	 * The layout is not inflated again here. setupViews just binds the existing views once more
	 * and replaces their listeners.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	/**
	 * Fills the screen from huntObj and sets up every listener. Visibility is decided in two
	 * passes: first a three-way branch on hunt type and owner, then an override for the creator
	 * further down. updateButtons refines the result later in onResume. Because the overlays are
	 * hidden near the end, calling this again closes any open overlay.
	 */
	private void setupViews()
	{
		this.btnClose = (ImageButton) findViewById(R.id.btnHuntDetailClose);
		this.btnContinue = (ImageButton) findViewById(R.id.btHuntDetailContinue);
		this.btnDownload = (ImageButton) findViewById(R.id.downloadBtn);
		this.viewButton = (ImageButton) findViewById(R.id.viewBtn);
		this.btnUnfold = (ImageButton) findViewById(R.id.btUnfold);
		this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.tvDescription = (TextView) findViewById(R.id.tvText1);
		this.tvLength = (TextView) findViewById(R.id.tvLengthInfo);
		this.ivBasicCount = (ImageView) findViewById(R.id.ivDoeIconCount);
		this.ivTimedCount = (ImageView) findViewById(R.id.ivTimeIconCount);
		this.ivPhotoCount = (ImageView) findViewById(R.id.ivPhotoIconCount);
		this.ivQuestionCount = (ImageView) findViewById(R.id.ivQuestionIconCount);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnCustomize = (Button)findViewById(R.id.btnCustomize);
		btnPlay = (Button)findViewById(R.id.btnPlay);		
		
		
		//new views
		btnHuntDetailBuy = (Button)findViewById(R.id.btHuntDetailBuy);
		
		String username = PreferencesManager.getInstance().getUsername();
		String themeName = "";
		String themeDescription = ""; 
		// The three branches are: super hunts, hunts by another user (the name comparison ignores
		// case) and the user's own hunts. Each branch shows either continue or download depending
		// on whether the theme is valid or its full data is already downloaded.
		if (huntObj.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)
		{
			tvTitle.setText(R.string.super_calnetix);

			// Descriptions come from translation keys built from the theme id; for example, theme
			// id 12 reads "Theme12Description".
			themeDescription = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Description");
			tvDescription.setText(themeDescription);
			
			// The order of checks is: a valid theme first, then the full theme parsed from the
			// JSON and whether it is downloaded. If no full theme can be read, download is
			// offered.
			if (ThemeManager.getInstance().hasValidTheme(huntObj.getThemeId()))
			{
				//continue available
				btnContinue.setVisibility(View.VISIBLE);
			}
			else
			{
				//download available
				Theme fullTheme = ThemesDownloadManager.getInstance().getFullThemeFromJson(huntObj.getThemeId());
				if (fullTheme != null)
				{
					if (ThemeManager.getInstance().hasThemeDownloaded(fullTheme))
					{
						//continue as plan is already downloaded.
						btnContinue.setVisibility(View.VISIBLE);
					}
					else
					{
						btnDownload.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					btnDownload.setVisibility(View.VISIBLE);
				}
			}
			
		}
		else if (!huntObj.getCreator().equalsIgnoreCase(username))
		{
			btnCustomize.setVisibility(View.INVISIBLE);	
			btnPlay.setVisibility(View.INVISIBLE);
			
			themeName = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Name");
			themeDescription = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Description");
			

			
			tvTitle.setText(themeName);
			tvDescription.setText(themeDescription);
			
			// When the theme id is unknown to ThemesDownloadManager, this branch leaves continue
			// and download as they already were.
			Theme theme = ThemesDownloadManager.getInstance().getThemeWithId(huntObj.getThemeId());
			if (theme != null)
			{
				if (ThemeManager.getInstance().hasValidTheme(theme.getId()))
				{
					//continue available
					btnContinue.setVisibility(View.VISIBLE);
					btnDownload.setVisibility(View.INVISIBLE);
				}
				else
				{
					//check if full theme exists
					Theme fullTheme = ThemesDownloadManager.getInstance().getFullThemeFromJson(theme.getId());
					if (fullTheme != null)
					{
						if (ThemeManager.getInstance().hasThemeDownloaded(fullTheme))
						{
							//continue available!
							btnContinue.setVisibility(View.VISIBLE);
							btnDownload.setVisibility(View.INVISIBLE);
						}
						else
						{
							// continue not available
							btnContinue.setVisibility(View.INVISIBLE);
						// download available					
						btnDownload.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// continue not available
						btnContinue.setVisibility(View.INVISIBLE);
					// download available					
					btnDownload.setVisibility(View.VISIBLE);
					}
				}
			}		
		}
		else
		{
			themeName = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Name");
			themeDescription = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Description");
					
			tvTitle.setText(themeName);
			tvDescription.setText(themeDescription);
						
			Theme theme = ThemesDownloadManager.getInstance().getThemeWithId(huntObj.getThemeId());
			
			// For the user's own hunts, a missing theme triggers one full reload of theme data and
			// a second lookup before giving up.
			if (theme == null)
			{
				ThemesDownloadManager.getInstance().reloadAllThemesData();
				theme = ThemesDownloadManager.getInstance().getThemeWithId(huntObj.getThemeId());			}
			if (theme != null)
			{
				if (ThemeManager.getInstance().hasValidTheme(theme.getId()))
				{
					//continue available
					btnContinue.setVisibility(View.VISIBLE);
					btnDownload.setVisibility(View.INVISIBLE);
				}
				else
				{
					//check if full theme exists
					Theme fullTheme = ThemesDownloadManager.getInstance().getFullThemeFromJson(theme.getId());
					if (fullTheme != null)
					{
						if (ThemeManager.getInstance().hasThemeDownloaded(fullTheme))
						{
							//continue available!
							btnContinue.setVisibility(View.VISIBLE);
							btnDownload.setVisibility(View.INVISIBLE);
						}
						else
						{
						// download available					
						btnDownload.setVisibility(View.VISIBLE);
						}
					}
					else
					{
					// download available					
					btnDownload.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// The screen closes when the theme is still unknown, but the rest of setupViews
				// still runs on this pass.
				Toast.makeText(this, "Theme data not found.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	
		
		// Captured so the anonymous listeners below can pass this activity as an Intent context.
		final HuntDetailActivity activity = this;

		btnDownload.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The download is never started offline; ErrorManager shows its no-network
				// handling and the click stops there.
				if(!Utils.isNetworkAvailable(HuntDetailActivity.this)){
					ErrorManager.getInstance(HuntDetailActivity.this).handleNoNetworkError(false);
					return;
				}
				Intent i = new Intent();
				i.setClass(activity, ThemeDownloadActivity.class);
				i.putExtra("theme_id", huntObj.getThemeId());
				startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
			}
		});
		
		viewButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("theme_id", huntObj.getThemeId());
				i.setClass(HuntDetailActivity.this, SelectThemeActivity.class);
				startActivity(i);
				// This activity finishes as soon as SelectThemeActivity starts, so going back from
				// there does not return to this screen.
				finish();
			}
		});
		
		// Estimated hours are the length in metres divided by 5000, plus one twelfth of an hour
		// for each assignment. For example, 2500 m with 6 assignments gives 0.5 + 0.5 = 1.0 hour.
		float timeNeededInHours =  huntObj.getLenghtInM() / (float)(5000.0f) + huntObj.getAssignments().size() * 1 / 12.0f; 
	

		// The distance shown is the length in kilometres, so 2500 m prints as 2.5, followed by the
		// assignment count.
		tvLength.setText(String.format(getString(R.string.overviewHuntLength), timeNeededInHours, huntObj.getLenghtInM()/(float)1000.0f, huntObj.getAssignments().size()));
				
		int basicCount = 0;
		int timedCount = 0;
		int photoCount = 0;
		int questionCount = 0;
		
		// Counts are kept only for assignment types 0, 1, 2 and 4, which map to basic, photo,
		// question and timed. Any other type is left out of all four icons.
		for (TreasureAssignment ta : huntObj.getAssignments())
		{
			switch (ta.getType())
			{
				case 0:
					basicCount++;
					break;
				case 1:
					photoCount++;
					break;
				case 2:
					questionCount++;
					break;
				case 4:
					timedCount++;
					break;						
			}
		}
		
		this.setAssignmentIcons(basicCount, timedCount, photoCount, questionCount);		
		
		// Close finishes this screen either way. For a shared hunt it first opens
		// HomeMenuActivity, and the NEW_TASK and CLEAR_TASK flags drop the existing back stack.
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sharedHunt){
					Intent i = new Intent(HuntDetailActivity.this, HomeMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);					
				}
				finish();
			}
		});
		
		// The creator override runs after the three-way branch: edit and play are shown, and
		// download, unfold, continue and buy are hidden. This comparison is case-sensitive.
		if (PreferencesManager.getInstance().getUsername().equals(huntObj.getCreator())) {
			btnCustomize.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnDownload.setVisibility(View.INVISIBLE);
			btnUnfold.setVisibility(View.INVISIBLE);
			btnContinue.setVisibility(View.INVISIBLE);
			btnHuntDetailBuy.setVisibility(View.INVISIBLE);
		}
		btnCustomize.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnCustomize.setText(TranslationManager.getInstance().getTranslation("EditButtonTitle").toUpperCase());
		btnCustomize.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(HuntDetailActivity.this, EditHuntActivity.class);
				// The whole hunt object is passed as an extra, and EditHuntActivity reports a
				// deletion or an edit through the CUSTOMIZE_HUNT_REQUEST_CODE result.
				i.putExtra("hunt", huntObj);
				startActivityForResult(i, HuntDetailActivity.CUSTOMIZE_HUNT_REQUEST_CODE);
			}
		});
		
		btnPlay.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnPlay.setText(TranslationManager.getInstance().getTranslation("PlayButtonTitle").toUpperCase());
		
		// Play, continue and buy share the PREPARE_THIS_ACTIVITY_FOR_KILL request code.
		// onActivityResult tells them apart only by the "purchase_successful" extra.
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.putExtra("BundleParamTreasureHuntIdName", huntObj.getHuntId());
				i.setClass(HuntDetailActivity.this, GamePlayersChooserActivity.class);
				startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
			}
		});

		
		btnContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("BundleParamTreasureHuntIdName", huntObj.getHuntId());
				i.setClass(HuntDetailActivity.this, GamePlayersChooserActivity.class);
				startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
			}
		});
		
		btnUnfold.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("hunt", huntObj);
				i.setClass(HuntDetailActivity.this, HuntUnfoldedActivity.class);
				startActivity(i);
			}
			
		});
		
		// If the price was never looked up, superPrice is empty and the label is formatted with an
		// empty price.
		btnHuntDetailBuy.setText( String.format(getString(R.string.buyThemeButtonTitle), superPrice));
		
		btnHuntDetailBuy.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("BundleParamTreasureHuntIdName", huntObj.getHuntId());
				i.setClass(activity, BuySuperActivity.class);
				startActivityForResult( i, PREPARE_THIS_ACTIVITY_FOR_KILL);
			}
			
		});
		btnHuntDetailBuy.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		
		String shareTitle = TranslationManager.getInstance().getTranslation("ShareTitle");
		TextView tvShareTitle = (TextView) findViewById(R.id.tvShareTitle);
		tvShareTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvShareTitle.setText(shareTitle);
		btnShare.setText(shareTitle);
		tvShareTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// Decides whether sharing costs a mega credit, then either asks to spend one, offers to
		// buy credits, or shares straight away.
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A hunt is mega when its description is "mega", ignoring case, or when the
				// description is present, is not "mini" and the length is over 750 m. For example,
				// a blank description with 1000 m is mega, while "mini" with 5000 m is not. A null
				// description is never mega.
				boolean isMega = false;
				if (huntObj.getDescription() != null && huntObj.getDescription().equalsIgnoreCase("mega")) {
					isMega = true;
				} else if (huntObj.getDescription() != null && !huntObj.getDescription().equalsIgnoreCase("mini") && huntObj.getLenghtInM() > 750) {
					isMega = true;
				}
				// Sharing is free for theme id 7 and whenever the "FREESHARE_ENABLED" translation
				// equals "1". Otherwise the stored credit count decides which dialog opens.
				if (huntObj.getThemeId() != 7 && isMega && !"1".equals(TranslationManager.getInstance().getTranslation("FREESHARE_ENABLED"))) {
					if (PreferencesManager.getInstance().getNumberOfMegaHunts() > 0) {
						showSpendMegaToShareDialog();
					} else {
						showBuyMegaToShareDialog();
					}
				} else {
					// share it like it is not a mega
					shareHunt();
				}
				
			}
		});
		btnShare.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		// Only the creator sees the share row. For everyone else the assignments block is moved to
		// sit at the bottom of ivFrame instead of above the hidden share row.
		if (!PreferencesManager.getInstance().getUsername().equals(huntObj.getCreator())) {
			LinearLayout llShare = (LinearLayout)findViewById(R.id.llShare);
			llShare.setVisibility(View.GONE);
			
			LinearLayout llAssignments = (LinearLayout)findViewById(R.id.llAssignments);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llAssignments.getLayoutParams();
			// Passing 0 as the anchor clears the ABOVE rule, so only ALIGN_BOTTOM positions the
			// block.
			params.addRule(RelativeLayout.ABOVE, 0);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivFrame);
			llAssignments.setLayoutParams(params);			
			llAssignments.getRootView().invalidate();
		}
		else
		{
			LinearLayout llShare = (LinearLayout)findViewById(R.id.llShare);
			llShare.setVisibility(View.VISIBLE);
		}
		
		//buy mega pack overlay
		rlBuyOverlay = (RelativeLayout)findViewById(R.id.rlBuyOverlay);
		
		// Widgets of the buy-megas overlay. The overlay starts hidden and is shown only by
		// showBuyMegasOverlay.
		TextView tvBuyPackTitle = (TextView)findViewById(R.id.tvBuyPackTitle);
		TextView tvBuyPackDescription = (TextView)findViewById(R.id.tvBuyPackDescription);
		TextView tvCounter1 = (TextView)findViewById(R.id.tvCounter1);
		TextView tvCounter2 = (TextView)findViewById(R.id.tvCounter2);
		TextView tvCounter3 = (TextView)findViewById(R.id.tvCounter3);
		TextView tvCounter4 = (TextView)findViewById(R.id.tvCounter4);
		TextView tvCounter1Text = (TextView)findViewById(R.id.tvCounter1Text);
		TextView tvCounter2Text = (TextView)findViewById(R.id.tvCounter2Text);
		TextView tvCounter3Text = (TextView)findViewById(R.id.tvCounter3Text);
		TextView tvCounter4Text = (TextView)findViewById(R.id.tvCounter4Text);
		final ResponsiveButton btnBuyPack1 = (ResponsiveButton)findViewById(R.id.btnBuyPack1);
		final ResponsiveButton btnBuyPack2 = (ResponsiveButton)findViewById(R.id.btnBuyPack2);
		final ResponsiveButton btnBuyPack3 = (ResponsiveButton)findViewById(R.id.btnBuyPack3);
		final ResponsiveButton btnBuyPack4 = (ResponsiveButton)findViewById(R.id.btnBuyPack4);
		
		ImageView ivCloseOverlay = (ImageView) findViewById(R.id.ivCloseOverlay);

		
		tvBuyPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		tvBuyPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		tvCounter1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter1Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter2Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter3Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter4Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBuyPack1.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack1"));
		btnBuyPack2.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack2"));
		btnBuyPack3.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack3"));
		btnBuyPack4.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack4"));
		
		tvBuyPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBuyPackDescription.setText(TranslationManager.getInstance().getTranslation("BuyMegaDescription"));
		tvCounter1Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack1"));
		tvCounter2Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack2"));
		tvCounter3Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack3"));
		tvCounter4Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack4"));


		
		// Packs 1 to 3 rely on buyMegasManager, which is created only in showBuyMegasOverlay. That
		// method is also the only place that makes this overlay visible, so the manager exists by
		// the time these buttons can be tapped.
		btnBuyPack1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega1Credit();
			}
		});
		
		btnBuyPack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega3Credits();
			}
		});
		
		btnBuyPack3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega10Credits();
			}
		});	
		
		// Pack 4 opens the URL from the "BuyMegaPack4URL" translation in any app that handles
		// ACTION_VIEW. A failure to start that activity is caught and reported with a toast.
		btnBuyPack4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String url = TranslationManager.getInstance().getTranslation("BuyMegaPack4URL"); 
				 try {
					 	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					 	startActivity(intent);
				  	  }
					 catch (Exception e)
					 {
						 Toast.makeText(HuntDetailActivity.this, "Url not found.", Toast.LENGTH_LONG).show(); 
					 }
			}
		});	
		
		// The pack 4 row is removed from the layout when its URL translation is the empty string.
		RelativeLayout rlBuy4 = (RelativeLayout)findViewById(R.id.rlBuy4);
		if ("".equals(TranslationManager.getInstance().getTranslation("BuyMegaPack4URL"))) {
			rlBuy4.setVisibility(View.GONE);
		}
		
		ivCloseOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlBuyOverlay.setVisibility(View.GONE);				
			}
		});
		
		rlBuyOverlay.setVisibility(View.GONE);
		
		final TextView tvVoucherCodeStatus = ((TextView)findViewById(R.id.tvVoucherCodeStatus));
		tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
		final ImageView ivVoucherCodeBckg = ((ImageView)findViewById(R.id.ivVoucherCode));
		final EditText etVoucherCode = ((EditText)findViewById(R.id.etVoucherCode));
		etVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		final Button btnVoucherCode = ((Button)findViewById(R.id.btnVoucherCode));
		btnVoucherCode.setText(TranslationManager.getInstance().getTranslation("GOTitle"));
		btnVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// Redeems a voucher code for mega credits through UseCouponManager. The button is disabled
		// while the request runs so that repeated taps cannot send the code twice, and every
		// callback enables it again.
		btnVoucherCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnVoucherCode.setEnabled(false);
				UseCouponManager codeManager = new UseCouponManager(new UseCouponManager.IUsedCoupon() {
					
					@Override
					public void onUseCouponCallSuccess(JSONObject response) {
						btnVoucherCode.setEnabled(true);
						// A null response only enables the button again and leaves the status text
						// as it was.
						if (response != null) {
							try {
								// Credits from STANDARDRESPONSE.MegaCredits are added to the
								// stored count; for example, 2 stored plus 3 redeemed gives 5.
								// onBuyMegasSuccess then swaps the buy overlay for the bought
								// overlay.
								int credits = response.getJSONObject("STANDARDRESPONSE").getInt("MegaCredits");
								PreferencesManager.getInstance().setNumberOfMegaHunts((PreferencesManager.getInstance().getNumberOfMegaHunts() + credits));
								onBuyMegasSuccess();
							} catch (JSONException e) {
								e.printStackTrace();
								tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
								tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
							}
						}
					}

					@Override
					public void onUseCouponCallNotSuccess(long errorID, String errorMessage) {
						btnVoucherCode.setEnabled(true);
						// Error id 1 shows the incorrect-code message and error id 3 shows the
						// already-used message, both with a red input bar. Any other id shows the
						// generic error message with a grey bar. The status text turns red in all
						// cases.
						if (errorID == 1) {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
							etVoucherCode.setTextColor(getResources().getColor(R.color.red));
						} else if (errorID == 3) {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeAlreadyUsedMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
							etVoucherCode.setTextColor(getResources().getColor(R.color.red));
						} else {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
							etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
						}
						tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));						
					}
					
					@Override
					public void onUseCouponCallCancel() {
						btnVoucherCode.setEnabled(true);
						tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
						tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
						ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
						etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
					}
				});
				// The code is sent exactly as typed, without trimming, as a coupon of type
				// PayingMegaHunts.
				Coupon codeToUse = new Coupon(etVoucherCode.getText().toString(), Coupon.CouponType.PayingMegaHunts);
				codeManager.processRequest(codeToUse);

			}
		});
		
		// Both voucher containers are hidden here. The voucher button above is wired, but its row
		// starts out not visible.
		RelativeLayout rlVoucherStatus = (RelativeLayout)findViewById(R.id.rlVoucherStatus);
		rlVoucherStatus.setVisibility(View.GONE);
		
		RelativeLayout rlVoucher = (RelativeLayout)findViewById(R.id.rlVoucher);
		rlVoucher.setVisibility(View.GONE);
		
		
		//buy mega pack bought overlay
		rlBoughtOverlay = (RelativeLayout)findViewById(R.id.rlBoughtOverlay);
		
		// Widgets of the confirmation overlay shown by onBuyMegasSuccess. OK only hides it again.
		TextView tvBoughtPackTitle = (TextView)findViewById(R.id.tvBoughtPackTitle);
		TextView tvBoughtPackDescription = (TextView)findViewById(R.id.tvBoughtPackDescription);
		ResponsiveButton btnBoughtOK = (ResponsiveButton)findViewById(R.id.btnBoughtOK);
		
		tvBoughtPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		tvBoughtPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		btnBoughtOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rlBoughtOverlay.setVisibility(View.GONE);				
			}
		});		
		rlBoughtOverlay.setVisibility(View.GONE);
		
		tvBoughtPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBoughtPackDescription.setText(TranslationManager.getInstance().getTranslation("MegaBoughtDescription"));

		
		this.tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		this.tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());		
		this.tvLength.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		

	}

	
	/**
	 * Shared finishing path for all three delete routes: a local-only delete, a confirmed server
	 * delete, and a deletion reported back from the edit screen. The caller receives
	 * HUNT_DELETED_CODE after the hunt list is refreshed.
	 */
	private void processSuccessfulDelete()
	{
		// refresh hunt list to remove this hunt
		HuntsDownloadManager.getInstance().refreshHuntList();

		this.setResult(HuntsMapFragment.HUNT_DELETED_CODE);
		finish();		
	}
	
	
	/**
	 * Each count picks a drawable named "dot_" plus the count, found by name through
	 * getIdentifier, so drawables dot_0 to dot_25 are expected to exist. For example, 7 photo
	 * tasks show dot_7, and any count above 25 shows dot_25plus.
	 */
	private void setAssignmentIcons(int basic, int timed, int photo, int question)
	{
		if (basic <= 25)
		{
			ivBasicCount.setImageResource(getResources().getIdentifier("dot_" + basic, "drawable", getPackageName()));
		}
		else
		{
			ivBasicCount.setImageResource(R.drawable.dot_25plus);
		}

		if (timed <= 25)
		{
			ivTimedCount.setImageResource(getResources().getIdentifier("dot_" + timed, "drawable", getPackageName()));
		}
		else
		{
			ivTimedCount.setImageResource(R.drawable.dot_25plus);
		}
		
		if (photo <= 25)
		{
			ivPhotoCount.setImageResource(getResources().getIdentifier("dot_" + photo, "drawable", getPackageName()));
		}
		else
		{
			ivPhotoCount.setImageResource(R.drawable.dot_25plus);
		}
		
		if (question <= 25)
		{
			ivQuestionCount.setImageResource(getResources().getIdentifier("dot_" + question, "drawable", getPackageName()));
		}
		else
		{
			ivQuestionCount.setImageResource(R.drawable.dot_25plus);
		}
	}	
	
	
	/**
	 * Builds the dialogs for the legacy showDialog id mechanism. Only DIALOG_DELETE is known, and
	 * any other id yields null.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			
			case DIALOG_DELETE:
			{
				final HuntDetailActivity activity = this;

				// The No button comes first and only cancels. The Yes handler below performs the
				// delete.
				dialog = DialogFactory.createDialog(this, getResources().getString(R.string.hunt_detail_delete_hunt_dialog_title), getResources().getString(R.string.hunt_detail_delete_hunt_dialog_description), 
						getResources().getString(R.string.btnNoText), getResources().getString(R.string.btnYesText), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						}, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{

								
								// delete not saved hunt if it is not saved on the server
								// otherwise delete it and wait 
								String huntId = huntObj.getHuntId();
								// deleteNotSavedHunt returning true means the hunt existed only on
								// the device and is already gone, so no server call or waiting
								// screen is needed.
								if(HuntsUploadManager.getInstance().deleteNotSavedHunt(huntId)){
									processSuccessfulDelete();
								}
								else
								{
									// For a hunt already saved on the server, it is first removed
									// from the session's saved-but-not-refreshed store, then the
									// server delete runs behind a WaitingActivity.
									SessionDataStoreManager.removeSavedNotRefreshedHunt(huntId);
									
									// The filter names tell the waiting flow which outcome counts
									// as success ("DELETE_HUNT_SUCCEED") and which count as
									// failure (cancel or error). onActivityResult reads the
									// verdict back as "is_positive_result".
									FilterTransporter transporter = new FilterTransporter();
									transporter.addPositiveFilter("DELETE_HUNT_SUCCEED");

									transporter.addNegativeFilter("DELETE_HUNT_CANCEL");
									transporter.addNegativeFilter("DELETE_HUNT_ERROR");
									
									WaitingActivityManager.getInstance().startMonitoring(transporter);
									
									Bundle infoBundle = new Bundle();
									infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
									infoBundle.putSerializable("receiver_filters", transporter);
									// This value is passed to WaitingActivity under
									// "forced_expiration_after_x_seconds".
									infoBundle.putInt("forced_expiration_after_x_seconds", 45);

									Intent i = new Intent();

									i.setClass(activity, WaitingActivity.class);					
									i.putExtras(infoBundle);
								
									startActivityForResult(i, HUNT_DELETE_REQUEST);
									// now make some buttons unavailable and run 
									// the delete hunt server call
									
									btnCustomize.setEnabled(false);
									// Edit, continue, unfold and close stay disabled until the
									// HUNT_DELETE_REQUEST result arrives, where onActivityResult
									// enables them again.
									btnContinue.setEnabled(false);
									btnUnfold.setEnabled(false);
									btnClose.setEnabled(false);
									
									DeleteHuntManager.getInstance().deleteHunt(huntId);
									dialog.cancel();	
									
								}								
							}
						});
						break;
			}
			default:
						dialog = null;
		}
		
		return dialog;
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Runs after onCreate and again on every return to this screen, so the buttons reflect
	 * purchases or downloads finished elsewhere.
	 */
	@Override
	protected void onResume()
	{
	
		super.onResume();

		
		updateButtons();

	}
	
	/**
	 * Request code used by play, continue and buy. RESULT_CANCELED from any of them, or RESULT_OK
	 * without a purchase, finishes this screen as well.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 5101;
		

	/**
	 * The in-app billing helper gets the first look at every result and may consume it. The
	 * remaining results are then routed by result code first and request code second.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (buyMegasManager != null && buyMegasManager.getInAppManager() != null)
			if (buyMegasManager.getInAppManager().handleResult(requestCode, resultCode, data))
				return;
				
		if (resultCode == RESULT_OK)
		{
			if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL)
			{
				
				// Play, continue and buy all return here. Only the buy flow is expected to set
				// "purchase_successful", and a missing extra counts as no purchase.
				Bundle extras = data.getExtras();
				boolean isPurchased = false;
				if (extras != null)
				{
					isPurchased= extras.getBoolean("purchase_successful", false);
				}
				if (isPurchased)
				{
					if (this.huntObj != null)
					{
						// A successful purchase is also recorded for the hunt's store key, if it
						// has one. The flag is then set directly, so the buy button is replaced by
						// continue right away.
						StoreInfo storeInfo = this.huntObj.getStoreInfoForStoreType(2);
						if(storeInfo != null && storeInfo.getStoreKey().trim().length() > 0)
						{
							PurchasesManager.getInstance().doPurchase(storeInfo.getStoreKey());
						}
					}
					tempIsSuperBoughtVariable = true;
					updateButtons();
				} else 
				{
					// Without a purchase, the child's result data is forwarded to this activity's
					// caller and the screen closes.
					tempIsSuperBoughtVariable = PreferencesManager.getInstance().isSTCouponAvailable();
					setResult(RESULT_OK, data);
					finish();
				}
			} else if  (requestCode == THEME_DOWNLOAD_REQUEST) 
			{
				// On RESULT_OK, non-null data means the download failed. A timeout error gets its
				// own message, and any other error gets the generic server error.
				if (data != null) {
					if (data.getStringExtra("error").equalsIgnoreCase("file_download_error_timeout")) {
						Toast.makeText(this, getResources().getString(R.string.server_timeout_error_message), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, getResources().getString(R.string.server_error_message), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					
					// With no data the theme is ready, so continue replaces download.
					btnDownload.setVisibility(View.GONE);
					btnContinue.setVisibility(View.VISIBLE);
					
				}
					
				
			} else if (requestCode == HUNT_DELETE_REQUEST)
			{
			
				if (data != null)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						boolean isPositiveResult = extras.getBoolean("is_positive_result", false);
						
						if (isPositiveResult)
						{
							processSuccessfulDelete();
						}
						else
						{
							// The raw server error defaults to -1 when absent. ErrorManager maps
							// it to one of its categories, and categories other than the three
							// checked here show nothing.
							int errorTemp = extras.getInt("server_result_error", -1);
							int error = ErrorManager.getInstance(this).getError(errorTemp);
							
							if (error == ErrorManager.NO_NETWORK)
							{
								ErrorManager.getInstance(this).handleNoNetworkError(false);
							}
							else if (error == ErrorManager.SERVER_PROBLEM)
							{
								Toast.makeText(this, getResources().getString(R.string.server_error_message), Toast.LENGTH_SHORT).show();
							}
							else if (error == ErrorManager.SOCKET_TIMEOUT_ERROR)
							{
								Toast.makeText(this, getResources().getString(R.string.server_timeout_error_message), Toast.LENGTH_SHORT).show();
							}
						}
					}	
				}
				
				// The buttons disabled by the delete dialog are enabled again on every RESULT_OK
				// for HUNT_DELETE_REQUEST, even when the delete failed.
				btnCustomize.setEnabled(true);
				btnContinue.setEnabled(true);
				btnUnfold.setEnabled(true);
				btnClose.setEnabled(true);

			}
			
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// A cancelled theme download detaches any progress listener still registered with
			// ThemeManager.
			if (requestCode == THEME_DOWNLOAD_REQUEST) {
				if (ThemeManager.getInstance().progressListener != null) {
					ThemeManager.getInstance().removeProgressListener();
				}
			} else if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL)
			{
				// Backing out of a child screen returns RESULT_CANCELED by default, so leaving the
				// player chooser or the buy screen this way also closes this screen.
				finish();
			}
		}
		else if (resultCode == HuntsMapFragment.HUNT_DELETED_CODE) // hunt deleted from the edit screen
		{
			// A deletion done inside the edit screen goes through the same path as a delete done
			// here.
			if (requestCode == HuntDetailActivity.CUSTOMIZE_HUNT_REQUEST_CODE)
			{
				processSuccessfulDelete();
				}
			}
		else if (resultCode == HuntsMapFragment.HUNT_EDITED_CODE)
		{
			// An edit is passed on to the caller as HUNT_EDITED_CODE and the screen closes, so the
			// caller refreshes and not this screen.
			if (requestCode == HuntDetailActivity.CUSTOMIZE_HUNT_REQUEST_CODE)
			{
				this.setResult(HuntsMapFragment.HUNT_EDITED_CODE);
				this.finish();

			}

		}
	}
	
	/**
	 * Adjusts the visibility that setupViews chose. For super hunts the bought flag picks continue
	 * or buy; then download and continue are switched between the download and update icons using
	 * the theme version. Offline, share and edit are greyed out, and this method has no path that
	 * turns them back on.
	 */
	private void updateButtons()
	{

		if (huntObj.getHuntType()==CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)			
		{
			btnCustomize.setVisibility(View.INVISIBLE);		
			btnPlay.setVisibility(View.INVISIBLE);

			// An unbought super hunt hides both download and continue, so the buy button is the
			// only way forward.
			if (tempIsSuperBoughtVariable)
			{
				btnHuntDetailBuy.setVisibility(View.INVISIBLE);
				btnContinue.setVisibility(View.VISIBLE);
			}
			else
			{
				btnContinue.setVisibility(View.INVISIBLE);
				btnDownload.setVisibility(View.INVISIBLE);
				btnHuntDetailBuy.setVisibility(View.VISIBLE);
			}

		}
		
		// When download is showing, the icon is the update one only if the theme is not downloaded
		// but an older version was. Continue is always hidden in this case.
		if (this.btnDownload.getVisibility() == View.VISIBLE) {
			Theme fullTheme = ThemesDownloadManager.getInstance().getThemeWithId(huntObj.getThemeId());
			if (fullTheme != null)
			{
				if (!ThemeManager.getInstance().isThemeDownloaded(fullTheme))
				{
					if (ThemesDownloadManager.getInstance().previousVersionWasDownloaded(fullTheme.getId(), fullTheme.getVersion())) { // update
					this.btnDownload.setImageResource(R.drawable.update_button_selector);
					}
					
					else { // download a new one
						this.btnDownload.setImageResource(R.drawable.download_button_selector);
					}
				}
				else {
					this.btnDownload.setImageResource(R.drawable.download_button_selector); // standard download
				}
			}
			else {
				this.btnDownload.setImageResource(R.drawable.download_button_selector); // standard download
			}
			this.btnContinue.setVisibility(View.INVISIBLE);
		}
		else if(this.btnContinue.getVisibility() == View.VISIBLE) {
			// When continue is showing but the current theme version is missing and an older one
			// was downloaded, the update button is shown next to continue. This lets the user play
			// with the old files or update first.
			Theme fullTheme = ThemesDownloadManager.getInstance().getThemeWithId(huntObj.getThemeId());
			if (fullTheme != null)
			{
				if (!ThemeManager.getInstance().isThemeDownloaded(fullTheme))
				{
					if (ThemesDownloadManager.getInstance().previousVersionWasDownloaded(fullTheme.getId(), fullTheme.getVersion())) { // update
						this.btnDownload.setVisibility(View.VISIBLE);
						this.btnDownload.setImageResource(R.drawable.update_button_selector);
					}
				}
			}
		} 
		
		// Network state is checked only here, so coming back online requires a later updateButtons
		// call that will still not enable the buttons.
		if (!Utils.isNetworkAvailable(this)) { 
			btnShare.setEnabled(false);
			btnShare.setBackgroundResource(R.drawable.button_rectangle_grey_inactive);
			btnCustomize.setEnabled(false);
			btnCustomize.setBackgroundResource(R.drawable.button_rectangle_grey_inactive);			
		}
	}
	
	
	
	/**
	 * Asks whether to spend one stored mega credit on sharing. The message gets the current count
	 * only when the translation contains "%d"; for example, "You have %d megas" with 4 stored
	 * reads "You have 4 megas".
	 */
	private void showSpendMegaToShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		
		String message = TranslationManager.getInstance().getTranslation("ShareHuntSpendMega");
		if (message.contains("%d")) {
			message = String.format(message, PreferencesManager.getInstance().getNumberOfMegaHunts());
		}
		builder.setMessage(message);
		builder.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		// The credit is deducted before sharing starts, and the dialog closes after shareHunt
		// returns.
		builder.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// deduct 1 mega hunt
				PreferencesManager.getInstance().setNumberOfMegaHunts((PreferencesManager.getInstance().getNumberOfMegaHunts() - 1));
				// show the share dialog
				shareHunt();
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	
	/**
	 * Shown when sharing needs a mega credit and none are stored. Yes opens the buy-megas overlay
	 * and does not share.
	 */
	private void showBuyMegaToShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("ShareHuntBuyMega"));
		builder.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showBuyMegasOverlay();
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/**
	 * Logs the share event, starts a background upload of a custom prize image when needed, and
	 * opens the share flow right away without waiting for the upload.
	 */
	private void shareHunt() {
		Mint.logEvent(CalnetixConstants.EVENT_HUNT_SHARED);
		if (shareHuntManager != null) {
			// upload custom prize photo to azure if not uploaded yet
			if (huntObj.getTreasureChest().getPrizeId() == 0 && !PreferencesManager.getInstance().isPrizeUploadedToAzure(huntObj.getTreasureChest().getImage())) {
				// A prize id of 0 marks a custom prize whose image name has not been recorded as
				// uploaded. The file name is taken from the treasure chest and handed to
				// UploadCustomPrizeTask.
				new UploadCustomPrizeTask().execute(huntObj.getTreasureChest().getImage());
			}
			String huntId = "";
			if (huntObj != null) {
				huntId = huntObj.getHuntId();
			}
			// shareViaAnything receives the hunt id, or an empty id when there is no hunt.
			shareHuntManager.shareViaAnything(huntId);
		}
	}
	
	
	/**
	 * Creates BuyMegasManager lazily, once per activity instance, with this activity as both its
	 * context and its listener, then opens the overlay.
	 */
	private void showBuyMegasOverlay() {
		if (buyMegasManager == null) {
			buyMegasManager = new BuyMegasManager(this, this);
		}
		
		rlBuyOverlay.setVisibility(View.VISIBLE);				
	}

	/**
	 * Called by BuyMegasManager after a purchase and by the voucher flow after credits are added.
	 * It closes the buy overlay and opens the bought confirmation.
	 */
	@Override
	public void onBuyMegasSuccess() {
		rlBuyOverlay.setVisibility(View.GONE);
		rlBoughtOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Uploads one custom prize image from the "prizes" folder to the "customprizes" container,
	 * using the file name as the blob name. On success the image is remembered as uploaded so
	 * later shares skip it.
	 */
	private class UploadCustomPrizeTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Returns false when no file name was passed or when the prizes folder cannot be
			// found, so onPostExecute shows the error toast.
			if (params.length == 0) {
				return false;
			}
			String fileName = params[0];
			File prizesDir = FilesDownloader.getDirForSubfolder("prizes");
			if (prizesDir != null && prizesDir.exists()) {
				// A connection string missing from preferences is replaced by the fixed string
				// below.
				String connectionString = PreferencesManager.getInstance().getAzureStorageConnectionString();
				if (connectionString == null) {
					connectionString = "DefaultEndpointsProtocol=http;AccountName=YOUR_ACCOUNT_NAME;AccountKey=YOUR_ACCOUNT_KEY";
				}
				return Utils.sendFileToAzure(new File(prizesDir, fileName), connectionString, "customprizes", fileName);
			} else {
				return false;
			}
		}
		
		/**
		 * Runs on the main thread. The image name is read from huntObj again, not from the task
		 * parameter; both come from the same treasure chest image.
		 */
		@Override
        protected void onPostExecute(Boolean success) {
			if (success) {
				PreferencesManager.getInstance().setPrizeUploadedToAzure(huntObj.getTreasureChest().getImage(), true);
			} else {
				Toast.makeText(HuntDetailActivity.this, "Error while uploading prize image, please try again.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
