/*
 * Polls the audio mode from the ConnectionCounter obtained through ServiceRegistry and tells
 * registered AudioModeListeners when it differs from the last value seen. Activation asks the
 * computation executor to run a check after 100 ms. Deactivation cancels a pending check and
 * resets the cached mode.
 */
package com.tm.listener;

import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.platform.ServiceRegistry;
import com.tm.system.api.ConnectionCounter;
import com.tm.thread.Cancellable;
import com.tm.thread.ThreadPools;
import com.tm.util.Logger;

import java.util.concurrent.TimeUnit;

public class AudioModeMonitor extends ListenerRegistry<AudioModeListener> {

	/**
	 * Last mode seen. Starting at MODE_INVALID means the first check that reads a real mode, such
	 * as MODE_NORMAL, counts as a change and is reported.
	 */
	private int audioMode = AudioManager.MODE_INVALID;
	private ConnectionCounter audioManagerWrapper = ServiceRegistry.getAudio();
	@Nullable
	private Cancellable scheduledTask;

	AudioModeMonitor() {
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROAudioManagerModeChangedListener");
		// The field initializer may have received null, so retrying here lets a later activation
		// pick up the audio service.
		if (audioManagerWrapper == null) {
			audioManagerWrapper = ServiceRegistry.getAudio();
		}
		scheduleCheck();
	}

	private void scheduleCheck() {
		scheduledTask = ThreadPools.getComputationExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				checkAudioMode();
			}
		}, 100, TimeUnit.MILLISECONDS);
	}

	@Override
	void onDeactivate() {
		if (scheduledTask != null) {
			scheduledTask.cancel();
		}
		// Resetting makes the first check after the next activation report the current mode again,
		// even if it equals the mode seen before deactivation.
		audioMode = AudioManager.MODE_INVALID;
	}


	private void checkAudioMode() {
		// With no wrapper the mode reads as MODE_INVALID, so nothing is reported while the cache
		// also holds MODE_INVALID.
		int newAudioMode = audioManagerWrapper == null ? AudioManager.MODE_INVALID : audioManagerWrapper.getMode();
		if (newAudioMode != audioMode) {
			notifyAudioModeChanged(newAudioMode);
		}
		// The cache is written after listeners run, so audioMode still holds the previous mode
		// during notification.
		audioMode = newAudioMode;
	}

	@VisibleForTesting
	protected void notifyAudioModeChanged(int newMode) {
		for (AudioModeListener listener : getListeners()) {
			listener.onAudioModeChanged(newMode);
		}
	}
}
