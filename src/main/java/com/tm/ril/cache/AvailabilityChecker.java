/*
 * Decides which source of radio-log data can be used and records the outcome in a State value.
 * check first probes a content provider: the package found by ProviderDataReader.infoKey must have
 * version code 5300 or higher, and its provider must answer a query. If both hold, the state
 * becomes AVAILABLE_VIA_UPDATES at once. Otherwise a background thread runs the shell command
 * shared with RilLogTrace and sets AVAILABLE or NOT_AVAILABLE depending on whether the command
 * printed anything, while a scheduled task interrupts that thread after ten seconds. The state
 * stays UNKNOWN until one of these paths finishes, so getState called right after check may still
 * return UNKNOWN.
 */
package com.tm.ril.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.thread.Cancellable;
import com.tm.thread.ThreadPools;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.util.CodecUtils;

import java.io.BufferedInputStream;
import java.util.concurrent.TimeUnit;

public class AvailabilityChecker {

    private Context context;
    /**
     * Static, so it serialises check calls across all instances; getState and the worker thread's
     * setState run outside it.
     */
    private static final Object lock = new Object();
    
    private State state = State.UNKNOWN;
    /**
     * Handle for the pending ten-second interrupt; it is replaced on each async check and
     * cancelled when the worker finishes.
     */
    private Cancellable timeout;

    /**
     * UNKNOWN uses -1 so that codes 0 and up always mean a check has finished.
     */
    public enum State {

        UNKNOWN(-1), NOT_AVAILABLE(0), AVAILABLE(1), AVAILABLE_VIA_UPDATES(2);

        private final int code;

        State(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    AvailabilityChecker(@NonNull Context ctx) {
        context = ctx;
    }

    void check() {
        synchronized (lock) {
            // The provider path wins whenever it works; the shell probe runs only as a fallback.
            if (checkProvider(context)) {
                state = State.AVAILABLE_VIA_UPDATES;
                setState(state);
            } else {
                startAsyncCheck();
            }
        }
    }

    private void setState(State state) {
        this.state = state;
    }

    State getState() {
        return state;
    }

    /**
     * Both steps must pass. First, the package lookup must return details with versionCode of at
     * least 5300 (5299 fails, 5300 passes). Second, a query on the content URI must return a
     * non-null cursor. Any exception is reported and counts as unavailable.
     */
    private boolean checkProvider(Context context) {
        if (context == null) {
            return false;
        }

        try {
            final PackageProvider battery = ServiceRegistry.getPackages();
            final AppInfoCollector.PackageDetails details = battery.getPackageDetails(ProviderDataReader.infoKey, PackageManager.GET_META_DATA);
            if (details == null || details.versionCode < 5300) {
                return false;
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }

        try {
            Cursor cursor = context.getContentResolver().
                    query(Uri.parse(ProviderDataReader.contentUri), null, null, null, null);
            if (cursor == null) {
                return false;
            }
            // Only the presence of a cursor matters here, so it is closed unread.
            cursor.close();
            return true;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }
    }

    private void startAsyncCheck() {
        // Above Jelly Bean the probe always runs; on Jelly Bean or lower it needs the phone-state
        // permission, and without it the state stays UNKNOWN.
        final boolean proceedCheck =
                ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN ||
                        (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN &&
                                TMCoreMediator.getPermissionChecker().canReadPhoneState());

        if (!proceedCheck) {
            return;
        }

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean others = readShellOutput();
                    // Written from the worker thread; an exception here leaves the state as it
                    // was.
                    setState(others ? State.AVAILABLE : State.NOT_AVAILABLE);
                } catch (Exception e) {
                    TMCoreMediator.reportError(e);
                } finally {
                    // Cancels the pending interrupt once the probe ends, so the finished thread is
                    // not interrupted later.
                    cancelTimeout();
                }
            }
        });

        // Scheduled before start so the timeout covers the whole run of the thread.
        scheduleTimeout(thread);

        thread.start();
    }

    private void scheduleTimeout(@NonNull final Thread thread) {
        timeout = ThreadPools.getMainExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                // Requests interruption of a probe still running after ten seconds.
                thread.interrupt();
            }
        }, 10, TimeUnit.SECONDS);
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
        }
    }

    /**
     * Stops at the first chunk with at least one byte or at end of stream; fetchedBytes holds only
     * that chunk's size, at most 90, which is enough because any count above zero means the
     * command works.
     */
    private boolean readShellOutput() {
        int fetchedBytes = 0;
        BufferedInputStream inputStream = null;

        try {
            Process executor = Runtime.getRuntime().exec(RilLogTrace.shellCommand);
            inputStream = new BufferedInputStream(executor.getInputStream());

            int available;
            byte[] buffer = new byte[90];

            // A zero-length read repeats the loop; -1 means the command ended without printing
            // anything.
            while (true) {
                available = inputStream.read(buffer);

                if (available == -1) {
                    break;
                }
                if (available > 0) {
                    fetchedBytes = available;
                    break;
                }
            }
            // Destroyed after the first chunk, so the rest of the output is not waited for.
            executor.destroy();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            CodecUtils.closeQuietly(inputStream);
        }
        // no output at all means the command is not usable
        return fetchedBytes > 0;
    }
}
