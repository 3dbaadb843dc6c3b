/*
 * Shows the eight-page tutorial in a ViewPager; each page has a background image, a content image
 * and a trail indicator chosen by position. setupViews decodes bundled drawables into
 * cachedTutorialImages, keyed by file name. instantiateItem uses a cached bitmap when present and
 * otherwise starts a LoadImageTask, whose result comes back through onImageLoaded with the target
 * ImageView as tag. Every closing button ends the activity with RESULT_OK, and one of them also
 * turns the tutorial off in PreferencesManager.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CrosshairTutorialActivity extends BaseActivity implements LoadImageTask.ILoadsImage {

	private ViewPager vpContent = null;
	private CrosshairTutorialPagerAdapter pagerAdapter;

	/**
	 * Keys are file names including .png; the background is stored under background_tutorial.png
	 * so the lookup in instantiateItem finds it.
	 */
	public Map<String, Bitmap> cachedTutorialImages = new HashMap<String, Bitmap>();
	private ArrayList<LoadImageTask> loadImageTasks = new ArrayList<LoadImageTask>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crosshair_tutorial_activity);

		setupViews();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	    super.onConfigurationChanged(newConfig);
	    setupViews();
	    
	}
	
	@Override
	protected void onDestroy() {
		
		if (loadImageTasks != null) {
			
			for (LoadImageTask loadImageTask : loadImageTasks) {
				
				if (loadImageTask != null) {
					
					loadImageTask.cancel(true);
					
				}
				
			}
			
		}
		
		super.onDestroy();
		
	}

	private void setupViews() {
		
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		
		ArrayList<String> tutorialImages = new ArrayList<String>();
		tutorialImages.add("tutorial_step_1_welcome.png");
		tutorialImages.add("tutorial_step_2_crosshair.png");
		tutorialImages.add("tutorial_step_3_route.png");
		tutorialImages.add("tutorial_step_4_assignment.png");
		tutorialImages.add("tutorial_step_5_undo.png");
		tutorialImages.add("tutorial_step_6_sattelite.png");
		tutorialImages.add("tutorial_step_7_statistics.png");
		tutorialImages.add("tutorial_step_8_tipsdone.png");
		
		// preload bundled images; missing ones are downloaded when shown
		for (String fileName : tutorialImages) {
			
			// getIdentifier returns 0 when no drawable has the name, and decodeResource then
			// returns null, so that file stays out of the cache.
			int resourceId = getResources().getIdentifier(Utils.removeExtension(fileName), "drawable", getApplicationContext().getPackageName());
			Bitmap tempBmp = BitmapFactory.decodeResource(getResources(), resourceId);
			
			if (tempBmp != null) {
				
				cachedTutorialImages.put(fileName, tempBmp);
				
			}
			
		}
		
		int resourceId = getResources().getIdentifier("background_tutorial", "drawable", getApplicationContext().getPackageName());
		Bitmap tempBmp = BitmapFactory.decodeResource(getResources(), resourceId);
		
		if (tempBmp != null) {
			
			cachedTutorialImages.put("background_tutorial.png", tempBmp);
			
		}
		
		// The adapter gets the same list, so page order follows the order of the names above.
		pagerAdapter = new CrosshairTutorialPagerAdapter(tutorialImages);
		vpContent.setAdapter(pagerAdapter);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
		});
		
		// Opens on the page whose index is getSelectedPrize, but only when it is below the count;
		// a value of 3 opens the fourth page, and 8 or more stays on the first page.
		if (pagerAdapter.getCount() > NewHuntPreserverManager.getInstance().getSelectedPrize()) {
			
			vpContent.setCurrentItem(NewHuntPreserverManager.getInstance().getSelectedPrize());
			
		}
		
	}

	private void showNextView() {
		
		// Explain is shown only on page 0, so this normally moves to page 1.
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
		
	}
	
	private void closeTutorial() {
		
		Intent data = new Intent();
		// The empty intent with RESULT_OK makes CreateHuntMetadataActivity continue to
		// CreateHuntActivity.
		setResult(RESULT_OK, data);
		
		finish();
		
	}

	/**
	 * Callback from LoadImageTask: the tag is the ImageView given to the task. A null image leaves
	 * the view unchanged. Otherwise any bitmap already shown is detached and recycled before the
	 * new drawable is set.
	 */
	@Override
	public void onImageLoaded(Drawable image, Object tag) {
		
		if (tag != null && tag instanceof ImageView) {
			
			ImageView imageView = (ImageView) tag;
			
			if (image != null) {
				
				if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
					
					BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
					
					imageView.setImageDrawable(null);
					bitmapDrawable.getBitmap().recycle();
					
				}
				
				imageView.setImageDrawable(image);
				
			}
			
		}
		
	}

	@Override
	public Context getContext() {
		
		return this;
		
	}
	
	private class CrosshairTutorialPagerAdapter extends PagerAdapter {
		
		/**
		 * Added to the list size in getCount, so with 0 the count equals the eight image names.
		 */
		private final static int NUMBER_OF_DEFAULT_VIEWS = 0;
		
		private ArrayList<String> tutorialImages;
		
		public CrosshairTutorialPagerAdapter(ArrayList<String> tutorialImages) {
			
			this.tutorialImages = tutorialImages;
			
		}
		
		@Override
		public int getCount() {
			
			return tutorialImages == null ? 0 : tutorialImages.size() + NUMBER_OF_DEFAULT_VIEWS;
			
		}
		
		@Override 
		public Object instantiateItem(ViewGroup collection, int position) {
			
			String currentBackgroundImage = "background_tutorial.png";
			// Position indexes the name list directly, so position 0 shows the first image.
			String currentTutorialImage = tutorialImages.get(position);
	
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView = inflater.inflate(R.layout.crosshair_tutorial_flipper, null);
			
			// Added to vpContent and returned as the page key, so isViewFromObject matches it by
			// identity and destroyItem removes exactly this view.
			vpContent.addView(childView, 0);
			
			ImageView ivTutorialBackground = (ImageView) childView.findViewById(R.id.ivTutorialBackground);
			ImageView ivTutorialContent = (ImageView) childView.findViewById(R.id.ivTutorialContent);
			
			String language = Utils.getInternationalLocale();
			
			ivTutorialBackground.setVisibility(View.VISIBLE);
			
			if (cachedTutorialImages.get(currentBackgroundImage) != null) {
			
				ivTutorialBackground.setImageBitmap(cachedTutorialImages.get(currentBackgroundImage));
			
			}
			else {
				
				// The folder URL is BlobRootUrl plus generic, the locale and the display density,
				// each followed by a slash; the file name is passed separately and the ImageView
				// as the tag for onImageLoaded.
				LoadImageTask loadImageTask = new LoadImageTask(CrosshairTutorialActivity.this, "tutorial", Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", currentBackgroundImage, ivTutorialBackground);
				loadImageTask.execute();
				
			}
			
			if (cachedTutorialImages.get(currentTutorialImage) != null) {
			
				ivTutorialContent.setImageBitmap(cachedTutorialImages.get(currentTutorialImage));
			
			}
			else {
				
				LoadImageTask loadImageTask = new LoadImageTask(CrosshairTutorialActivity.this, "tutorial", Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", currentTutorialImage, ivTutorialContent);
				loadImageTask.execute();
				
			}
			
			ImageView ivTutorialTrail = (ImageView) childView.findViewById(R.id.ivTutorialTrail);
			
			// Positions 0 to 6 map to trail_1 to trail_7, and every later position, here only 7,
			// shows trail_8.
			if (position == 0) {
				
				ivTutorialTrail.setImageResource(R.drawable.trail_1);
				
			}
			else if (position == 1){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_2);
				
			}
			else if (position == 2){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_3);
				
			}
			else if (position == 3){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_4);
				
			}
			else if (position == 4){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_5);
				
			}
			else if (position == 5){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_6);
				
			}
			else if (position == 6){
				
				ivTutorialTrail.setImageResource(R.drawable.trail_7);
				
			}
			else {
				
				ivTutorialTrail.setImageResource(R.drawable.trail_8);
				
			}
			
			ImageButton btTutorialSkip = (ImageButton) childView.findViewById(R.id.btTutorialSkip);
			ImageButton btTutorialExplain = (ImageButton) childView.findViewById(R.id.btTutorialExplain);
			ImageButton btTutorialSkipForever = (ImageButton) childView.findViewById(R.id.btTutorialSkipForever);
			ImageButton btTutorialUnderstand = (ImageButton) childView.findViewById(R.id.btTutorialUnderstand);
			
			btTutorialSkip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					closeTutorial();
					
				}
				
			});
			
			btTutorialExplain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showNextView();
					
				}
				
			});
			
			btTutorialSkipForever.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Stored as a preference, so from then on Next in CreateHuntMetadataActivity
					// goes straight to CreateHuntActivity.
					PreferencesManager.getInstance().setShowCrosshairTutorial(false);
					closeTutorial();
					
				}
				
			});
			
			btTutorialUnderstand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					closeTutorial();
					
				}
				
			});
			
			// The last page shows only Understand and page 0 shows the other three buttons; middle
			// pages change none of the four. With a single page, position 0 is also the last page
			// and gets only Understand.
			if (position == getCount() - 1) {
				
				btTutorialUnderstand.setVisibility(View.VISIBLE);
				
			}
			else if (position == 0) {
				
				btTutorialSkip.setVisibility(View.VISIBLE);
				btTutorialExplain.setVisibility(View.VISIBLE);
				btTutorialSkipForever.setVisibility(View.VISIBLE);
				
			}
			
			return childView;
			
		}
	
		@Override 
		public void destroyItem(ViewGroup collection, int position, Object view) { 
			
			collection.removeView((View) view); 
			
		} 
	
		@Override 
		public boolean isViewFromObject(View view, Object object) { 
			
			return view == object; 
			
		} 
	
		@Override 
		public void finishUpdate(ViewGroup arg0) {
			
		}
	
		@Override 
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}
	
		@Override 
		public Parcelable saveState() { 
			
			// No pager state is saved, and restoreState ignores what it receives.
			return null;
			
		} 
	
		@Override 
		public void startUpdate(ViewGroup arg0) {
			
		}
		
	}

}
