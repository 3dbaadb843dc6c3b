/*
 * Manages an app's audio through one lazily created instance that holds several independent
 * channels. These are a single "long sound" player, a cache of MediaPlayers keyed by resource
 * path, a replaceable background-music player, a fixed looping app theme track, and a SoundPool
 * for short effects. Every call that starts, pauses or stops a cached sound ends in
 * adjustBackgroundMusicVolume. That method ducks the background music while any cached sound or
 * the registered movie player is playing, and restores it otherwise. Theme-item overloads turn a
 * region/item pair or a ThemeItem into a local path through ThemeManager and then delegate to the
 * path-keyed methods.
 */
package com.calnetix.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.melletix.entities.ThemeItem;
import com.melletix.utility.Logger;
import com.calnetix.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SoundProviderManager
{

	public static final String TAG = "SoundProviderManager";

	/**
	 * Created on the first getInstance call; later calls ignore their context argument.
	 */
	private static SoundProviderManager instance = null;
	private Context appContext;

	/**
	 * Static, so it is shared with every other static field below; the constructor reassigns the
	 * static collections each time it runs.
	 */
	private static MediaPlayer backgroundMusic = null;

	/**
	 * When true, the background music is held at the low level regardless of what else is playing.
	 */
	private boolean backgroundMusicQuiet = false;

	/**
	 * Owned by the caller; this class only reads it to decide whether to duck the background
	 * music.
	 */
	private MediaPlayer moviePlayer = null;

	/**
	 * At most one long sound exists at a time; each load first stops and releases the previous
	 * one.
	 */
	private MediaPlayer longSound = null;

	private int currentSoundPlayID = 0;

	/**
	 * Maps a resource path to its player; loadAndPlayCachedSound empties it, so it normally holds
	 * just the most recent sound.
	 */
	private static HashMap<String, MediaPlayer> soundCache;
	/**
	 * Allows two simultaneous streams on the music stream type, with default source quality.
	 */
	private static SoundPool soundPool;
	/**
	 * Maps an asset file name to the sound ID returned by soundPool.load.
	 */
	private static HashMap<String, Integer> soundPoolMap;
	/**
	 * Keys paused by the pause methods, so resumeAllPausedCachedSounds restarts only those and not
	 * sounds that were stopped.
	 */
	private static Set<String> pausedSounds;

	private static MediaPlayer calnetixBackgroundMusic = null;

	/**
	 * Set to false after stop(), because a stopped MediaPlayer must be prepared again before
	 * start() can work.
	 */
	private boolean isBackgroundMusicPrepared;

	private Handler handler = new Handler();

	/**
	 * Run 500 ms after stopCalnetixBackgroundMusic; startCalnetixBackgroundMusic removes it while
	 * pending, so a quick stop-then-start keeps the track playing.
	 */
	private Runnable stopbackgroundMusicTask = new Runnable()
	{
		public void run()
		{
			handler.removeCallbacks(stopbackgroundMusicTask);

			try
			{
				calnetixBackgroundMusic.stop();
				isBackgroundMusicPrepared = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Private constructor. Sound manager is singleton
	 */
	private SoundProviderManager(Context appContext)
	{
		this.appContext = appContext;
		soundCache = new HashMap<String, MediaPlayer>();

		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<String, Integer>();
		pausedSounds = new HashSet<String>();
		// MediaPlayer.create returns an already prepared player, which is why the prepared flag
		// starts as true.
		calnetixBackgroundMusic = MediaPlayer.create(appContext, R.raw.calnetix_background_music);
		calnetixBackgroundMusic.setLooping(true);
		isBackgroundMusicPrepared = true;

		loadDefaultSounds();
	}

	public void loadAndPlayLongSound(String path, boolean isLooped)
	{

		Uri uri = null;

		try
		{
			// A null path makes Uri.parse throw NullPointerException, so the method returns
			// without touching the current long sound.
			uri = Uri.parse(path);

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return;
		}

		stopAndReleaseLongSound();
		// create returns null when the URI cannot be opened, leaving longSound null so later
		// long-sound calls do nothing.
		longSound = MediaPlayer.create(appContext, uri);
		if (longSound != null)
		{
			longSound.setLooping(isLooped);
			longSound.start();
		}

	}

	/**
	 * Same as loadAndPlayLongSound but leaves the player stopped at the start; begin playback with
	 * startOrResumeLongSound or playLongSoundFromStart.
	 */
	public void loadLongSound(String path, boolean isLooped)
	{
		Uri uri = null;

		try
		{
			uri = Uri.parse(path);

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return;
		}

		stopAndReleaseLongSound();
		longSound = MediaPlayer.create(appContext, uri);
		if (longSound != null)
		{
			longSound.setLooping(isLooped);
		}
	}

	public void stopAndReleaseLongSound()
	{
		if (longSound != null)
		{
			longSound.stop();
			longSound.release();
			longSound = null;
		}
	}

	public void setLongSoundCompletedListener(OnCompletionListener stopMusicOnUnloadActivity)
	{
		if (longSound != null)
		{
			longSound.setOnCompletionListener(stopMusicOnUnloadActivity);
		}

	}

	public void playLongSoundFromStart(boolean isLooped)
	{
		if (longSound != null)
		{
			longSound.setLooping(isLooped);
			// A paused sound is not rewound here: start() resumes it from where it was paused.
			if (longSound.isPlaying())
			{
				longSound.seekTo(0);
			}
			else
			{
				longSound.start();
			}
		}
	}

	public void pauseLongSound()
	{
		if (longSound != null)
		{
			longSound.pause();
		}
	}

	public void startOrResumeLongSound()
	{
		if (longSound != null)
		{
			longSound.start();
		}
	}

	public void loadAndPlayLongSound(String path,
			OnCompletionListener onCompletionListener)
	{
		Uri uri = null;

		try
		{
			uri = Uri.parse(path);

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return;
		}

		stopAndReleaseLongSound();
		longSound = MediaPlayer.create(appContext, uri);
		if (longSound != null)
		{
			longSound.setOnCompletionListener(onCompletionListener);
			longSound.start();
		}
	}

	/**
	 * Leaves the player in the stopped state without releasing it; nothing here prepares longSound
	 * again, so reload it with a load method before replaying.
	 */
	public void stopLongSound()
	{
		if (longSound != null)
		{
			longSound.stop();
		}
	}

	public boolean loadAndPlayCachedSound(String path, boolean loop)
	{
		boolean result = false;

		Uri uri = null;

		try
		{
			uri = Uri.parse(path);

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return result;
		}

		// Any earlier player for the same path is stopped and released before the whole cache is
		// cleared below.
		if (soundCache.containsKey(path))
		{
			MediaPlayer tempMP = soundCache.get(path);
			if (tempMP != null)
			{
				try
				{
					tempMP.stop();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				tempMP.release();
			}
		}

		// Stops and releases every cached player and empties the map, so only the new sound is
		// cached afterwards.
		stopAllCachedSounds();

		final MediaPlayer newSound = MediaPlayer.create(appContext, uri);
		if (newSound != null)
		{
			newSound.setLooping(loop);
			newSound.setOnCompletionListener(new OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					adjustBackgroundMusicVolume();
				}
			});

			// Playback and the volume ducking start from the prepared callback rather than right
			// after create.
			newSound.setOnPreparedListener(new OnPreparedListener()
			{

				@Override
				public void onPrepared(MediaPlayer mp)
				{
					newSound.start();
					adjustBackgroundMusicVolume();
				}
			});
			soundCache.put(path, newSound);
			result = true;
		}
		return result;
	}

	public boolean loadAndPlayCachedSound(String regionName, String itemName)
	{
		boolean result = false;

		if (regionName != null && itemName != null)
		{
			ThemeItem item = ThemeManager.getInstance().getThemeItem(
					regionName, itemName);

			if (item != null)
			{
				String path = ThemeManager.getInstance().getResourceLocalPath(
						item);
				// A getLoop() of 0 passes true as the loop flag; any other value passes false.
				if (item.getLoop() == 0)
				{
					result = true;
				}
				result = loadAndPlayCachedSound(path, result);
			}
		}

		return result;
	}

	public boolean loadAndPlayCachedSound(ThemeItem item)
	{
		boolean result = false;

		if (item != null)
		{
			String path = ThemeManager.getInstance().getResourceLocalPath(item);
			if (item.getLoop() == 0)
			{
				result = true;
			}
			result = loadAndPlayCachedSound(path, result);
		}
		return result;
	}

	public boolean loadAndPlayCachedSound(ThemeItem item,
			OnCompletionListener listener)
	{
		boolean retVal;
		// The listener is attached afterwards by looking up the same path, and it replaces the
		// completion listener that re-adjusted the background volume.
		retVal = loadAndPlayCachedSound(item);

		setCachedSoundOnCompletitionListener(item, listener);
		return retVal;
	}

	/**
	 * Returns true only when a player is cached under the key.
	 */
	public boolean setCachedSoundOnCompletitionListener(String key,
			OnCompletionListener listener)
	{
		boolean result = false;
		if (key != null && key != "")
		{
			MediaPlayer mp = soundCache.get(key);

			if (mp != null)
			{
				mp.setOnCompletionListener(listener);
				result = true;
			}
		}
		return result;
	}

	public boolean setCachedSoundOnCompletitionListener(String region,
			String item, OnCompletionListener listener)
	{
		String path = ThemeManager.getInstance()
				.getResourceLocalPathForRegionAndItemName(region, item);
		return setCachedSoundOnCompletitionListener(path, listener);
	}

	public boolean setCachedSoundOnCompletitionListener(ThemeItem item,
			OnCompletionListener listener)
	{
		String path = ThemeManager.getInstance().getResourceLocalPath(item);
		return setCachedSoundOnCompletitionListener(path, listener);
	}

	public void stopAndReleaseCachedSound(String key)
	{
		MediaPlayer tempMP = soundCache.get(key);
		if (tempMP != null)
		{
			try
			{
				tempMP.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			tempMP.release();
		}
		// Removal from both collections happens even when no player was cached, so a stale paused
		// key is also dropped.
		soundCache.remove(key);
		pausedSounds.remove(key);

		adjustBackgroundMusicVolume();
	}

	public void stopAndReleaseCachedSound(String region, String item)
	{
		String path = ThemeManager.getInstance()
				.getResourceLocalPathForRegionAndItemName(region,
						item);
		stopAndReleaseCachedSound(path);

	}

	public void stopAndReleaseCachedSounds(Collection<String> sounds)
	{
		for (String key : sounds)
		{
			stopAndReleaseCachedSound(key);
		}
	}

	/**
	 * Only stops the players; they stay cached and paused keys stay recorded.
	 */
	public void stopOtherCachedSounds(String soundNotToStop)
	{
		for (String key : soundCache.keySet())
		{
			if (!key.equals(soundNotToStop))
			{
				stopCachedSound(key);
			}
		}
	}

	public void stopCachedSound(String key)
	{
		MediaPlayer tempMP = soundCache.get(key);
		if (tempMP != null)
		{
			try
			{
				tempMP.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}

		adjustBackgroundMusicVolume();
	}

	public void stopCachedSound(String region, String item)
	{
		String path = ThemeManager.getInstance()
				.getResourceLocalPathForRegionAndItemName(region,
						item);
		stopCachedSound(path);
	}

	public void playCachedSound(String key)
	{
		if (soundCache.get(key) != null)
		{
			// Other cached sounds are stopped first, so at most one cached sound plays after this
			// call.
			stopOtherCachedSounds(key);
			soundCache.get(key).start();
			adjustBackgroundMusicVolume();
		}
	}

	public void playCachedSoundFromStart(String key,boolean loop){
		MediaPlayer tempMP = soundCache.get(key);
		if (tempMP != null)
		{
			stopOtherCachedSounds(key);
			tempMP.setLooping(loop);
			tempMP.start();
			// Seeks to position 1 ms right after starting, so an already started player plays
			// again from near the beginning.
			tempMP.seekTo(1);
			adjustBackgroundMusicVolume();
		}
	}

	public void pauseCachedSounds(Collection<String> keys)
	{

		if (keys != null)
		{
			for (String key : keys)
			{
				MediaPlayer tempMP = soundCache.get(key);
				if (tempMP != null && tempMP.isPlaying())
				{
					try
					{
						tempMP.pause();
						pausedSounds.add(key);
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
				}
			}

			// Volume is re-evaluated once after the whole batch rather than once per key.
			adjustBackgroundMusicVolume();
		}

	}

	public void pauseCachedSound(String key)
	{
		MediaPlayer tempMP = soundCache.get(key);
		if (tempMP != null && tempMP.isPlaying())
		{
			try
			{
				tempMP.pause();
				pausedSounds.add(key);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}

		adjustBackgroundMusicVolume();
	}

	public void pauseCachedSound(String region, String item)
	{
		String path = ThemeManager.getInstance().getResourceLocalPathForRegionAndItemName(region, item);
		pauseCachedSound(path);
	}

	public void resumeCachedSound(String key)
	{
		MediaPlayer tempMP = soundCache.get(key);
		if (tempMP != null)
		{
			// An already playing sound returns early, so its key stays in pausedSounds and the
			// volume is not re-evaluated.
			if (tempMP.isPlaying())
				return;

			try
			{
				tempMP.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}

		pausedSounds.remove(key);
		adjustBackgroundMusicVolume();
	}

	public void resumeCachedSound(String region, String item)
	{
		String path = ThemeManager.getInstance().getResourceLocalPathForRegionAndItemName(region, item);
		resumeCachedSound(path);
	}

	public void resumeAllPausedCachedSounds()
	{
		for (String key : pausedSounds)
		{
			MediaPlayer tempMP = soundCache.get(key);
			if (tempMP != null)
			{
				try
				{
					tempMP.start();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Cleared after the loop, so a key whose player was released or failed to start is still
		// forgotten.
		pausedSounds.clear();

		adjustBackgroundMusicVolume();
	}

	public void stopAllCachedSounds()
	{
		for (MediaPlayer mp : soundCache.values())
		{
			try
			{
				mp.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			mp.release();
		}
		soundCache.clear();
	}

	public boolean loadAndPlayBackgroundMusic(String path, boolean loop)
	{
		Uri uri = null;

		try
		{
			uri = Uri.parse(path);

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return false;
		}

		// The old player is released, but the field is only replaced by the create result below.
		if (backgroundMusic != null)
		{
			backgroundMusic.stop();
			backgroundMusic.release();
		}
		// MediaPlayer.create returns null if the URI cannot be opened, in which case false is
		// returned.
		backgroundMusic = MediaPlayer.create(appContext, uri);
		if (backgroundMusic == null)
		{
			return false;
		}
		backgroundMusic.setLooping(loop);

		// Returns true as soon as the player is created; the music itself starts in the prepared
		// callback.
		backgroundMusic.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				backgroundMusic.start();
			}
		});

		return true;
	}

	/**
	 * Moves the volume of the background music into a pre-defined level.
	 */
	public void adjustBackgroundMusicVolume()
	{

		// Only backgroundMusic is ducked; the looping theme track is never adjusted here.
		if (backgroundMusic != null)
		{
			if (!backgroundMusicQuiet)
			{
				boolean anythingPlaying = false;

				// Check if any of the cached sounds are being played
				for (MediaPlayer mp : soundCache.values())
				{
					if (mp.isPlaying())
					{
						anythingPlaying = true;
						break;
					}
				}

				// The movie player is consulted only when no cached sound is playing, and an
				// exception from it is treated as not playing.
				if (!anythingPlaying)
				{

					//Check whether movie is playing
					if (moviePlayer!=null){
						try {
							if (moviePlayer.isPlaying())
							{
								anythingPlaying = true;
							}
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
				}


				if (anythingPlaying)
				{
					// Ducking example: 30 maps to a player volume of about 0.077 in
					// setVolumeToBackgroundMusic.
					setVolumeToBackgroundMusic(LOW_BACKGROUND_MUSIC_VOLUME);
				}
				else
				{
					setVolumeToBackgroundMusic(HIGH_BACKGROUND_MUSIC_VOLUME);
				}
			}
			else
			{
				setVolumeToBackgroundMusic(LOW_BACKGROUND_MUSIC_VOLUME);
			}
		}
	}

	public static final int LOW_BACKGROUND_MUSIC_VOLUME = 30;
	public static final int HIGH_BACKGROUND_MUSIC_VOLUME = 100;

	/**
	 * Takes a percentage: 0 mutes, 100 gives full volume, and other values are mapped
	 * logarithmically.
	 */
	public void setVolumeToBackgroundMusic(int volume)
	{
		if (backgroundMusic != null)
		{
			// 100 is handled apart because log(100 - 100) would be log(0), which is negative
			// infinity.
			if (volume == 0)
			{
				backgroundMusic.setVolume(0f, 0f);
			}
			else if (volume == 100)
			{
				backgroundMusic.setVolume(1f, 1f);
			}
			else
			{
				// Logarithmic mapping of the percentage to the player volume
				float val = (float) (1 - (Math.log(100 - volume) / Math
						.log(100)));

				if (val > 1)
				{
					val = 1;
				}
				else if (val < 0)
				{
					val = 0;
				}
				backgroundMusic.setVolume(val, val);
			}
		}
	}

	public void pauseBackgroundMusic()
	{
		if (backgroundMusic != null)
		{
			if (backgroundMusic.isPlaying())
			{
				try
				{
					backgroundMusic.pause();
				}
				catch (IllegalStateException ex)
				{
					ex.printStackTrace();
				}
			}

		}
	}

	public void resumeBackgroundMusic()
	{
		if (backgroundMusic != null)
		{
			try
			{
				backgroundMusic.start();
			}
			catch (IllegalStateException ex)
			{
				ex.printStackTrace();
				// On failure it returns before re-evaluating the volume.
				return;
			}
		}
		adjustBackgroundMusicVolume();
	}

	public void stopAndReleaseBackgroundMusic()
	{
		if (backgroundMusic != null)
		{
			backgroundMusic.stop();
			backgroundMusic.release();
			backgroundMusic = null;
		}
	}

	/**
	 * Preloads default sounds (sound effects)
	 */
	private void loadDefaultSounds()
	{
		// Add button press sound to the cache
		try
		{
			// The SoundPool entry is keyed by file name, which is the key playSound expects; any
			// load error is swallowed and leaves the key absent.
			soundPoolMap.put("button-press.mp3", soundPool.load(
					appContext.getAssets().openFd("sounds/button-press.mp3"), 1));

		}
		catch (Exception ex)
		{

		}

	}

	/**
	 * Gets the only instance of SoundManager
	 * 
	 * @return Singleton object of SoundManager
	 */
	public static SoundProviderManager getInstance(Context appContext)
	{
		if (instance == null)
		{
			instance = new SoundProviderManager(appContext);
		}

		return instance;
	}

	/**
	 * Plays a preloaded sound effect.
	 * 
	 * @param context
	 *            Current application context
	 * @param soundPath
	 *            Key of the preloaded sound
	 */
	public void playSound(Context context, String soundPath)
	{
		try
		{
			if (currentSoundPlayID != 0)
			{
				soundPool.stop(currentSoundPlayID);

			}
			// A key missing from soundPoolMap yields null, and unboxing it throws
			// NullPointerException, which the catch below logs.
			currentSoundPlayID = soundPoolMap.get(soundPath);
			soundPool.play(currentSoundPlayID, 1, 1, 1, 0, 1f);
		}
		catch (Exception ex)
		{
			Logger.log("SoundProviderManager.playSound() error"
					+ ex.getMessage(), 10);
		}

	}

	public boolean isBackgroundMusicQuiet()
	{
		return backgroundMusicQuiet;
	}

	public void setBackgroundMusicQuiet(boolean backgroundMusicQuiet)
	{
		this.backgroundMusicQuiet = backgroundMusicQuiet;
		adjustBackgroundMusicVolume();
	}

	public void startCalnetixBackgroundMusic()
	{
		if (PreferencesManager.getInstance().getSettingsBackgroundMusic())
		{
			handler.removeCallbacks(stopbackgroundMusicTask);

			try
			{
				if (!isBackgroundMusicPrepared)
				{
					// Needed after the delayed stop task has run, since start() on a stopped
					// player fails until prepare() succeeds.
					calnetixBackgroundMusic.prepare();
					isBackgroundMusicPrepared = true;
				}
				if (!calnetixBackgroundMusic.isPlaying())
				{
					calnetixBackgroundMusic.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void stopCalnetixBackgroundMusic()
	{
		// The stop is deferred by 500 ms using uptimeMillis, the time base postAtTime expects.
		handler.postAtTime(stopbackgroundMusicTask,
				SystemClock.uptimeMillis() + 500);
	}

	public MediaPlayer getMoviePlayer()
	{
		return moviePlayer;
	}

	public void setMoviePlayer(MediaPlayer moviePlayer)
	{
		this.moviePlayer = moviePlayer;
	}

}
