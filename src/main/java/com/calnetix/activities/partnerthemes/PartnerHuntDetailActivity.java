/*
 * Shows a partner-themed hunt detail screen. It reads a theme and a hunt from the launching
 * intent, works out whether the hunt's consumable is already owned and what its euro price is, and
 * styles the image, title and description from the theme's "HuntDetails" region. updateButton
 * rebuilds the single main button from two inputs: whether the full partner theme is downloaded,
 * and the owned flag. The button then continues to the player chooser, opens the buy screen, or
 * starts the download screen for a result. A successful download comes back through
 * onActivityResult, which refreshes the button and either continues directly or starts an in-app
 * consumable check whose listener callbacks lead to the chooser or the buy screen.
 */
package com.calnetix.activities.partnerthemes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.StoreInfo;
import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.activities.BaseActivity;
import com.calnetix.activities.HuntUnfoldedActivity;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

/**
 * Of the purchase callbacks, only purchase cancel, already-purchased and purchase success act; the
 * query, setup and refund callbacks are empty.
 */
public class PartnerHuntDetailActivity extends BaseActivity implements IPurchaseListener {
	
	private Theme partnerTheme = null;
	private TreasureHunt hunt = null;
	
	private ImageView partnerImgView;
	private TextView partnerTitleTxtView, partnerDescTxtView;
	
	private Button btnMain;
	
	private ImageButton routeBtn;
	
	/**
	 * True when the hunt's store-type-2 key is purchased or when the CP coupon or CP-bought
	 * preference is set; it picks the continue or buy state in updateButton.
	 */
	private boolean tempIsCPBought = false;
	/**
	 * Stays empty when the hunt has no store-type-2 entry with a non-blank key, so the buy title
	 * is then formatted with an empty string.
	 */
	private String price = "";
	private InAppPurchaseBasic inAppManager;
	
	private ImageButton closeBtn;
	
	/**
	 * Request code for the player chooser; a cancelled result under this code finishes this
	 * screen.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 1;
	/**
	 * Request code for the download screen, which returns RESULT_OK at 100% and RESULT_CANCELED on
	 * back press or after its error dialog.
	 */
	public static final int THEME_DOWNLOAD_REQUEST = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before setupViews looks up views, and BaseActivity's onCreate runs
		// only after the views are configured.
		setContentView(R.layout.partner_hunt_detail_activity);
		
		//get parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing partner theme falls back to the manager's getCalnetixTheme; the hunt has
			// no fallback.
			partnerTheme = (Theme) extras.getSerializable("partner_theme");
			if(partnerTheme == null) {
				partnerTheme = PartnerThemeManager.getInstance().getCalnetixTheme();
			}
			hunt = (TreasureHunt) extras.getSerializable("hunt");
		}
		
		// Purchase state, the current game hunt and the current theme are set only when both
		// objects are present; setupViews runs either way.
		if(partnerTheme != null && hunt != null) {
			CurrentGameManager.getInstance().setCurrentGameHunt(hunt);
			
			//Check price and purchased status
			StoreInfo storeInfo = hunt.getStoreInfoForStoreType(2);
			if(storeInfo != null && storeInfo.getStoreKey().trim().length()>0){
				tempIsCPBought = PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey()) ||PreferencesManager.getInstance().isCPCouponAvailable()||PreferencesManager.getInstance().isCPBought();
				// Uses the default locale, so a price of 2.5 gives "€2.50" under an English
				// locale.
				price = String.format("\u20ac%.2f", storeInfo.getPrice());
			}else{
				tempIsCPBought = PreferencesManager.getInstance().isCPCouponAvailable()||PreferencesManager.getInstance().isCPBought();
			}
			
			ThemeManager.getInstance().setTheme(partnerTheme);
		}
		
		//setup other part of activity's views
		setupViews();
		
		super.onCreate(savedInstanceState);
	}
	
	private void setupViews() {
		
		//get theme resources size
		int size = ThemesDownloadManager.getInstance().getThemeSizeFromCache(PartnerThemeManager.PARTNER_THEME_RESOURCES_ID);
		String sizeStr = "";
		if(size != 0) {
			sizeStr = "(" + size + "Mb)";
		}
		
		partnerImgView = (ImageView) findViewById(R.id.partnerImgView);
		BitmapDrawable img = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "HuntDetails", "Image");
		partnerImgView.setImageDrawable(img);
		
		partnerTitleTxtView = (TextView) findViewById(R.id.partnerTitleTxtView);
		// The text comes from resources; the theme item only overrides font, size and colour.
		partnerTitleTxtView.setText(getResources().getString(R.string.Theme2HuntDetailsTitle));
		ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "HuntDetails", "Title");
		if(titleItem != null) {
			TextStyle ts = titleItem.getTextStyle();
			
			// A failing font call is swallowed, so the default typeface stays while size and
			// colour still apply.
			try {
				if(ts.getFont() != null) {
					FontManager.setFontStyle(partnerTitleTxtView, ts.getFont());
				}
			} catch (Exception e) { }
			
			if(ts.getSize() != null) {
				// The theme's size string is parsed as a float and applied in setTextSize's
				// default unit, sp.
				partnerTitleTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			if(ts.getColor() != null) {
				partnerTitleTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
		}
		
		partnerDescTxtView = (TextView) findViewById(R.id.partnerDescTxtView);
		// A literal text replace of "(%dMb)", not a format call.
		String str = getResources().getString(R.string.Theme2HuntDetailsDescription).replace("(%dMb)", sizeStr);
		partnerDescTxtView.setText(str);
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "HuntDetails", "Description");
		if(descItem != null) {
			TextStyle ts = descItem.getTextStyle();
			
			try {
				if(ts.getFont() != null) {
					FontManager.setFontStyle(partnerDescTxtView, ts.getFont());
				}
			} catch (Exception e) { }
			
			if(ts.getSize() != null) {
				partnerDescTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			if(ts.getColor() != null) {
				partnerDescTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
		}
		
		//big theme button
		btnMain = (Button) findViewById(R.id.btnContinueOrDownload);
		btnMain.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		// updateButton runs here, again on every onResume, and after a successful download.
		updateButton();
		
		routeBtn = (ImageButton) findViewById(R.id.routeBtn);
		routeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("hunt", hunt);
				i.setClass(PartnerHuntDetailActivity.this, HuntUnfoldedActivity.class);
				startActivity(i);
			}
		});
		
		closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PartnerHuntDetailActivity.this.finish();
			}
		});
	}
	
	private void updateButton() {
		// Looks the button up again if updateButton is reached before setupViews has assigned it.
		if(btnMain == null) {
			btnMain = (Button) findViewById(R.id.btnContinueOrDownload);
		}
		// The downloadable full partner theme, separate from partnerTheme taken from the intent.
		Theme fullTheme = PartnerThemeManager.getInstance().getTheme();
		
		// Three states: downloaded and owned gives continue, downloaded but not owned gives buy
		// with price, and anything else (including no full theme) gives download or update.
		if(fullTheme != null && ThemeManager.getInstance().hasThemeDownloaded(fullTheme)) {
			if(tempIsCPBought){
				btnMain.setBackgroundResource(R.drawable.buttoncontinue_selector);
				// The continue background carries its own label, so the text is cleared.
				btnMain.setText("");
				btnMain.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	huntAvailable();
				    }
				});
			}else{
				btnMain.setBackgroundResource(R.drawable.green_btn_selector);
				// The buyThemeButtonTitle format receives the price string, for example "€2.50".
				btnMain.setText(String.format(getString(R.string.buyThemeButtonTitle),price));
				btnMain.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View arg0) {
				    	// Makes the full partner theme current before the buy screen opens.
				    	ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
						Intent i = new Intent();
						i.putExtra("partner_theme", partnerTheme);
						i.putExtra("hunt_id", hunt.getHuntId());
						i.setClass(PartnerHuntDetailActivity.this, PartnerBuyActivity.class);
						startActivity(i);
				    }
				});				
			}
		} else {
			btnMain.setBackgroundResource(R.drawable.download_button_selector);
			btnMain.setText("");
			
			btnMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Without a network, ErrorManager handles the case and no download screen is
					// started.
					if(!Utils.isNetworkAvailable(PartnerHuntDetailActivity.this)) {
						ErrorManager.getInstance(PartnerHuntDetailActivity.this).handleNoNetworkError(false);
					} else {
						Intent i = new Intent();
						i.putExtra("partner_play_theme_id", PartnerThemeManager.PARTNER_THEME_RESOURCES_ID);
						i.putExtra("partner_theme", partnerTheme);
						i.putExtra("hunt_id", hunt.getHuntId());
						i.setClass(PartnerHuntDetailActivity.this, PartnerThemeDownloadingActivity.class);
						startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
					}
				}
			});
			
			
			// The update image replaces the download image when the full theme is not valid but an
			// earlier version was downloaded.
			if(fullTheme != null && !ThemeManager.getInstance().hasValidTheme(fullTheme.getId()) && ThemesDownloadManager.getInstance().previousVersionWasDownloaded(fullTheme.getId(), fullTheme.getVersion())) {
				btnMain.setBackgroundResource(R.drawable.update_button_selector);
			} else {
				btnMain.setBackgroundResource(R.drawable.download_button_selector);
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		//Check price and purchased status
		StoreInfo storeInfo = hunt.getStoreInfoForStoreType(2);
		if(storeInfo != null && storeInfo.getStoreKey().trim().length()>0){
			tempIsCPBought = PurchasesManager.getInstance().isPurchased(storeInfo.getStoreKey()) ||PreferencesManager.getInstance().isCPCouponAvailable()||PreferencesManager.getInstance().isCPBought();
			price = String.format("\u20ac%.2f", storeInfo.getPrice());
		}else{
			tempIsCPBought = PreferencesManager.getInstance().isCPCouponAvailable()||PreferencesManager.getInstance().isCPBought();
		}
		
		updateButton();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// On a cancelled download, the progress listener registered by the download screen is
		// removed from PartnerThemeManager.
		if(resultCode == Activity.RESULT_CANCELED) {
			if(requestCode == THEME_DOWNLOAD_REQUEST) {
				if(PartnerThemeManager.getInstance().progressListener != null) {
					PartnerThemeManager.getInstance().removeProgressListener();
					
				}
			} else if(requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
				finish();
			}
		} else if(resultCode == Activity.RESULT_OK) {
			if(requestCode == THEME_DOWNLOAD_REQUEST) {
				// The button is refreshed first; then the purchase check decides whether to move
				// on at once.
				updateButton();
				checkConsumableAndStartIfAvailable();
			}
		}
	}
	
	private void checkConsumableAndStartIfAvailable(){
		// When neither preference flag is set, takes the first store-type-2 key (empty if there is
		// none) and builds a CheckConsumable query with this activity as its purchase listener.
		if(!(PreferencesManager.getInstance().isCPCouponAvailable() || PreferencesManager.getInstance().isCPBought())){
			String ckey = "";
			for(StoreInfo sinfo : hunt.getStoreInformation()){
				if(sinfo.getStoreType()==2){
					ckey = sinfo.getStoreKey();
					break;
				}
			}
			inAppManager = new InAppPurchaseBasic(this,
					this,
					ckey,
					InAppPurchaseBasic.TypeOfQuery.CheckConsumable);
		}else{
			// Coupon or CP-bought flags skip the store query altogether.
			huntAvailable();
		}
	}
	
	/**
	 * Opens the player chooser with the partner theme and hunt id, then finishes this screen.
	 */
	private void huntAvailable(){
		Intent i = new Intent();
		i.putExtra("partner_theme", partnerTheme);
		i.putExtra("hunt_id", hunt.getHuntId());
		i.setClass(PartnerHuntDetailActivity.this, PartnerThemePlayerChooserActivity.class);
		startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
		finish();
	}
	
	/**
	 * Same steps as the buy button's click: make the full theme current and open the buy screen.
	 */
	private void huntNotAvailable(){
		ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
		Intent i = new Intent();
		i.putExtra("partner_theme", partnerTheme);
		i.putExtra("hunt_id", hunt.getHuntId());
		i.setClass(PartnerHuntDetailActivity.this, PartnerBuyActivity.class);
		startActivity(i);
	}

	@Override
	public void onQueryFailed(String message) {
	}

	@Override
	public void onQuerySuccess() {
	}

	@Override
	public void onSetupFailed(String message) {
	}

	@Override
	public void onRefund() {
	}

	/**
	 * A cancelled purchase leads to the buy screen.
	 */
	@Override
	public void onPurchaseCancel() {
		huntNotAvailable();
	}

	/**
	 * Already-purchased and purchase success both lead to the player chooser.
	 */
	@Override
	public void onAlreadyPurchased() {
		huntAvailable();
	}

	@Override
	public void onPurchaseSuccess() {
		huntAvailable();
	}
}
