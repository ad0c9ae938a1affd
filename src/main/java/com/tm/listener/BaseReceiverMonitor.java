/*
 * Base for monitors fed by Android broadcasts. A single receiver instance forwards every delivery
 * to the subclass's onReceive2, and registerReceiver3 and unregisterReceiver3 attach and detach
 * that same instance on the stored context.
 */
package com.tm.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

abstract class BaseReceiverMonitor<Listener> extends ListenerRegistry<Listener> {
	@Nullable
	protected Context context;

	BaseReceiverMonitor(@Nullable Context context) {
		this.context = context;
	}

	/**
	 * Android matches unregistration by instance, so this one object must be the one passed to
	 * both register and unregister.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onReceive2(context, intent);
		}
	};

	abstract public void onReceive2(Context context, Intent intent);

	void registerReceiver3(IntentFilter intentFilter) {
		// Registration is skipped without any error when either the filter or the context is null.
		if (intentFilter != null) {
			if (context != null) {
				context.registerReceiver(receiver, intentFilter);
			}
		}
	}

	void unregisterReceiver3() {
		try {
			if (context != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (IllegalArgumentException e) {
			// Ignore case of not registered BroadcastReceiver
		}
	}
}
