package com.tm.monitor;

/**
 * Told the new user ID once a reset requested through TMCoreMediator.setUserIdListener is done.
 */
public interface UserIdListener {
    void onUserIDChanged(String userId);
}
