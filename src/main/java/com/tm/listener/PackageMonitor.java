/*
 * Watches package broadcasts and reports additions and removals to PackageListeners. Each raw
 * intent is passed on, so listeners read the package and extras themselves. Activation builds the
 * action filter and registers the shared receiver, and deactivation unregisters it.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.util.Logger;

public class PackageMonitor extends BaseReceiverMonitor<PackageListener> {

	PackageMonitor(Context context) {
		super(context);
		// Appending the class name makes this monitor's log entries distinguishable from those of
		// other monitors that share the base tag.
		tag = tag + this.getClass().getName();
	}

	@Override
	public void onReceive2(Context context, Intent intent) {

		try {

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			Logger.logInfo(tag, "onReceive: " + action);

			// A null action makes this switch throw, and the exception is reported below. Actions
			// with no case, such as ACTION_PACKAGE_INSTALL, produce no notification.
			switch (action) {
				case Intent.ACTION_PACKAGE_ADDED:
					notifyPackageAdded(intent);
					break;
				// Both removal actions lead to the same listener callback.
				case Intent.ACTION_PACKAGE_FULLY_REMOVED:
				case Intent.ACTION_UID_REMOVED:
					notifyPackageRemoved(intent);
					break;
			}

		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	void onActivate() {
		IntentFilter intentFilter = new IntentFilter();
		// ACTION_PACKAGE_FULLY_REMOVED exists only from API 14, so it is added only from that
		// level.
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		}
		intentFilter.addAction(Intent.ACTION_UID_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		// With a data scheme set, the filter matches only intents whose data URI uses the package
		// scheme.
		intentFilter.addDataScheme("package");
		registerReceiver3(intentFilter);
	}

	@Override
	void onDeactivate() {
		unregisterReceiver3();
	}

	private synchronized void notifyPackageAdded(Intent intent) {
		for (PackageListener listener : getListeners()) {
			listener.onPackageAdded(intent);
		}
	}

	private synchronized void notifyPackageRemoved(Intent intent) {
		for (PackageListener listener : getListeners()) {
			listener.onPackageRemoved(intent);
		}
	}

}
