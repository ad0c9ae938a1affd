/*
 * Abstraction over SIM subscription queries: the active subscriptions and their maximum count, the
 * default voice, SMS and data subscription ids, and the multi-SIM setting. It also adds and
 * removes change listeners.
 */
package com.tm.system.api;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public interface SubscriptionProvider {

    List<SubscriptionInfo> getActiveSubscriptions();

    int getActiveSubscriptionInfoCountMax();

    int getDefaultVoiceSubscriptionId();

    int getDefaultSmsSubscriptionId();

    int getDefaultDataSubscriptionId();

    void addSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener subListener);

    void removeSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener subListener);

    String getMultiSimConfiguration();
}
