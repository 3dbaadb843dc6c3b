/*
 * Shows a read-only summary of the hunt held by NewHuntPreserverManager before it is saved: the
 * theme name and description, the route length, an estimated duration, and a dot image for each
 * assignment type's count. Saving a hunt that is not a banner theme goes through a confirmation
 * dialog, and spendHunt may deduct one mega credit there. uploadHunt then starts WaitingActivity
 * for a result and hands the hunt JSON to CreateHuntManager. onActivityResult reads the waiting
 * screen's verdict, removes the draft and opens ThankYouActivity. When no credit is left, a buy
 * overlay offers four in-app packs and a voucher field, and both routes end in onBuyMegasSuccess,
 * which swaps in the bought overlay.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.CreateHuntManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.managers.WaitingActivityManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.BuyMegasManager;
import com.calnetix.utility.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBuyMegasListener so the lazily created BuyMegasManager can report a completed
 * purchase; the voucher path calls the same onBuyMegasSuccess directly.
 */
public class CreateHuntOverviewActivity extends BaseActivity implements IBuyMegasListener {

    /**
     * Request code for WaitingActivity, started in uploadHunt; its result tells whether the upload
     * succeeded.
     */
    private static final int SAVE_HUNT_REQUEST = 1;
    /**
     * Request code for ThankYouActivity; an OK result for it is passed on as this activity's own
     * result before finishing.
     */
    private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3206;

    private ImageButton btnClose;
    private ResponsiveButton btnSave;
    private ImageButton btnBack;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvLengthHeader;
    private TextView tvLength;
    private ImageView ivBasicCount;
    private ImageView ivTimedCount;
    private ImageView ivPhotoCount;
    private ImageView ivQuestionCount;

    /**
     * Id of the preserved hunt, captured in onCreate; onActivityResult uses it to delete the
     * matching draft after a save attempt.
     */
    private String tempHuntId;

    /**
     * Hidden until showBuyMegasOverlay; every setupViews call resets it to GONE.
     */
    private RelativeLayout rlBuyOverlay;
    private RelativeLayout rlBoughtOverlay;
    /**
     * Stays null until the buy overlay is first shown, so onActivityResult checks it before asking
     * it to consume a result.
     */
    private BuyMegasManager buyMegasManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_hunt_overview_activity);

        // With no preserved hunt there is nothing to summarise, so the activity closes. finish()
        // does not end onCreate, which is why setupViews sits in the else branch.
        if (NewHuntPreserverManager.getInstance().getHunt() == null) {
            Toast.makeText(this, "There was an error while fetching the hunt. Please, try again.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            tempHuntId = NewHuntPreserverManager.getInstance().getHunt().getHuntId();
            setupViews();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity handles the configuration change itself and rebinds every view and
        // listener, which also hides both overlays again.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The in-app purchase manager sees every result first, and a request code it claims never
        // reaches the switch below.
        if (buyMegasManager != null && buyMegasManager.getInAppManager() != null) {
            if (buyMegasManager.getInAppManager().handleResult(requestCode, resultCode, data)) {
                return;
            }
        }

        // A result other than RESULT_OK ends here for both request codes, with no further action.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case SAVE_HUNT_REQUEST:
                // The waiting screen reports the outcome in the "is_positive_result" extra; a
                // missing bundle or key counts as a failed save.
                boolean isPositiveResult = false;
                Bundle extras = data.getExtras();
                if (extras != null) {
                    isPositiveResult = extras.getBoolean("is_positive_result", false);
                }

                // On success the hunt list is reloaded. On failure the hunt is queued with
                // HuntsUploadManager as not saved, so it is kept either way.
                if (isPositiveResult) {
                    // refresh hunt list
                    HuntsDownloadManager.getInstance().refreshHuntList();
                } else {
                    HuntsUploadManager.getInstance().addNotSavedHunt(NewHuntPreserverManager.getInstance().getHunt());
                }

                // The draft is removed in both branches, because the hunt is now either saved or
                // queued.
                PreferencesManager.getInstance().removeDraftHunt(this, tempHuntId);

                // The thank-you screen is started for a result, and this activity then reports
                // RESULT_OK to its own caller and finishes.
                Intent i = new Intent();
                i.setClass(CreateHuntOverviewActivity.this, ThankYouActivity.class);
                startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);

                Intent newData = new Intent();
                setResult(RESULT_OK, newData);
                finish();

                // These buttons were disabled when the save started, in the save listener or the
                // confirmation dialog.
                btnSave.setEnabled(true);
                btnClose.setEnabled(true);
                btnBack.setEnabled(true);
                break;
            case PREPARE_THIS_ACTIVITY_FOR_KILL:

                // Forwards the thank-you screen's data unchanged as this activity's result.
                setResult(RESULT_OK, data);
                finish();
                break;

            default:
                break;
        }
    }

    private void setupViews() {
        // Reads the preserved hunt again on every call, so the summary matches its current state.
        final TreasureHunt huntObj = NewHuntPreserverManager.getInstance().getHunt();

        btnClose = (ImageButton) findViewById(R.id.btCreateHuntOverviewClose);
        btnSave = (ResponsiveButton) findViewById(R.id.btCreateHuntOverviewSave);
        btnBack = (ImageButton) findViewById(R.id.btCreateHuntOverviewBack);
        tvLengthHeader = (TextView) findViewById(R.id.tvRouteLength);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDescription = (TextView) findViewById(R.id.tvText1);
        tvLength = (TextView) findViewById(R.id.tvLengthInfo);
        ivBasicCount = (ImageView) findViewById(R.id.ivDoeIconCount);
        ivTimedCount = (ImageView) findViewById(R.id.ivTimeIconCount);
        ivPhotoCount = (ImageView) findViewById(R.id.ivPhotoIconCount);
        ivQuestionCount = (ImageView) findViewById(R.id.ivQuestionIconCount);

        // Converts metres to kilometres for the header. For example, 2500 m gives 2.5, which fills
        // the routeLengthTitle format and is then upper-cased.
        tvLengthHeader.setText(String.format(getString(R.string.routeLengthTitle), ((float) huntObj.getLenghtInM()) / 1000).toUpperCase());

        if (huntObj != null) {
            // Theme texts come from keys built from the theme id; for example, theme 3 uses
            // "Theme3Name" and "Theme3Description".
            String themeName = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Name");
            String themeDescription = TranslationManager.getInstance().getTranslation("Theme" + huntObj.getThemeId() + "Description");

            tvTitle.setText(themeName);
            tvDescription.setText(themeDescription);
        }

        // walking at 5 km/h plus 5 minutes per assignment
        float timeNeededInHours = huntObj.getLenghtInM() / 5000f + huntObj.getAssignments().size() * 1 / 12f;

        // Arguments go in the order hours (float), kilometres (float), assignment count (int), so
        // the overviewHuntLength string must use its placeholders in that order.
        tvLength.setText(String.format(getString(R.string.overviewHuntLength),
                timeNeededInHours, ((float) huntObj.getLenghtInM()) / 1000f, huntObj.getAssignments().size()));

        int basicCount = 0;
        int timedCount = 0;
        int photoCount = 0;
        int questionCount = 0;

        // Counts assignments by type code: 0 is basic, 1 is photo, 2 is question and 4 is timed.
        // Any other code is not counted.
        for (TreasureAssignment ta : huntObj.getAssignments()) {
            switch (ta.getType()) {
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
                default:
                    break;

            }
        }

        setAssignmentIcons(basicCount, timedCount, photoCount, questionCount);

        // Keeps a handle to the activity for the dialog builder, because inside the anonymous
        // listener "this" is the listener.
        final CreateHuntOverviewActivity activity = this;

        // Close asks for confirmation first. Yes sets RESULT_OK and finishes without touching the
        // stored draft, and No only dismisses the dialog.
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.close_hunt_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                Intent data = new Intent();
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        btnSave.setText(TranslationManager.getInstance().getTranslation("SaveButtonTitle"));
        btnSave.setTypeface(FontManager.getInstance(this).getLunchboxBold());
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Banner-theme hunts are saved at once, with no confirmation and no credit spent;
                // every other hunt goes through showSaveConfirmationDialog.
                if (NewHuntPreserverManager.getInstance().isBannerTheme()) {
                    Mint.logEvent(CalnetixConstants.EVENT_HUNT_SAVED);

                    saveHunt();

                    // Disabled so the user cannot start a second upload or leave while
                    // WaitingActivity runs; onActivityResult enables them again.
                    btnSave.setEnabled(false);
                    btnClose.setEnabled(false);
                    btnBack.setEnabled(false);
                } else {
                    showSaveConfirmationDialog();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without setting a result and keeps the preserved hunt as it is.
                finish();
            }
        });

        //Buy overlay
        {
            // Builds the purchase overlay: localized pack labels and prices, four purchase buttons
            // and a voucher-code field.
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

            // The four pack buttons buy 1, 3, 10 and 99 mega credits, matching the PriceMegaPack1
            // to PriceMegaPack4 labels. They can only be reached once showBuyMegasOverlay has
            // created buyMegasManager.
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

            btnBuyPack4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    buyMegasManager.buyMega99Credits();
                }
            });

            ivCloseOverlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only hides the overlay; any purchase already in progress is left to
                    // BuyMegasManager.
                    rlBuyOverlay.setVisibility(View.GONE);
                }
            });

            // Starts hidden; only showBuyMegasOverlay makes it visible.
            rlBuyOverlay.setVisibility(View.GONE);

            final TextView tvVoucherCodeStatus = (TextView) findViewById(R.id.tvVoucherCodeStatus);
            tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this).getLunchboxBold());
            tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));

            final ImageView ivVoucherCodeBckg = (ImageView) findViewById(R.id.ivVoucherCode);
            final EditText etVoucherCode = (EditText) findViewById(R.id.etVoucherCode);
            etVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());

            final Button btnVoucherCode = (Button) findViewById(R.id.btnVoucherCode);
            btnVoucherCode.setText(TranslationManager.getInstance().getTranslation("GOTitle"));
            btnVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
            btnVoucherCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Disabled for the length of the request and enabled again in each callback,
                    // so only one voucher request runs at a time.
                    btnVoucherCode.setEnabled(false);

                    UseCouponManager codeManager = new UseCouponManager(new UseCouponManager.IUsedCoupon() {
                        @Override
                        public void onUseCouponCallSuccess(JSONObject jsonObject) {
                            btnVoucherCode.setEnabled(true);

                            // A null reply only re-enables the button and leaves the status text
                            // as it was.
                            if (jsonObject != null) {
                                try {
                                    // Redeemed credits are read from STANDARDRESPONSE.MegaCredits
                                    // and added to the stored balance; for example, 2 stored plus
                                    // 3 redeemed gives 5. The same bought overlay as after a
                                    // purchase is then shown.
                                    int credits = jsonObject.getJSONObject("STANDARDRESPONSE").getInt("MegaCredits");
                                    PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + credits);

                                    onBuyMegasSuccess();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();

                                    // A reply without the expected fields is reported with the
                                    // generic error message, in red.
                                    tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
                                    tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
                                }
                            }
                        }

                        @Override
                        public void onUseCouponCallNotSuccess(long errorId, String errorMessage) {
                            btnVoucherCode.setEnabled(true);

                            // Error id 1 shows the incorrect-code message and id 3 the
                            // already-used message, both turning the input bar and text red. Any
                            // other id shows the generic error and resets the input to its grey
                            // and blue look.
                            if (errorId == 1) {
                                tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));

                                ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
                                etVoucherCode.setTextColor(getResources().getColor(R.color.red));
                            } else if (errorId == 3) {
                                tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeAlreadyUsedMessage"));

                                ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
                                etVoucherCode.setTextColor(getResources().getColor(R.color.red));
                            } else {
                                tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));

                                ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
                                etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
                            }

                            // The status line turns red for every error id.
                            tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
                        }

                        @Override
                        public void onUseCouponCallCancel() {
                            // A cancelled call resets the input's look but still shows the generic
                            // error in red.
                            btnVoucherCode.setEnabled(true);

                            tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
                            tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));

                            ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
                            etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
                        }
                    });

                    // The coupon is built from the entered text exactly as typed, including an
                    // empty string, and is typed as PayingMegaHunts.
                    codeManager.processRequest(new Coupon(etVoucherCode.getText().toString(), Coupon.CouponType.PayingMegaHunts));

                }
            });
        }

        //Bought overlay
        {
            // Builds the confirmation overlay shown after credits are bought or redeemed; its OK
            // button only hides it.
            rlBoughtOverlay = (RelativeLayout) findViewById(R.id.rlBoughtOverlay);

            TextView tvBoughtPackTitle = (TextView) findViewById(R.id.tvBoughtPackTitle);
            TextView tvBoughtPackDescription = (TextView) findViewById(R.id.tvBoughtPackDescription);

            ResponsiveButton btnBoughtOK = (ResponsiveButton) findViewById(R.id.btnBoughtOK);

            tvBoughtPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
            tvBoughtPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());

            btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());

            btnBoughtOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    rlBoughtOverlay.setVisibility(View.GONE);
                }
            });
            // Hidden until onBuyMegasSuccess shows it.
            rlBoughtOverlay.setVisibility(View.GONE);

            tvBoughtPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
            tvBoughtPackDescription.setText(TranslationManager.getInstance().getTranslation("MegaBoughtDescription"));
        }

        // Fonts are applied last, after all views have been bound.
        setStyle();
    }

    /**
     * Sets the title in the bold typeface and the route length, description and length info in the
     * normal one.
     */
    private void setStyle() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        TextView tvRouteLength = (TextView) findViewById(R.id.tvRouteLength);
        tvRouteLength.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

        TextView tvDescription = (TextView) findViewById(R.id.tvText1);
        tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

        TextView tvLengthInfo = (TextView) findViewById(R.id.tvLengthInfo);
        tvLengthInfo.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
    }

    /**
     * Sets the images in the assignment icons dynamically.
     *
     * @param basic    number of basic assignments
     * @param timed    number of timed assignments
     * @param photo    number of photo assignments
     * @param question number of question assignments
     */
    private void setAssignmentIcons(int basic, int timed, int photo, int question) {
        // The image is looked up by name: a count of 7 gives drawable "dot_7", and counts above 25
        // use dot_25plus. getIdentifier returns 0 for an unknown name, so drawables dot_0 to
        // dot_25 have to exist.
        if (basic <= 25) {
            ivBasicCount.setImageResource(getResources().getIdentifier("dot_" + basic, "drawable", getPackageName()));
        } else {
            ivBasicCount.setImageResource(R.drawable.dot_25plus);
        }

        if (timed <= 25) {
            ivTimedCount.setImageResource(getResources().getIdentifier("dot_" + timed, "drawable", getPackageName()));
        } else {
            ivTimedCount.setImageResource(R.drawable.dot_25plus);
        }

        if (photo <= 25) {
            ivPhotoCount.setImageResource(getResources().getIdentifier("dot_" + photo, "drawable", getPackageName()));
        } else {
            ivPhotoCount.setImageResource(R.drawable.dot_25plus);
        }

        if (question <= 25) {
            ivQuestionCount.setImageResource(getResources().getIdentifier("dot_" + question, "drawable", getPackageName()));
        } else {
            ivQuestionCount.setImageResource(R.drawable.dot_25plus);
        }
    }

    /**
     * Checks the preserved hunt again before uploading, because it is read from the shared
     * singleton rather than kept locally.
     */
    private void saveHunt() {
        final TreasureHunt huntObj = NewHuntPreserverManager.getInstance().getHunt();

        if (huntObj == null) {
            //error while accessing hunt data
            Toast.makeText(this, "Error while accessing hunt data, please try again.", Toast.LENGTH_LONG).show();
        } else {
            uploadHunt();
        }
    }

    // ====================================================================
    // INTERNAL METHODS
    // ====================================================================
    private void uploadHunt() {
        try {
            // The hunt is serialised, logged under HUNT_DEBUG, and parsed back into a new
            // JSONObject that is handed to CreateHuntManager.
            String huntString = NewHuntPreserverManager.getInstance().getHunt().toJSONObject().toString();
            Log.d("HUNT_DEBUG", huntString);
            JSONObject jsonObj = new JSONObject(huntString);

            FilterTransporter transporter = new FilterTransporter();
            // CREATE_HUNT_SUCCEED counts as a positive outcome, and CREATE_HUNT_CANCEL and
            // CREATE_HUNT_ERROR as negative ones. The same transporter goes to WaitingActivity as
            // "receiver_filters".
            transporter.addPositiveFilter("CREATE_HUNT_SUCCEED");
            transporter.addNegativeFilter("CREATE_HUNT_CANCEL");
            transporter.addNegativeFilter("CREATE_HUNT_ERROR");
            // Monitoring and the waiting screen are set up before createHunt is called, so they
            // are in place before the request that produces the outcome is sent.
            WaitingActivityManager.getInstance().startMonitoring(transporter);

            Bundle infoBundle = new Bundle();
            infoBundle.putInt("custom_message_id", R.string.saving_hunt_waiting_message);
            infoBundle.putString("waiting_loaded_for", "waiting_for_saving_hunt");
            infoBundle.putSerializable("receiver_filters", transporter);

            Intent i = new Intent();
            i.setClass(CreateHuntOverviewActivity.this, WaitingActivity.class);
            i.putExtras(infoBundle);
            startActivityForResult(i, SAVE_HUNT_REQUEST);

            CreateHuntManager.getInstance().createHunt(jsonObj);
        } catch (JSONException e) {
            // A serialisation failure only shows a toast: no waiting screen is started and nothing
            // is sent.
            e.printStackTrace();
            Toast.makeText(this, "Error while saving hunt, please try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void showSaveConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
        // For mega hunts, a %d in the message is filled with the balance minus one, which is what
        // remains after saving; for example, 4 credits shows 3. A translation without %d is shown
        // as it is.
        if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
            String message = TranslationManager.getInstance().getTranslation("SaveMegaHuntConfirmation");
            if (message.contains("%d")) {
                message = String.format(message, PreferencesManager.getInstance().getNumberOfMegaHunts() - 1);
            }
            builder.setMessage(message);
        } else {
            builder.setMessage(TranslationManager.getInstance().getTranslation("SaveMiniHuntConfirmation"));
        }

        builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The credit is deducted before the upload starts. If deduction fails, the
                // no-hunts dialog leads on to the buy overlay.
                if (spendHunt()) {
                    Mint.logEvent(CalnetixConstants.EVENT_HUNT_SAVED);

                    saveHunt();

                    btnSave.setEnabled(false);
                    btnClose.setEnabled(false);
                    btnBack.setEnabled(false);
                } else {
                    showNoHuntsAvailableDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only mega hunts cost a credit, so other hunts always return true. A balance of 1 becomes 0
     * and returns true; a balance of 0 is left unchanged and returns false.
     */
    private boolean spendHunt() {
        boolean returnValue = true;

        if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
            if (PreferencesManager.getInstance().getNumberOfMegaHunts() > 0)
                PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() - 1);
            else
                returnValue = false;
        }

        return returnValue;
    }

    private void showNoHuntsAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
        // The message depends on whether the hunt is a mega hunt, and OK then opens the buy
        // overlay.
        if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
            builder.setMessage(TranslationManager.getInstance().getTranslation("NoMegaHuntsAvailable"));
        } else {
            builder.setMessage(TranslationManager.getInstance().getTranslation("NoMiniHuntsAvailable"));
        }

        builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                showBuyMegasOverlay();

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showBuyMegasOverlay() {
        // The manager is created once, with this activity as both context and listener, and reused
        // each time the overlay opens again.
        if (buyMegasManager == null)
            buyMegasManager = new BuyMegasManager(this, this);

        rlBuyOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBuyMegasSuccess() {
        rlBuyOverlay.setVisibility(View.GONE);
        rlBoughtOverlay.setVisibility(View.VISIBLE);
    }
}
