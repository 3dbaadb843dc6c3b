/*
 * Lets the user choose between creating and plotting a new hunt route. Either choice records the
 * method in the NewHuntPreserverManager singleton and opens CreateHuntActivity for a result. When
 * that activity returns RESULT_OK, this screen passes the same result up to its caller and
 * finishes, so a finished hunt closes the whole chain. The header close button also returns
 * RESULT_OK, while the previous button finishes without setting any result.
 */
package com.calnetix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.utility.FontManager;

public class SelectCreateRouteMethodActivity extends BaseActivity {

	/**
	 * Request code for both route choices; onActivityResult acts only on this code.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3204;

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_create_route_method_activity);

		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-attaches the listeners and fonts on the current views after a configuration change;
		// the layout is not inflated again.
		setupViews();
	}

	private void setupViews() {
		ImageButton btPrev = (ImageButton)findViewById(R.id.btnPrev);
		btPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// No setResult here, so the caller gets RESULT_CANCELED and keeps its own screen
				// open.
				SelectCreateRouteMethodActivity.this.finish();
			}
		});

		ImageButton btHdrClose = (ImageButton)findViewById(R.id.btHdrClose);
		btHdrClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// RESULT_OK tells the caller to close as well, just as a finished hunt does.
				setResult(RESULT_OK, data);
				SelectCreateRouteMethodActivity.this.finish();
			}
		});

		SelectCreateRouteMethodActivity activity = this;

		ImageButton btCreateRoute = (ImageButton)findViewById(R.id.btCreateRoute);
		btCreateRoute.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The chosen method travels through the shared manager and not the intent, so it
				// is set before CreateHuntActivity starts.
				NewHuntPreserverManager.getInstance().setCreateRouteMethod(NewHuntPreserverManager.CreateRouteMethod.Create);
				Intent i = new Intent();
				i.setClass(activity ,CreateHuntActivity.class);
				startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);	
			}
		});

		ImageButton btPlotRoute = (ImageButton)findViewById(R.id.btPlotRoute);
		btPlotRoute.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NewHuntPreserverManager.getInstance().setCreateRouteMethod(NewHuntPreserverManager.CreateRouteMethod.Plot);
				Intent i = new Intent();
				i.setClass(activity ,CreateHuntActivity.class);
				startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);	
			}
		});

		setStyle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// Forwards the child's data unchanged, so each screen in the chain can pass the same
			// result on.
			if(requestCode==PREPARE_THIS_ACTIVITY_FOR_KILL){
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private void setStyle() {
		TextView tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		FontManager.setFontStyle(tvMainTitle, 0);

		TextView tvMainDescription = (TextView) findViewById(R.id.tvMainDescription);
		FontManager.setFontStyle(tvMainDescription, 11);

	}
}
