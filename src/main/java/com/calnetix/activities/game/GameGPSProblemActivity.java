/*
 * Shows a translated "NoGPSFound" message in a custom font and keeps the user on this screen until
 * they confirm leaving. The back key opens a yes/no question dialog. Yes returns RESULT_CANCELED
 * to the caller and finishes, and no only closes the dialog.
 */
package com.calnetix.activities.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

/**
 * Shows a message that no GPS signal was found.
 */
public class GameGPSProblemActivity extends Activity {

	public static final String TAG = "GameGPSAccuracyActivity";
	
	/**
	 * Id passed to showDialog from onKeyDown and matched again in onCreateDialog.
	 */
	public static final int	DIALOG_FINISH_HUNT = 0;
	
	TextView tvGPSProblem;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.game_gps_problem_cp_build_activity);
        setupViews();
    }
    
    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     */
    private void setupViews() {
    	tvGPSProblem = (TextView)this.findViewById(R.id.tvGPSProblem);
        tvGPSProblem.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
        tvGPSProblem.setText(TranslationManager.getInstance().getTranslation("NoGPSFound"));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Builds the dialogs shown by this activity.
     */
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Only DIALOG_FINISH_HUNT builds a dialog, and any other id yields null.
    	switch(id) {
    	case DIALOG_FINISH_HUNT:
    		dialog = getCloseQuestionDialog();
    		break;
    	default:
    		dialog = null;
    		break;
    	}
    	return dialog;
    }
    
    private AlertDialog getCloseQuestionDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getResources().getString(R.string.end_game_message));
    	builder.setTitle(getResources().getString(R.string.question_title));
    	// The negative button only dismisses the dialog, so the activity stays open.
    	builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			// The caller receives RESULT_CANCELED, so the hunt can be ended there.
    			setResult(RESULT_CANCELED);
    		    finish();
    		}
    	});

    	AlertDialog alert = builder.create();
    	return alert;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// ask before leaving on back
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		// The default back handling is skipped while the question is asked.
    		showDialog(DIALOG_FINISH_HUNT);
    		// Returning true consumes the back press, so the default finish does not run unless
    		// the dialog's yes button calls it.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event); 
    }
}
