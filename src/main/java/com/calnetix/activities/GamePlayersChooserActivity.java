/*
 * Lets the player choose how many people will play the selected hunt, then runs a chain of child
 * screens before the game intro plays. The hunt comes from an intent extra or, failing that, from
 * the one CurrentGameManager already holds; if neither exists the screen closes. Start checks the
 * stored battery level, then runs theme download, compass check and preloading in that order
 * through startActivityForResult. onActivityResult launches each next step on RESULT_OK.
 * Background music is blocked before the compass check and unblocked one second after later steps
 * start, or at once when preloading is cancelled.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.activities.game.GameIntroMovieActivity;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.GANManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class GamePlayersChooserActivity extends BaseActivity {
	
	public static final String TAG = "GamePlayersChooserActivity"; 
	
	public static final int ACTION_START_WITH_INFO = 0;
	public static final int ACTION_START_WITHOUT_INFO = 1;
	public static final int SUBSCRIPTION_TYPE_UNKNOWN = -99;
	public static final String EXTRAS_THEME_ID = "EXTRAS_THEME_ID";
	/**
	 * Hunt looked up from the intent extra; it stays null when no id is passed, and the current
	 * game's hunt is used instead.
	 */
	private TreasureHunt selectedHunt = null;
	
	/**
	 * Request codes for the three child screens; onActivityResult tells the steps apart only by
	 * these, so they must stay distinct.
	 */
	public static final int THEME_DOWNLOAD_REQUEST = 0;
	public static final int GAME_PRELOADING_REQUEST = 1;
	public static final int FIGURE_EIGHT_REQUEST = 2;

	public static final int HREFRESH_SHOW_PROGRESS_DIALOG = 4;
	public static final int HREFRESH_HIDE_PROGRESS_DIALOG = 5;
	public static final int HREFRESH_ERROR_DOWNLOADING_THEME = 6;
	public static final int HREFRESH_ON_THEME_DOWNLOADED = 7;

	public static final int DIALOG_PROBLEM_DOWNLOADING_THEME = 1;
	

	/**
	 * Dialog id passed to showDialog; onCreateDialog maps it to the low-battery warning.
	 */
	private static final int DIALOG_BATTERY_WARNING = 0;
		
	/**
	 * Inclusive bounds for the player counter: plus stops at 9 and minus stops at 1.
	 */
	private int MIN_NUMBER_OF_PLAYERS = 1; 
	private int MAX_NUMBER_OF_PLAYERS = 9; 
	public static final int THEME_LOAD_REQUEST_CODE = 9992;
	
	/**
	 * Created with the activity on the UI thread, so the music task posted to it runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Posted one second after the preloading or intro screen is started, so music resumes after
	 * the transition.
	 */
	private Runnable unblockBackgroundMusicTask = new Runnable() {
		@Override
		public void run() {
			unblockBackgroundMusicPlayback();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_players_chooser_activity);	
		// getExtras() is dereferenced directly, so this screen expects an extras bundle even when
		// the hunt id itself is absent.
		String huntId = getIntent().getExtras().getString("BundleParamTreasureHuntIdName");
		if (huntId != null){
			selectedHunt = SessionDataStoreManager.getPlayableHuntWithId(huntId);
			// An unknown id closes the screen; it does not fall back to a previously selected
			// hunt.
			if (selectedHunt == null){
				Toast.makeText(this, "Selected hunt not found, please try again.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Stored in the shared game manager so the check below and later screens read the same
			// hunt.
			CurrentGameManager.getInstance().setCurrentGameHunt(selectedHunt);
		}
		
		//Cleanup the themeManager listener if any
		ThemeManager.getInstance().setListener(null);
		// Covers the case where no id was passed: an earlier screen must already have set a hunt.
		if (CurrentGameManager.getInstance().getCurrentGameHunt() == null)
		{
			Toast.makeText(this, "Selected hunt not found, please try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setupViews();
	}
	
	private void setupViews() 
	{
		ImageButton btClose = (ImageButton) findViewById(R.id.btClose);
		ImageButton btPlus = (ImageButton) findViewById(R.id.btPlus);
		ImageButton btMinus = (ImageButton) findViewById(R.id.btMinus);
		Button btStart = (Button) findViewById(R.id.btStart);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvHeaderName);
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvTitle.setText(TranslationManager.getInstance().getTranslation("HuntStartTitle"));
		
		TextView tvDesc = (TextView) findViewById(R.id.tvHuntDescription);
		tvDesc.setMovementMethod(new ScrollingMovementMethod());
		tvDesc.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvDesc.setText(TranslationManager.getInstance().getTranslation("HuntStartDescription"));
		
		TextView tvPlayersTitle = (TextView) findViewById(R.id.tvChooserTitle);
		tvPlayersTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvPlayersValue = (TextView) findViewById(R.id.tvNumberOfPlayers);
		tvPlayersValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		// Close asks for confirmation; Yes plays the click sound and finishes with result code 0,
		// which is RESULT_CANCELED, and No only dismisses the dialog.
		btClose.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(GamePlayersChooserActivity.this);
					builder.setMessage(getResources().getString(R.string.end_game_message))
						   .setTitle(getResources().getString(R.string.question_title));
					builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() 
					{
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.cancel();
					        	   SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
									setResult(0);
									finish();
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
		
		// The counter's text is the only store of the player count: each click parses it, steps it
		// and writes it back, and playIntro reads it later.
		btPlus.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
        			SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
					TextView tvNumberOfPlayers = (TextView) findViewById(R.id.tvNumberOfPlayers);
					// The view must hold a plain integer, or parseInt throws.
					int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
					// At 8 a click shows 9; at 9 the click only plays the sound.
					if (numberOfPlayers < MAX_NUMBER_OF_PLAYERS)
					{
						numberOfPlayers++;
						tvNumberOfPlayers.setText(String.valueOf(numberOfPlayers));
					}
				}
			}
		);
		
		btMinus.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
        			SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
					TextView tvNumberOfPlayers = (TextView) findViewById(R.id.tvNumberOfPlayers);
					int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
					// At 1 a click changes nothing, so the count never drops below
					// MIN_NUMBER_OF_PLAYERS.
					if (numberOfPlayers > MIN_NUMBER_OF_PLAYERS)
					{
						numberOfPlayers--;
						tvNumberOfPlayers.setText(String.valueOf(numberOfPlayers));
					} 
				}
			}
		);
		
		btStart.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
        			SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
					// A stored level of 60 or more starts the theme download at once; a level of
					// 45, for example, shows the warning dialog, whose Yes button starts the same
					// download.
					if (PreferencesManager.getInstance().getBatteryLevel() >= 60)
					{
						Intent i = new Intent();
						i.setClass(GamePlayersChooserActivity.this, ThemeDownloadActivity.class);
						// Passes the hunt's own theme id; the result returns to onActivityResult
						// as THEME_DOWNLOAD_REQUEST.
						i.putExtra("theme_id", CurrentGameManager.getInstance().getCurrentGameHunt().getThemeId());
						startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
					} else {
						showDialog(DIALOG_BATTERY_WARNING);
					}
				}
			}
		);
		
		// Wired to start the download with a fixed theme id instead of the hunt's, then hidden
		// with GONE below, so it cannot be pressed in this layout.
		Button btnPlayAsPirate = (Button) findViewById(R.id.btnPlayAsPirate);
		btnPlayAsPirate.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
        			SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
        			
					Intent i = new Intent();
					i.setClass(GamePlayersChooserActivity.this, ThemeDownloadActivity.class);
					i.putExtra("theme_id", 3);
					
					startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
				}
			}
		);
		
		btnPlayAsPirate.setVisibility(View.GONE);
		
		// Works like the button above with a different fixed theme id, and is likewise hidden with
		// GONE after wiring.
		Button btnPlayAsCP = (Button) findViewById(R.id.btnPlayAsCP);
		btnPlayAsCP.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
        			SoundProviderManager.getInstance(getApplicationContext()).playSound(getApplicationContext(), "button-press.mp3");
					Intent i = new Intent();
					i.setClass(GamePlayersChooserActivity.this, ThemeDownloadActivity.class);
					i.putExtra("theme_id", 4);
					
					startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
				}
			} 
		);

		btnPlayAsCP.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "Req: "+requestCode+" Res: "+resultCode+" and OK code should be: "+RESULT_OK);
		
		// Each OK result launches the next step: theme download, then compass check, then
		// preloading, then intro.
		if (resultCode == RESULT_OK){
			if (requestCode == GAME_PRELOADING_REQUEST){
				// Preloading succeeded: record the player count, start the intro and let music
				// resume a second later.
				playIntro();
				// postAtTime uses the uptimeMillis clock, so this fires at current uptime plus
				// 1000 ms.
				handler.postAtTime(unblockBackgroundMusicTask, SystemClock.uptimeMillis() + 1000);
			}
			if (requestCode == FIGURE_EIGHT_REQUEST){
				Intent i = new Intent();
				// Compass check passed: start preloading, and release the music blocked before the
				// compass check one second later.
				i.setClass(this, GamePreloadingActivity.class);
				startActivityForResult(i, GAME_PRELOADING_REQUEST);
				handler.postAtTime(unblockBackgroundMusicTask, SystemClock.uptimeMillis() + 1000);
			}
			if (requestCode == THEME_DOWNLOAD_REQUEST){
				//prevent background music playback while the compass check runs
				blockBackgroundMusicPlayback();
				// The compass screen's result comes back as FIGURE_EIGHT_REQUEST.
				startFigureEight();
			}
			
		} else {
			// Only RESULT_CANCELED is handled; any other non-OK code is ignored.
			if (resultCode == RESULT_CANCELED){
				if (requestCode == THEME_DOWNLOAD_REQUEST){
					//clean the event
					if (ThemeManager.getInstance().progressListener != null)
					{
						ThemeManager.getInstance().removeProgressListener();
					}
				} else if (requestCode == GAME_PRELOADING_REQUEST) {
					// Backing out of preloading returns to this screen, so the music block is
					// released at once.
					unblockBackgroundMusicPlayback();
				} else if (requestCode == FIGURE_EIGHT_REQUEST) {
					// A cancelled compass check also ends this screen and passes the cancellation
					// up to whatever started it.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
	}
	
	/**
	 * Reads the final count from the counter, stores it in CurrentGameManager, sends it as
	 * analytics and starts the intro without waiting for a result.
	 */
	private void playIntro(){
		Log.d(TAG, "calling Game Intro");
		TextView tvNumberOfPlayers = (TextView) findViewById(R.id.tvNumberOfPlayers);
		int numberOfPlayers = Integer.parseInt(tvNumberOfPlayers.getText().toString());
    	CurrentGameManager.getInstance().setNumberOfPlayers(numberOfPlayers);
    	GANManager.registerAnaliticsData(GamePlayersChooserActivity.this, String.valueOf(numberOfPlayers), "Play", "Nr of players");
		Intent i = new Intent();
		i.setClass(GamePlayersChooserActivity.this, GameIntroMovieActivity.class);
		startActivity(i);
	}
	
	/**
	 * The platform calls this once per id on the first showDialog and reuses the dialog
	 * afterwards; unknown ids return null.
	 */
	@Override
	public Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id) 
		{
		case DIALOG_BATTERY_WARNING:
			dialog = getBatteryDialog();
			break;
		default:
		}
		return dialog;
	}
	
	/**
	 * Yes proceeds to the theme download despite the low battery; No only closes the dialog.
	 */
	private AlertDialog getBatteryDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.battery_level_message))
			   .setTitle(getResources().getString(R.string.warning));
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   loadThemeResources(CurrentGameManager.getInstance().getCurrentGameHunt().getThemeId());
	        	   dialog.cancel();
	           }
	       });
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Starts the compass check, flagged to show only the compass; its result arrives as
	 * FIGURE_EIGHT_REQUEST.
	 */
	private void startFigureEight(){
		Intent i = new Intent();
		i.setClass(this, CompassCheckActivity.class);
		i.putExtra("SHOW_ONLY_COMPASS", true);
		startActivityForResult(i, FIGURE_EIGHT_REQUEST);
	}
	
	/**
	 * Reads the theme id from the current hunt in CurrentGameManager and starts the download, with
	 * the same request code as the Start button.
	 */
	private void loadThemeResources(int themeId)
	{
		Intent i = new Intent();
		i.setClass(this, ThemeDownloadActivity.class);
		i.putExtra("theme_id", CurrentGameManager.getInstance().getCurrentGameHunt().getThemeId());
		startActivityForResult(i, THEME_DOWNLOAD_REQUEST);
	}
	
}
