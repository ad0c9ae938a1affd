/*
 * Callback with no payload, invoked when the background data restriction setting changes.
 */
package com.tm.listener;

public interface RestrictBackgroundListener {

	void onRestrictBackgroundChanged();
}
