/*
 * Schedules and cancels alarms through the platform AlarmManager, which is fetched lazily from the
 * Context and cached once non-null. Each method does nothing when the lookup yields null.
 * setRepeatingAlarm picks the scheduling call by SDK level. It uses setExact from KITKAT up to
 * below M and setExactAndAllowWhileIdle from M on. Below KITKAT, or when either of those calls
 * throws, it uses plain set. All three use RTC_WAKEUP at the current SystemStats time plus the
 * given offset.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.tm.netstate.SystemStats;
import com.tm.system.api.AlarmScheduler;
import com.tm.util.Logger;

/**
 * Implementation of {@link AlarmScheduler} for {@link ServiceRegistry}
 */
public class AlarmManagerImpl implements AlarmScheduler {

    private Context context;
    private AlarmManager alarmManager;

    AlarmManagerImpl(Context context) {
        this.context = context;
    }

    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }

    @Override
    public void cancelAlarm(PendingIntent pi) {
        if (getAlarmManager() != null) {
            alarmManager.cancel(pi);
        }
    }

    @Override
    public void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        if (getAlarmManager() != null) {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    /**
     * when is an offset added to SystemStats.getCurrentTimeMillis(). For example, 1,000,000 plus 60,000
     * schedules the alarm at 1,060,000 ms. Any pending alarm for the same intent is cancelled
     * first.
     */
    @Override
    public void setRepeatingAlarm(PendingIntent alarmIntent, long when) {
        // Without a manager, nothing is cancelled or scheduled.
        if (getAlarmManager() == null) {
            return;
        }

        // Cancelling first means a new alarm replaces one already pending for the same intent
        // rather than adding a second.
        if (alarmIntent != null) {
            Logger.logForClass(SystemStats.class, "cancel alarm for event delay");
            alarmManager.cancel(alarmIntent);
        }

        // Stays false below KITKAT and after any exception, which sends control to the set()
        // fallback below.
        boolean duringScheduling = false;

        try {
            int buildVersion = ServiceRegistry.getSdkVersion();

            // Example: SDK 21 takes setExact, SDK 23 or higher takes setExactAndAllowWhileIdle,
            // and SDK 16 takes neither branch.
            if (buildVersion >= Build.VERSION_CODES.KITKAT && buildVersion < Build.VERSION_CODES.M) {
                setExact(alarmIntent, when);
                duringScheduling = true;
            } else if (buildVersion >= Build.VERSION_CODES.M) {
                setExactAndAllowWhileIdle(alarmIntent, when);
                duringScheduling = true;
            }
        } catch (Exception e) {
            duringScheduling = false;
            Logger.logForClass(AlarmManagerImpl.class, "could not invoke AlarmManager.setExact");
        }
        if (!duringScheduling) {
            // only set(...) below API 19 and as fallback
            alarmManager.set(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + when, alarmIntent);
        }

        Logger.logForClass(AlarmManagerImpl.class, "alarm  for delayed event set");
    }

    /**
     * The trigger time is absolute, built from the current time, so the alarm fires when
     * milliseconds after this call; used from M on.
     */
    @TargetApi(23)
    private void setExactAndAllowWhileIdle(PendingIntent alarmIntent, long when) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + when, alarmIntent);
    }

    /**
     * Same absolute-time computation as above, used from KITKAT up to before M.
     */
    @TargetApi(19)
    private void setExact(PendingIntent alarmIntent, long when) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, SystemStats.getCurrentTimeMillis() + when, alarmIntent);
    }
}
