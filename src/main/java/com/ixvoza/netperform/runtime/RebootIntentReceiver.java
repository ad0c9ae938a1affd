/*
 * Treats the incoming broadcast as a reboot. It traces the start in the core's service trace,
 * calls the core's reboot hook on API 26 and higher, then adds one to the persisted reboot count
 * and logs it. Any exception is reported to the core instead of escaping the receiver.
 */
package com.ixvoza.netperform.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.telemetry.ServiceTrace;
import com.tm.util.Logger;

/**
 * Notifies the core on the phone's reboot and increments the reboot counter.
 */
public class RebootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            TMCoreMediator.getInstance().getServiceTrace().traceEvent(ServiceTrace.ServiceEvent.OnStartFromRebootIntent);

            if (ServiceRegistry.getSdkVersion() >= 26) {
                TMCoreMediator.getInstance().onReboot();
            }

            int rebootCount = AppPrefs.getRebootCount();
            rebootCount++;
            AppPrefs.setRebootCount(rebootCount);
            Logger.logInfo("REBOOT_COMPLETED", "reboot counter "
                    + rebootCount);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }
}
