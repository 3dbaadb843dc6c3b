/*
 * Lists the languages supported by the first loaded theme and lets the user pick one. Next saves
 * the choice to preferences, sets it as Constants.locale and restarts the app. Next starts grey
 * and disabled unless the adapter already reports a chosen language; enableNext turns it green and
 * active.
 */
package com.calnetix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.entities.Theme;
import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.adapters.LanguagesAdapter;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class ChooseLanguageActivity extends BaseActivity{
	
	private TextView tvTitle;
	private ListView lvLanguages;
	private ResponsiveButton btnNext;
	private LanguagesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_language);
		
		setupViews();
	}
	
	private void setupViews() {
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvLanguages = (ListView) findViewById(R.id.lvLanguages);
		btnNext = (ResponsiveButton) findViewById(R.id.btnNext);
		
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		// Languages come only from the first theme. With no themes or a null list the list stays
		// empty, so no choice exists and Next stays disabled.
		ArrayList<String> languages = new ArrayList<String>();
		ArrayList<Theme> themes = ThemesDownloadManager.getInstance().getAryThemes();
		if(themes != null && themes.size() > 0 && themes.get(0).getSupportedLanguages() != null){
			languages.addAll(themes.get(0).getSupportedLanguages());
		}
		
		adapter = new LanguagesAdapter(this, languages);
		lvLanguages.setAdapter(adapter);
		lvLanguages.setDivider(null);
		
		btnNext.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Guards against a missing choice; the preference and Constants.locale are both
				// set before the restart.
				if (adapter != null && adapter.getChosenLanguage() != null) {
					PreferencesManager.setChosenLanguage(ChooseLanguageActivity.this, adapter.getChosenLanguage());
					Constants.locale = adapter.getChosenLanguage();
					Utils.restartApp(ChooseLanguageActivity.this);
				}
			}
		});
		
		if (adapter.getChosenLanguage() == null) {
			btnNext.setBackgroundResource(R.drawable.button_rectangle_grey_inactive);
			btnNext.setEnabled(false);
		} else {
			enableNext();
		}
		
	}
	
	/**
	 * Does nothing if called before setupViews has looked the button up.
	 */
	public void enableNext() {
		if (btnNext != null) {
			btnNext.setBackgroundResource(R.drawable.button_rectangle_green_selector);
			btnNext.setEnabled(true);
		}
	}
	
}
