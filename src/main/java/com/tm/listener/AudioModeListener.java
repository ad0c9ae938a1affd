/*
 * Callback that receives the new audio mode as an integer.
 */
package com.tm.listener;

public interface AudioModeListener {

	void onAudioModeChanged(int newMode);
}
