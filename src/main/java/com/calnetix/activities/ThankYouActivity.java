/*
 * Shows the screen that follows creating a treasure hunt, where the user can start playing it, go
 * home, share it, or buy "Mega" credits to share it. onCreate reads the freshly created hunt from
 * NewHuntPreserverManager, registers it with SessionDataStoreManager if that store has no matching
 * hunt yet, then wires the views. The share button checks whether the hunt counts as Mega: such
 * hunts may need a spent credit, and if the user has none, a buy overlay opens that drives
 * BuyMegasManager or redeems a voucher. Sharing may also start a background upload of the hunt's
 * prize image before ShareHuntManager shares by hunt id.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.ShareHuntManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.managers.UseCouponManager.IUsedCoupon;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.BuyMegasManager;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle Thank-you screen.
 */
public class ThankYouActivity extends BaseActivity implements
		IBuyMegasListener {
	/**
	 * Request code for a child activity. A RESULT_OK reply with this code makes this screen finish
	 * with RESULT_OK too and pass the child's data back to its own caller.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3207;

	/**
	 * Snapshot of the created hunt, taken once in onCreate; the Mega test in the share handler and
	 * the prize upload both read this field.
	 */
	private TreasureHunt huntObj;

	/**
	 * Created after setupViews in onCreate; shareHunt checks it for null and does nothing without
	 * it.
	 */
	private ShareHuntManager shareHuntManager;
	private RelativeLayout rlBuyOverlay;
	private RelativeLayout rlBoughtOverlay;
	/**
	 * Stays null until showBuyMegasOverlay first runs, so onActivityResult and the buy buttons
	 * depend on that method having opened the overlay.
	 */
	private BuyMegasManager buyMegasManager;

	/**
	 * Order matters: huntObj and the not-refreshed registration come before setupViews, whose
	 * listeners read the hunt, and the share manager is built last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thank_you_activity);

		huntObj = NewHuntPreserverManager.getInstance().getHunt();
		
		addHuntToNotRefreshedList();

		setupViews();
		
		shareHuntManager = new ShareHuntManager(this);
	}

	/**
	 * Rebinds every view on a configuration change; this also hides the buy, bought and voucher
	 * overlays again, since setupViews sets them to GONE.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Results go to the in-app billing helper first, once it exists; only results it does not
	 * handle are checked for the kill-request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		if (buyMegasManager != null && buyMegasManager.getInAppManager() != null){
			// handleResult returning false means the result was not a billing flow, so the
			// kill-request path below gets a turn.
			if (!buyMegasManager.getInAppManager().handleResult(requestCode,
					resultCode, data)) {
				// not handled by in-app billing, so handle it ourselves
				if (resultCode == RESULT_OK) {
					if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		} else {
			// Without a billing manager, the same kill-request check runs directly on every
			// result.
			if (resultCode == RESULT_OK) {
				if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	/**
	 * Looks up every view and sets its text, font and listener, then hides the three overlays;
	 * safe to call again, which onConfigurationChanged does.
	 */
	private void setupViews() {
		ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);
		// Closing sends RESULT_OK with an empty Intent, so the caller sees a plain success with no
		// extras.
		btHdrClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}// onClick of close button
		});

		ImageButton btStart = (ImageButton) findViewById(R.id.btStart);
		final ThankYouActivity activity = this;
		// Opens the player chooser for the created hunt and closes this screen with RESULT_OK.
		btStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the hunt again from NewHuntPreserverManager instead of huntObj, so it uses
				// whatever hunt the preserver holds at click time.
				TreasureHunt currentHunt = NewHuntPreserverManager.getInstance().getHunt();

				// Stays empty when the preserver holds no hunt, so the chooser then gets an empty
				// id under the extra key.
				String huntId = "";
				TreasureHunt hunt = SessionDataStoreManager.getHuntFromHunt(currentHunt);
				// Prefers the id of the matching stored hunt; otherwise the current hunt is
				// registered as not refreshed first and its own id is used.
				if (hunt != null)
				{
					huntId = hunt.getHuntId();
				}
				else if (currentHunt != null)
				{
					SessionDataStoreManager.addSavedNotRefreshedHunt(currentHunt);
					huntId = currentHunt.getHuntId();
				}

				Intent i = new Intent();
				i.putExtra(
						"BundleParamTreasureHuntIdName",
						huntId);
				i.setClass(activity, GamePlayersChooserActivity.class);
				startActivity(i);

				Intent data = new Intent();
				setResult(RESULT_OK, data);
				
				finish();
			}
		});
		
		
		ImageButton btFtrHome =   (ImageButton) findViewById(R.id.btHome);
		btFtrHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ThankYouActivity.this, HomeMenuActivity.class);
				// NEW_TASK with CLEAR_TASK drops the whole back stack, so the home menu becomes
				// the only activity in a fresh task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		});

		TextView tvShareTitle = (TextView) findViewById(R.id.tvEnjoyTitle);
		tvShareTitle.setText(TranslationManager.getInstance().getTranslation(
				"CreatedHuntTitle"));

		TextView tvShareDescription = (TextView) findViewById(R.id.tvEnjoyDescription);
		tvShareDescription.setText(TranslationManager.getInstance()
				.getTranslation("CreatedHuntDescription"));

		TextView tvShareTitle2 = (TextView) findViewById(R.id.tvShareTitle);
		tvShareTitle2.setText(TranslationManager.getInstance().getTranslation(
				"CreatedHuntTitle2"));

		TextView tvShareDescription2 = (TextView) findViewById(R.id.tvShareDescription);
		tvShareDescription2.setText(TranslationManager.getInstance()
				.getTranslation("CreatedHuntDescription2"));

		Button btnShare = (Button) findViewById(R.id.btnShare);

		btnShare.setText(TranslationManager.getInstance().getTranslation(
				"ShareTitle"));
		// Decides whether sharing is free, costs one Mega credit, or first needs a purchase.
		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//check for Mega hunt
				boolean isMega = false;
				// A hunt is Mega when its description is "mega" (any case), or when the
				// description is neither "mini" nor null and the length exceeds 750. For example,
				// "mega" is Mega; "other" with 800 is Mega; "mini" with 2000 is not; a null
				// description is never Mega.
				if (huntObj.getDescription() != null
						&& huntObj.getDescription().equalsIgnoreCase(
								"mega")) {
					isMega = true;

				} else if (huntObj.getDescription() != null
						&& !huntObj.getDescription().equalsIgnoreCase(
								"mini") && huntObj.getLenghtInM() > 750) {
					isMega = true;

				}
				
				
				// Theme id 7 is exempt: such hunts share for free even when Mega.
				if (huntObj.getThemeId() != 7 && isMega) {
					
					// A translation value of exactly "1" for FREESHARE_ENABLED turns off the
					// credit charge for Mega hunts.
					if ("1".equals(TranslationManager.getInstance()
							.getTranslation("FREESHARE_ENABLED"))) {
						shareHunt();
					
					} else {
						// With at least one stored credit, the user is asked to spend one;
						// otherwise they are offered the buy overlay.
						if (PreferencesManager.getInstance()
								.getNumberOfMegaHunts() > 0) {
							showSpendMegaToShareDialog();
						} else {
							showBuyMegaToShareDialog();
						}
					}
					
				} else {
					shareHunt();
				}

			}
		});
		btnShare.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		// BuyMega overlay
		rlBuyOverlay = (RelativeLayout) findViewById(R.id.rlBuyOverlay);

		TextView tvBuyPackTitle = (TextView) findViewById(R.id.tvBuyPackTitle);
		TextView tvBuyPackDescription = (TextView) findViewById(R.id.tvBuyPackDescription);
		TextView tvCounter1 = (TextView) findViewById(R.id.tvCounter1);
		TextView tvCounter2 = (TextView) findViewById(R.id.tvCounter2);
		TextView tvCounter3 = (TextView) findViewById(R.id.tvCounter3);
		TextView tvCounter4 = (TextView) findViewById(R.id.tvCounter4);
		TextView tvCounter1Text = (TextView) findViewById(R.id.tvCounter1Text);
		TextView tvCounter2Text = (TextView) findViewById(R.id.tvCounter2Text);
		TextView tvCounter3Text = (TextView) findViewById(R.id.tvCounter3Text);
		TextView tvCounter4Text = (TextView) findViewById(R.id.tvCounter4Text);

		ResponsiveButton btnBuyPack1 = (ResponsiveButton) findViewById(R.id.btnBuyPack1);
		ResponsiveButton btnBuyPack2 = (ResponsiveButton) findViewById(R.id.btnBuyPack2);
		ResponsiveButton btnBuyPack3 = (ResponsiveButton) findViewById(R.id.btnBuyPack3);
		ResponsiveButton btnBuyPack4 = (ResponsiveButton) findViewById(R.id.btnBuyPack4);

		ImageView ivCloseOverlay = (ImageView) findViewById(R.id.ivCloseOverlay);

		tvBuyPackTitle.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvBuyPackDescription.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvCounter1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter1Text.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvCounter2Text.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvCounter3Text.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvCounter4Text.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		btnBuyPack1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack4.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		btnBuyPack1.setText(TranslationManager.getInstance().getTranslation(
				"PriceMegaPack1"));
		btnBuyPack2.setText(TranslationManager.getInstance().getTranslation(
				"PriceMegaPack2"));
		btnBuyPack3.setText(TranslationManager.getInstance().getTranslation(
				"PriceMegaPack3"));
		btnBuyPack4.setText(TranslationManager.getInstance().getTranslation(
				"PriceMegaPack4"));

		tvBuyPackTitle.setText(TranslationManager.getInstance().getTranslation(
				"MegaTitle").toUpperCase());
		tvBuyPackDescription.setText(TranslationManager.getInstance()
				.getTranslation("BuyMegaDescription"));

		tvCounter1Text.setText(TranslationManager.getInstance().getTranslation(
				"BuyMegaPack1"));
		tvCounter2Text.setText(TranslationManager.getInstance().getTranslation(
				"BuyMegaPack2"));
		tvCounter3Text.setText(TranslationManager.getInstance().getTranslation(
				"BuyMegaPack3"));
		tvCounter4Text.setText(TranslationManager.getInstance().getTranslation(
				"BuyMegaPack4"));

		// buyMegasManager is only created when the overlay is shown, and the overlay starts
		// hidden, so these buttons are reachable only after that creation.
		btnBuyPack1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega1Credit();
			}
		});

		btnBuyPack2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega3Credits();
			}
		});

		btnBuyPack3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega10Credits();
			}
		});

		// The fourth pack opens a URL taken from the translations, not an in-app purchase.
		btnBuyPack4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String url = TranslationManager.getInstance().getTranslation(
						"BuyMegaPack4URL");

				// Any failure to parse or launch the URL, such as no app for ACTION_VIEW, ends in
				// a toast instead of a crash.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					ThankYouActivity.this.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ThankYouActivity.this, "Url not found.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// An empty BuyMegaPack4URL translation hides the fourth pack's row, so the link button is
		// never shown without a target.
		RelativeLayout rlBuy4 = (RelativeLayout) findViewById(R.id.rlBuy4);
		if ("".equals(TranslationManager.getInstance().getTranslation(
				"BuyMegaPack4URL"))) {
			rlBuy4.setVisibility(View.GONE);
		}

		ivCloseOverlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlBuyOverlay.setVisibility(View.GONE);
			}
		});

		// The buy overlay starts hidden; showBuyMegasOverlay is what makes it visible.
		rlBuyOverlay.setVisibility(View.GONE);

		// Coupon Overlay
		final TextView tvVoucherCodeStatus = (TextView) findViewById(R.id.tvVoucherCodeStatus);
		tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvVoucherCodeStatus.setText(TranslationManager.getInstance()
				.getTranslation("VoucherCodeEnterMessage"));

		final ImageView ivVoucherCodeBckg = (ImageView) findViewById(R.id.ivVoucherCode);
		final EditText etVoucherCode = (EditText) findViewById(R.id.etVoucherCode);
		etVoucherCode.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		final Button btnVoucherCode = (Button) findViewById(R.id.btnVoucherCode);
		btnVoucherCode.setText(TranslationManager.getInstance().getTranslation(
				"GOTitle"));
		btnVoucherCode.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		// Redeems the typed voucher code for Mega credits through UseCouponManager and shows the
		// outcome in the status text and input styling.
		btnVoucherCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled while the request runs to stop repeat submissions; every callback below
				// enables it again.
				btnVoucherCode.setEnabled(false);
				UseCouponManager codeManager = new UseCouponManager(
						new IUsedCoupon() {

							@Override
							public void onUseCouponCallSuccess(JSONObject response) {
								btnVoucherCode.setEnabled(true);
								// A null response only enables the button again, with no status
								// change and no credits added.
								if (null!=response){
									try {
										// Adds the MegaCredits value from STANDARDRESPONSE to the
										// stored count; for example 2 stored and 3 granted gives
										// 5. A missing key raises JSONException and shows the
										// generic error instead.
										int credits = response.getJSONObject("STANDARDRESPONSE")
											.getInt("MegaCredits");
										PreferencesManager.getInstance()
											.setNumberOfMegaHunts(
												PreferencesManager.getInstance()
													.getNumberOfMegaHunts()
													+ credits);
										// Reuses the purchase callback, so a redeemed voucher
										// swaps the buy overlay for the bought overlay.
										onBuyMegasSuccess();
									} catch (JSONException e) {
										e.printStackTrace();
										tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
										tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
									}
								}
							}

							@Override
							public void onUseCouponCallNotSuccess(
									long errorID,
									String errorMessage) {
								btnVoucherCode.setEnabled(true);
								// Error id 1 shows the incorrect-code message and id 3 the
								// already-used message, both with a red input; any other id shows
								// the generic error with a grey input and blue text.
								if (errorID == 1) {
									tvVoucherCodeStatus
											.setText(TranslationManager
													.getInstance()
													.getTranslation(
															"VoucherCodeIncorrectMessage"));
									ivVoucherCodeBckg
											.setImageResource(R.drawable.input_bar_red);
									etVoucherCode
											.setTextColor(getResources()
													.getColor(
															R.color.red));

								} else if (errorID == 3) {
									tvVoucherCodeStatus
											.setText(TranslationManager
													.getInstance()
													.getTranslation(
															"VoucherCodeAlreadyUsedMessage"));
									ivVoucherCodeBckg
											.setImageResource(R.drawable.input_bar_red);
									etVoucherCode
											.setTextColor(getResources()
													.getColor(
															R.color.red));

								} else {
									tvVoucherCodeStatus
											.setText(TranslationManager
													.getInstance()
													.getTranslation(
															"VoucherCodeErrorMessage"));
									ivVoucherCodeBckg
											.setImageResource(R.drawable.input_bar_grey);
									etVoucherCode
											.setTextColor(getResources()
													.getColor(
															R.color.newBlueColor));

								}
								// In every error branch the status text itself turns red, whatever
								// colour the input was given.
								tvVoucherCodeStatus
										.setTextColor(getResources()
												.getColor(R.color.red));
							}

							@Override
							public void onUseCouponCallCancel() {
								// A cancelled request is treated like a generic error: button
								// enabled, generic message, neutral input styling.
								btnVoucherCode.setEnabled(true);
								tvVoucherCodeStatus.setText(TranslationManager
										.getInstance().getTranslation(
												"VoucherCodeErrorMessage"));
								tvVoucherCodeStatus.setTextColor(getResources()
										.getColor(R.color.red));
								ivVoucherCodeBckg
										.setImageResource(R.drawable.input_bar_grey);
								etVoucherCode.setTextColor(getResources()
										.getColor(R.color.newBlueColor));

							}
						});
				// The coupon is sent as the PayingMegaHunts type with the raw, untrimmed text of
				// the input.
				codeManager.processRequest(new Coupon(etVoucherCode.getText().toString(),
							Coupon.CouponType.PayingMegaHunts));
			}
		});

		// Voucher stuff 
	    RelativeLayout rlVoucherStatus = (RelativeLayout) findViewById(R.id.rlVoucherStatus);
	    // Both the voucher status row and the voucher entry row start hidden, so redemption is
	    // only possible once the layout shows them.
	    rlVoucherStatus.setVisibility(View.GONE);
	    RelativeLayout rlVoucher = (RelativeLayout) findViewById(R.id.rlVoucher);
	    rlVoucher.setVisibility(View.GONE);
	    
		// BoughtMegas overlay
		rlBoughtOverlay = (RelativeLayout) findViewById(R.id.rlBoughtOverlay);
		// The bought overlay confirms a purchase or a redeemed voucher; its OK button only hides
		// it.
		TextView tvBoughtPackTitle = (TextView) findViewById(R.id.tvBoughtPackTitle);
		TextView tvBoughtPackDescription = (TextView) findViewById(R.id.tvBoughtPackDescription);

		ResponsiveButton btnBoughtOK = (ResponsiveButton) findViewById(R.id.btnBoughtOK);

		tvBoughtPackTitle.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());
		tvBoughtPackDescription.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		btnBoughtOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				rlBoughtOverlay.setVisibility(View.GONE);
			}
		});

		// Starts hidden; only onBuyMegasSuccess shows it.
		rlBoughtOverlay.setVisibility(View.GONE);

		tvBoughtPackTitle.setText(TranslationManager.getInstance()
				.getTranslation("MegaTitle").toUpperCase());
		tvBoughtPackDescription.setText(TranslationManager.getInstance()
				.getTranslation("MegaBoughtDescription"));

		
		// Fonts for the header texts are applied after their translations are set above.
		setStyle();
	}

	/**
	 * Sets the header fonts, with bold titles and normal descriptions, and makes both descriptions
	 * scroll inside their fixed-size views.
	 */
	private void setStyle() {
		TextView tvEnjoyTitle = (TextView) findViewById(R.id.tvEnjoyTitle);
		tvEnjoyTitle.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		TextView tvEnjoyDescription = (TextView) findViewById(R.id.tvEnjoyDescription);
		tvEnjoyDescription.setTypeface(FontManager.getInstance(this)
				.getLunchboxNormal());
		// A ScrollingMovementMethod lets a long translated description scroll within the TextView
		// instead of being cut off.
		tvEnjoyDescription.setMovementMethod(new ScrollingMovementMethod());
		
		TextView tvShareTitle = (TextView) findViewById(R.id.tvShareTitle);
		tvShareTitle.setTypeface(FontManager.getInstance(this)
				.getLunchboxBold());

		TextView tvShareDescription = (TextView) findViewById(R.id.tvShareDescription);
		tvShareDescription.setTypeface(FontManager.getInstance(this)
				.getLunchboxNormal());
		tvShareDescription.setMovementMethod(new ScrollingMovementMethod());

	}// setStyles
	
	/**
	 * Adds the preserved hunt to the not-refreshed list only when SessionDataStoreManager finds no
	 * matching hunt, so a hunt already stored is not added twice.
	 */
	private void addHuntToNotRefreshedList()
	{
		TreasureHunt currentHunt = NewHuntPreserverManager.getInstance().getHunt();
		TreasureHunt hunt = SessionDataStoreManager.getHuntFromHunt(currentHunt);
		if (hunt == null)
		{
			SessionDataStoreManager.addSavedNotRefreshedHunt(currentHunt);
		}
	}

	/**
	 * Logs a share event, may upload the prize image, then shares by hunt id; with no share
	 * manager it only logs.
	 */
	private void shareHunt() {
		Mint.logEvent(CalnetixConstants.EVENT_HUNT_SHARED);

		if (null != shareHuntManager) {
			
			// The upload starts only when the hunt has a treasure chest whose prize id is 0 and
			// whose image is not yet marked as uploaded in preferences.
			if (null !=  huntObj && null != huntObj.getTreasureChest() && 
					huntObj.getTreasureChest().getPrizeId() == 0 &&
						!PreferencesManager.getInstance().isPrizeUploadedToAzure(
								huntObj.getTreasureChest().getImage())) {
				// The upload runs in the background and is not awaited, so the share below
				// proceeds at once, even if the upload later fails.
				new UploadCustomPrizeTask().execute(huntObj.getTreasureChest()
						.getImage());					
			} 
			
			TreasureHunt currentHunt = NewHuntPreserverManager.getInstance().getHunt();
			String huntId;
			// Like the start button, this prefers the stored hunt's id and falls back to the
			// preserved hunt's own id.
			TreasureHunt hunt = SessionDataStoreManager.getHuntFromHunt(currentHunt);
			if (hunt != null)
			{
				huntId = hunt.getHuntId();
			}
			else
			{
				huntId = currentHunt.getHuntId();
			}
			shareHuntManager.shareViaAnything(huntId);
		}
	}

	/**
	 * Asks whether to spend one Mega credit; YES lowers the stored count by one and then shares.
	 */
	private void showSpendMegaToShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Add the buttons
		builder.setTitle(TranslationManager.getInstance().getTranslation(
				"WarningTitle"));
		String message = TranslationManager.getInstance().getTranslation(
				"ShareHuntSpendMega");
		// Fills %d with the current credit count, so "You have %d" with 4 credits reads "You have
		// 4"; a message without %d is shown unchanged.
		if (message.contains("%d"))
			message = String.format(message, PreferencesManager.getInstance()
					.getNumberOfMegaHunts());
		builder.setMessage(message);

		builder.setNegativeButton(TranslationManager.getInstance()
				.getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(TranslationManager.getInstance()
				.getTranslation("YESTitle"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The credit is taken before sharing and is not given back if the share
						// later fails.
						PreferencesManager
								.getInstance()
								.setNumberOfMegaHunts(
										PreferencesManager.getInstance()
												.getNumberOfMegaHunts() - 1);
						shareHunt();

						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Offered when the user has no credits; YES opens the buy overlay instead of sharing.
	 */
	private void showBuyMegaToShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Add the buttons
		builder.setTitle(TranslationManager.getInstance().getTranslation(
				"WarningTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation(
				"ShareHuntBuyMega"));

		builder.setNegativeButton(TranslationManager.getInstance()
				.getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(TranslationManager.getInstance()
				.getTranslation("YESTitle"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showBuyMegasOverlay();

						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Creates the billing manager on first use only, so repeat openings reuse the same instance
	 * and its in-app helper for onActivityResult.
	 */
	private void showBuyMegasOverlay() {
		if (buyMegasManager == null)
			buyMegasManager = new BuyMegasManager(this, this);
		rlBuyOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from the billing manager and from voucher redemption: it hides the buy overlay and
	 * shows the bought confirmation.
	 */
	@Override
	public void onBuyMegasSuccess() {
		rlBuyOverlay.setVisibility(View.GONE);
		// show
		rlBoughtOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uploads a prize image from the downloads "prizes" folder to the "customprizes" container,
	 * using the file name as the blob name.
	 */
	private class UploadCustomPrizeTask extends AsyncTask<String, Void, Boolean> 
	{

	    protected Boolean doInBackground(String... fileNamePrize) 
	    {
	    	Boolean result = false;
	    	// With no argument there is nothing to upload, so it returns false and onPostExecute
	    	// shows the error toast.
	    	if (fileNamePrize.length == 0)
	    	{
	    		return result;
	    	}
	    	else
	    	{
	    		String prizeFile = fileNamePrize[0];
	    		File prizesDir = FilesDownloader.getDirForSubfolder("prizes");
				// A missing prizes folder leaves the result false, which also ends in the error
				// toast.
				if (null != prizesDir && prizesDir.exists()) {
					String connectionString = PreferencesManager.getInstance()
							.getAzureStorageConnectionString();
					// When preferences hold no connection string, the built-in default string is
					// used instead.
					if (connectionString == null)
						connectionString = "DefaultEndpointsProtocol=http;AccountName=ACCOUNT_NAME;AccountKey=ACCOUNT_KEY";
					
					result = Utils.sendFileToAzure(new File(prizesDir, prizeFile),
							connectionString, "customprizes",
							prizeFile);
					}
	    	}
	    	return result;
	    }

	    /**
	     * Runs on the UI thread: on success it marks the image as uploaded, keyed by its image
	     * name, so later shares skip the upload; on failure a toast invites a retry.
	     */
	    protected void onPostExecute(Boolean result) 
	    {
	    	if (result)
			{
				PreferencesManager.getInstance().setPrizeUploadedToAzure(huntObj.getTreasureChest().getImage(), true);
			} else
			{
				Toast.makeText(ThankYouActivity.this,
						"Error while uploading prize image, please try again.",
						Toast.LENGTH_LONG).show();
			}
	    }
	}// UploadCustomPrizeTask

}
