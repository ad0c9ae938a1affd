/*
 * Callback receiving the new RoamingState whenever the monitored state changes.
 */
package com.tm.listener;

import com.tm.roaming.RoamingDetector.RoamingState;

public interface RoamingListener {

    void onRoamingStateChanged(RoamingState roamingState);
}
