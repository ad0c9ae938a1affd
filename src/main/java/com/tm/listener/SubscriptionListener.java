/*
 * Callback with no payload, invoked when the device's SIM subscriptions change.
 */
package com.tm.listener;

public interface SubscriptionListener {

	void onSubscriptionsChanged();
}
