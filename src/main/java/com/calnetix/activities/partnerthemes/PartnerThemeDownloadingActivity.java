/*
 * Shows download progress for the partner theme's resources, styled from the theme's "Downloading"
 * region. It registers a progress listener with PartnerThemeManager and then asks it to download.
 * At 100% the listener is removed, the full partner theme becomes current, older resource versions
 * are deleted and RESULT_OK is returned. A failure shows a non-cancelable dialog; its OK button,
 * like the back button, cancels the download threads and returns RESULT_CANCELED. Without a
 * partner theme in the intent, nothing is set up or downloaded.
 */
package com.calnetix.activities.partnerthemes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.interfaces.DownloadProgressListener;
import com.calnetix.R;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

public class PartnerThemeDownloadingActivity extends Activity {
	
	public static String TAG = "PartnerThemeDownloadingActivity";
	
	private Theme partnerTheme = null;
	private String huntId = null;
	private int themeId;
	
	private ImageView partnerImgView;
	private TextView partnerDescTxtView;

	private AlertDialog errorDialog = null;
	
	private TextView percentTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partner_theme_downloading_activity);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			themeId = extras.getInt("partner_play_theme_id");
			partnerTheme = (Theme) extras.getSerializable("partner_theme");
			huntId = extras.getString("hunt_id");
		}
		
		// setupViews must run first because the progress listener writes to percentTextView, which
		// it assigns.
		if(partnerTheme != null) {
			setupViews();
			startDownload();
		}
	}
	
	public void showErrorDialog() {

		// A new dialog is built only when none is showing, so repeated failures do not stack
		// dialogs.
		if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Not cancelable, so OK is the only way out of the dialog, and OK cancels the
			// download.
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
	
	private void startDownload() {
		
		PartnerThemeManager.getInstance().setProgressListener(new DownloadProgressListener() {
			
			@Override
			public void onFileProcessed(String fileName, int currentCount, int totalCount) {
				// Truncated percentage: 3 of 8 files gives 37.5, stored as 37.
				int percent = (int)(currentCount*100.0f/totalCount);
				Log.d(TAG, "Percent now: "+ percent);
				percentTextView.setText(percent + "%");
				// Completion is detected only when the truncated percent equals exactly 100, that
				// is, when currentCount reaches totalCount.
				if(percent == 100) {
					// remove progress listener
					PartnerThemeManager.getInstance().removeProgressListener();
					//set downloaded theme to be current theme
					ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
					//delete old version of resources
					ThemesDownloadManager.deleteOldVersionResources(ThemeManager.getInstance().getCurrentThemeObject().getId(),ThemeManager.getInstance().getCurrentThemeObject().getVersion());
					//return to the calling activity
					setResult(Activity.RESULT_OK);
					// Returns to the caller's onActivityResult with RESULT_OK.
					finish();
				}
			}
			
			@Override
			public void onFileDownloadFail(String errorMessage) {
				//Display error message and show ok button
				showErrorDialog();
			}
		});
		
		//call manager
		PartnerThemeManager.getInstance().downloadPartnerThemeResources();
	}
	
	private void setupViews() {
		
		//get theme resources size
		int size = ThemesDownloadManager.getInstance().getThemeSizeFromCache(PartnerThemeManager.PARTNER_THEME_RESOURCES_ID);
		String sizeStr = "";
		// The same size label as the hunt detail screen: 0 removes the placeholder.
		if(size != 0) {
			sizeStr = "(" + size + "Mb)";
		}
		
		partnerImgView = (ImageView) findViewById(R.id.partnerLogoImgView);
		BitmapDrawable img = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Downloading", "Image");
		partnerImgView.setImageDrawable(img);
		
		partnerDescTxtView = (TextView) findViewById(R.id.descTextView);
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Downloading", "Title");
		if(descItem != null) {
			TextStyle ts = descItem.getTextStyle();
			
			if(ts.getFont() != null) {
				FontManager.setFontStyle(partnerDescTxtView, ts.getFont());
			}
			if(ts.getSize() != null) {
				partnerDescTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			if(ts.getColor() != null) {
				partnerDescTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			
			// The description text is set only when the theme has this item; otherwise the
			// layout's own text stays.
			String str = getResources().getString(R.string.Theme2DownloadingTitle).replace("(%dMb)", sizeStr);
			partnerDescTxtView.setText(str);
			
		}
		
		//percent text
		percentTextView = (TextView) findViewById(R.id.percentTextView);
		
		//loader
		ImageView loaderImgView = (ImageView) findViewById(R.id.logoImgView);
		// The cast below requires this background resource to be an AnimationDrawable.
		loaderImgView.setBackgroundResource(R.drawable.waiting_screen_animation);
		AnimationDrawable loaderAnimation = (AnimationDrawable) loaderImgView.getBackground();
		loaderAnimation.start();
	}
	
	private void cancelThemeDownload() {
		//cancel download threads in theme manager
		PartnerThemeManager.cancelFileDownloadThreads();
		
		//set result for previous activity
		setResult(Activity.RESULT_CANCELED);
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back press cancels the download threads and reports RESULT_CANCELED instead of only
		// closing the screen.
		cancelThemeDownload();
	}
}
