/*
 * Shows a partner-themed start screen where the player count is set between 1 and 9, then runs the
 * launch chain: theme download if needed, resource preloading, a compass-only check, and finally
 * the intro movie. onCreate takes the theme either from PartnerThemeManager's getCalnetixTheme
 * (CPBuild) or from intent extras, along with a hunt looked up by id, and finishes early if the
 * hunt or the theme is missing. The start button (behind an email dialog in CPBuild) leads to
 * download or preloading, and onActivityResult moves through the chain by request code. Shared
 * game state lives in the CurrentGameManager, ThemeManager and PartnerThemeManager singletons.
 */
package com.calnetix.activities.partnerthemes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.activities.BaseActivity;
import com.calnetix.activities.CompassCheckActivity;
import com.calnetix.activities.GamePreloadingActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.game.GameIntroMovieActivity;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.GANManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.SamsungKeyboardMovementMethod;
import com.calnetix.utility.Utils;

public class PartnerThemePlayerChooserActivity extends BaseActivity{
	private static String TAG = "PartnerThemePlayerChooserActivity";
	
    /**
     * Inclusive bounds for the plus and minus handlers; at 9 a plus click changes nothing, and at
     * 1 a minus click changes nothing.
     */
    private int MIN_NUMBER_OF_PLAYERS = 1;
    private int MAX_NUMBER_OF_PLAYERS = 9;
    /**
     * Request codes that onActivityResult uses to tell which step of the launch chain has just
     * returned.
     */
    private static final int FIGURE_EIGHT_REQUEST = 1;
    private static final int GAME_PRELOADING_REQUEST = 2;
    private static final int CP_CALNETIX_THEME_DOWNLOAD_REQUEST = 3;
    private static final int CP_GAME_THEME_DOWNLOAD_REQUEST = 4;

    private Button startBtn;
    private ImageButton closeBtn;
    private ImageButton plusBtn;
    private ImageButton minusBtn;
    private ImageView partnerImgView;
    private TextView partnerTitleTxtView;
    private TextView partnerDescTxtView;
 
    /**
     * Stays null unless onCreate finds a theme; setupViews only runs when it is non-null.
     */
    private Theme partnerTheme = null;
    private String huntId = null;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.partner_theme_players_chooser_activity);
        
        // In CPBuild the theme is loaded offline if absent, and downloaded with id 2 if its files
        // are missing; that download's OK result calls setupViews again, while the code below
        // still continues in this call.
        if(PreferencesManager.getInstance().CPBuild){
            if(PartnerThemeManager.getInstance().getCalnetixTheme() == null){
            	Utils.loadCPCalnetixThemeOffline(this);
            }
            partnerTheme = PartnerThemeManager.getInstance().getCalnetixTheme();
            if(!ThemeManager.getInstance().isThemeDownloaded(partnerTheme)){
                Intent i = new Intent();
                i.setClass(this, ThemeDownloadActivity.class);
                i.putExtra("theme_id", 2);
                startActivityForResult(i, CP_CALNETIX_THEME_DOWNLOAD_REQUEST);
            }
        }else{
        	Bundle extras = this.getIntent().getExtras();
        	// With no extras, partnerTheme stays null and the check further down finishes the
        	// activity.
        	if (extras!=null) {
        		partnerTheme = (Theme) extras.getSerializable("partner_theme");
        		huntId = extras.getString("hunt_id");
        		// An unknown hunt id ends the screen here; a found hunt becomes the current game
        		// hunt.
        		TreasureHunt selectedHunt = SessionDataStoreManager.getPlayableHuntWithId(huntId);
        		if(selectedHunt == null){
        			Toast.makeText(this, "Selected hunt not found, please try again.", Toast.LENGTH_LONG).show();
        			this.finish();
        			return;
        		}else{
        			CurrentGameManager.getInstance().setCurrentGameHunt(selectedHunt);
        		}
            }
        }
        // Both branches pass through this check; in CPBuild nothing above sets the hunt, so one
        // must already be set in CurrentGameManager.
        if(CurrentGameManager.getInstance().getCurrentGameHunt() == null){
			Toast.makeText(this, "Selected hunt not found, please try again.", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
        if(partnerTheme != null){
        	setupViews();
        }else{
        	Toast.makeText(this, "Partner theme data not found, please try again.", Toast.LENGTH_LONG).show();
        	this.finish();
        }
    }
    
    /**
     * Styling comes from the "StartHunt" region of partnerTheme, but the displayed strings come
     * from app resources. Each font, size or colour is applied only when it is non-null; size is
     * parsed as a float and colour goes through Utils.getHexColorFromString before
     * Color.parseColor.
     */
    private void setupViews(){
    	
    	partnerImgView = (ImageView)findViewById(R.id.logoImgView);
		BitmapDrawable img = PartnerThemeManager.getInstance().getImageForRegionAndItemName(partnerTheme, "StartHunt", "Image");
		partnerImgView.setImageDrawable(img);
    	
    	partnerTitleTxtView = (TextView)findViewById(R.id.titleTextView);
    	ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "StartHunt", "Title");
	    if(titleItem != null){
	        TextStyle ts = titleItem.getTextStyle();
	        if(ts.getFont()!=null)
	            FontManager.setFontStyle(partnerTitleTxtView,ts.getFont());
	        if(ts.getSize() != null)
	            partnerTitleTxtView.setTextSize(Float.parseFloat(ts.getSize()));
	        if(ts.getColor() != null)
	            partnerTitleTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
	        // Text is set only when the theme item exists, so without it the layout's own text
	        // remains.
	        partnerTitleTxtView.setText(getResources().getString(R.string.Theme2StartHuntTitle));
	    }
	    
	    partnerDescTxtView = (TextView)findViewById(R.id.descTextView);
	    ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "StartHunt", "Description");
	    if(descItem != null){
	        TextStyle ts = descItem.getTextStyle();
	        if(ts.getFont()!=null)
	            FontManager.setFontStyle(partnerDescTxtView,ts.getFont());
	        if(ts.getSize() != null)
	            partnerDescTxtView.setTextSize(Float.parseFloat(ts.getSize()));
	        if(ts.getColor() != null)
	            partnerDescTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
	        partnerDescTxtView.setText(getResources().getString(R.string.Theme2StartHuntDescription));
	    }
    	
    	startBtn = (Button)findViewById(R.id.startBtn);
    	startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CPBuild collects an email first, and the dialog's OK button then runs the same
				// download-or-preload step as the else branch.
				if(PreferencesManager.getInstance().CPBuild){
					showEmailDialog();
				}
				else{
					//play the hunt
		            if(!ThemeManager.getInstance().isThemeDownloaded(PartnerThemeManager.getInstance().getTheme())){
		                Intent i = new Intent();
		                i.setClass(PartnerThemePlayerChooserActivity.this, ThemeDownloadActivity.class);
		                i.putExtra("theme_id", PartnerThemeManager.getInstance().getTheme().getId());
		                startActivityForResult(i, CP_GAME_THEME_DOWNLOAD_REQUEST);
		            }else{
		                // The theme is made current before preloading starts, the same order
		                // onActivityResult uses after a download.
		                ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
		                preloadThemeResources();
		            }
				}
			}
		});
    	
    	plusBtn = (ImageButton)findViewById(R.id.btnPlus);
    	plusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//play sound
				SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(),
						"button-press.mp3");
				
                // The count is kept only as the text view's text and is parsed on every click, so
                // that text must hold an integer; for example "3" becomes "4".
                TextView tvNumberOfPlayers = (TextView)findViewById(R.id.numberOfPlayersTextView);
                int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
                if(numberOfPlayers < MAX_NUMBER_OF_PLAYERS){
                    numberOfPlayers++;
                    tvNumberOfPlayers.setText(String.valueOf(numberOfPlayers));
                }
			}
		});
    	
    	minusBtn = (ImageButton)findViewById(R.id.btnMinus);
    	minusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//play sound
				SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(),
						"button-press.mp3");
				
				TextView tvNumberOfPlayers = (TextView)findViewById(R.id.numberOfPlayersTextView);
                int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
                if(numberOfPlayers > MIN_NUMBER_OF_PLAYERS){
                    numberOfPlayers--;
                    tvNumberOfPlayers.setText(String.valueOf(numberOfPlayers));
                }
			}
		});
    	
    	closeBtn = (ImageButton)findViewById(R.id.closeBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Yes closes the dialog, reports RESULT_CANCELED to the caller and finishes; No
				// only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(PartnerThemePlayerChooserActivity.this);
                builder.setMessage(getResources().getString(R.string.end_game_message));
                builder.setTitle(getResources().getString(R.string.question_title));
                builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        setResult(Activity.RESULT_CANCELED);
                        PartnerThemePlayerChooserActivity.this.finish();
                    }

                });
                builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
                AlertDialog alert = builder.create();
                alert.show();
			}
		});
    }
    
    /**
     * Last step of the chain: stores the chosen count, sends it as an analytics label with "Play"
     * and "Nr of players", and starts the intro without waiting for a result.
     */
    private void playIntro(){
        TextView tvNumberOfPlayers = (TextView)findViewById(R.id.numberOfPlayersTextView);
        int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
        CurrentGameManager.getInstance().setNumberOfPlayers(numberOfPlayers);
        GANManager.registerAnaliticsData(this, 
                String.valueOf(numberOfPlayers), 
				"Play", 
				"Nr of players");
        
        Intent i = new Intent();
        i.setClass(this, GameIntroMovieActivity.class);
        startActivity(i);
    }
    
    /**
     * Opens the compass check in compass-only mode; its result comes back as FIGURE_EIGHT_REQUEST.
     */
    private void startFigureEight(){
        Intent i = new Intent();
        i.setClass(this, CompassCheckActivity.class);
        i.putExtra("SHOW_ONLY_COMPASS", true);
        startActivityForResult(i, FIGURE_EIGHT_REQUEST);
    }
    
    /**
     * A RESULT_OK from preloading leads on to the compass check.
     */
    private void preloadThemeResources(){
        Intent i = new Intent();
        i.setClass(this, GamePreloadingActivity.class);
        startActivityForResult(i, GAME_PRELOADING_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each OK result starts the next step: download, then preload, then compass, then intro.
        // For example, a GAME_PRELOADING_REQUEST OK starts the compass check, and that check's OK
        // plays the intro.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==GAME_PRELOADING_REQUEST)
                startFigureEight();
            if(requestCode==FIGURE_EIGHT_REQUEST)
                playIntro();
            if(requestCode == CP_CALNETIX_THEME_DOWNLOAD_REQUEST && partnerTheme != null)
                setupViews();
            if(requestCode == CP_GAME_THEME_DOWNLOAD_REQUEST){
            	ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
            	preloadThemeResources();
            }
        }else if(resultCode == RESULT_CANCELED){
            if(requestCode==FIGURE_EIGHT_REQUEST){//this means the compass check was not passed
                setResult(Activity.RESULT_CANCELED);
                this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The dialog can be cancelled and has no title bar; cancelling it dismisses it without
     * starting anything or storing an email.
     */
    private void showEmailDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//set up dialog
		dialog.setContentView(R.layout.email_dialog_layout);
		
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvEmailTitle);
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvTitle.setText(TranslationManager.getInstance().getTranslation("CpBuildEmail"));
		final EditText etEmail = (EditText) dialog.findViewById(R.id.etEmail);
		etEmail.setMovementMethod(SamsungKeyboardMovementMethod.getInstance());
		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				// Only an exactly empty field is rejected, so text made only of spaces passes. The
				// next step is started before the email is stored and the dialog is dismissed.
				if(!"".equals(etEmail.getText().toString())){
					//play the hunt
		            if(!ThemeManager.getInstance().isThemeDownloaded(PartnerThemeManager.getInstance().getTheme())){
		                Intent i = new Intent();
		                i.setClass(PartnerThemePlayerChooserActivity.this, ThemeDownloadActivity.class);
		                i.putExtra("theme_id", PartnerThemeManager.getInstance().getTheme().getId());
		                startActivityForResult(i, CP_GAME_THEME_DOWNLOAD_REQUEST);
		            }else{
		                ThemeManager.getInstance().setTheme(PartnerThemeManager.getInstance().getTheme());
		                preloadThemeResources();
		            }
		            CurrentGameManager.getInstance().setUserEmail(etEmail.getText().toString());
		            dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	}
}
