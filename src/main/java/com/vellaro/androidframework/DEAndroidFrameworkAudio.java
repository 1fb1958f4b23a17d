/*
 * Keeps one SoundPool of up to eight simultaneous streams on the music stream, whose active sounds
 * all pause and resume together.
 */
package com.vellaro.androidframework;

import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Owns the game's sound output; pause and resume follow the activity's.
 */
class DEAndroidFrameworkAudio {
	private SoundPool mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

	public void pause() {
		mSoundPool.autoPause();
	}

	public void resume() {
		mSoundPool.autoResume();
	}
}
