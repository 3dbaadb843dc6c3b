/*
 * Shows one saved draft hunt, whose id comes from the "hunt_id" extra, with a delete button and an
 * edit button. Delete removes the draft through PreferencesManager and closes the screen. Edit
 * loads the draft into NewHuntPreserverManager and then opens CreateHuntActivity in continue-draft
 * mode. If that editor reports RESULT_DELETED, this screen closes too.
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
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;

public class HuntDetailDraftActivity extends BaseActivity {

	private ImageButton btnDelete;
	private ResponsiveButton btnEdit;

	/**
	 * Read once in onCreate, and used by both button handlers to address the same draft.
	 */
	private String huntId;
	
	public final static int REQUEST_CODE_EDIT = 1;
	/**
	 * -2 keeps this code apart from Android's RESULT_OK (-1) and RESULT_CANCELED (0), so the
	 * editor can report a deletion without it being read as a save or a cancel.
	 */
	public final static int RESULT_DELETED = -2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hunt_detail_draft_activity);
		
		huntId = getIntent().getStringExtra("hunt_id");

		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is not inflated again, so this only rebinds listeners and reapplies texts and
		// fonts on the existing views.
		setupViews();
	}

	private void setupViews() {

		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// No result is set before finishing, so the caller receives RESULT_CANCELED even
				// though the draft is gone.
				PreferencesManager.getInstance().removeDraftHunt(HuntDetailDraftActivity.this, huntId);
				
				finish();
			}
		});

		btnEdit = (ResponsiveButton) findViewById(R.id.btnEdit);
		btnEdit.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnEdit.setText(TranslationManager.getInstance().getTranslation("EditButtonTitle"));
		btnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The draft must be loaded into the shared manager before CreateHuntActivity
				// starts, because the intent carries only the flag and no hunt data.
				NewHuntPreserverManager.getInstance().loadDraftHunt(huntId);
				
				Intent i = new Intent(HuntDetailDraftActivity.this, CreateHuntActivity.class);
				i.putExtra("ContinuedDraft", true);
		
				startActivityForResult(i, REQUEST_CODE_EDIT);
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(TranslationManager.getInstance().getTranslation("DraftHuntTitle"));
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvDescription = (TextView) findViewById(R.id.tvText1);
		tvDescription.setText(TranslationManager.getInstance().getTranslation("DraftHuntMessage"));
		tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
	}

	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any other result from the editor leaves this screen open on the same draft.
        if (requestCode == REQUEST_CODE_EDIT)
        	if (resultCode == RESULT_DELETED)
        	{
        		finish();
        	}
        
    }
}
