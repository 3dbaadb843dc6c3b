/*
 * Screen where the user picks a mega hunt or a mini hunt before moving on to theme selection, and
 * where mega hunt credits are bought or granted. onCreate first applies a one-time grant of 99
 * mega credits, then setupViews wires every view and ends with updateMegaAndMiniHunts, which reads
 * the stored credit count and decides what the mega button does. Purchases run through a
 * BuyMegasManager that reports back through onBuyMegasSuccess, which refreshes the counter and
 * shows a confirmation overlay. Child screens are started for result; onActivityResult lets the
 * purchase helper take results first, then closes this screen when a child returns RESULT_OK.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.Coupon;
import com.melletix.entities.Coupon.CouponType;
import com.calnetix.R;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.managers.UseCouponManager.IUsedCoupon;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.BuyMegasManager;
import com.calnetix.utility.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBuyMegasListener so the BuyMegasManager built in onCreate can report a completed
 * purchase through onBuyMegasSuccess.
 */
public class CreateHuntHintStartActivity extends BaseActivity implements IBuyMegasListener {
	/**
	 * Request code for SelectThemeActivity; a RESULT_OK coming back under it makes this screen
	 * forward the data and finish, so the creation flow unwinds together.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3201;
	private ImageButton btnHome;
	/**
	 * Kept as a field, unlike most views here, because updateMegaAndMiniHunts replaces its text,
	 * background and click listener whenever the credit count is redrawn.
	 */
	private ResponsiveButton btnBuyMega;
	private ResponsiveButton btnBuyMini;
	/**
	 * Overlay listing the mega packs; opened by the mega button when no credits remain, hidden by
	 * its close icon, by every setupViews run and by onBuyMegasSuccess.
	 */
	private RelativeLayout rlBuyOverlay;
	/**
	 * Shows the stored mega credit count; written only by updateMegaAndMiniHunts.
	 */
	private TextView tvMegaCounter;
	
	/**
	 * Request code for BuyMegaActivity, distinct from the one above so onActivityResult can tell
	 * which child returned.
	 */
	private static final int MEGA_BOUGHT = 3300;
	
	/**
	 * Assigned after setupViews; the pack buttons read this field only when clicked, and
	 * onActivityResult checks it for null before use.
	 */
	private BuyMegasManager buyMegasManager;
	/**
	 * Confirmation overlay shown only by onBuyMegasSuccess and dismissed by its Done button.
	 */
	private RelativeLayout rlBoughtOverlay;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_hunt_hint_start_activity);

		// Check mega consume. If not consumed and user possess megas, consume it.
		consumeMegaIfAvailable();
		
		// Must follow setContentView because every findViewById in it depends on that layout; it
		// also ends with updateMegaAndMiniHunts, so the counter already includes any credits
		// consumeMegaIfAvailable just added.
		setupViews();
		
		buyMegasManager = new BuyMegasManager(this, this);
		
	}
	
	private void consumeMegaIfAvailable() {
		// Grants only while the consumed flag is still false and the user holds the mega
		// entitlement or any one of the three named purchases; a single match is enough.
		if (!PreferencesManager.getInstance().isMegaConsumed() && (PurchasesManager.getInstance().isMega() ||
							PurchasesManager.getInstance().isPurchased("pirateadventure2014") || 
							PurchasesManager.getInstance().isPurchased("superdeal") || 
							PurchasesManager.getInstance().isPurchased("megadeal"))) {
			// Adds to the existing count rather than replacing it, e.g. 2 stored credits become
			// 101; the flag set right after makes every later launch skip this grant.
			PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + 99);
			PreferencesManager.getInstance().setMegaConsumed(true);
			// The dialog is shown during onCreate, before setupViews has run, and sits over the
			// screen once it is drawn.
			showMegaConsumedDialog();
		}
	}
	
	private void showMegaConsumedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back presses and outside touches do not dismiss it; only the OK
		// button closes it.
		builder.setCancelable(false);
		builder.setMessage(TranslationManager.getInstance().getTranslation("Award99Megas"));
		
		builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebinds every listener and hides the buy and bought overlays again, so an open one
		// closes on a configuration change; the info overlay keeps its current visibility because
		// its shown flag is already stored.
		setupViews();
	}

	private void setupViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(TranslationManager.getInstance().getTranslation("MegaMiniTitle").toUpperCase());
        tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		btnHome = (ImageButton) findViewById(R.id.btnHome);
		
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishes without calling setResult, so the caller receives the default
				// RESULT_CANCELED; the previous-arrow button below behaves the same way.
				finish();
			}
		});
		
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout) findViewById(R.id.rlInfoDialogOverlay);
		
		// The info overlay opens automatically only the first time ever, since the flag is stored
		// immediately; after that it appears only when the help button is tapped.
		if(!PreferencesManager.getInstance().getInfoDialogShownBuy()) {
			rlInfoDialogOverlay.setVisibility(View.VISIBLE);
			PreferencesManager.getInstance().setInfoDialogShownBuy(true);
		}
		
		ImageView ivCloseInfoOverlay = (ImageView) findViewById(R.id.ivCloseInfoOverlay);
		ivCloseInfoOverlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton) findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnInfoOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		TextView tvInfoTitle = (TextView) findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvInfoTitle.setText(TranslationManager.getInstance().getTranslation("PopupCreditTitle"));
			
		TextView tvInfoDescription = (TextView) findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// The description depends on a translation switch: when FREESHARE_ENABLED translates to
		// exactly "1" the free-share wording is used, and any other value gives the standard text.
		if ("1".equals(TranslationManager.getInstance().getTranslation("FREESHARE_ENABLED"))) {
			tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("FREESHARE_PopupCreditText"));	
		} else {
			tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("PopupCreditText"));
		}
		
		ImageView btnHelp = (ImageView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rlInfoDialogOverlay.setVisibility(View.VISIBLE);
			}
		});
		
		TextView tvMegaTitle = (TextView) findViewById(R.id.tvMegaTitle);
		TextView tvMegaLine1 = (TextView) findViewById(R.id.tvMegaLine1);
		TextView tvMegaLine2 = (TextView) findViewById(R.id.tvMegaLine2);
		TextView tvMegaLine3 = (TextView) findViewById(R.id.tvMegaLine3);
		TextView tvMegaLine4 = (TextView) findViewById(R.id.tvMegaLine4);
		TextView tvMegaLine5 = (TextView) findViewById(R.id.tvMegaLine5);
		TextView tvMegaCounterText = (TextView) findViewById(R.id.tvMegaCounterText);
		tvMegaCounter = (TextView) findViewById(R.id.tvMegaCounter);
		
		tvMegaTitle.setText(tvMegaTitle.getText().toString().toUpperCase());
		tvMegaTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaLine1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaLine2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaLine3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaLine4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaLine5.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		tvMegaTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle"));
		tvMegaLine1.setText(TranslationManager.getInstance().getTranslation("MegaLine1"));
		tvMegaLine2.setText(TranslationManager.getInstance().getTranslation("MegaLine2"));
		tvMegaLine3.setText(TranslationManager.getInstance().getTranslation("MegaLine3"));
		tvMegaLine4.setText(TranslationManager.getInstance().getTranslation("MegaLine4"));
		tvMegaLine5.setText(TranslationManager.getInstance().getTranslation("MegaLine5"));
		tvMegaCounterText.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMegaCounterText.setText(TranslationManager.getInstance().getTranslation("MegaCounterText"));
		tvMegaCounter.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBuyMega = (ResponsiveButton) findViewById(R.id.btnBuyMega);
		btnBuyMega.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// This price label is temporary; updateMegaAndMiniHunts at the end of setupViews
		// overwrites it with a choose or buy label and sets the button's click behaviour.
		btnBuyMega.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack1"));
		
		TextView tvMiniTitle = (TextView) findViewById(R.id.tvMiniTitle);
		TextView tvMiniLine1 = (TextView) findViewById(R.id.tvMiniLine1);
		TextView tvMiniLine2 = (TextView) findViewById(R.id.tvMiniLine2);
		TextView tvMiniCounterText = (TextView) findViewById(R.id.tvMiniCounterText);
		
		tvMiniTitle.setText(tvMiniTitle.getText().toString().toUpperCase());
		tvMiniTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMiniLine1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMiniLine2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		tvMiniTitle.setText(TranslationManager.getInstance().getTranslation("MiniTitle"));
		tvMiniLine1.setText(TranslationManager.getInstance().getTranslation("MiniLine1"));
		tvMiniLine2.setText(TranslationManager.getInstance().getTranslation("MiniLine2"));
		
		btnBuyMini = (ResponsiveButton) findViewById(R.id.btnMini);
		btnBuyMini.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		tvMiniCounterText.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMiniCounterText.setText(TranslationManager.getInstance().getTranslation("MiniCounterText"));
		
		ImageButton btNext = (ImageButton) findViewById(R.id.btnNext);
		btNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With the mega entitlement the user goes straight to theme selection; otherwise
				// BuyMegaActivity is started under MEGA_BOUGHT and its reply is handled in
				// onActivityResult. Neither branch calls startNewHunt, unlike the mega and mini
				// buttons.
				if (PurchasesManager.getInstance().isMega()) {
					goToSelectThemeActivity();
				} else {
			        Intent i = new Intent();
			        i.setClass(CreateHuntHintStartActivity.this, BuyMegaActivity.class);
			        i.putExtra("is_path_from_home_menu", false);
			        startActivityForResult(i, MEGA_BOUGHT);
				}
			}
		});
		
		ImageButton btPrev = (ImageButton) findViewById(R.id.btnPrev);
		btPrev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Layout for buy packs 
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
		
		// The first three packs differ only in which BuyMegasManager method they call, named for
		// 1, 3 and 10 credits; completion arrives later through onBuyMegasSuccess.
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
		
		btnBuyPack4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The fourth pack is not an in-app purchase but a link read from the translations;
				// if parsing the URI or starting the view intent throws, for example when no
				// installed app can handle the link, a toast is shown instead.
				String url = TranslationManager.getInstance().getTranslation("BuyMegaPack4URL");
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(CreateHuntHintStartActivity.this, "Url not found.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		RelativeLayout rlBuy4 = (RelativeLayout) findViewById(R.id.rlBuy4);
		// The same translation key controls visibility: an empty URL hides the whole fourth pack
		// row, so its button cannot be tapped with nothing to open.
		if ("".equals(TranslationManager.getInstance().getTranslation("BuyMegaPack4URL"))) {
			rlBuy4.setVisibility(View.GONE);
		}
		
		ivCloseOverlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlBuyOverlay.setVisibility(View.GONE);
			}
		});
		
		// The buy overlay starts hidden on every setup, including after a configuration change.
		rlBuyOverlay.setVisibility(View.GONE);
		
		// Voucher code
		final TextView tvVoucherCodeStatus = (TextView) findViewById(R.id.tvVoucherCodeStatus);
		tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
		
		final ImageView ivVoucherCodeBckg = (ImageView) findViewById(R.id.ivVoucherCode);
		final EditText etVoucherCode = (EditText) findViewById(R.id.etVoucherCode);
		etVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		final Button btnVoucherCode = (Button) findViewById(R.id.btnVoucherCode);
		btnVoucherCode.setText(TranslationManager.getInstance().getTranslation("GOTitle"));
		btnVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnVoucherCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled before the request so repeated taps cannot send the same code twice
				// while one call is pending; each of the three callbacks enables it again.
				btnVoucherCode.setEnabled(false);
				UseCouponManager codeManager = new UseCouponManager(new IUsedCoupon() {
					@Override
					public void onUseCouponCallSuccess(JSONObject response) {
						btnVoucherCode.setEnabled(true);
						// A null response re-enables the button but changes no text, so the status
						// line keeps whatever message it showed before.
						if (response != null) {
							try {
								// Credits are read from MegaCredits inside STANDARDRESPONSE and
								// added to the stored count, e.g. 4 stored plus 3 gives 7;
								// onBuyMegasSuccess then refreshes the screen as after a purchase.
								// A missing key throws JSONException, which shows the generic
								// error and adds nothing.
								int credits = response.getJSONObject("STANDARDRESPONSE").getInt("MegaCredits");
								PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + credits);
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
						// IDs 1 and 3 mark the input red as a problem with the entered code; any
						// other ID counts as a general failure and resets the input to grey with
						// blue text. The status line ends up red in every branch.
						if (errorID == 1) {
							// code not correct or not found
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
							etVoucherCode.setTextColor(getResources().getColor(R.color.red));
						} else if (errorID == 3) {
							// code has been used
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
						// A cancelled call is reported the same way as a general failure: red
						// status, grey input, blue text.
						btnVoucherCode.setEnabled(true);
						
						tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
						tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
						ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
						etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
					}
				});
				// The coupon is built from the raw field text with type PayingMegaHunts; no
				// trimming or empty check happens before sending.
				codeManager.processRequest(new Coupon(etVoucherCode.getText().toString(), CouponType.PayingMegaHunts));
				
			}
		});
		
		final RelativeLayout rlVoucherStatus = (RelativeLayout) findViewById(R.id.rlVoucherStatus);
        rlVoucherStatus.setVisibility(View.GONE);
		final RelativeLayout rlVoucher = (RelativeLayout) findViewById(R.id.rlVoucher);
		rlVoucher.setVisibility(View.GONE);
		
		// Layout for bought pack
		rlBoughtOverlay = (RelativeLayout) findViewById(R.id.rlBoughtOverlay);
		
		TextView tvBoughtPackTitle = (TextView) findViewById(R.id.tvBoughtPackTitle);
		TextView tvBoughtPackDescription = (TextView) findViewById(R.id.tvBoughtPackDescription);
		
		ResponsiveButton btnBoughtOK = (ResponsiveButton) findViewById(R.id.btnBoughtOK);
		
		tvBoughtPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvBoughtPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBoughtOK.setText(TranslationManager.getInstance().getTranslation("DoneButtonTitle"));
		
		tvBoughtPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBoughtPackDescription.setText(TranslationManager.getInstance().getTranslation("MegaBoughtDescription"));
		
		btnBoughtOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rlBoughtOverlay.setVisibility(View.GONE);			
			}
		});
			
		// Starts hidden on every setup; only onBuyMegasSuccess shows it.
		rlBoughtOverlay.setVisibility(View.GONE);
		
		// Runs last because it uses btnBuyMega, btnBuyMini, tvMegaCounter and rlBuyOverlay, all
		// assigned above.
		updateMegaAndMiniHunts();
	}
	
	private void updateMegaAndMiniHunts() {
		// The stored count picks the mega button mode: above zero it is a green choose button that
		// starts a mega hunt, at zero or below an orange buy button that opens the pack overlay.
		// E.g. 3 credits shows "3" with choose, 0 shows "0" with buy. The count is never lowered
		// in this class.
		int numberOfMegaHunts = PreferencesManager.getInstance().getNumberOfMegaHunts();
		tvMegaCounter.setText(String.valueOf(numberOfMegaHunts));
		if (numberOfMegaHunts > 0) {	
			btnBuyMega.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));
			btnBuyMega.setBackgroundResource(R.drawable.button_rectangle_green_selector);
			btnBuyMega.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Resets the new-hunt state and then marks it as mega before moving to theme
					// selection.
					NewHuntPreserverManager.getInstance().startNewHunt();
					NewHuntPreserverManager.getInstance().setMegaHunt(true);
			        
					goToSelectThemeActivity();
				}
			});
		} else {
			btnBuyMega.setText(TranslationManager.getInstance().getTranslation("BuyButtonWithoutPrice"));
			
			btnBuyMega.setBackgroundResource(R.drawable.button_mini_orange_selector);
			btnBuyMega.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					rlBuyOverlay.setVisibility(View.VISIBLE);			
				}
			});
		}	
		
		// The mini button always offers choose, whatever the mega count, and starts a hunt with
		// the mega flag false.
		btnBuyMini.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));
		btnBuyMini.setBackgroundResource(R.drawable.button_rectangle_green_selector);
		btnBuyMini.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        NewHuntPreserverManager.getInstance().startNewHunt();
		        NewHuntPreserverManager.getInstance().setMegaHunt(false);
		        
		        goToSelectThemeActivity();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The in-app purchase helper sees each result first; when it claims one, nothing below
		// runs, so its request codes never reach the switch.
		if (buyMegasManager != null && buyMegasManager.getInAppManager() != null) {
			if (buyMegasManager.getInAppManager().handleResult(requestCode, resultCode, data)) {
				return;
			}
		}
		
		// Only RESULT_OK is acted on; a cancelled child or an unknown request code leaves this
		// screen open and unchanged.
		if (resultCode == Activity.RESULT_OK) { 
			switch(requestCode) {
			case MEGA_BOUGHT:
				// With no data, no extras, or go_to_next_activity false or absent, the purchase
				// screen's data is passed up and this screen closes; only an explicit true
				// continues to theme selection.
				Bundle extras = null;
				if (data != null)
					extras = data.getExtras();
				
				if (extras != null) {
					boolean isGoToNextActivity = extras.getBoolean("go_to_next_activity", false);
					if (isGoToNextActivity) {
						goToSelectThemeActivity();
					} else {
						setResult(Activity.RESULT_OK, data);
					    finish();
					}
				} else {
					setResult(Activity.RESULT_OK, data);
				    finish();
				}
				break;
			// Theme selection finished with RESULT_OK, so this screen hands its data to its own
			// caller and closes as well.
			case PREPARE_THIS_ACTIVITY_FOR_KILL:
				setResult(Activity.RESULT_OK, data);
			    finish();
				break;
			}
		}
	}
	
	private void goToSelectThemeActivity() {
		Intent i = new Intent();
		i.setClass(this, SelectThemeActivity.class);
	    
	    // Started for result so a RESULT_OK from theme selection returns under
	    // PREPARE_THIS_ACTIVITY_FOR_KILL and closes this screen too.
	    startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
	}
	
	@Override
	public void onBuyMegasSuccess() {
		// Reached from BuyMegasManager after a purchase and from the voucher success path. It
		// hides the pack list, redraws the counter and mega button from the new count, so the
		// button becomes choose once the count is above zero, and only then shows the confirmation
		// overlay.
		rlBuyOverlay.setVisibility(View.GONE);
		updateMegaAndMiniHunts();
		rlBoughtOverlay.setVisibility(View.VISIBLE);
	}
}
