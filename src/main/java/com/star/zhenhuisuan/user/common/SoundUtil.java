package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

/**
 * Plays a raw resource through SoundPool, briefly lifting a quiet music stream so the sound is
 * heard.
 */
public class SoundUtil {
	boolean loaded = false;
	Context mContext;
	private SoundPool sound_pool;
	private int sound_beep;
	// Restores still pending (the stream is shared by all instances), and the user's own level
	// that they put back.
	private static int restores = 0, userVolumn;

	public SoundUtil(Context mCntx) {
		mContext = mCntx;

		// Up to 10 streams on the music stream, the stream PlaySound adjusts.
		this.sound_pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.sound_pool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						loaded = true;
					}
				});
	}

	public void playSoundRaw(int resId) {
		// Every call reloads the sample, so the flag is cleared to wait for this load.
		loaded = false;
		sound_beep = this.sound_pool.load(mContext, resId, 1);
		PlaySound(0);
	}

	private void PlaySound(final int delay_type) {
		if (mContext != null) {
			final AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			int audioMaxVolumn = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volumnCurrent = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Kept so the user's level is restored after playback or when playback is deferred.
			// While a restore is pending the stream is still raised, so its saved level is kept.
			final int orig = restores > 0 ? userVolumn : volumnCurrent;

			// raise quiet volume to at least the midpoint while the sound plays
			if (volumnCurrent < (audioMaxVolumn + 5) / 2) {
				// With a maximum of 15: (15 + 5) / 2 = 10, and play volume 10/15 ≈ 0.67.
				volumnCurrent = (audioMaxVolumn + 5) / 2;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volumnCurrent, 0);
			}
			float volume = (float) volumnCurrent / audioMaxVolumn;

			if (loaded) {
				this.sound_pool.play(sound_beep, volume, volume,
						10, 0, 1.0f); // 播放.
				// Restores the original level 5 s after playback starts. Handler() needs a Looper
				// on the calling thread.
				restores++;
				userVolumn = orig;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						restores--;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								orig, 0);
					}
				}, 5000);

			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orig, 0);
				// Only the first attempt retries, once, 2 s later; if the sample is still not
				// loaded then, nothing plays.
				if (delay_type == 0)
					DelayPlay();
			}

		}
	}

	private void DelayPlay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PlaySound(1);
			}
		}, 2000);
	}
}
