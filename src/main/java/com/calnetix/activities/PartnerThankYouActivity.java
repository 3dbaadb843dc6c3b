/*
 * Thank-you screen shown after a coupon has been entered. It fills the title, the description and
 * the back button text from translations. Its back button opens HomeMenuActivity and finishes this
 * screen.
 */
package com.calnetix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

public class PartnerThankYouActivity extends BaseActivity
{
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partner_thank_you_activity);
		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sets up the views again after a configuration change, without inflating the layout
		// again.
		setupViews();
	}

	private void setupViews()
	{
		//Setup back button
		PartnerThankYouActivity activity = this;
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(activity, HomeMenuActivity.class);
				startActivity(i);
				finish();
			}
		});
		btnBack.setText(TranslationManager.getInstance().getTranslation("BackButtonTitle"));
		btnBack.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

		//Setup title
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(TranslationManager.getInstance().getTranslation("CouponEnteredTitle"));

		//Setup description
		TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
		// Only the description is unescaped; the title is shown as it is stored.
		tvDescription.setText(Utils.unescape(TranslationManager.getInstance().getTranslation("CouponEnteredDescription")));
	}
}
