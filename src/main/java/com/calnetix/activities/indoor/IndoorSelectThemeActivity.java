/*
 * Shows the regular themes as a paged carousel, one page per theme, and lets the user buy,
 * download or update, or select the current theme for a new hunt. getDataSourceForAdapter builds
 * the list from ThemesDownloadManager, thins out related themes by what the user can use, and
 * sorts by carousel order. updateViews then sets the arrows and footer buttons for the current
 * page on start, on page change and after each result. Select and Download save the theme ids and
 * page in NewHuntPreserverManager before starting the next screen for a result. Buy and restore
 * show a waiting screen, create an InAppPurchaseBasic helper that sees every activity result
 * first, and rebuild the list when purchase state changes.
 */
package com.calnetix.activities.indoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.Theme;
import com.melletix.entities.Trailer;
import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.activities.BaseActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class IndoorSelectThemeActivity extends BaseActivity implements LoadImageTask.ILoadsImage {
	private static final String TAG = "IndoorSelectThemeActivity";
	/**
	 * Request code for IndoorCreateHuntMetadataActivity; an OK result for it makes this activity
	 * finish with that same result and data.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3202;
	/**
	 * onActivityResult reads the purchase_successful extra from results that come back with this
	 * code.
	 */
	public static final int THEME_BUY_REQUEST = 3222;
	/**
	 * Request code for ThemeDownloadActivity; onActivityResult treats non-null result data as a
	 * failure carrying an error extra and null data as success.
	 */
	public static final int THEME_DOWNLOAD_REQUEST = 3221;
	
	private ViewPager vpContent = null;
	private Button btnRestore = null;
	private Button btnBuyTheme = null;
	private ImageButton btnDownload = null;
	private ImageButton btnSelect = null;
	private ImageButton btnNavigateLeft = null;
	private ImageButton btnNavigateRight = null;
	private ImageView ivButtonDescription = null;
	private ImageView ivButtonDoodle = null;
	/**
	 * Set false when Select finds the cached files of the chosen theme invalid; Download then adds
	 * the theme_not_valid extra to its request.
	 */
	private boolean themeValid = true;
	/**
	 * Decided by updateViews for the current page and read later in onImageLoaded, because the
	 * doodle load finishes after that decision.
	 */
	private boolean isDoodleShowable = false;
	private SelectThemePagerAdapter pagerAdapter;
	/**
	 * Holds every image load started by this activity so onDestroy can cancel them; entries are
	 * only added, never removed.
	 */
	private ArrayList<LoadImageTask> loadImageTasks = new ArrayList<LoadImageTask>();
	/**
	 * Current billing helper. It is disposed and replaced before each buy or restore, and it gets
	 * the first look at every activity result.
	 */
	private InAppPurchaseBasic inAppManager;
	/**
	 * Theme whose Buy button was pressed last; processSuccess and the buy result handler mark its
	 * store key as purchased.
	 */
	private Theme themeToBePurchased = null;
	/**
	 * Product id of the purchase in progress, used as the Mint transaction name by the purchase
	 * listener callbacks.
	 */
	private String transactionName;
	/**
	 * Theme id from the theme_id extra, or -1 without extras; setupViews pages to that theme if
	 * the list holds it.
	 */
	private int themeID = -1;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indoor_select_theme_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	themeID = extras.getInt("theme_id");
        }
        setupViews();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Rewires every view and listener and builds a new adapter from fresh data; the page is
    	// restored from the saved index or the theme_id extra, not kept from the old adapter.
    	setupViews();
    }
    
    @Override
    protected void onStart() {
    	// Runs before super.onStart so the buttons match the current page each time the activity
    	// becomes visible again, such as after the download or metadata screen.
    	updateViews();
    	super.onStart();
    }
    
    @Override
    protected void onDestroy() {
    	// Cancels every image load started here with interruption, covering loads from both theme
    	// pages and doodles.
    	if (loadImageTasks != null) {
    		for (LoadImageTask loadImageTask:loadImageTasks) {
    			if (loadImageTask != null) {
    				loadImageTask.cancel(true);
    			}
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Looks up the views, wires the click listeners and builds a new adapter, then picks the start
     * page in two steps: first the index saved in NewHuntPreserverManager, then, if a theme_id
     * extra was given and that theme is listed, its position, which overrides the first.
     */
    private void setupViews() {
		
        vpContent = (ViewPager)findViewById(R.id.vpContent);
        btnRestore = (Button)findViewById(R.id.btFtrRestore);
        ivButtonDescription = (ImageView)findViewById(R.id.ivButtonDescription);
        ivButtonDoodle = (ImageView)findViewById(R.id.ivButtonDoodle);
        
        ImageButton btHdrHelp = (ImageButton) findViewById(R.id.btHdrHelp);
    	ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);
    	btHdrHelp.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setHelpVisibility(View.VISIBLE);
    		}
    	});
    	btHdrClose.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			showConfimationDialog();
    		}
    	});
    	ImageButton btHlpBack = (ImageButton) findViewById(R.id.btHlpBack);
    	btHlpBack.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setHelpVisibility(View.GONE);
    		}
    	});
        
        
        btnSelect = (ImageButton)findViewById(R.id.btFtrSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A related play theme id above 0 means the content is cached under that id.
				// Example: theme 12 with related id 40 saves 12 as theme id and 40 as real id and
				// validates the cache of 40; theme 12 with related id 0 saves 12 for both.
				Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
				if(currentTheme!=null) {
					int themeID = -1;
					int realThemeID = -1;
					if (currentTheme.getRelatedPlayThemeID() > 0) {
						themeID = currentTheme.getId();
						realThemeID = currentTheme.getRelatedPlayThemeID();
					} else {
						themeID = currentTheme.getId();
						realThemeID = currentTheme.getId();
					}
					
					if(themeID!=-1) {
						NewHuntPreserverManager.getInstance().setThemeId( themeID );
						NewHuntPreserverManager.getInstance().setRealThemeId( realThemeID );
						NewHuntPreserverManager.getInstance().setSelectedTheme( vpContent.getCurrentItem() );
						// An invalid cache swaps Select for Download in place rather than opening
						// the next screen; the user must download again before moving on.
						boolean valid = ThemesDownloadManager.getInstance().validateCachedTheme(realThemeID);
						if (!valid) {
							themeValid = false;
							btnSelect.setVisibility(View.GONE);
							btnDownload.setVisibility(View.VISIBLE);
						} else {
							themeValid = true;
							Intent i = new Intent();
							i.setClass(IndoorSelectThemeActivity.this, IndoorCreateHuntMetadataActivity.class);
							// The metadata screen's OK result finishes this activity as well,
							// passing its data up.
							startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL); //wait for finish
						}
					}
				}
			}
		});
        
        btnDownload = (ImageButton)findViewById(R.id.downloadBtn);
        btnDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a network only the error handler runs; nothing is saved and no download
				// starts.
				if (!Utils.isNetworkAvailable(IndoorSelectThemeActivity.this)) {
					ErrorManager.getInstance(IndoorSelectThemeActivity.this).handleNoNetworkError(false);
				} else {
					Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
					if (currentTheme != null) {
						int themeID = -1;
						int realThemeID = -1;
						if (currentTheme.getRelatedPlayThemeID() > 0) {
							themeID = currentTheme.getId();
							realThemeID = currentTheme.getRelatedPlayThemeID();
						} else {
							themeID = currentTheme.getId();
							realThemeID = currentTheme.getId();
						}
						
						if (realThemeID != -1) {
							NewHuntPreserverManager.getInstance().setThemeId( themeID );
							NewHuntPreserverManager.getInstance().setRealThemeId( realThemeID );
							NewHuntPreserverManager.getInstance().setSelectedTheme( vpContent.getCurrentItem() );
							Intent i = new Intent();
							i.setClass(IndoorSelectThemeActivity.this, ThemeDownloadActivity.class);
							// The download gets the real id, the same id whose cache Select
							// validates.
							i.putExtra("theme_id", realThemeID);
							if (!themeValid) {
								i.putExtra("theme_not_valid", true);
							}
							startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
						}
					}
				}
			}
		});
        
        btnBuyTheme = (Button)findViewById(R.id.btFtrBuyTheme);
        btnBuyTheme.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
				if(currentTheme!=null) {
					// Kept in a field because buyTheme and the purchase callbacks need to know
					// which theme was bought.
					themeToBePurchased = currentTheme;
					buyTheme();
				}
			}
		});
        FontManager.setFontStyle(btnBuyTheme, 0);
        
        btnNavigateLeft = (ImageButton)findViewById(R.id.btNavigateLeft);
        btnNavigateLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPreviousView();
			}
		});
        
        btnNavigateRight = (ImageButton)findViewById(R.id.btNavigateRight);
        btnNavigateRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNextView();
			}
		});
        
        // The list is rebuilt from ThemesDownloadManager each time setupViews runs, so it reflects
        // current purchase state.
        ArrayList<Theme> themesToShow = getDataSourceForAdapter();
        pagerAdapter = new SelectThemePagerAdapter(themesToShow);
        vpContent.setAdapter(pagerAdapter);
        // Keeps up to 10 pages on each side alive, so in short lists pages and their started image
        // loads are not torn down while paging.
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
				// Only this callback is used; each settled page recomputes arrows and footer
				// buttons.
				updateViews();
			}
		});
        
        // Restores the page saved by the last Select or Download only when that index still exists
        // in the rebuilt list; for example a saved index of 3 with 3 themes is skipped.
        if(pagerAdapter.getCount()>NewHuntPreserverManager.getInstance().getSelectedTheme()) {
        	vpContent.setCurrentItem(NewHuntPreserverManager.getInstance().getSelectedTheme());
        }
        // jump to the theme passed in the extras, if it is in the list
        if (themeID != -1) {
        	if (themesToShow != null) {
        		int index = -1;
        		int position = -1;
				// position counts every theme, so index becomes the list position of the first
				// theme with a matching id; ids 5, 9, 12 with themeID 9 give index 1.
				for(Theme t : themesToShow) {
					position++;
					if(themeID == t.getId()) {
						index = position;
						break;
					}
				}
				
				if (index >= 0) {
					vpContent.setCurrentItem(index);
				}
        	}
        	return;
        }
        
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets each result first; only results it does not claim reach the
		// request-code handling below.
		if (inAppManager == null || !inAppManager.handleResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode==Activity.RESULT_OK) {
				if (requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
					// Passes the metadata screen's data up as this activity's OK result, closing
					// the theme step together with it.
					setResult(Activity.RESULT_OK, data);
					finish();					
				} else if(requestCode == THEME_BUY_REQUEST){
					Bundle bundle = data.getExtras();
					boolean isPurchased = false;
					if(bundle!=null) {
						isPurchased = bundle.getBoolean("purchase_successful", false);
					}
					if(isPurchased) {
						if(themeToBePurchased!=null) {
							// Marks the bought key purchased and rebuilds the list, because both
							// the pairing rules in getDataSourceForAdapter and the Buy button
							// depend on purchase state.
							StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
							if(storeInfo!=null && storeInfo.getStoreKey().trim().length()>0) {
								PurchasesManager.getInstance().doPurchase(storeInfo.getStoreKey());
								pagerAdapter = new SelectThemePagerAdapter(getDataSourceForAdapter());
								vpContent.setAdapter(pagerAdapter);
							}
							
						}
						updateViews();
					} else {
						// An OK buy result without purchase_successful ends this activity with
						// that data.
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				} else if (requestCode == THEME_DOWNLOAD_REQUEST) {
					if (data != null){
						// A timeout error gets its own message, any other error the generic server
						// message, and the activity closes in both cases.
						if (data.getStringExtra("error").equalsIgnoreCase("file_download_error_timeout")) {
							Toast.makeText(this, getResources().getString(R.string.server_timeout_error_message), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(this, getResources().getString(R.string.server_error_message), Toast.LENGTH_SHORT).show();
						}
						finish();
					} else {
						System.out.println("onActivityResult themedownload success returned");
						// Null data means the download succeeded, so the flow goes straight to the
						// metadata screen as Select would.
						btnDownload.setVisibility(View.GONE);
						btnSelect.setVisibility(View.VISIBLE);
						Intent i = new Intent();
						i.setClass(IndoorSelectThemeActivity.this, IndoorCreateHuntMetadataActivity.class);
						startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL); //wait for finish
						
					}
				}
			} else if(resultCode == Activity.RESULT_CANCELED) {
				if (requestCode == THEME_DOWNLOAD_REQUEST) {
					System.out.println("CACHE: user cancelled download");
					// A cancelled download detaches any progress listener still set on
					// ThemeManager and shows Download again.
					if (ThemeManager.getInstance().progressListener != null) {
						ThemeManager.getInstance().removeProgressListener();
					}
					btnDownload.setVisibility(View.VISIBLE);
					btnSelect.setVisibility(View.GONE);
				}
			}
			// Runs for every result this activity handles itself, so the footer reflects any
			// purchase or download that just happened.
			updateViews();
		} else {
			Log.d("IndoorSelectThemeActivity", "onActivityResult handled by IABUtil.");
		}
	}
    
    private void setHelpVisibility(int visibility) {
		LinearLayout llCreateHuntHelp = (LinearLayout) findViewById(R.id.llSelectThemeHelp);
		llCreateHuntHelp.setVisibility(visibility);
	}
    
    /**
     * ViewPager clamps the index to the adapter range, so a press at either end leaves the page as
     * it is; updateViews also hides the arrow there.
     */
    private void showNextView() {
    	vpContent.setCurrentItem(vpContent.getCurrentItem()+1);
    }
    
    private void showPreviousView() {
    	vpContent.setCurrentItem(vpContent.getCurrentItem()-1);
    }
    
    private void updateViews() {
    	// With 3 themes, page 0 hides the left arrow, page 2 the right one and page 1 shows both;
    	// with 0 or 1 theme both stay hidden.
    	if(pagerAdapter.getCount()<=1) {
    		btnNavigateLeft.setVisibility(View.INVISIBLE);
    		btnNavigateRight.setVisibility(View.INVISIBLE);
    	} else {
			btnNavigateLeft.setVisibility(View.VISIBLE);
			btnNavigateRight.setVisibility(View.VISIBLE);
			if(vpContent.getCurrentItem()==0) {
				btnNavigateLeft.setVisibility(View.INVISIBLE);
			} else if(vpContent.getCurrentItem() == pagerAdapter.getCount()-1) {
				btnNavigateRight.setVisibility(View.INVISIBLE);
			}
		}
    	// Every footer control is hidden first, then at most one of Buy, Select or Download is
    	// shown for the current theme.
    	ivButtonDescription.setVisibility(View.GONE);
    	ivButtonDoodle.setVisibility(View.GONE);
    	btnRestore.setVisibility(View.GONE);
    	btnSelect.setVisibility(View.GONE);
    	btnBuyTheme.setVisibility(View.GONE);
    	btnDownload.setVisibility(View.GONE);
    	if (vpContent.getCurrentItem()>=0 && vpContent.getCurrentItem() < pagerAdapter.getCount()) {
			Theme currentTheme = pagerAdapter.getThemeAtPosition(vpContent.getCurrentItem());
			if(currentTheme!=null) {
				isDoodleShowable = false;
				boolean isDoodleValid = false;
				// The doodle loads whenever the theme names one, but onImageLoaded shows it only
				// if isDoodleShowable is set below: for an unbought paid theme, or a free one not
				// yet downloaded.
				if(currentTheme.getPurchaseDoodle()!=null && currentTheme.getPurchaseDoodle().trim().length()>0) {
					isDoodleValid = true;
					String language = Utils.getInternationalLocale();
					// Doodles come from the generic folder for the device locale and display
					// density under BlobRootUrl, under the doodles cache name.
					LoadImageTask loadImageTask = new LoadImageTask(this, "doodles", Constants.BlobRootUrl + "generic/" + language + "/" +Constants.displayDencitySize+"/", currentTheme.getPurchaseDoodle(), ivButtonDoodle);
					loadImageTask.execute();
					loadImageTasks.add(loadImageTask);
				}
				// Only a theme with a non-blank key for store type 2 gets an action button;
				// without one the footer stays empty.
				StoreInfo storeInfo = currentTheme.getStoreInfoForStoreType(2);
				if(storeInfo!=null && storeInfo.getStoreKey().trim().length()>0) {
					// An unbought theme with a non-zero price gets Buy, labelled with the store
					// price for its key; a purchased or free theme gets Select when downloaded,
					// otherwise Download.
					if(!PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey()) && storeInfo.getPrice() != 0.0) {
						ivButtonDescription.setImageResource(R.drawable.st_buy_theme);
						btnBuyTheme.setVisibility(View.VISIBLE);
						btnBuyTheme.setText(String.format(getString(R.string.buyThemeButtonTitle), PurchasesManager.getInstance().getStorePrice(storeInfo.getStoreKey())));
						if(isDoodleValid) {
							isDoodleShowable = true;
						}
					} else {
						ivButtonDescription.setImageResource(R.drawable.st_select_theme);
						if(ThemeManager.getInstance().isThemeDownloaded(currentTheme)) {
							btnSelect.setVisibility(View.VISIBLE);
						} else {
							btnDownload.setVisibility(View.VISIBLE);
							if(isDoodleValid && storeInfo.getPrice() == 0.0) {
								isDoodleShowable = true;
							}
							// When an earlier version of this theme was downloaded, Download stays
							// visible but shows the update image.
							if(ThemesDownloadManager.getInstance().previousVersionWasDownloaded(currentTheme.getId(), currentTheme.getVersion())) {
								btnDownload.setVisibility(View.VISIBLE);
								btnDownload.setImageResource(R.drawable.update_button_selector);
							}
						}
					}
				}
			}
		}
    }

	@Override
	public void onImageLoaded(Drawable image, Object tag) {
		// Each load tags its target ImageView. A loaded image is set and shown, except the doodle,
		// which stays hidden unless the current page allowed it; a null image leaves the view
		// unchanged, so a theme image stays hidden.
		if(tag!=null && tag instanceof ImageView) {
			ImageView imageView = (ImageView) tag;
			if(image!=null) {
				imageView.setImageDrawable(image);
				if(imageView != ivButtonDoodle || (imageView == ivButtonDoodle && isDoodleShowable)) {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	@Override
	public Context getContext() {
		// Gives LoadImageTask this activity as its context.
		return IndoorSelectThemeActivity.this;
	}
	
	/**
	 * Sends the close_activity broadcast after each billing callback, matching the WaitingActivity
	 * started before each billing request, then refreshes the footer.
	 */
	private void closeWaitingActivity() {
        Intent intent = new Intent("com.calnetix.close_activity");
        this.sendBroadcast(intent);
        updateViews();
    }
	
	/**
	 * One page per theme in list order; a page position equals the list index because
	 * NUMBER_OF_DEFAULT_VIEWS is 0.
	 */
	private class SelectThemePagerAdapter extends PagerAdapter {
		private static final int NUMBER_OF_DEFAULT_VIEWS = 0;
		
		/**
		 * Read directly by restorePurchases to collect product ids.
		 */
		public ArrayList<Theme> themes;
		
		public SelectThemePagerAdapter(ArrayList<Theme> themes) {
			super();
			this.themes = themes;
		}

		@Override
		public int getCount() {
			return (themes==null ? 0:themes.size()+NUMBER_OF_DEFAULT_VIEWS);
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view = null;
			if ((position>=0) && (position < getCount())) {
				final Theme currentTheme = themes.get(position);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.select_theme_flipper, null);
                // The page is added to vpContent at index 0 and removed again by destroyItem;
                // isViewFromObject relies on the page view itself being the key returned below.
                vpContent.addView(view, 0);
				
                TextView tvThemeTitle = (TextView)view.findViewById(R.id.tvThemeTitle);
                TextView tvThemeDescription = (TextView)view.findViewById(R.id.tvThemeDescription);
                tvThemeTitle.setText(currentTheme.getName());
                tvThemeDescription.setText(currentTheme.getDescription());
                FontManager.setFontStyle(tvThemeTitle, 0);
				FontManager.setFontStyle(tvThemeDescription, 11);
				
                ImageView ivThemeImage = (ImageView)view.findViewById(R.id.ivThemeImage);
                String language = Utils.getInternationalLocale();
				// The cache name joins id and version, for example theme 7 version 3 gives
				// 7_3_misc, so each theme version gets its own name.
				LoadImageTask loadImageTask = new LoadImageTask(IndoorSelectThemeActivity.this, String.format("%d_%d_misc", currentTheme.getId(), currentTheme.getVersion()), Constants.BlobRootUrl + "generic/" + language + "/" +Constants.displayDencitySize+"/", currentTheme.getThemeImage(), ivThemeImage);
				loadImageTask.execute();
				loadImageTasks.add(loadImageTask);
				// Stays hidden until onImageLoaded receives a non-null image for it.
				ivThemeImage.setVisibility(View.GONE);
				
				// A trailer for platform type 0 with a non-blank URL makes both the info icon and
				// the theme image open it with ACTION_VIEW.
				final Trailer trailer = currentTheme.getTrailerForPlatformType(0);
				
				ImageView ivThemeInfo = (ImageView)view.findViewById(R.id.ivThemeInfo);
				if(trailer!=null && trailer.getUrl().trim().length()>0) {
					View.OnClickListener trailerClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Any failure to start a viewer for the URL, such as no app able to
							// handle it, is logged and the tap is ignored.
							try {
							    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trailer.getUrl()));
							    startActivity(intent);
							} catch (Exception e) {
							    Log.e(TAG, "Skipping scribble action. Wrong URL.");
							}
						}
					};
					ivThemeInfo.setVisibility(View.VISIBLE);
					ivThemeInfo.setOnClickListener(trailerClickListener);
					ivThemeImage.setOnClickListener(trailerClickListener);
				} else {
					ivThemeInfo.setVisibility(View.GONE);
				}
			}
			
			// Null for an out-of-range position, with no page added.
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept; the page is restored from NewHuntPreserverManager instead.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			
		}
		
		public Theme getThemeAtPosition(int position) {
			Theme result = null;
			// Null for a position at or past the list size, which the click handlers check for.
			if(themes!=null && themes.size()>position) {
				result = themes.get(position);
			}
			return result;
		}
		
	}
	
	private class ThemesComparator implements Comparator<Theme> {
		@Override
		public int compare(Theme theme1, Theme theme2) {
			 // Ascending carousel order, so a lower value comes first in the pager.
			 return Integer.valueOf(theme1.getCarouselOrder()).compareTo( Integer.valueOf(theme2.getCarouselOrder()));
		}
	}
	
	/**
	 * Builds the carousel list. It collects only regular themes, then with two or more drops
	 * related themes by availability and mega ownership, and sorts the rest by carousel order.
	 */
	private ArrayList<Theme> getDataSourceForAdapter() {
		int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
		ArrayList<Theme> themesToShow = new ArrayList<Theme>();
		Theme currentTheme = null;
		for (int i=0; i<numberOfThemes; i++) {
			currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
			if (currentTheme!=null && currentTheme.getThemeType()==CalnetixConstants.THEME_TYPE_REGULAR_THEME) {
				themesToShow.add(currentTheme);
			}
		}
		
		// With zero or one theme there is nothing to pair, so the list is returned as collected
		// and unsorted.
		if (themesToShow.size() > 1) {
			StoreInfo storeInfoI;
			Theme themeI;
			StoreInfo storeInfoJ;
			Theme themeJ;
			Set<Theme> themesToRemove = new HashSet<Theme>();
			for (int i=0; i<themesToShow.size(); i++)  {
				themeI = themesToShow.get(i);
				if (themeI != null) {
					storeInfoI = themeI.getStoreInfoForStoreType(2);
					if (storeInfoI != null && (storeInfoI.getStoreKey().trim().length() > 0)) {
						for (int j=0; j<themesToShow.size(); j++) {
							themeJ = themesToShow.get(j);
							if (themeJ != null && (themeJ.getId() != themeI.getId())) {
								storeInfoJ = themeJ.getStoreInfoForStoreType(2);
								// Two themes are related when one's related play theme id is the
								// other's id, or both share the same positive related id, and both
								// need a store type 2 key. Example: theme 5 with related 0 and
								// theme 8 with related 5 are related; themes 8 and 9 both with
								// related 5 are too.
								if (storeInfoJ != null && (storeInfoJ.getStoreKey().trim().length() > 0) && (themeI.getId() == themeJ.getRelatedPlayThemeID() || themeJ.getId() == themeI.getRelatedPlayThemeID() || (themeI.getRelatedPlayThemeID() == themeJ.getRelatedPlayThemeID() && themeI.getRelatedPlayThemeID() > 0))) {
									
									// If only one of a related pair is available, the other is
									// marked unless the available one is already marked. If both
									// are available, i is marked unless j already is, in which
									// case j is marked if i is not. If neither is available, both
									// are kept.
									if (isAvailable(storeInfoI) && !isAvailable(storeInfoJ)) {
										if (!themesToRemove.contains(themeI)) {
											themesToRemove.add(themeJ);
										}
									} else if(isAvailable(storeInfoJ) && !isAvailable(storeInfoI)) {
										if (!themesToRemove.contains(themeJ)) {
											themesToRemove.add(themeI);
										}
									} else if(isAvailable(storeInfoI) && isAvailable(storeInfoJ)) {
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
			// Removal waits until both loops end, so indices stay stable while pairs are compared.
			themesToShow.removeAll(themesToRemove);
			themesToRemove.clear();
			
			// For a user whom PurchasesManager reports as mega, a theme whose store type 2 key
			// contains megadeal is dropped when any other remaining theme is related to it by the
			// same rule as above.
			boolean themeContainsMega = false;
			boolean canDelete = false;
			for(Theme theme: themesToShow) {
				themeContainsMega = false;
				for(StoreInfo info : theme.getStoreInformation()) {
					if (info.getStoreType() == 2 && info.getStoreKey().contains("megadeal")) {
						themeContainsMega = true;
						break;
					}
				}
				if (themeContainsMega && PurchasesManager.getInstance().isMega()) {
					canDelete = false;
					for (Theme t : themesToShow) {
						if (t != theme && (theme.getId() == t.getRelatedPlayThemeID() || theme.getRelatedPlayThemeID() == t.getId() || (theme.getRelatedPlayThemeID() == t.getRelatedPlayThemeID() && theme.getRelatedPlayThemeID() > 0))) {
							canDelete = true;
						}
					}
					
					if (canDelete) {
						themesToRemove.add(theme);
					}
				}
			}
			
			themesToShow.removeAll(themesToRemove);
			themesToRemove.clear();
			
			Collections.sort(themesToShow, new ThemesComparator());
		}
		
		return themesToShow;
	}
	
	private boolean isAvailable(StoreInfo storeInfo) {
		// Available means free, with a price of exactly 0.0, or already purchased under this store
		// key.
		if (storeInfo.getPrice() == 0.0 || PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each outcome ends the Mint transaction started in buyTheme and closes the waiting screen;
	 * success and already-purchased also record the purchase through processSuccess.
	 */
	private class InAppPurchasedThemeListener implements IPurchaseListener {

		@Override
		public void onQueryFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onQuerySuccess() {
			
		}

		@Override
		public void onSetupFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onRefund() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
			closeWaitingActivity();
		}

		@Override
		public void onPurchaseCancel() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
			closeWaitingActivity();
			// After a cancel, a restore query runs for the product ids of all listed themes.
			restorePurchases();
		}

		@Override
		public void onAlreadyPurchased() {
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
			closeWaitingActivity();
			// The purchase is recorded locally first; the dialog's OK then starts a restore.
			processSuccess();
			AlertDialog.Builder builder = new AlertDialog.Builder(IndoorSelectThemeActivity.this);
			builder.setMessage(R.string.already_purchased_message)
			       .setCancelable(false)
			       .setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   restorePurchases();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onPurchaseSuccess() {
			Mint.transactionStop(transactionName);
			closeWaitingActivity();
			processSuccess();
		}
	}
	
	/**
	 * Only a successful query rebuilds the list and footer, since purchase state drives pairing
	 * and the Buy button; every other callback just closes the waiting screen.
	 */
	private class InAppPurchasedRestoreProductsListener implements IPurchaseListener {

		@Override
		public void onQueryFailed(String message) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG).show();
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
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.query_failed), Toast.LENGTH_LONG).show();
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
	}
	
	/**
	 * Needs themeToBePurchased set, as the Buy click handler does. The waiting screen is shown
	 * first and any previous helper is disposed, so only one helper is active.
	 */
	private void buyTheme() {
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		Intent i = new Intent();
		i.setClass(this, WaitingActivity.class);
		i.putExtras(infoBundle);
		startActivity(i);
		
		if(inAppManager!=null) {
			inAppManager.disposeHelper();
			inAppManager = null;
		}
		
		StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
		if(storeInfo!=null) {
			String productId = storeInfo.getStoreKey();
			if(productId==null || productId.trim().length()==0) return;
			// The product id names the Mint transaction that the listener later stops or cancels.
			transactionName = productId;
			Mint.transactionStart(transactionName);
			// The helper runs the purchase for this single product id; its results reach
			// handleResult in onActivityResult.
			inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedThemeListener(), false, productId);
		}
		
	}
	
	private void restorePurchases() {
		// Skipped when no themes are listed, so no waiting screen appears with nothing to query.
		if (pagerAdapter == null || pagerAdapter.themes == null || pagerAdapter.themes.size() < 1) {
			return;
		}
		
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		Intent i = new Intent();
		i.setClass(this, WaitingActivity.class);
		i.putExtras(infoBundle);
		startActivity(i);
		
		if(inAppManager!=null) {
			inAppManager.disposeHelper();
			inAppManager = null;
		}
		// Collects the non-blank store type 2 keys of the listed themes; themes without store info
		// or key are skipped.
		ArrayList<String> productIds = new ArrayList<String>();
		for (Theme theme : pagerAdapter.themes) {
			StoreInfo storeInfo = theme.getStoreInfoForStoreType(2);
			if(storeInfo!=null) {
				String storeKey = storeInfo.getStoreKey();
				if(storeKey==null || storeKey.trim().length()<=0) {
					continue;
				}
				productIds.add(storeInfo.getStoreKey());
			}
		}
		
		inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedRestoreProductsListener(), productIds, true);
	}
	
	/**
	 * Marks the bought theme's key purchased, rebuilds the list when it has a key, and always
	 * refreshes the footer.
	 */
	private void processSuccess(){
        if(themeToBePurchased!=null) {
			StoreInfo storeInfo = themeToBePurchased.getStoreInfoForStoreType(2);
			if(storeInfo!=null && storeInfo.getStoreKey().trim().length()>0) {
				PurchasesManager.getInstance().doPurchase(storeInfo.getStoreKey());
				pagerAdapter = new SelectThemePagerAdapter(getDataSourceForAdapter());
				vpContent.setAdapter(pagerAdapter);
			}
			
		}
		updateViews();
    }
    
    /**
     * Yes ends the hunt-creation step with RESULT_OK and no data; No only dismisses the dialog.
     */
    private void showConfimationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( TranslationManager.getInstance().getTranslation("CancelNewHuntMessage") );
       	builder.setNegativeButton( TranslationManager.getInstance().getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.cancel();	      
	           }
       	});
        builder.setPositiveButton( TranslationManager.getInstance().getTranslation("YESTitle"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   setResult(Activity.RESULT_OK);
		        	   IndoorSelectThemeActivity.this.finish();
		           }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
