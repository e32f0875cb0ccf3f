/*
 * Plays one raw audio resource on the music stream at a fixed low volume, optionally gated by a
 * boolean preference and the ringer mode. The constructor calls refresh, which decides whether
 * sound is enabled and builds a prepared MediaPlayer once. play starts it, the completion listener
 * rewinds it for the next call, and close releases it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RawRes;

import java.io.Closeable;
import java.io.IOException;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {
	private static final String TAG = SoundPlayer.class.getSimpleName();
	private static final float VOLUME = .3f;

	private final Activity activity;
	/**
	 * Preference key; null means sound is always enabled, regardless of ringer mode.
	 */
	private String soundKey;
	private MediaPlayer player;
	private boolean enabled;
	private int resId;

	public SoundPlayer(Activity app, @RawRes int mp3Id) {
		this(app, mp3Id, null);
	}
	public SoundPlayer(Activity app, @RawRes int mp3Id, String prefSwitch) {
		activity = app;
		soundKey = prefSwitch;
		player = null;
		resId = mp3Id;

		refresh();
	}

	/**
	 * Returns null when the resource cannot be opened or prepared, which leaves play a no-op.
	 */
	private MediaPlayer createPlayer(Context context) {
		MediaPlayer result = new MediaPlayer();
		result.setAudioStreamType(AudioManager.STREAM_MUSIC);
		result.setOnCompletionListener(this);
		result.setOnErrorListener(this);
		try (
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId)
		) {
			result.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength());
			afd.close();
			result.setVolume(VOLUME, VOLUME);
			result.prepare();
		}
		catch (IOException csvd) {
			Log.w(TAG, csvd);
			result.release();
			result = null;
		}
		return result;
	}

	/**
	 * A missing preference counts as true; even then sound plays only in normal ringer mode, and
	 * it stays enabled if the audio service is unavailable.
	 */
	private boolean isSoundEnabled(SharedPreferences sharedPref, Context ctx) {
		if (this.soundKey == null) {
			return true;
		}
		boolean result = sharedPref.getBoolean(this.soundKey, true);
		if (result) {
			AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				int audioMode = audioManager.getRingerMode();
				result = (audioMode == AudioManager.RINGER_MODE_NORMAL);
			}
		}
		return result;
	}

	/**
	 * Runs only from the constructor and after a player error, so later preference or ringer
	 * changes are not seen until then.
	 */
	private synchronized void refresh() {
		this.enabled = isSoundEnabled(PreferenceManager.getDefaultSharedPreferences(activity),
			activity);
		if (enabled && player == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			player = createPlayer(activity);
		}
	}

	public synchronized void play() {
		if (enabled && player != null) {
			player.start();
		}
	}

	@Override
	public synchronized void close() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		// A server-died error finishes the activity; any other error discards this player and
		// rebuilds it through refresh. Returning true marks the error as handled, so no completion
		// callback follows.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			activity.finish();
		}
		else {
			mp.release();
			player = null;
			refresh();
		}
		return true;
	}
}
