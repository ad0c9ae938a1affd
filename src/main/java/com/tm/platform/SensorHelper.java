/*
 * Registers and unregisters sensor listeners and looks up default sensors through a SensorManager
 * fetched lazily from the context. When the service is missing, the register and unregister calls
 * do nothing and getSensor returns null.
 */
package com.tm.platform;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.Nullable;

import com.tm.system.api.SensorProvider;

public class SensorHelper implements SensorProvider {

	private SensorManager sensorManager;
	private Context context;

	SensorHelper(Context context) {
		this.context = context;
	}

	@Nullable
	private SensorManager getSensorManager() {
		// Only a non-null service is cached, so a missing one is looked up again on every call.
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}

	@Override
	public void registerListener2(SensorEventListener listener, Sensor sensor, int samplePeriod) {
		if (getSensorManager() != null) {
			getSensorManager().registerListener(listener, sensor, samplePeriod);
		}
	}

	@Override
	public void unregisterListener(SensorEventListener listener) {
		if (getSensorManager() != null) {
			sensorManager.unregisterListener(listener);
		}
	}

	@Override
	@Nullable
	public Sensor getSensor(int type) {
		// Also null when the device has no default sensor of the requested type.
		return (getSensorManager() != null) ? sensorManager.getDefaultSensor(type) : null;
	}
}
