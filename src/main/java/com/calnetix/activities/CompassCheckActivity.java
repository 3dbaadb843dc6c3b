/*
 * Shows a swipeable sequence of five translated onboarding slides followed by a compass-check
 * page, or only the compass-check page when the intent asks for that. onCreate reads the mode and
 * loads the fonts before setupViews builds the pager adapter. The adapter's constructor fills a
 * list of title/image pairs and then appends one empty entry, which instantiateItem renders as the
 * compass page. Each page change calls updateViews, which sets the arrow buttons and cross-fades
 * the background from the previous page's color to the new one. While the activity is resumed it
 * is the compass listener, and each reading rotates the needle image on the compass page.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.activities.game.GameCompassActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.listeners.CompassPositionListener;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class CompassCheckActivity extends GameCompassActivity implements CompassPositionListener {

	public static final int DIALOG_CLOSE_HUNT = 0;
	public static final int GPS_ACCURACY_REQUEST_CODE = 7;

	private OnboardingPagerAdapter pagerAdapter;
	private ViewPager vpContent;
	/**
	 * Read from the "SHOW_ONLY_COMPASS" extra. When true, the adapter holds only the compass page,
	 * the background stays white, and the compass button finishes with RESULT_OK instead of
	 * opening the home menu.
	 */
	private boolean showOnlyCompass;
	private View backgroundColor;

	/**
	 * Both compass images stay null until the adapter inflates the compass page, so
	 * onWindowFocusChanged checks them before using them.
	 */
	private ImageView ivCompassBad;
	private ImageView ivCompassGood;

	private ImageButton btnNavigateLeft;
	private ImageButton btnNavigateRight;
	
	private Typeface tfBold;
	private Typeface tfNormal;
	
	private TreasureHunt selectedHunt = null;
	/**
	 * Stays null until the compass page is inflated, so onCompassReceiveData ignores readings that
	 * arrive before that.
	 */
	private ImageView compassImgView = null;
	private int minDistance = 0;
	private boolean started = false;
	private long GPSWarningLastShownTime = 0;
	// -111 marks that no background color has been set yet
	private int currentColor = -111;
	private boolean isBackgroundMusicBlocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.onboarding_activity);
		
		showOnlyCompass = getIntent().getBooleanExtra("SHOW_ONLY_COMPASS", false);
		setSearchedLocation(0, 0);
		setCompassPositionListener(this);
		tfNormal = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox.otf");
		tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox_Bold.otf");
		// The welcome screen is marked as shown when the activity is created, before the user has
		// swiped through any slide.
		PreferencesManager.getInstance().setWelcomeScreenShown(true);
		// Must run after showOnlyCompass and the typefaces are set, because the adapter
		// constructor reads the mode and instantiateItem applies tfNormal.
		setupViews();
	}

	@Override
	public void onResume() {
		// Registers this activity again before super.onResume, after onPause cleared the listener.
		setCompassPositionListener(this);
		super.onResume();
		if(!isBackgroundMusicBlocked){
			SoundProviderManager.getInstance(getApplicationContext()).startCalnetixBackgroundMusic();
		}
		((MainApplicationClass)getApplication()).setInBackground(false);
	}

	@Override
	public void onPause() {
		// Clears the listener so compass readings no longer reach this activity while it is
		// paused.
		setCompassPositionListener(null);
		super.onPause();
		SoundProviderManager.getInstance(getApplicationContext()).stopCalnetixBackgroundMusic();
		((MainApplicationClass)getApplication()).setInBackground(true);
	}

	private void setupViews(){
		backgroundColor = findViewById(R.id.backgroundColor);
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		
		btnNavigateLeft = (ImageButton) findViewById(R.id.btNavigateLeft);
		btnNavigateLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateViews hides this button on page 0, so a normal tap never asks for a page
				// before the first.
				vpContent.setCurrentItem(vpContent.getCurrentItem()-1);
			}
		});

		btnNavigateRight = (ImageButton) findViewById(R.id.btNavigateRight);
		btnNavigateRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward only while the current page is not the last one.
				if(vpContent.getCurrentItem() < pagerAdapter.getCount()-1){
					vpContent.setCurrentItem(vpContent.getCurrentItem()+1);
				}
				else {
					new Intent(CompassCheckActivity.this, CompassCheckActivity.class);
				}
			}
		});

		pagerAdapter = new OnboardingPagerAdapter();
		vpContent.setAdapter(pagerAdapter);
		// The limit of 10 is larger than the six pages this adapter can hold, so every page stays
		// instantiated once it has been created.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) { updateViews(); }
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		if(pagerAdapter.getCount()>0) { vpContent.setCurrentItem(0); }
		// Called directly so the arrows and background are set for the first page without waiting
		// for a page-change event.
		updateViews();
	}
	private void updateViews(){
		// With a single page, as in compass-only mode, there is nowhere to swipe, so both arrows
		// are hidden.
		if(pagerAdapter.getCount()<=1){
			btnNavigateLeft.setVisibility(View.INVISIBLE);
			btnNavigateRight.setVisibility(View.INVISIBLE);
		}
		else { 
			btnNavigateLeft.setVisibility(View.VISIBLE);
			btnNavigateRight.setVisibility(View.VISIBLE);
			// On a pager with two or more pages, the first page hides the left arrow and the last
			// page hides the right arrow.
			if(vpContent.getCurrentItem()==0) { btnNavigateLeft.setVisibility(View.INVISIBLE); }
			else if(vpContent.getCurrentItem()==pagerAdapter.getCount()-1) { btnNavigateRight.setVisibility(View.INVISIBLE); } 
		}
		
		// Green is the default, so any page index outside 0 to 5 keeps it.
		int nextColor = getResources().getColor(R.color.onboarding_green);
		if(showOnlyCompass){
			// In compass-only mode the start and end colors are both white, so the transition
			// shows no visible change.
			currentColor = getResources().getColor(R.color.onboarding_white);
			nextColor = currentColor;
		}
		else {
			// The first call has no previous color and starts from green. For example, page 0
			// fades green to green, and a swipe to page 1 then fades green to blue and leaves
			// currentColor blue.
			if(currentColor == -111) currentColor = getResources().getColor(R.color.onboarding_green);
			// In full mode, index 5 is the compass page (five slides plus one), and it gets white.
			if(vpContent.getCurrentItem()==0){
				nextColor = getResources().getColor(R.color.onboarding_green);
			}
			else if(vpContent.getCurrentItem()==1){
				nextColor = getResources().getColor(R.color.onboarding_blue);
			}
			else if(vpContent.getCurrentItem()==2){
				nextColor = getResources().getColor(R.color.onboarding_yellow);
			}
			else if(vpContent.getCurrentItem()==3){
				nextColor = getResources().getColor(R.color.onboarding_purple);
			}
			else if(vpContent.getCurrentItem()==4){
				nextColor = getResources().getColor(R.color.onboarding_red);
			}
			else if(vpContent.getCurrentItem()==5){
				nextColor = getResources().getColor(R.color.onboarding_white);
			}
		}

	        // Fades from the old color to the new one over 350 ms. currentColor is updated
	        // afterwards so the next swipe starts from this page's color.
	        ColorDrawable[] color = {new ColorDrawable(currentColor), new ColorDrawable(nextColor)};
	        TransitionDrawable trans = new TransitionDrawable(color);
	        backgroundColor.setBackground(trans);
	        trans.startTransition(350);
			currentColor = nextColor;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus changes, both frame animations are set again and restarted, but only
		// once the compass page exists.
		if(ivCompassGood != null && ivCompassBad != null){
			ivCompassGood.setImageResource(R.drawable.compass_good_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) ivCompassGood.getDrawable();
			frameAnimation.start();
			ivCompassBad.setImageResource(R.drawable.compass_bad_animation);
			frameAnimation = (AnimationDrawable) ivCompassBad.getDrawable();
			frameAnimation.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the cached sounds named "ARStart" and "FindObject" before the activity is torn
		// down.
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound("ARStart","FindObject");
		super.onDestroy();
	}
	
	@Override
	public void onCompassReceiveData(float angle) {
		if(compassImgView != null){
			// Rotates the needle around its own center, from the last shown rotation to the
			// negated heading. For example, a reading of 90 turns the image to -90 degrees.
			// setFillAfter keeps that rotation after the 210 ms animation ends, and storing -angle
			// makes the next animation start from there.
			RotateAnimation ra =
					new RotateAnimation(
							currentDegree,
							-angle,
							Animation.RELATIVE_TO_SELF, 0.5f, 
							Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(210);
			ra.setFillAfter(true);
			compassImgView.startAnimation(ra);
			currentDegree = -angle;
		}	
	}
	
	/**
	 * Location updates are received but ignored on this screen.
	 */
	@Override
	public void onNewLocation(Location location) {
	}
	
	private class OnboardingPagerAdapter extends PagerAdapter{
		
		private ArrayList<HelpObject> data = new ArrayList<HelpObject>();

		public OnboardingPagerAdapter() {
			
			// Builds the keys "ONBOARDING1_title" to "ONBOARDING5_title" and matching drawable
			// names such as "slide_android_1_" plus the locale.
			if(!showOnlyCompass) 
				for (int i = 1; i < 6; i++) {
					String tempTitle = Utils.unescape(TranslationManager.getInstance().getTranslation("ONBOARDING" + i + "_title")).toUpperCase();
					String tempImageName = "slide_android_" + i + "_" + Constants.locale;
					data.add(new HelpObject(tempTitle, tempImageName));
				}
			// The trailing empty entry stands for the compass page. It is always last, so getCount
			// is at least 1.
			data.add(new HelpObject("", ""));
		}
		
		@Override
		public void startUpdate(ViewGroup container) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
		
		@Override
		public int getCount() {
			return (data == null) ? 0 : data.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			HelpObject currentData = data.get(position);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView;
			// Every position before the last gets a slide layout, and the last position gets the
			// compass layout.
			if(position<data.size()-1){
				 childView = inflater.inflate(R.layout.onboard_flipper, null);
				 // The inflated view is added to the pager and returned as the page's key, which
				 // isViewFromObject compares by identity.
				 vpContent.addView(childView,0);
				 TextView tvTitle = (TextView) childView.findViewById(R.id.tvTitle);
				 tvTitle.setText(currentData.getTitle());
				 tvTitle.setTypeface(tfNormal);
				 ImageView ivPhone = (ImageView) childView.findViewById(R.id.ivPhone);
				 // The drawable is looked up by name at runtime, and getIdentifier returns 0 when
				 // no drawable has that name.
				 ivPhone.setImageResource(getResources().getIdentifier(currentData.getImageName(),
						 "drawable", getPackageName()));

			} else {
				
				 childView = inflater.inflate(R.layout.compass_check_activity, null);
				 vpContent.addView(childView,0);
				 
				 ivCompassGood = (ImageView) childView.findViewById(R.id.ivCompassGood);
				 ivCompassGood.setImageResource(R.drawable.compass_good_animation);
				 AnimationDrawable frameAnimation = (AnimationDrawable) ivCompassGood.getDrawable();
				 frameAnimation.start();
				 
				 ivCompassBad = (ImageView) childView.findViewById(R.id.ivCompassBad);
				 ivCompassBad.setImageResource(R.drawable.compass_bad_animation);
				 frameAnimation = (AnimationDrawable) ivCompassBad.getDrawable();
				 frameAnimation.start();
				 
				 // Assigning this view is what lets onCompassReceiveData start rotating the
				 // needle.
				 compassImgView = (ImageView) childView.findViewById(R.id.ivCompassPosition);
				 ImageButton btnRight = (ImageButton) childView.findViewById(R.id.btnRight);
					btnRight.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(showOnlyCompass){
								setResult(RESULT_OK);
								finish();
							} else {
								startActivity(new Intent(CompassCheckActivity.this, HomeMenuActivity.class));
								finish();
							}
						}
					});
					TextView tvHeader = (TextView) childView.findViewById(R.id.tvHeader);
					TextView tvFooter = (TextView) childView.findViewById(R.id.tvFooter);
					TextView tvBtnRight = (TextView) childView.findViewById(R.id.tvBtnRight);
					tvHeader.setTypeface(tfNormal);
					tvFooter.setTypeface(tfNormal);
					tvBtnRight.setTypeface(tfNormal);
					tvHeader.setText(TranslationManager.getInstance().getTranslation("COMPASSCHECK_title"));
					String footerText = TranslationManager.getInstance().getTranslation("COMPASSCHECK_DESC").toUpperCase();
					// The whole footer is uppercased, so the contact address is uppercased too
					// before matching. Each match is wrapped in a blue font tag, and the result is
					// parsed as HTML.
					tvFooter.setText(Html.fromHtml(footerText.replace(CalnetixConstants.CONTACT_EMAIL.toUpperCase(), 
							"<font color=\"#3498DB\">" + CalnetixConstants.CONTACT_EMAIL.toUpperCase() + "</font>")));
					tvFooter.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens a mailto chooser addressed to the contact email, with an empty
							// subject and body.
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
									"mailto", CalnetixConstants.CONTACT_EMAIL, null));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
							emailIntent.putExtra(Intent.EXTRA_TEXT, "");
							startActivity(Intent.createChooser(emailIntent, "Email..."));
						}
					});
			}
			return childView;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Removes the same view object that instantiateItem returned for this page.
			collection.removeView((View) view);
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it receives.
			return null;
		}
		/**
		 * Holds a slide's display title and the name of its drawable. The compass page's entry has
		 * empty strings for both.
		 */
		private class HelpObject{
			private String title;
			private String imageName;
			public HelpObject(String title, String imageName){
				this.title = title;
				this.imageName = imageName;
			}
			public String getTitle() {
				return title;
			}
			public String getImageName() {
				return imageName;
			}
		}
	}

}
