/*
 * Forwards SIM subscription changes to SubscriptionListeners from API 22 (LOLLIPOP_MR1) on. The
 * constructor builds the platform listener. Activation attaches it to the SubscriptionProvider and
 * schedules a session refresh five minutes later. Deactivation cancels that refresh and detaches
 * the listener. On older versions neither activation nor deactivation does anything.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.telephony.SubscriptionManager;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.SubscriptionProvider;
import com.tm.thread.Cancellable;
import com.tm.thread.ThreadPools;

import java.util.concurrent.TimeUnit;

public class SubscriptionMonitor extends ListenerRegistry<SubscriptionListener> {
	@Nullable
	private Cancellable scheduledTask;

	/**
	 * Stays null below API 22. The SDK checks in startListening and stopListening use the same
	 * threshold, so this listener is not handed to the provider while it is null.
	 */
	private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	SubscriptionMonitor() {
		if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return;
		}

		subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
			@Override
			public void onSubscriptionsChanged() {
				notifySubscriptionsChanged();
			}
		};
	}

	private void scheduleRefresh() {
		scheduledTask = ThreadPools.getComputationExecutor().schedule(new Runnable() {

			@Override
			public void run() {
				TMCoreMediator.getInstance().refreshSession();
			}
		}, 5, TimeUnit.MINUTES);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private void startListening() {
		// Greater than LOLLIPOP is the same as at least LOLLIPOP_MR1, which matches the
		// constructor's guard.
		if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
			SubscriptionProvider device = ServiceRegistry.getSubscription();
			if (device != null) {
				device.addSubscriptionListener(subscriptionsListener);
			}
			// The refresh is scheduled even when no SubscriptionProvider is available.
			scheduleRefresh();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private void stopListening() {
		// Deactivating within five minutes of activation cancels the pending session refresh.
		if (scheduledTask != null) {
			scheduledTask.cancel();
		}
		if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
			SubscriptionProvider device = ServiceRegistry.getSubscription();
			if (device != null) {
				device.removeSubscriptionListener(subscriptionsListener);
			}
		}
	}

	@Override
	void onActivate() {
		startListening();
	}

	@Override
	void onDeactivate() {
		stopListening();
	}

	@VisibleForTesting
	protected void notifySubscriptionsChanged() {
		for (SubscriptionListener listener : getListeners()) {
			listener.onSubscriptionsChanged();
		}
	}
}
