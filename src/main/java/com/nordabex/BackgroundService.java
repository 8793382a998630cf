/*
 * Plays the bundled siren as a started service. The first start command sets the ringer to normal,
 * raises the music stream to its maximum and starts looping playback. Destruction stops and frees
 * the player. The player field is the only running flag, so repeated starts never create a second
 * player.
 */
package com.nordabex;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.dorderen.panicalert.R;

/**
 * The siren: while started it plays the siren sound in a loop at full volume with the ringer made
 * audible. Stopping the service stops the sound; the callers put the ringer mode back.
 */
public class BackgroundService extends Service {
	/**
	 * Non-null exactly while the siren plays: set in onStartCommand and cleared in onDestroy.
	 */
	MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player == null) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			player = MediaPlayer.create(this, R.raw.siren);
			player.setLooping(true);
			player.start();
		}
		// START_NOT_STICKY means the system does not restart the siren on its own if the process
		// is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
