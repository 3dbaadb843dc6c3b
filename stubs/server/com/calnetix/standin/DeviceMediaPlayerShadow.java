// Stand-in for the device's media decoder: every sound or video the app opens plays as one second
// of silence (Robolectric's player needs to be told the length of each data source). A looping
// sound plays once: Robolectric's player schedules each new loop twice, so looping players flood
// the main looper.
package com.calnetix.standin;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayerShadow extends ShadowMediaPlayer {

	@Override
	public void doSetDataSource(DataSource dataSource) {
		addMediaInfo(dataSource, new MediaInfo(1000, 0));
		super.doSetDataSource(dataSource);
	}

	@Implementation
	@Override
	protected void setLooping(boolean looping) {
		super.setLooping(false);
	}
}
