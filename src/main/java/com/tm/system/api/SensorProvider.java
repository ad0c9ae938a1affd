/*
 * Registers and unregisters sensor listeners with a sampling period in microseconds; getSensor may
 * return null.
 */
package com.tm.system.api;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.support.annotation.Nullable;

public interface SensorProvider {

    void registerListener2(SensorEventListener listener, Sensor sensor, int samplingPeriodUs);

    void unregisterListener(SensorEventListener listener);

    @Nullable Sensor getSensor(int type);
}
