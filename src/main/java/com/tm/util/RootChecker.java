/*
 * Decides on a computation thread whether the device appears rooted and stores the result in
 * AppPrefs. The check runs "su -v" and reports rooted only when the command starts and exits with
 * status 0. If exec fails, for example because no su binary exists, or the wait is interrupted,
 * the result is false.
 */
package com.tm.util;

import com.tm.prefs.AppPrefs;
import com.tm.thread.ThreadPools;

import java.io.IOException;

public class RootChecker {

    public static void checkRootAsync() {
        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                final boolean isRooted = isRooted();
                AppPrefs.setDeviceRootState(isRooted);
            }
        });
    }

    private static boolean isRooted() {
        boolean root;
        final String[] command = new String[] {"su", "-v"};
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            // waitFor blocks until the command ends, which is why the check is scheduled on an
            // executor rather than run by the caller.
            root = process.waitFor() == 0;
        } catch (IOException | InterruptedException ex) {
            root = false;
        } finally {
            if (process != null) {
                // All three process streams are closed and the process destroyed whenever it was
                // started, so pipes and the child are released even after an interrupt.
                CodecUtils.closeQuietly(process.getOutputStream());
                CodecUtils.closeQuietly(process.getInputStream());
                CodecUtils.closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }
        return root;
    }

}
