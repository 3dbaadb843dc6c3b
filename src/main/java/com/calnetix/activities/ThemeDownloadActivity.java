/*
 * Downloads one theme while showing a looping animation and a percent label, then finishes with
 * RESULT_OK when progress reaches 100% or RESULT_CANCELED on cancel, back, or confirming the error
 * dialog. onCreate reads the theme id and "theme_not_valid" flag from the extras, stops any
 * running file download threads, builds the views, then starts the download. startDownload
 * registers a progress listener on the ThemeManager singleton before calling downloadTheme. The
 * listener is removed when progress reaches 100% and again in onDestroy unless CPBuild is set.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.interfaces.DownloadProgressListener;
import com.calnetix.R;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.utility.FontManager;

public class ThemeDownloadActivity extends BaseActivity {

	public static String TAG = "ThemeDownloadActivity";
	
	private int themeId;
	private boolean themeNotValid = false;
	
	private TextView descTxtView;	
	private TextView percentTextView;
	private AlertDialog errorDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_download_activity);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null ) {
			themeId = extras.getInt("theme_id");			
			themeNotValid = extras.getBoolean("theme_not_valid");
		}
		
		ThemeManager.cancelFileDownloadThreads();
		
		setupViews();
		
		startDownload();
		
	}
	
	private void setupViews(){
		
		descTxtView = (TextView)findViewById(R.id.descTextView);
		FontManager.setFontStyle(descTxtView, 0);
		
		// The cached size fills the literal "(%dMb)" text in the message by string replace, not by
		// formatting; for example 12 gives "(12Mb)", while 0 removes the bracket text entirely.
		int size = ThemesDownloadManager.getInstance().getThemeSizeFromCache(themeId);
		
		String sizeStr = "";
		if (size != 0) {
			sizeStr = "(" + size + "Mb" + ")";
		}
		
		String str = getResources().getString(R.string.theme_download_message).replace("(%dMb)", sizeStr);
		descTxtView.setText(str);
				
		percentTextView = (TextView)findViewById(R.id.percentTextView);		
		FontManager.setFontStyle(percentTextView, 0);
		
		ImageView loaderImgView = (ImageView)findViewById(R.id.loaderImgView);		
		loaderImgView.setBackgroundResource(R.drawable.theme_download_animation);
		AnimationDrawable loaderAnimation = (AnimationDrawable)loaderImgView.getBackground();
		loaderAnimation.start();
		
		
		Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Disabling the button stops a second tap from running the cancel path again while
				// the activity finishes.
				v.setEnabled(false);
				cancelThemeDownload();
			}
		});
		
	}
	
	private void startDownload(){

		// When the caller marks the theme invalid, its stored files are checked and deleted before
		// the listener is set and the download starts.
		if (themeNotValid) {
			ThemesDownloadManager.getInstance().validateAnDeleteUnvalid(themeId);
			ThemesDownloadManager.getInstance().deleteTheme(themeId);
		}
		
		
		ThemeManager.getInstance().setProgressListener( new DownloadProgressListener() {			
			
			@Override
			public void onFileProcessed(String variatonName, int current, int total) {
								
				// Float math gives, for example, 3 of 4 files = 75 and 1 of 3 = 33 after the int
				// cast truncates; the finish branch runs only on exactly 100, which here means
				// current equals total.
				int percent = (int)((float)current * 100f / total); 
				
				Log.d(TAG, "onFileProcessed : Percent downloaded: " + percent);
				
				percentTextView.setText(percent + "%");	
				
				if(percent == 100) {
					
					Log.d(TAG, "It is 100% downloaded.");
					
					// The listener is detached before finishing, so the check in onDestroy finds
					// it null and skips the removal.
					ThemeManager.getInstance().removeProgressListener();										
		
					// delete old version theme resources    
					ThemesDownloadManager.deleteOldVersionResources(ThemeManager.getInstance().getCurrentThemeObject().getId(), ThemeManager.getInstance().getCurrentThemeObject().getVersion());        
					
					setResult(Activity.RESULT_OK);
					finish();
				}
												
			}

			@Override
			public void onFileDownloadFail(String errorMessage) {
				Log.d("themeDownloadActivity", "onFileDownloadFail - will show error dialog");
				showErrorDialog();				
			}
		});
		
		ThemeManager.getInstance().downloadTheme(themeId);
		
	}
	
	public void showErrorDialog(){
		
		// A new dialog is built only when none is showing, so repeated failures produce a single
		// dialog.
		if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Non-cancelable, so the dialog closes only through OK, which cancels the download and
			// finishes with RESULT_CANCELED.
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.warning));
			builder.setMessage(getResources().getString(R.string.download_theme_problem_error));
			
			builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					cancelThemeDownload();
				}
			});
						
			errorDialog = builder.create();
			errorDialog.show();
		}
		
	}
	
	@Override	
	protected void onDestroy() {
		
		// When CPBuild is true the listener is left registered on ThemeManager after this activity
		// is destroyed.
		if (!PreferencesManager.getInstance().CPBuild && ThemeManager.getInstance().progressListener != null) {			
			ThemeManager.getInstance().removeProgressListener();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Shared by the cancel button, the back key and the error dialog; threads are stopped before
	 * the result is set and the activity ends.
	 */
	private void cancelThemeDownload() {
		
		ThemeManager.cancelFileDownloadThreads();		
		setResult(Activity.RESULT_CANCELED);				
		finish();
	}
	
	@Override
	public void onBackPressed() {
		
		cancelThemeDownload();
	}

}
