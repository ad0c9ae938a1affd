/*
 * Callback receiving the raw broadcast intent when an app package is added or removed.
 */
package com.tm.listener;

import android.content.Intent;

public interface PackageListener {

	void onPackageAdded(Intent intent);

	void onPackageRemoved(Intent intent);
}
