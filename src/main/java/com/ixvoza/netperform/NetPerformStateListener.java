package com.ixvoza.netperform;

import android.support.annotation.MainThread;

/**
 * Listener for NetPerform state changes.
 */
public interface NetPerformStateListener {

  /**
   * Triggered when NetPerform was started
   */
  @MainThread
  void onStarted();

  /**
   * Triggered when NetPerform was stopped
   */
  @MainThread
  void onStopped();

  /**
   * Triggered when personalization was started
   */
  @MainThread
  void onPersonalizedStarted();

  /**
   * Triggered when personalization was stopped
   */
  @MainThread
  void onPersonalizedStopped();

  /**
   * Triggered when personalized session is updated
   */
  @MainThread
  void onPersonalizationUpdated();

  /**
   * Triggered when the NetPerform SDK failed to comply with the request.
   *
   * @param error reason of the failure
   */
  @MainThread
  void onError(Error error);

  /**
   * DEACTIVATED_REMOTELY ends a request before any work is done. MISSING_PERMISSIONS also covers
   * undeclared services during personalization.
   */
  enum Error {
    /**
     * SDK is missing required permissions.
     */
    MISSING_PERMISSIONS,
    /**
     * NetPerform has been deactivated remotely.
     */
    DEACTIVATED_REMOTELY
  }
}
