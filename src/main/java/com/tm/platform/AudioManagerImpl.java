/*
 * Exposes the audio mode and stream volume of the platform AudioManager, which is fetched lazily
 * from the Context and cached once non-null. Without a manager, getMode returns -2 and
 * setStreamVolume does nothing.
 */
package com.tm.platform;

import android.content.Context;
import android.media.AudioManager;

import com.tm.system.api.ConnectionCounter;

/**
 * Implementation of {@link ConnectionCounter} for {@link ServiceRegistry}
 */
public class AudioManagerImpl implements ConnectionCounter {

    private Context context;
    private AudioManager audioManager;

    AudioManagerImpl(Context context) {
        this.context = context;
    }

    private AudioManager getAudioManager() {
        // A null lookup is not cached, so each later call tries getSystemService again.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        return audioManager;
    }

    @Override
    public int getMode() {
        if (getAudioManager() != null) {
            return audioManager.getMode();
        }

        // The literal -2 marks the case where no AudioManager could be obtained.
        return -2;
    }

    @Override
    public void setStreamVolume(int streamType, int index, int flags) {
        if (getAudioManager() != null) {
            audioManager.setStreamVolume(streamType, index, flags);
        }
    }
}
