/*
 * Shows a partner popup styled from the theme that the PartnerThemeManager singleton supplies,
 * using an activity with no title whose only interaction is that dialog. onStart builds a new
 * dialog whenever none is showing, reading text styles and button images from the theme's "Home"
 * region. The close button and cancelling the dialog finish the activity. The done button only
 * dismisses the dialog and opens PartnerHuntDetailActivity with the theme in its extras, so coming
 * back runs onStart again and shows a new popup.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.calnetix.R;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

public class ProximityPopupDialogActivity extends Activity implements DialogInterface.OnDismissListener {

	/**
	 * The dialog most recently built; onStart checks it so a dialog that is still showing is not
	 * stacked with a second one.
	 */
	private Dialog popupDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because the window features cannot be changed once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.proximity_dialog_activity);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this activity (for example after the detail screen)
		// builds and shows a fresh dialog unless the previous one is still showing.
		if (popupDialog == null || !popupDialog.isShowing()) {
			showPopupDialog(PartnerThemeManager.getInstance().getCalnetixTheme(), ProximityPopupDialogActivity.this);
		}
	}
	
	/**
	 * Builds the whole popup. Each ThemeItem lookup may be null, and then that text view keeps its
	 * layout defaults.
	 */
	private void showPopupDialog(Theme partnerTheme, Context context){
		final Dialog dialog = new Dialog(context);
		popupDialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.partner_popup_dialog);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
		ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Title");
		if (titleItem != null){
			TextStyle ts = titleItem.getTextStyle();
			// Each style attribute is applied only when present. The size string goes through
			// Float.parseFloat, so a non-numeric size throws NumberFormatException. The colour
			// string goes through Utils.getHexColorFromString and then Color.parseColor, which
			// throws on a format it does not accept.
			if (ts.getFont() != null) FontManager.setFontStyle(titleTextView, ts.getFont());
			if (ts.getSize() != null) titleTextView.setTextSize(Float.parseFloat(ts.getSize()));
			if (ts.getColor() != null) titleTextView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			titleTextView.setText(titleItem.getDescription());
		}
		
		ImageView  logoImageView = (ImageView) dialog.findViewById(R.id.logoImgView);
		// The cast assumes the manager returns a BitmapDrawable; any other Drawable subclass
		// throws ClassCastException, while null passes and leaves the image empty.
		BitmapDrawable img = (BitmapDrawable)
				PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "Image");
		logoImageView.setImageDrawable(img);
		
		TextView descTextView = (TextView) dialog.findViewById(R.id.descTextView);
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "Home", "Description");
		if (descItem != null){
			TextStyle ts = descItem.getTextStyle();
			if (ts.getFont() != null) FontManager.setFontStyle(descTextView, ts.getFont());
			if (ts.getSize() != null) descTextView.setTextSize(Float.parseFloat(ts.getSize()));
			if (ts.getColor() != null) descTextView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			descTextView.setText(descItem.getDescription());
		}

		
		BitmapDrawable closePressed = (BitmapDrawable)
				PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitPushed");
		BitmapDrawable closeNormal = (BitmapDrawable)
				PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonExitActive");
        ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.closeBtn);
		

	    // StateListDrawable uses the first entry whose states match, in the order added. Pressed
	    // is checked before focused, and the empty state set catches everything, so it has to stay
	    // last.
	    StateListDrawable states = new StateListDrawable();
	    states.addState(new int[] {android.R.attr.state_pressed}, closePressed);
	    states.addState(new int[] {android.R.attr.state_focused}, closeNormal);
	    states.addState(new int[] { }, closeNormal );
	    
	    closeBtn.setBackgroundDrawable(states);
        
        closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Also finishes the activity, because without the dialog it would show only its
				// empty layout.
				ProximityPopupDialogActivity.this.finish();
			}
		});
        // Final copy of the parameter so the anonymous listener below can capture it.
        final Context hostContext = context;
        
        BitmapDrawable donePressed = (BitmapDrawable)
				PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDonePushed");
        BitmapDrawable doneNormal = (BitmapDrawable)
				PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "Home", "ButtonDoneActive");
        ImageButton doneBtn = (ImageButton) dialog.findViewById(R.id.doneBtn);
		
        StateListDrawable conStates = new StateListDrawable();
        conStates.addState(new int[] {android.R.attr.state_pressed}, donePressed);
        conStates.addState(new int[] {android.R.attr.state_focused}, doneNormal);
        conStates.addState(new int[] { }, doneNormal );
	    
	    doneBtn.setBackgroundDrawable(conStates);
        
        doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is left running here, so returning from the detail screen reaches
				// onStart with no dialog showing, and the popup is built again.
				dialog.dismiss();
				Bundle infoBundle = new Bundle();
				// Re-reads the theme from the manager instead of using partnerTheme; when called
				// from onStart both come from the same getter.
				infoBundle.putSerializable("partner_theme", PartnerThemeManager.getInstance().getCalnetixTheme());
				
				Intent i = new Intent();
				i.setClass(hostContext, PartnerHuntDetailActivity.class);
				i.putExtras(infoBundle);
				hostContext.startActivity(i);
			}
		});
        
        // Runs when the dialog is cancelled, for example by the back key while it has focus, so
        // cancelling closes the activity too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				ProximityPopupDialogActivity.this.finish();
			}
		});
        
        dialog.show();
	    
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * Empty on purpose so the back key does nothing at the activity level; leaving happens only
	 * through the dialog.
	 */
	@Override
	public void onBackPressed() {
	}
}
