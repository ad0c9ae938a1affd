/*
 * Reports screen, idle and battery-saving states and creates wake locks through a PowerManager
 * fetched lazily from the context. Each query returns false, and newWakeLock returns null, when
 * the manager is unavailable. The light idle check makes no direct call: it looks the method up by
 * name through a ReflectionHelper built over the manager's runtime class, and any failure is
 * reported to TMCoreMediator and read as false.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.tm.monitor.TMCoreMediator;
import com.tm.system.api.PowerProvider;
import com.tm.util.ReflectionHelper;

import java.lang.reflect.Method;

public class PowerHelper implements PowerProvider {

	private PowerManager powerManager;
	private Context context;
	private ReflectionHelper powerReflector;

	PowerHelper(Context context) {
		this.context = context;
	}

	@Nullable
	private PowerManager getPowerManager(){
		// Only a non-null service is cached, so a failed lookup is retried on the next call.
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	@Override
	@TargetApi(20)
	public boolean isInteractive() {
		return (getPowerManager() != null) && powerManager.isInteractive();
	}

	@Override
	public boolean isScreenOn() {
		return (getPowerManager() != null) && powerManager.isScreenOn();
	}

	@Override
	@TargetApi(23)
	public boolean isIgnoringBatteryOptimizations(String runtimeContext) {
		return (getPowerManager() != null) && powerManager.isIgnoringBatteryOptimizations(runtimeContext);
	}

	@Override
	@TargetApi(21)
	public boolean isPowerSaveMode() {
		return (getPowerManager() != null) && powerManager.isPowerSaveMode();
	}

	@Override
	@TargetApi(23)
	public boolean isDeviceIdle() {
		return (getPowerManager() != null) && powerManager.isDeviceIdleMode();
	}

	@Override
	public boolean isLightDeviceIdleMode() {
		try {
			if (getPowerReflector() == null) {
				return false;
			}
			// An empty parameter array selects the no-argument overload; a null result means the
			// runtime class offers no such method.
			final Method isLightDeviceIdleMethod = powerReflector.findMethod("isLightDeviceIdleMode", new Class[0]);
			if (isLightDeviceIdleMethod == null) {
				return false;
			}
			// The Boolean is unboxed on return, so a null result throws inside the try and becomes
			// false after being reported.
			return (Boolean) isLightDeviceIdleMethod.invoke(powerReflector.getTarget());
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
			return false;
		}
	}

	@Override
	public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
		// Callers must handle a null wake lock when the service can't be fetched.
		return (getPowerManager() != null) ? powerManager.newWakeLock(levelAndFlags, tag) : null;
	}

	@Nullable
	private ReflectionHelper getPowerReflector() {
		// The reflector is built at most once; a failed build leaves the field null, so the next
		// call tries again.
		if (powerReflector == null && getPowerManager() != null) {
			try {
				final Class<?> clazz = Class.forName(powerManager.getClass().getName());
				if (clazz != null) {
					powerReflector = new ReflectionHelper(powerManager, clazz);
				}
			} catch (ClassNotFoundException ignore) {
			} catch (Exception exception) {
				TMCoreMediator.reportError(exception);
			}
		}
		return powerReflector;
	}
}
