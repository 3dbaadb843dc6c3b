/*
 * Base activity for screens with a slide-out left navigation list, a right filter list and a
 * central content frame. onCreate sets an untitled window and the main layout, and subclasses then
 * call initMenus to fill both lists and load a HuntsMapFragment into the content frame. Left list
 * taps swap the content through switchContent. Right list taps change map filters kept in
 * PreferencesManager, and updateRightMenuList copies them into the adapter and refreshes the map.
 * The left footer text carries two clickable spans, styled from values set by initRegexValues,
 * that open the email chooser or the FacebookLinkSpan target.
 */
package com.calnetix.slidemenu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.calnetix.R;
import com.calnetix.activities.fragments.HuntsMapFragment;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.adapters.MainMenuAdapter;
import com.calnetix.adapters.RightMenuAdapter;
import com.calnetix.entities.MainMenuItem;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Holds this activity; the dialog and click handlers use it, and the done button casts it back
	 * to BaseFragmentActivity to start the next activity.
	 */
	private Context context;
	/**
	 * Created on the first Maps tap and kept, so later Maps taps reuse the same fragment instance.
	 */
	private HuntsMapFragment huntsMapFragment;

	protected ListFragment mFrag;
	protected int selectedView = 1;
	protected boolean filterPartnerHunts = false;
	/**
	 * Set in onCreate and used to inflate list headers and footers, so the menus can only be built
	 * after onCreate.
	 */
	private LayoutInflater inflater;
	private Button menuFilterBtn;
	/**
	 * Null until setRightMenu runs; updateRightMenuList writes selection states into it.
	 */
	private RightMenuAdapter rightMenuAdapter;
	/**
	 * tf, dpVal and px are filled by initRegexValues; the spans read tf and px each time they
	 * draw.
	 */
	public Typeface tf;
	public int dpVal;
	public float px;

	public BaseFragmentActivity() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this;

		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		// Must come before setContentView, because the platform rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		menuFilterBtn = (Button) this.findViewById(R.id.menu_filter_btn);
		menuFilterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


			}
		});
	}


	public void onResume() {
		super.onResume();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Null until setLeftMenuItems fills it; setLeftMenu builds its adapter from this list.
	 */
	public ArrayList<MainMenuItem> items;
	
	/**
	 * Shows a popup dialog associated with a partner
	 * @param partnerTheme
	 */
	private void showPopupDialog(Theme partnerTheme) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.partner_popup_dialog);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
		// Each text and image is looked up by item name in the theme's "Home" region; a missing
		// title item leaves the layout's own text in place.
		ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Title");
		if(titleItem != null){
			// Font, size and color are each optional, and only the ones present are applied.
			TextStyle ts = titleItem.getTextStyle();
			if (ts.getFont() != null) {
				FontManager.setFontStyle(titleTextView, ts.getFont());
			}
			if (ts.getSize() != null) {
				// The size string is parsed as a float and applied in scaled pixels, so "18" gives
				// 18sp; a non-numeric string throws NumberFormatException.
				titleTextView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			if (ts.getColor() != null) {
				// The Utils helper turns the stored color into a string that Color.parseColor
				// accepts.
				titleTextView.setTextColor(android.graphics.Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			titleTextView.setText(titleItem.getDescription());
		}
		
		ImageView logoImageView = (ImageView) dialog.findViewById(R.id.logoImgView);
		BitmapDrawable img = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "Image");
		logoImageView.setImageDrawable(img);
		
		TextView descTextView = (TextView) dialog.findViewById(R.id.descTextView);
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Description");
		if(descItem != null){
			TextStyle ts = descItem.getTextStyle();
			if (ts.getFont() != null) {
				FontManager.setFontStyle(descTextView, ts.getFont());
			}
			if (ts.getSize() != null) {
				descTextView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			if (ts.getColor() != null) {
				descTextView.setTextColor(android.graphics.Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			descTextView.setText(descItem.getDescription());
		}
		
		BitmapDrawable closePressed = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitPushed");
		BitmapDrawable closeNormal = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitActive");
		Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
		// A StateListDrawable uses the first entry whose states match, so pressed goes first, then
		// focused, and the empty array last acts as the default for every other state.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, closePressed);
		states.addState(new int[] { android.R.attr.state_focused }, closeNormal);
		states.addState(new int[] {}, closeNormal);
		closeBtn.setBackgroundDrawable(states);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		BitmapDrawable donePressed = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDonePushed");
		BitmapDrawable doneNormal = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDoneActive");
		Button doneBtn = (Button) dialog.findViewById(R.id.doneBtn);
		StateListDrawable conStates = new StateListDrawable();
		conStates.addState(new int[] { android.R.attr.state_pressed }, donePressed);
		conStates.addState(new int[] { android.R.attr.state_focused }, doneNormal);
		conStates.addState(new int[] {}, doneNormal);
		doneBtn.setBackgroundDrawable(conStates);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		
				Bundle infoBundle = new Bundle();
				// The detail activity receives the theme returned by getCalnetixTheme under the
				// "partner_theme" key.
				infoBundle.putSerializable("partner_theme", PartnerThemeManager.getInstance().getCalnetixTheme());

				Intent intent = new Intent();
				intent.setClass(context, PartnerHuntDetailActivity.class);
				intent.putExtras(infoBundle);
				
				((BaseFragmentActivity)context).startActivity(intent);
				// The dialog is closed once the new activity has been started.
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	

	/**
	 * Starts the fragment provided on the main content view
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		// Looks up the fragment currently shown in content_frame so its class can be compared with
		// the requested one.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		// If the classes match, nothing happens, so passing a new HuntsMapFragment while a map is
		// shown keeps the existing one.
		if(!currentFragment.getClass().equals(fragment.getClass())){
			// commitAllowingStateLoss lets the replace go through even after state is saved, and
			// executePendingTransactions applies it at once, so the next findFragmentById returns
			// the new fragment.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Setup the left menu items
	 */
	private void setLeftMenuItems() {
		// The order of adding fixes the row positions: Maps at index 0 (selected at start), then
		// Adventure, Settings and Help; the left click handler relies on Maps being first.
		items = new ArrayList<MainMenuItem>();

		MainMenuItem item = new MainMenuItem();
		item.setItemTitle(MainApplicationClass.getAppContext().getResources().getString(R.string.menuOptionMaps));
		item.setColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.calnetixBlue));
		item.setSelected(true);
		items.add(item);

		item = new MainMenuItem();
		item.setItemTitle(MainApplicationClass.getAppContext().getResources().getString(R.string.menuOptionAdventure));
		item.setColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.calnetixGreen));
		item.setSelected(false);
		items.add(item);

		item = new MainMenuItem();
		item.setItemTitle(MainApplicationClass.getAppContext().getResources().getString(R.string.menuOptionSettings));
		item.setColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.calnetixRed));
		item.setSelected(false);
		items.add(item);

		item = new MainMenuItem();
		item.setItemTitle(MainApplicationClass.getAppContext().getResources().getString(R.string.menuOptionHelp));
		item.setColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.calnetixPurple));
		item.setSelected(false);
		items.add(item);

	}

	/**
	 * The three filter labels must stay in this order, since updateRightMenuList maps adapter
	 * indices 0 to 2 onto the Mine, Super and Gift preferences.
	 */
	private ArrayList<String> getRightMenuItems() {
		ArrayList<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.menuFilterTxt1));
		items.add(getResources().getString(R.string.menuFilterTxt3));
		items.add(getResources().getString(R.string.menuFilterTxt5));

		return items;
	}

	protected ListView menuListView;
	protected ListView rightListView;

	private void setLeftMenu() {
		menuListView = (ListView) findViewById(R.id.menu_list);

		MainMenuAdapter adapter = new MainMenuAdapter(items);

		ViewGroup menuListHeader = (ViewGroup) inflater.inflate(R.layout.main_menu_header, null);
		setMainMenuHeader(menuListHeader);
		// Adding the header shifts every adapter row down by one list position, which both click
		// handlers correct for.
		menuListView.addHeaderView(menuListHeader);
		menuListView.setHeaderDividersEnabled(true);

		ViewGroup menuListFooter = (ViewGroup) inflater.inflate(R.layout.main_menu_footer, null);
		menuListView.addFooterView(menuListFooter);
		menuListView.setFooterDividersEnabled(true);

		menuListView.setAdapter(adapter);

		// Must run before setMainMenuFooter, because the spans created there read tf and px when
		// they draw.
		initRegexValues();
		setMainMenuFooter();

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Fragment newContent = null;

				// position 0 is the header view
				switch (position - 1) {

				case 0:
					if (huntsMapFragment == null) {
						huntsMapFragment = new HuntsMapFragment();
					}
					newContent = huntsMapFragment;
					// The filter button is shown whenever the map becomes the content.
					setFilterMenuBtnVisibility(true);
					break;

				}

				if (newContent != null) {
					switchContent(newContent);

				}
			}
		});
	}
	
	private void setFilterMenuBtnVisibility(boolean btnVisible){
		if(btnVisible){
			
			menuFilterBtn.setVisibility(View.VISIBLE);
		}else{
			
			menuFilterBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Setup all values for the regex spans on the menu
	 */
	private void initRegexValues() {
		// The typeface is loaded from the app assets on each call; dpVal keeps only the integer
		// part of the same dimension, so 14.6 becomes 14.
		tf = Typeface.createFromAsset(MainApplicationClass.getAppContext().getAssets(), "fonts/Bariol_Bold_Italic.otf");
		// getDimension already returns pixels scaled for the display density, so px uses it
		// directly.
		dpVal = (int) getResources().getDimension(R.dimen.main_menu_footer_txt_link_font_size);
		px = getResources().getDimension(R.dimen.main_menu_footer_txt_link_font_size);
	}

	/**
	 * Sets up the right menu header on the right menu list
	 * 
	 * @param header
	 */
	private void setRightMenuHeader(ViewGroup header) {
		TextView headerTxt = (TextView) header.findViewById(R.id.right_menu_header_txt);
		FontManager.setFontStyle(headerTxt, 1);

	}

	/**
	 * Sets up the main menu header on the left menu list
	 * 
	 * @param header
	 */
	private void setMainMenuHeader(ViewGroup header) {
		TextView welcomeTxt = (TextView) header.findViewById(R.id.welcome_txt);
		TextView versionTxt = (TextView) header.findViewById(R.id.version_txt);

		FontManager.setFontStyle(welcomeTxt, 1);
		FontManager.setFontStyle(versionTxt, 1);
	}

	/**
	 * Sets up the regex ability of the main menu footer text
	 */
	private void setMainMenuFooter() {

		TextView tv = (TextView) findViewById(R.id.footer_txt);
		SpannableString ss = new SpannableString(getResources().getString(R.string.menuFooterMessage));
		// Spans cover characters 71 to 76 (six characters) and 81 to 88 (eight characters) of the
		// string resource, so editing that text moves what is linked; a message shorter than 89
		// characters makes setSpan throw IndexOutOfBoundsException.
		ss.setSpan(new EmailLinkSpan(), 71, 77, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new FacebookLinkSpan(), 81, 89, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		// Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
		// methods.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Regex span definition for Facebook
	 * 
	 */
	class FacebookLinkSpan extends ClickableSpan {

		@Override
		public void onClick(View textView) {
			// Passes the activity, whose package manager is used to check for the installed app.
			clickedFBLink(context);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Replaces the default link look with the dark blue color, the loaded typeface and
			// size px, and turns off the underline ClickableSpan draws by default.
			ds.setColor(getResources().getColor(R.color.calnetixDarkBlue));
			ds.setTypeface(tf);
			ds.setTextSize(px);
			ds.setUnderlineText(false);

		}

	}

	/**
	 * Regex span definition for get in touch email
	 * 
	 */
	class EmailLinkSpan extends ClickableSpan {

		@Override
		public void onClick(View textView) {
			clickedEmailLink();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Same styling as FacebookLinkSpan, but with the light orange color.
			ds.setColor(getResources().getColor(R.color.calnetixLightOrange));
			ds.setTypeface(tf);
			ds.setTextSize(px);
			ds.setUnderlineText(false);

		}

	}

	/**
	 * The facebook linke was clicked. Check if facebook is installed, if so open
	 * the facebook app at the link specified otherwise just open the link in the phones
	 * browser.
	 * 
	 * @param context
	 */
	public void clickedFBLink(Context context) {
		Intent intent;
		try {
			PackageManager packageManager = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException when the package is absent, which jumps
			// to the browser branch.
			packageManager.getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fbAppLink)));
			startActivity(intent);
		} catch (Exception e) {
			// Any exception, including a failure of the first startActivity, falls back to opening
			// the browser link.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fbBrowserLink)));
			startActivity(intent);
		}
	}

	/**
	 * Open an email client if it exists on the phone.
	 */
	public void clickedEmailLink() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The send intent targets the address from the eMailLink resource in plain text.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.eMailLink) });

		// The chooser lets the user pick a mail app under the eMailChooserTxt title.
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.eMailChooserTxt)));
	}

	/**
	 * Setup the right filter menu list
	 */
	private void setRightMenu() {
		rightListView = (ListView) findViewById(R.id.right_menu_list);

		rightMenuAdapter = new RightMenuAdapter(getRightMenuItems());

		ViewGroup rightMenuListHeader = (ViewGroup) inflater.inflate(R.layout.right_menu_header, null);
		setRightMenuHeader(rightMenuListHeader);
		rightListView.addHeaderView(rightMenuListHeader);
		rightListView.setHeaderDividersEnabled(true);

		// The right list also gets a main_menu_footer row, at position 4, which matches no case
		// below.
		ViewGroup menuListFooter = (ViewGroup) inflater.inflate(R.layout.main_menu_footer, null);
		rightListView.addFooterView(menuListFooter);
		rightListView.setFooterDividersEnabled(true);

		rightListView.setAdapter(rightMenuAdapter);

		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position 0 is the header view
				switch (position) {
				// Position 1 always sets the Mine filter to true instead of flipping it, while
				// positions 2 and 3 flip their filter, so true becomes false.
				case 1:
					PreferencesManager.getInstance().setMapFilterMine(true);
					break;

				case 2:
					PreferencesManager.getInstance().setMapFilterSuper(PreferencesManager.getInstance().getMapFilterSuper() ? false : true);
					break;

				case 3:
					PreferencesManager.getInstance().setMapFilterGift(PreferencesManager.getInstance().getMapFilterGift() ? false : true);
					break;

				}
				// Runs after every tap, including taps on the header and the footer, so the list
				// and the map always match the stored preferences.
				updateRightMenuList();
			}
		});

		// Sets the first checked states from the stored preferences before any tap.
		updateRightMenuList();
	}

	/**
	 * Refresh the right menu selection states from the preferences and update the map.
	 */
	private void updateRightMenuList() {
		// Adapter indices 0 to 2 match list positions 1 to 3, because the header takes position 0.
		rightMenuAdapter.setItemSelectionState(0, PreferencesManager.getInstance().getMapFilterMine());
		rightMenuAdapter.setItemSelectionState(1, PreferencesManager.getInstance().getMapFilterSuper());
		rightMenuAdapter.setItemSelectionState(2, PreferencesManager.getInstance().getMapFilterGift());
		rightMenuAdapter.notifyDataSetChanged();

		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

		// Only a HuntsMapFragment is refreshed; a null or other fragment is left as it is.
		if (currentFragment != null && currentFragment.getClass().equals(HuntsMapFragment.class)) {

			((HuntsMapFragment) currentFragment).updateAllObjectsOnMap();
		}
	}

	protected void setTitle() {
		TextView tv = (TextView)findViewById(R.id.navigationHeaderText);
		// Shows the activity title in the navigation header text.
		tv.setText(getTitle());
	}

	protected void initMenus() {
		// fill the side lists, their header and footer links and their click handlers
		setLeftMenuItems();
		// setLeftMenuItems has to run first, because setLeftMenu builds its adapter from items.
		setLeftMenu();
		setRightMenu();
		// make the content view the huntsmapfragment
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HuntsMapFragment()).commit();
	}

	/**
	 * Only replaces the content with a HuntsMapFragment for the given theme id; the side lists are
	 * not set up.
	 */
	protected void initMenus(int partnerThemeId) {
		// make the content view the huntsmapfragment
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HuntsMapFragment(partnerThemeId)).commit();
	}

}
