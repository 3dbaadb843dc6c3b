/*
 * Five-page onboarding pager. When it is created, it stores a flag that the welcome screen was
 * shown. setupViews builds the adapter and the button listeners, and runs again after
 * configuration changes. Each page shows a translated title and a drawable whose name comes from
 * the page number and the locale. Choosing a page calls updateViews, which hides the left button
 * on the first page and fades the background from the previous page's color to the color of the
 * current page.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class OnboardingActivity extends BaseActivity
{
	private ViewPager vpContent;
	private ImageButton btnNavigateLeft;
	private ImageButton btnNavigateRight;
	private View backgroundColor;
	private OnboardingPagerAdapter pagerAdapter;
	private Typeface tfNormal;
	private Typeface tfBold;
	/**
	 * -1 means no color has been shown yet; updateViews replaces it with green on its first call.
	 */
	private int currentColor = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onboarding_activity);

		//Set Typeface
		tfNormal = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox.otf");
		tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox_Bold.otf");

		//Set welcome screen shown boolean, to be sure that the onboarding screen won't be shown the next time they
		// launch the app
		PreferencesManager.getInstance().setWelcomeScreenShown(true);
		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}


	private void setupViews()
	{
		//Get views from layout
		backgroundColor = findViewById(R.id.backgroundColor);

		vpContent = (ViewPager) findViewById(R.id.vpContent);

		//Setup step back button
		btnNavigateLeft = (ImageButton) findViewById(R.id.btNavigateLeft);
		btnNavigateLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// On page 0 this asks for index -1; ViewPager clamps that to 0, and the button is
				// hidden there anyway.
				vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
			}
		});

		//Setup step forward/finish button
		btnNavigateRight = (ImageButton) findViewById(R.id.btNavigateRight);
		btnNavigateRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With 5 pages, pages 0 to 3 move forward; page 4 takes the else branch.
				if (vpContent.getCurrentItem() < (pagerAdapter.getCount() - 1))
				{
					vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
				}
				else
				{

					Intent startIntent = new Intent(OnboardingActivity.this, CompassCheckActivity.class);
				}
			}
		});

		//Setup pager
		pagerAdapter = new OnboardingPagerAdapter();
		vpContent.setAdapter(pagerAdapter);
		// A limit of 10 is larger than the 5 pages, so every page stays created once it has been
		// built.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageScrollStateChanged(int state)
			{
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			public void onPageSelected(int position)
			{
				updateViews();
			}
		});

		if (pagerAdapter.getCount() > 0)
		{
			vpContent.setCurrentItem(0);
		}
	}

	private void updateViews()
	{
		// With at most one page, only the left button is hidden; the right button keeps whatever
		// visibility it had.
		if (pagerAdapter.getCount() <= 1)
		{
			btnNavigateLeft.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnNavigateLeft.setVisibility(View.VISIBLE);
			btnNavigateRight.setVisibility(View.VISIBLE);
			if (vpContent.getCurrentItem() == 0)
			{
				btnNavigateLeft.setVisibility(View.INVISIBLE);
			}
			else if (vpContent.getCurrentItem() == (pagerAdapter.getCount() - 1))
			{
			}
		}

		int nextColor = 0;
		// On the first call the fade starts from green, so page 0 fades from green to green.
		if (currentColor == -1)
		{
			currentColor = getResources().getColor(R.color.onboarding_green);
		}

		// Green is the fallback for any index above 4. For example, moving from page 1 to page 2
		// fades from blue to yellow over 350 ms.
		nextColor = getResources().getColor(R.color.onboarding_green);
		if (vpContent.getCurrentItem() == 0)
		{
			nextColor = getResources().getColor(R.color.onboarding_green);
		}
		else if (vpContent.getCurrentItem() == 1)
		{
			nextColor = getResources().getColor(R.color.onboarding_blue);
		}
		else if (vpContent.getCurrentItem() == 2)
		{
			nextColor = getResources().getColor(R.color.onboarding_yellow);
		}
		else if (vpContent.getCurrentItem() == 3)
		{
			nextColor = getResources().getColor(R.color.onboarding_purple);
		}
		else if (vpContent.getCurrentItem() == 4)
		{
			nextColor = getResources().getColor(R.color.onboarding_red);
		}

		ColorDrawable[] color = {new ColorDrawable(currentColor), new ColorDrawable(nextColor)};
		TransitionDrawable trans = new TransitionDrawable(color);
		backgroundColor.setBackground(trans);
		trans.startTransition(350);

		// The color is remembered as the starting color of the next transition.
		currentColor = nextColor;
	}

	private class OnboardingPagerAdapter extends PagerAdapter
	{
		private ArrayList<HelpObject> data = new ArrayList<HelpObject>();

		public OnboardingPagerAdapter()
		{
			// i runs from 1 to 5, which gives keys ONBOARDING1_title to ONBOARDING5_title and
			// images slide_android_1_<locale> to slide_android_5_<locale>.
			for (int i = 1; i < 6; i++)
			{
				String tempTitle = Utils.unescape(TranslationManager.getInstance().getTranslation("ONBOARDING" + i + "_title")).toUpperCase();
				String tempImageName = "slide_android_" + i + "_" + Constants.locale;
				data.add(new HelpObject(tempTitle, tempImageName));
			}
		}

		public int getCount()
		{
			return (data == null) ? 0 : data.size();
		}


		public Object instantiateItem(ViewGroup collection, int position)
		{
			HelpObject currentData = data.get(position);

			LayoutInflater inflater = (LayoutInflater) OnboardingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent and added to vpContent at index 0; destroyItem later removes
			// it from the container it is given.
			View childView = inflater.inflate(R.layout.onboard_flipper, null);
			vpContent.addView(childView, 0);

			//Show title
			TextView tvTitle = (TextView) childView.findViewById(R.id.tvTitle);
			tvTitle.setText(currentData.getTitle());
			tvTitle.setTypeface(tfNormal);

			//Show phone
			ImageView ivPhone = (ImageView) childView.findViewById(R.id.ivPhone);
			// The drawable is looked up by name at runtime, so each locale needs its own
			// slide_android_N_<locale> drawables.
			ivPhone.setImageResource(getResources().getIdentifier(currentData.getImageName(), "drawable", getPackageName()));

			return childView;
		}

		public void destroyItem(ViewGroup collection, int position, Object view)
		{
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// The page object is the view itself, the same one returned by instantiateItem.
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container)
		{
		}

		/**
		 * A pair of a page title and the name of its drawable.
		 */
		private class HelpObject
		{
			private String title;
			private String imageName;

			public HelpObject(String title, String imageName)
			{
				this.title = title;
				this.imageName = imageName;
			}

			public String getTitle()
			{
				return title;
			}

			public String getImageName()
			{
				return imageName;
			}
		}
	}
}
