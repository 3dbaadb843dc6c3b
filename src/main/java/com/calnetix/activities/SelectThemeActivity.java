/*
 * Shows the available regular themes as a horizontal carousel of cards, and lets the user pick,
 * download, buy, restore or unlock one with a voucher before hunt creation continues.
 * getDataSourceForAdapter builds the list from ThemesDownloadManager, and SelectThemePagerAdapter
 * inflates one card per theme, tagging each card with its position. updateViews then finds the
 * current card by that tag and shows exactly one action button according to purchase, download and
 * voucher state. Billing runs through InAppPurchaseBasic with two listener classes; successful
 * purchases or restores rebuild the adapter so the list reflects the new ownership. Results from
 * the download, purchase and create-hunt screens come back through onActivityResult.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.Theme;
import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class SelectThemeActivity extends BaseActivity implements LoadImageTask.ILoadsImage {
	private static final String TAG = "SelectThemeActivity";
	/**
	 * Request code used when starting CreateHuntMetadataActivity; an OK result for it is passed
	 * straight back to this activity's caller before finishing.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3202;
	/**
	 * Request code for ThemeDownloadActivity, started from a card's download button;
	 * onActivityResult tells success from failure by whether result data is present.
	 */
	public static final int THEME_DOWNLOAD_REQUEST = 3221;
	/**
	 * Request code handled in onActivityResult, where the "purchase_successful" extra decides
	 * between recording the purchase and finishing.
	 */
	public static final int THEME_BUY_REQUEST = 3222;

	private ViewPager vpContent = null;
	private Button btFtrRestore = null;
	/**
	 * Points at the select button of the card currently shown; updateViews re-assigns it and the
	 * other footer button fields each time the page changes, so they are stale between calls.
	 */
	private ResponsiveButton btFtrSelect = null;
	private Button btFtrBuyTheme = null;
	private ImageButton btNavigateLeft = null;
	private ImageButton btNavigateRight = null;
	private ImageView ivButtonDescription = null;
	private ImageView ivButtonDoodle = null;
	private ResponsiveButton downloadBtn = null;
	private ResponsiveButton btnEnterVoucherCode = null;

	/**
	 * Billing helper for the purchase or restore in progress; buyTheme and restorePurchases
	 * dispose any previous instance before creating a new one, so at most one is live.
	 */
	private InAppPurchaseBasic inAppManager;
	/**
	 * Product id of the purchase in progress, used to stop or cancel the Mint transaction of the
	 * same name in InAppPurchasedThemeListener.
	 */
	private String transactionName;
	/**
	 * Set by the select button when validateCachedTheme fails and read by the download button,
	 * which then adds the "theme_not_valid" extra to the download request.
	 */
	private boolean themeValid = true;
	/**
	 * Read by onImageLoaded to decide whether the loaded doodle image becomes visible; updateViews
	 * resets it to false for each page.
	 */
	private boolean isDoodleShowable = false;
	/**
	 * Every doodle load started by updateViews is kept here so onDestroy can cancel all of them;
	 * the list only grows while the activity lives.
	 */
	private ArrayList<LoadImageTask> loadImageTasks = new ArrayList<LoadImageTask>();
	/**
	 * Theme chosen by the buy button; buyTheme, processSuccess and the THEME_BUY_REQUEST result
	 * all read its type-2 store info.
	 */
	private Theme themeToBePurchased = null;
	/**
	 * Theme id passed in the "theme_id" extra; -1 means no extra was given and the restored
	 * carousel position is kept.
	 */
	private int themeID = -1;

	private SelectThemePagerAdapter pagerAdapter;

	/**
	 * Reads the optional theme id before setupViews, because setupViews uses it to choose the
	 * starting page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_theme_activity);
		Bundle bundleFromThemeDetail = this.getIntent().getExtras();
		if (bundleFromThemeDetail != null) {
			themeID = bundleFromThemeDetail.getInt("theme_id");
		}
		setupViews();
	}

	/**
	 * Rebuilds the adapter and re-binds every listener for the new configuration by running
	 * setupViews again, instead of restarting the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	/**
	 * Refreshes navigation arrows and card buttons each time the activity becomes visible, which
	 * also picks up state changed by screens opened on top of it.
	 */
	@Override
	protected void onStart() {
		updateViews();
		super.onStart();
	}

	/**
	 * Asks each pending image load to stop so none keeps working for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// Cancel all pending loadImageTasks
		if (loadImageTasks != null) {
			for (LoadImageTask loadImageTask : loadImageTasks) {
				if (loadImageTask != null) {
					loadImageTask.cancel(true);
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Looks up views, wires the header and arrow buttons, builds the theme list and adapter, and
	 * picks the starting page: first the position saved in NewHuntPreserverManager, then, if a
	 * theme id was passed in, the index of that theme.
	 */
	private void setupViews() {
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		ivButtonDescription = (ImageView) findViewById(R.id.ivButtonDescription);
		ivButtonDoodle = (ImageView) findViewById(R.id.ivButtonDoodle);

		ImageButton btHdrHelp = (ImageButton) findViewById(R.id.btHdrHelp);
		ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);

		btHdrHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setHelpVisibility(View.VISIBLE);
			}

		});

		btHdrClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showConfimationDialog();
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

		ArrayList<Theme> themesToShow = getDataSourceForAdapter();
		pagerAdapter = new SelectThemePagerAdapter(themesToShow);

		// Align first page in center
		final View rlRootView = findViewById(R.id.selThemeRelLayout);
		// After layout, pads the pager on both sides so the first card sits near the centre with
		// neighbouring cards peeking in. Example: a root width of 1080 px and a frame width of 600
		// px give (1080 - 600) * 3 / 8 = 180 px of padding on each side.
		findViewById(R.id.selThemeRelLayout).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						View vpRoot = vpContent.getChildAt(0);
						if (vpRoot != null) {
							ImageView ivFrame = (ImageView) vpRoot.findViewById(R.id.ivFrame);
							int screenWidth = rlRootView.getWidth();
							int frameWidth = ivFrame.getWidth();
							int paddingInPx = (int) ((screenWidth - frameWidth) * 3 / 8.0f);
							// Turning off clip-to-padding lets the neighbouring cards draw inside
							// the padding area instead of being cut off.
							vpContent.setClipToPadding(false);
							vpContent.setPadding(paddingInPx, 0, paddingInPx, 0);
						}
					}
				});

		vpContent.setAdapter(pagerAdapter);
		// Keeps up to ten pages on each side alive, so findViewWithTag in updateViews can still
		// find cards that are off screen.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Each page change re-runs updateViews so the arrows and the visible action button
			// match the new card.
			@Override
			public void onPageSelected(int arg0) {
				updateViews();
			}

		});
		// Restores the carousel position from the hunt in progress only if that index still exists
		// in the rebuilt list.
		if (pagerAdapter.getCount() > NewHuntPreserverManager.getInstance().getSelectedTheme()) {
			vpContent.setCurrentItem(NewHuntPreserverManager.getInstance().getSelectedTheme());
		} 
		// Walks themesToShow counting positions; the break stops the count at the first theme
		// whose id equals themeID, and that index then overrides the restored position.
		if (themeID != -1 && themesToShow != null) {
			int index = -1;
			for (Theme t : themesToShow) {
				index++;
				if (themeID == t.getId()) {
					break;
				}
			}
			if (index >= 0) {
				vpContent.setCurrentItem(index);
			}
		} 
	}

	/**
	 * The billing helper gets first chance at every result; only results it does not handle are
	 * processed here by request code and result code, and every such path ends with updateViews.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (inAppManager == null || !inAppManager.handleResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);

			if (resultCode == Activity.RESULT_OK) {
				// CreateHuntMetadataActivity finished with OK, so the same result data is
				// forwarded to this activity's caller and this screen closes too.
				if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
					setResult(Activity.RESULT_OK, data);
					finish();
				} else if (requestCode == THEME_BUY_REQUEST) {
					Bundle extras = data.getExtras();
					boolean isPurchased = false;
					if (extras != null) {
						isPurchased = extras.getBoolean("purchase_successful", false);
					}
					// A confirmed purchase records the store key and rebuilds the adapter, since
					// ownership changes both availability and which duplicate themes are kept; an
					// unconfirmed one passes the data back and closes.
					if (isPurchased) {
						if (themeToBePurchased != null) {
							StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
							if (storeInfo != null && storeInfo.getStoreKey().trim().length() > 0) {
								PurchasesManager.getInstance().doPurchase(storeInfo.getStoreKey());
								pagerAdapter = new SelectThemePagerAdapter(getDataSourceForAdapter());
								vpContent.setAdapter(pagerAdapter);
							}
						}
						updateViews();
					} else {
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				} else if (requestCode == THEME_DOWNLOAD_REQUEST) {
					// Result data is only present when the download failed; the "error" extra
					// chooses between the timeout message and the general server message, and the
					// screen closes either way.
					if (data != null) {
						if (data.getStringExtra("error").equalsIgnoreCase("file_download_error_timeout")) {
							Toast.makeText(this, getResources().getString(R.string.server_timeout_error_message),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(this, getResources().getString(R.string.server_error_message),
									Toast.LENGTH_SHORT).show();
						}
						finish();
					} else {
						// Download succeeded, so the card swaps the download button for select and
						// hunt creation starts immediately with this activity waiting for its
						// result.
						System.out.println("onActivityResult themedownload success returned");
						if (downloadBtn != null) {
							downloadBtn.setVisibility(View.GONE);
						}
						if (btFtrSelect != null) {
							btFtrSelect.setVisibility(View.VISIBLE);
						}
						// Start Create Hunt screen.
						Intent i = new Intent();
						i.setClass(this, CreateHuntMetadataActivity.class);
						startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled download detaches the ThemeManager progress listener and puts the
				// download button back in place of select.
				if (requestCode == THEME_DOWNLOAD_REQUEST) {
					// User cancelled the download.
					System.out.println("CACHE: user cancelled download");

					if (ThemeManager.getInstance().progressListener != null) {
						ThemeManager.getInstance().removeProgressListener();
					}
					if (downloadBtn != null) {
						downloadBtn.setVisibility(View.VISIBLE);
					}
					if (btFtrSelect != null) {
						btFtrSelect.setVisibility(View.GONE);
					}
				}
			}
			updateViews();
		} else {
			// handled by the billing helper object
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Shows or hides the help overlay; the header help button calls it with VISIBLE.
	 */
	private void setHelpVisibility(int visibility) {
		LinearLayout llCreateHuntHelp = (LinearLayout) findViewById(R.id.llSelectThemeHelp);

		llCreateHuntHelp.setVisibility(visibility);
	}

	/**
	 * Moves one page right; ViewPager keeps the index in range at either end, and updateViews
	 * hides the arrow on the last page anyway.
	 */
	private void showNextView() {
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
	}

	private void showPreviousView() {
		vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
	}

	/**
	 * Syncs the UI to the current page: the arrows first, then the single action button on the
	 * current card. The card is found by the "Tag" + position tag set in instantiateItem; if that
	 * card is not instantiated yet nothing else changes, which is why instantiateItem calls this
	 * again for position 0.
	 */
	private void updateViews() {
		// With zero or one theme both arrows are hidden; otherwise the left arrow hides on the
		// first page and the right arrow on the last.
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

		View currentView = vpContent.findViewWithTag("Tag" + vpContent.getCurrentItem());
		if (currentView != null) {
			btFtrRestore = (Button) currentView.findViewById(R.id.btFtrRestore);
			btFtrSelect = (ResponsiveButton) currentView.findViewById(R.id.btFtrSelect);
			btFtrBuyTheme = (Button) currentView.findViewById(R.id.btFtrBuyTheme);
			downloadBtn = (ResponsiveButton) currentView.findViewById(R.id.btFtrDownload);
			btnEnterVoucherCode = (ResponsiveButton) currentView.findViewById(R.id.btnEnterVoucherCode);

			// All action buttons and both overlay images start hidden so that at most one button
			// is shown by the checks below.
			ivButtonDescription.setVisibility(View.GONE);
			ivButtonDoodle.setVisibility(View.GONE);
			btFtrRestore.setVisibility(View.GONE);
			btFtrSelect.setVisibility(View.GONE);
			btFtrBuyTheme.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
			btnEnterVoucherCode.setVisibility(View.GONE);

			if (vpContent.getCurrentItem() >= 0 && vpContent.getCurrentItem() < pagerAdapter.getCount()) {
				Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
				if (currentTheme != null) {

					// STORE INFO MANAGEMENT
					isDoodleShowable = false;
					boolean isDoodleValid = false;

					// A non-blank purchase doodle name starts an async image load from a URL built
					// from the blob root, the locale and the display density; the result arrives
					// in onImageLoaded.
					if (currentTheme.getPurchaseDoodle() != null && currentTheme.getPurchaseDoodle().trim().length() > 0) {
						isDoodleValid = true;
						String language = Utils.getInternationalLocale();
						LoadImageTask loadImageTask = new LoadImageTask(this, "doodles", Constants.BlobRootUrl + "generic/"
								+ language + "/" + Constants.displayDencitySize + "/",
								currentTheme.getPurchaseDoodle(), ivButtonDoodle);
						loadImageTask.execute();

						// Add to the arraylist of tasks
						loadImageTasks.add(loadImageTask);
					}

					// The banner theme id comes from a translation string; if it is not a number
					// the value stays -1 and the voucher branch is skipped for real themes.
					int bannerThemeId = -1;
					try {
						bannerThemeId = Integer.parseInt(TranslationManager.getInstance().getTranslation(
								"HomepageBannerThemeId"));
					} catch (NumberFormatException e) {
						// Nothing to do here.
					}

					// The banner theme shows only the voucher button until a correct voucher marks
					// it activated in PreferencesManager; after that it follows the same purchase
					// rules as any other theme.
					if ((currentTheme.getId() == bannerThemeId)
							&& !PreferencesManager.getInstance().isBannerThemeActivated(bannerThemeId)) {
						// show EnterCode button for the banner theme if not
						// activated yet.
						btnEnterVoucherCode.setVisibility(View.VISIBLE);
					} else {
						// show purchase buttons.
						btnEnterVoucherCode.setVisibility(View.GONE);

						// Themes without a non-blank type-2 store key get no action button at all.
						// Otherwise the order is: not owned and not free gives buy, available and
						// downloaded gives select, available but not downloaded gives download.
						StoreInfo storeInfo = currentTheme.getStoreInfoForStoreType(2);
						if (storeInfo != null && storeInfo.getStoreKey().trim().length() > 0) {
							ivButtonDescription.setImageResource(R.drawable.st_select_theme);
							if (!isAvailable(storeInfo)) {
								btFtrBuyTheme.setVisibility(View.VISIBLE);
							} else if (ThemeManager.getInstance().isThemeDownloaded(currentTheme)) {
								btFtrSelect.setVisibility(View.VISIBLE);
							} else {
								downloadBtn.setVisibility(View.VISIBLE);
								if (isDoodleValid && storeInfo.getPrice() == 0.0) {
									isDoodleShowable = false;
								}

								// Check if the theme has a previous version
								// downloaded (disk cache)
								if (ThemesDownloadManager.previousVersionWasDownloaded(currentTheme.getId(),
										currentTheme.getVersion())) {
									downloadBtn.setVisibility(View.VISIBLE);
									downloadBtn.setText("UPDATE");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Callback from LoadImageTask: the tag is the target ImageView. The image is always set, but
	 * the doodle view stays hidden while isDoodleShowable is false; other image views become
	 * visible.
	 */
	@Override
	public void onImageLoaded(Drawable image, Object tag) {
		if (tag != null && tag instanceof ImageView) {
			ImageView imageView = (ImageView) tag;
			if (image != null) {
				imageView.setImageDrawable(image);
				if ((imageView == ivButtonDoodle) && !isDoodleShowable) {
					// Do nothing.
				} else {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Supplies the context LoadImageTask needs, which is this activity.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Closes the WaitingActivity opened by buyTheme or restorePurchases, then refreshes buttons
	 * because the purchase state may have changed.
	 */
	private void closeWaitingActivity() {
		// Tell the waiting activity to close and return to the current
		// Activity.
		Intent intent = new Intent("com.calnetix.close_activity");
		sendBroadcast(intent);
		updateViews();
	}

	/**
	 * Create the data structure for adapter
	 * 
	 * @return
	 */
	private ArrayList<Theme> getDataSourceForAdapter() {
		int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
		ArrayList<Theme> themesToShow = new ArrayList<Theme>();
		String lang = Utils.getInternationalLocale();

		for (int i = 0; i < numberOfThemes; i++) {
			Theme currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
			if (currentTheme != null && (currentTheme.getThemeType() == CalnetixConstants.THEME_TYPE_REGULAR_THEME)) {
				if (currentTheme.isLanguageSupported(lang)) {
					themesToShow.add(currentTheme);
				}
			}
		}

		// Two themes count as related when one's id equals the other's related play theme id, or
		// both share the same positive related play theme id; only themes with a non-blank type-2
		// store key take part.
		if (themesToShow.size() > 1) {

			// check for any duplicate themes and remove the
			// duplicates.
			Set<Theme> themesToRemove = new HashSet<Theme>();
			for (int i = 0; i < themesToShow.size(); i++) {
				final Theme themeI = themesToShow.get(i);
				if (themeI != null) {
					final StoreInfo storeInfoI = themeI.getStoreInfoForStoreType(2);
					if (storeInfoI != null && storeInfoI.getStoreKey().trim().length() > 0) {

						for (int j = 0; j < themesToShow.size(); j++) {
							Theme themeJ = themesToShow.get(j);
							if (themeJ != null && (themeJ.getId() != themeI.getId())) {
								final StoreInfo storeInfoJ = themeJ.getStoreInfoForStoreType(2);
								if (storeInfoJ != null && storeInfoJ.getStoreKey().trim().length() > 0) {
									if ((themeI.getId() == themeJ.getRelatedPlayThemeID())
											|| (themeJ.getId() == themeI.getRelatedPlayThemeID())
											|| ((themeI.getRelatedPlayThemeID() == themeJ.getRelatedPlayThemeID()) && (themeI
													.getRelatedPlayThemeID() > 0))) {

										// If exactly one of a related pair is available, the other
										// one is dropped. If both are available, the first one met
										// is dropped. Example: theme A (id 5) and theme B (related
										// id 5), both free: at i=A, j=B, B is not marked, so A is
										// marked; at i=B, j=A, A is already marked, so only A is
										// removed and B stays.
										if (isAvailable(storeInfoI) && !isAvailable(storeInfoJ)) {
											// Themes are the same. Keep the
											// available one and mark the
											// other for removal.
											if (!themesToRemove.contains(themeI)) {
												themesToRemove.add(themeJ);
											}
										} else if (isAvailable(storeInfoJ) && !isAvailable(storeInfoI)) {
											// Themes are the same. Keep the
											// available one and mark the
											// other for removal.
											if (!themesToRemove.contains(themeJ)) {
												themesToRemove.add(themeI);
											}
										} else if (isAvailable(storeInfoI) && isAvailable(storeInfoJ)) {
											// Both available: keep only one
											// of them.
											if (!themesToRemove.contains(themeJ)) {
												themesToRemove.add(themeI);
											} else if (!themesToRemove.contains(themeI)) {
												themesToRemove.add(themeJ);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Removal happens after both loops, so the list is never changed while it is being
			// iterated.
			themesToShow.removeAll(themesToRemove);
			themesToRemove.clear();
			

			// check if mega pack already installed. if so, remove the themes
			// that are linked to mega pack.
			for (Theme currentTheme : themesToShow) {
				boolean themeContainsMega = false;
				for (StoreInfo info : currentTheme.getStoreInformation()) {
					if (info.getStoreType() == 2
							&& info.getStoreKey().contains("megadeal")) {
						themeContainsMega = true;
						break;
					}
				}
				if (themeContainsMega && PurchasesManager.getInstance().isMega()) {
					boolean canDelete = false;
					for (Theme t : themesToShow) {
						if (t != currentTheme) {
							if ((currentTheme.getId() == t.getRelatedPlayThemeID())
									|| (currentTheme.getRelatedPlayThemeID() == t.getId())
									|| ((currentTheme.getRelatedPlayThemeID() == t.getRelatedPlayThemeID()) && (currentTheme
											.getRelatedPlayThemeID() > 0))) {

								canDelete = true;
							}
						}
					}
					if (canDelete) {
						themesToRemove.add(currentTheme);
					}
				}
			}

			themesToShow.removeAll(themesToRemove);
			themesToRemove.clear();

			// Sorted last, so the carousel order does not depend on the order
			// ThemesDownloadManager returns themes in.
			Collections.sort(themesToShow, new ThemesComparator());
		}

		return themesToShow;
	}

	/**
	 * Return true if the theme represented by the storeInfo object is available
	 * for selection. All the free themes are available. Paid themes are
	 * available only if the user has them already purchased.
	 * 
	 * @param storeInfo
	 * @return
	 */
	private boolean isAvailable(StoreInfo storeInfo) {
		return ((storeInfo.getPrice() == 0.0) || PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey()));
	}

	/**
	 * Return the preview drawable for the given theme. Drawables packed with
	 * the app are kept in the drawable folder.
	 * 
	 * Format: movie_frame_<theme_id>_<language> movie_frame_<theme_id>
	 * 
	 * @param theme
	 * @return
	 */
	private Drawable getPreviewResIdForTheme(Theme theme) {
		int themeId = theme.getId();

		if (theme.getRelatedPlayThemeID() != 0) {
			themeId = theme.getRelatedPlayThemeID();
		}

		String selectedLanguage;
		if ("nl".equalsIgnoreCase(PreferencesManager.getChosenLanguage(SelectThemeActivity.this)))
			selectedLanguage = "";
		else
			selectedLanguage = PreferencesManager.getChosenLanguage(SelectThemeActivity.this);

		int drawableResourceId = getResources().getIdentifier(
				"movie_frame_" + themeId + "_" + selectedLanguage, "drawable", getPackageName());

		// getIdentifier returns 0 when no resource has that name, which triggers the unsuffixed
		// fallback.
		if (drawableResourceId == 0)
			drawableResourceId = getResources().getIdentifier("movie_frame_" + themeId, "drawable", getPackageName());

		// getDrawable throws an exception if drawable cannot be found
		Drawable drawable;
		try {
			// If neither name exists the id is still 0, getDrawable throws NotFoundException, and
			// the coming-soon frame is used instead.
			drawable = getResources().getDrawable(drawableResourceId);
		} catch (Resources.NotFoundException e) {
			// if drawable is not found, an exception is thrown by getDrawable
			// set "comingsoon" image as preview image
			drawableResourceId = getResources().getIdentifier("movie_frame_comingsoon", "drawable", getPackageName());

			drawable = getResources().getDrawable(drawableResourceId);
		}

		return drawable;
	}

	/**
	 * Blocks input with WaitingActivity, replaces any previous billing helper, and starts a
	 * purchase of themeToBePurchased's type-2 product; InAppPurchasedThemeListener then ends the
	 * Mint transaction and closes the waiting screen.
	 */
	private void buyTheme() {
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		Intent i = new Intent();
		i.setClass(this, WaitingActivity.class);
		i.putExtras(infoBundle);
		startActivity(i);

		if (inAppManager != null) {
			inAppManager.disposeHelper();
			inAppManager = null;
		}

		StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
		if (storeInfo != null) {
			String productId = storeInfo.getStoreKey();
			if (productId == null || productId.trim().length() == 0)
				return;

			// The product id doubles as the Mint transaction name, so later stop or cancel calls
			// must use this same field.
			transactionName = productId;

			Mint.transactionStart(transactionName);
			// start the purchase of this theme.
			inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedThemeListener(), false, productId);
		}
	}

	/**
	 * Queries the store for every non-blank type-2 product id among the themes currently shown; on
	 * success InAppPurchasedRestoreProductsListener rebuilds the list so restored themes become
	 * available. An empty adapter returns before any waiting screen is opened.
	 */
	private void restorePurchases() {

		if (pagerAdapter == null || pagerAdapter.themes == null || pagerAdapter.themes.size() < 1) {
			return;
		}

		// Trigger a new activity to block the user from interracting with the
		// ui.
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		Intent i = new Intent();
		i.setClass(this, WaitingActivity.class);
		i.putExtras(infoBundle);
		startActivity(i);

		if (inAppManager != null) {
			inAppManager.disposeHelper();
			inAppManager = null;
		}

		ArrayList<String> productIds = new ArrayList<String>();

		for (Theme theme : pagerAdapter.themes) {
			StoreInfo storeInfo = theme.getStoreInfoForStoreType(2);
			if (storeInfo != null) {
				String storeKey = storeInfo.getStoreKey();
				if (storeKey != null && storeKey.trim().length() > 0) {
					productIds.add(storeInfo.getStoreKey());
				}
			}
		}

		// Restore purchases will check if purchased and then update the local
		// object of the theme.
		inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedRestoreProductsListener(), productIds, true);
	}

	/**
	 * Records the purchase locally and rebuilds the adapter, because ownership changes
	 * availability and therefore which related duplicate survives getDataSourceForAdapter.
	 */
	private void processSuccess() {
		if (themeToBePurchased != null) {
			StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
			if (storeInfo != null && storeInfo.getStoreKey().trim().length() > 0) {

				PurchasesManager.getInstance().doPurchase(storeInfo.getStoreKey());
				pagerAdapter = new SelectThemePagerAdapter(getDataSourceForAdapter());
				vpContent.setAdapter(pagerAdapter);
			}
		}
		updateViews();
	}

	/**
	 * Asks before leaving; "yes" returns RESULT_OK to the caller and closes, "no" only dismisses
	 * the dialog.
	 */
	private void showConfimationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("CancelNewHuntMessage"))
				.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								setResult(Activity.RESULT_OK);
								finish();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Voucher entry for the banner theme. A non-blank code that matches the
	 * "HomepageBannerVoucherCode" translation, ignoring case, marks the banner theme activated,
	 * hides the keyboard, closes the dialog and refreshes the card so the purchase buttons replace
	 * the voucher button.
	 */
	private void showEnterVoucherCodeDialog() {
		final Dialog dialog = new Dialog(SelectThemeActivity.this);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.enter_voucher_code_dialog);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
		tvTitle.setText(TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeTitle"));
		tvTitle.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());

		TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDialogDescription);
		tvDescription.setText(TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeDesc"));
		tvDescription.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());

		final EditText etVoucherCode = (EditText) dialog.findViewById(R.id.etVoucherCode);
		etVoucherCode.setHint(TranslationManager.getInstance().getTranslation("EnterVoucherCode"));
		etVoucherCode.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
		etVoucherCode.requestFocus();

		ResponsiveButton btnOK = (ResponsiveButton) dialog.findViewById(R.id.btnOK);
		btnOK.setText(getString(R.string.btnOkText));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredCode = etVoucherCode.getText().toString().trim();

				if (enteredCode != null
						&& !enteredCode.equals("")
						&& enteredCode.equalsIgnoreCase(TranslationManager.getInstance().getTranslation(
								"HomepageBannerVoucherCode"))) {
					int bannerThemeId = -1;
					try {
						bannerThemeId = Integer.parseInt(TranslationManager.getInstance().getTranslation(
								"HomepageBannerThemeId"));
					} catch (NumberFormatException e) {
						// Nothing to do here.
					}

					// mark the banner theme as activated.
					PreferencesManager.getInstance().setBannerThemeActivated(bannerThemeId, true);

					showVoucherCodeCorrectDialog();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etVoucherCode.getWindowToken(), 0);
					dialog.dismiss();
					updateViews();
				} else {
					showVoucherCodeIncorrectDialog();
				}
			}
		});

		btnOK.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());

		// Show keyboard automatically
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void showVoucherCodeCorrectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeCorrectTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeCorrectDesc"))
				.setPositiveButton(getString(R.string.btnOkText), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showVoucherCodeIncorrectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeInCorrectTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("HomepageBannerPopupVoucherCodeInCorrectDesc"))
				.setPositiveButton(getString(R.string.btnOkText), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** InApp Billing Purchase listener */
	private class InAppPurchasedRestoreProductsListener implements IPurchaseListener {

		@Override
		public void onQueryFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG)
					.show();
			closeWaitingActivity();
		}

		@Override
		public void onQuerySuccess() {
			closeWaitingActivity();

			pagerAdapter = new SelectThemePagerAdapter(getDataSourceForAdapter());
			vpContent.setAdapter(pagerAdapter);

			updateViews();
		}

		@Override
		public void onSetupFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG)
					.show();
			closeWaitingActivity();
		}

		@Override
		public void onRefund() {
			closeWaitingActivity();
		}

		@Override
		public void onPurchaseCancel() {
			closeWaitingActivity();
		}

		@Override
		public void onAlreadyPurchased() {
			closeWaitingActivity();
		}

		@Override
		public void onPurchaseSuccess() {
			closeWaitingActivity();
		}
	};

	/** InApp Billing Purchase listener */
	private class InAppPurchasedThemeListener implements IPurchaseListener {

		@Override
		public void onQueryFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG)
					.show();
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
			closeWaitingActivity();
		}

		/**
		 * The purchase flow reports through the purchase callbacks, so a query success needs no
		 * action here.
		 */
		@Override
		public void onQuerySuccess() {

		}

		@Override
		public void onSetupFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG)
					.show();
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onRefund() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
			closeWaitingActivity();
		}

		/**
		 * After a cancelled purchase a restore is run, so any ownership the store already knows
		 * about is still picked up.
		 */
		@Override
		public void onPurchaseCancel() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
			closeWaitingActivity();
			restorePurchases();
		}

		/**
		 * Already owned counts as success: the purchase is recorded right away, and the dialog's
		 * OK button then runs a full restore.
		 */
		@Override
		public void onAlreadyPurchased() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
			closeWaitingActivity();

			processSuccess();

			AlertDialog.Builder builder = new AlertDialog.Builder(SelectThemeActivity.this);
			builder.setMessage(R.string.already_purchased_message)
					.setCancelable(false)
					.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restorePurchases();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onPurchaseSuccess() {
			Mint.transactionStop(transactionName);
			closeWaitingActivity();

			processSuccess();
		}
	};

	/**
	 * Pager adapter over the filtered theme list; each card is inflated here with its texts,
	 * preview and button handlers, and tagged with its position for updateViews.
	 */
	private class SelectThemePagerAdapter extends PagerAdapter {
		/**
		 * Zero extra pages, so the count equals the list size, and 0 for a null list.
		 */
		private static final int NUMBER_OF_DEFAULT_VIEWS = 0;
		public ArrayList<Theme> themes;

		public SelectThemePagerAdapter(ArrayList<Theme> themes) {
			this.themes = themes;
		}

		/**
		 * Both getCount and getThemeAtPosition tolerate a null list.
		 */
		@Override
		public int getCount() {
			return themes == null ? NUMBER_OF_DEFAULT_VIEWS : themes.size() + NUMBER_OF_DEFAULT_VIEWS;
		}

		/**
		 * Pages are plain Views and the View itself is the key object, so removing it is all the
		 * cleanup needed; isViewFromObject uses the same identity.
		 */
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * No pager state is saved; the position is restored from NewHuntPreserverManager in
		 * setupViews instead.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) {

		}

		/**
		 * Returns null for positions outside the list; otherwise the card is added to the pager at
		 * child index 0, which is also where setupViews' layout listener reads the frame width
		 * from.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view = null;
			if (position >= 0 && position < getCount()) {

				final Theme currentTheme = themes.get(position);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.carousel_video, null);

				vpContent.addView(view, 0);

				TextView tvThemeTitle = (TextView) view.findViewById(R.id.tvThemeTitle);
				TextView tvThemeDescriptionTitle = (TextView) view.findViewById(R.id.tvDescriptionTitle);
				TextView tvThemeDescription = (TextView) view.findViewById(R.id.tvDescription);

				ImageView ivVideoPreview = (ImageView) view.findViewById(R.id.ivVideoBackground);
				ImageView ivPlayVideo = (ImageView) view.findViewById(R.id.ivPlayVideo);
				ImageButton btnInfo = (ImageButton) view.findViewById(R.id.btnInfo);
				final RelativeLayout rlCardBack = (RelativeLayout) view.findViewById(R.id.rlCardBack);

				// Texts and previews use the related play theme id when it is positive, so related
				// themes share the same translations.
				int baseThemeId = currentTheme.getId();
				if (currentTheme.getRelatedPlayThemeID() > 0) {
					baseThemeId = currentTheme.getRelatedPlayThemeID();
				}

				tvThemeTitle.setText(TranslationManager.getInstance().getTranslation("Theme" + baseThemeId + "Name")
						.toUpperCase());
				tvThemeDescriptionTitle.setText(TranslationManager.getInstance()
						.getTranslation("Theme" + baseThemeId + "ShortDesc").toUpperCase());
				tvThemeDescription.setText(TranslationManager.getInstance()
						.getTranslation("Theme" + baseThemeId + "Description").toUpperCase());

				tvThemeTitle.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				tvThemeDescriptionTitle.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				tvThemeDescription.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());

				tvThemeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.ptToDpHdpi(70));
				tvThemeDescriptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.ptToDpHdpi(60));
				tvThemeDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.ptToDpHdpi(50));

				tvThemeDescription.setMovementMethod(new ScrollingMovementMethod());

				Drawable previewDrawable = getPreviewResIdForTheme(currentTheme);
				ivVideoPreview.setImageDrawable(previewDrawable);

				// Prefer the trailer from the translations; fall back to the
				// trailer of the theme.
				String localTrailerUrl = TranslationManager.getInstance().getTranslation(
						"Theme" + baseThemeId + "Trailer");
				String trailerUrl;
				// The trailer translation wins unless it is empty and the theme has a platform-0
				// trailer, in which case that trailer's URL is used.
				if ("".equals(localTrailerUrl) && currentTheme.getTrailerForPlatformType(0) != null) {
					trailerUrl = currentTheme.getTrailerForPlatformType(0).getUrl();
				} else {
					trailerUrl = localTrailerUrl;
				}
				
				final String url = trailerUrl;
				ivPlayVideo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Any failure to parse or open the URL, such as no app for it, is only
						// logged.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							Log.e(TAG, "Skipping scribble action. Wrong URL.");
						}
						
					}
				});

				// The info button shows the card back overlay; btnBack hides it again.
				btnInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rlCardBack.setVisibility(View.VISIBLE);
					}
				});

				Button button = (Button) findViewById(R.id.btFtrRestore);
				ResponsiveButton btnSelect = (ResponsiveButton) view.findViewById(R.id.btFtrSelect);
				btnSelect.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				btnSelect.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));

				final ResponsiveButton btFeaturedSelect = btnSelect;

				final Button btFtrBuyTheme = (Button) view.findViewById(R.id.btFtrBuyTheme);
				ResponsiveButton downloadBtn = (ResponsiveButton) view.findViewById(R.id.btFtrDownload);
				final ResponsiveButton downloadBtnLbl = downloadBtn;
				ResponsiveButton btnEnterVoucherCode = (ResponsiveButton) view.findViewById(R.id.btnEnterVoucherCode);

				// Reads the theme from the current pager position at click time, not from the
				// captured theme. It saves the ids and position for the hunt in progress, flags
				// banner and mega hunts, and either opens hunt creation or, if the cached files
				// fail validation, swaps this card to the download button.
				btnSelect.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
						if (currentTheme != null) {
							int themeId;
							int realThemeId;
							// themeId is always the theme's own id; realThemeId becomes the
							// related play theme id when that is positive and is the id validated
							// and later downloaded.
							if (currentTheme.getRelatedPlayThemeID() > 0) {
								themeId = currentTheme.getId();
								realThemeId = currentTheme.getRelatedPlayThemeID();
							} else {
								themeId = currentTheme.getId();
								realThemeId = currentTheme.getId();
							}
							if (themeId != -1) {
								NewHuntPreserverManager.getInstance().setThemeId(themeId);
								NewHuntPreserverManager.getInstance().setRealThemeId(realThemeId);
								NewHuntPreserverManager.getInstance().setSelectedTheme(vpContent.getCurrentItem());
								// reset banner data
								NewHuntPreserverManager.getInstance().setBannerTheme(false);
								int bannerThemeId = -1;
								try {
									bannerThemeId = Integer.parseInt(TranslationManager.getInstance().getTranslation(
											"HomepageBannerThemeId"));
								} catch (NumberFormatException e) {
									// Nothing to do here.
								}

								if (themeId == bannerThemeId) {
									NewHuntPreserverManager.getInstance().setBannerTheme(true);
									NewHuntPreserverManager.getInstance().setMegaHunt(true);
								}

								boolean valid = ThemesDownloadManager.getInstance().validateCachedTheme(realThemeId);
								if (!valid) {
									themeValid = false;
									btFeaturedSelect.setVisibility(View.GONE);
									downloadBtnLbl.setVisibility(View.VISIBLE);
								} else {
									themeValid = true;
									// Start Create Hunt screen.
									Intent i = new Intent();
									i.setClass(SelectThemeActivity.this, CreateHuntMetadataActivity.class);
									startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
								}
							}
						}
					}

				});
				downloadBtn.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				// Requires a network connection, saves the same ids as the select button, and asks
				// ThemeDownloadActivity for realThemeId; the outcome comes back under
				// THEME_DOWNLOAD_REQUEST.
				downloadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Check network connection
						if (!Utils.isNetworkAvailable(SelectThemeActivity.this)) {
							ErrorManager.getInstance(SelectThemeActivity.this).handleNoNetworkError(false);
						} else {
							Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
							if (currentTheme != null) {
								int themeId;
								int realThemeId;
								if (currentTheme.getRelatedPlayThemeID() > 0) {
									themeId = currentTheme.getId();
									realThemeId = currentTheme.getRelatedPlayThemeID();
								} else {
									themeId = currentTheme.getId();
									realThemeId = currentTheme.getId();
								}
								if (realThemeId != -1) {
									NewHuntPreserverManager.getInstance().setThemeId(themeId);
									NewHuntPreserverManager.getInstance().setRealThemeId(realThemeId);
									NewHuntPreserverManager.getInstance()
											.setSelectedTheme(vpContent.getCurrentItem());

									// Download the theme (original or related)
									Intent i = new Intent();
									i.setClass(getApplicationContext(), ThemeDownloadActivity.class);
									i.putExtra("theme_id", realThemeId);

									if (!themeValid) {
										i.putExtra("theme_not_valid", true);
									}

									startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
								}
							}
						}
					}
				});

				// Remembers the current page's theme so buyTheme and the later purchase callbacks
				// know which product to record.
				btFtrBuyTheme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
						if (currentTheme != null) {
							themeToBePurchased = currentTheme;
							buyTheme();
						}
					}
				});
				FontManager.setFontStyle(btFtrBuyTheme, Typeface.NORMAL);
				
				btnEnterVoucherCode.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				btnEnterVoucherCode.setText(TranslationManager.getInstance().getTranslation("EnterVoucherCode"));
				btnEnterVoucherCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEnterVoucherCodeDialog();
					}
				});

				TextView tvBackTitle = (TextView) view.findViewById(R.id.tvBackTitle);
				tvBackTitle.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				tvBackTitle.setText(TranslationManager.getInstance()
						.getTranslation("Theme" + baseThemeId + "CardBackTitle").toUpperCase());

				TextView tvBackDescription = (TextView) view.findViewById(R.id.tvBackDescription);
				tvBackDescription.setTypeface(FontManager.getInstance(SelectThemeActivity.this).getLunchboxBold());
				tvBackDescription.setText(TranslationManager.getInstance().getTranslation(
						"Theme" + baseThemeId + "CardBackDesc"));

				tvBackTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.ptToDpHdpi(60));
				tvBackDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.ptToDpHdpi(50));

				ImageButton btnBack = (ImageButton) view.findViewById(R.id.btnBack);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rlCardBack.setVisibility(View.GONE);
					}
				});

				// This tag is how updateViews finds the card for the current position, so it must
				// stay in the format "Tag" + position.
				view.setTag("Tag" + position);
				// update views
				if (position == 0) {
					updateViews();
				}

			}

			return view;
		}

		/**
		 * Guards only the upper bound and a null list; callers pass the pager's current item,
		 * which is never negative.
		 */
		public Theme getThemeAtPosition(int position) {
			Theme result = null;
			if (themes != null && themes.size() > position) {
				result = themes.get(position);
			}
			return result;
		}

	}

	/**
	 * Orders themes by ascending carousel order; equal values keep their relative order because
	 * Collections.sort is stable.
	 */
	private class ThemesComparator implements Comparator<Theme> {

		@Override
		public int compare(Theme theme1, Theme theme2) {
			return Integer.valueOf(theme1.getCarouselOrder()).compareTo(Integer.valueOf(theme2.getCarouselOrder()));
		}

	}
}
