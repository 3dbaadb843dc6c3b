/*
 * Base Activity that takes its title resource in the constructor, applies it in onCreate, and in
 * onStart copies the title into an optional navigation header text view in a bold font loaded from
 * assets. Whenever content is set, it attaches a selection listener that does nothing to the
 * option menu list, if that view exists. Each menu selection first hides the soft keyboard, and
 * the home item is then consumed while other items go to the default handling.
 */
package com.calnetix.slidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melletix.interfaces.IMenuSelectionChangeListener;
import com.calnetix.R;
import com.calnetix.activities.OptionMenuLinearLayout;

public class BaseActivity extends Activity
{
	private int mTitleRes;
	protected ListFragment mFrag;

	/**
	 * Android creates activities through a no-argument constructor, so each subclass needs one
	 * that passes its title resource here.
	 */
	public BaseActivity(int titleRes)
	{
		mTitleRes = titleRes;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(mTitleRes);
		
		//listener
		setMenuChangeListener();
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// onContentChanged runs after the content view is set, so this is where optionMenuList can
		// first be found; the call in onCreate finds nothing unless content is already set.
		setMenuChangeListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void setMenuChangeListener()
	{
		OptionMenuLinearLayout optionMenuLinear = (OptionMenuLinearLayout)findViewById(R.id.optionMenuList);
		if (optionMenuLinear == null)
		{
			// Layouts without the option menu list are allowed and get no listener.
			return;
		}
		optionMenuLinear.setSelectionChangeListener(new IMenuSelectionChangeListener() {
			
			@Override
			public void onMenuSelectionChange(int newSelection) {
			
				//does nothing
			}
		});
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		hideKeyboard();
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	        	
	        	return true;

	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	 
	protected void hideKeyboard()
	{
		// Both a focused view and its window token are needed, and without them nothing is hidden.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) 
		{
	    	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		 }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here, so subclasses that want menu items must override this.
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		 
		//Set bottom navigation title if exists
        TextView tv = (TextView)findViewById(R.id.navigationHeaderText);
        if (tv!=null)
        {
	        tv.setText(getTitle());
	        // The font is loaded from assets again on each onStart that finds the header view.
	        Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Bariol_Bold.otf");
    		tv.setTypeface(tfBold);
        }
	}
}
