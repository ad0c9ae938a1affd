package com.ixvoza.netperform;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixvoza.netperform.event.NetPerformEventListener;
import com.tm.config.PermissionChecker;
import com.tm.config.PersonalizationManager;
import com.tm.config.PersonalizationRecord;
import com.tm.config.UserOnlyPersonalizationRecord;
import com.tm.prefs.AppPrefs;
import com.tm.monitor.ConfigLoader;
import com.tm.monitor.SessionStats;
import com.tm.monitor.StateMachine;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;
import com.tm.monitor.UserIdListener;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.thread.ThreadPools;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.util.Logger;
import com.tm.util.OptInManager;
import com.tm.util.Preconditions;
import com.tm.util.SdkInitializer;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.List;

/**
 * <p>NetPerform Context entry point.</p>
 */
public class NetPerformContext {

  public static final String TAG = "NetPerform";

  /**
   * False while no configuration is loaded.
   */
  public static boolean isUsingProductionConfig() {
    final TmConfiguration config = TMCoreMediator.getConfig();
    return config != null && config.isProduction();
  }

  /**
   * If the state cannot be read, the error is reported and collection counts as inactive.
   */
  public static boolean isDataCollectionActive() {
    try {
      return TMCoreMediator.getStateController().getState() == StateMachine.State.ACTIVE;
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
      return false;
    }
  }

  /**
   * If the opt-in state cannot be read, the error is reported and the result is false.
   */
  public static boolean isOptedIn() {
    try {
      return OptInManager.isOptedIn();
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
      return false;
    }
  }

  /**
   * Checks this app's own manifest. NetPerformService is always required, and from API 21
   * NetPerformJobService is too. A failed package lookup is logged and counts as missing.
   */
  private static boolean hasRequiredServices() {
    final String packageName = TMCoreMediator.getContext().getPackageName();
    final PackageProvider packageProvider = ServiceRegistry.getPackages();
    final AppInfoCollector.PackageDetails details;
    try {
      details = packageProvider.getPackageDetails(packageName, PackageManager.GET_SERVICES);
    } catch (final Exception ex) {
      Logger.reportException(TAG, ex);
      return false;
    }

    boolean installed = hasServiceDeclared(details, NetPerformService.class);

    if (ServiceRegistry.getSdkVersion() >= 21) {
      return installed && hasServiceDeclared(details, NetPerformJobService.class);
    }

    return installed;
  }

  /**
   * Services are matched by fully qualified class name. An empty services array gives false.
   */
  private static boolean hasServiceDeclared(AppInfoCollector.PackageDetails details, Class<? extends Service> servciceDetect) {
    int detectedServices = 0;
    final String name = servciceDetect.getName();
    if (details.services.length > 0) {
      for (final AppInfoCollector.ServiceDetails serviceDetails : details.services) {
        if (serviceDetails.name.equals(name)) {
          detectedServices++;
        }
      }
    }
    return detectedServices > 0;
  }

  /**
   * Picks the built-in configuration that loadFromEnvironment loads.
   */
  public enum NetPerformEnvironment {
    PRE_PRODUCTION,
    PRODUCTION,
  }

  /**
   * The timing is logged in the finally block, so it is recorded even when a null argument or a
   * failed load throws.
   */
  public NetPerformContext(@NonNull final Context context, @NonNull final String configFile) throws Exception {
    final long startTimeStamp = PerformanceTracer.elapsedRealtime();
    try {
      Preconditions.checkNotNull(context, "context");
      Preconditions.checkNotNull(configFile, "configFile");

      TMCoreMediator.initialize(context, ConfigLoader.loadFromAsset(context, configFile));

    } finally {
      PerformanceTracer.logWithEnd("NetPerformContext", "NetPerformContext", startTimeStamp,
          PerformanceTracer.elapsedRealtime());
    }
  }

  public NetPerformContext(@NonNull final Context context, @NonNull final NetPerformEnvironment environment) throws Exception {
    final long startTimeStamp = PerformanceTracer.elapsedRealtime();
    try {
      Preconditions.checkNotNull(context, "context");
      Preconditions.checkNotNull(environment, "environment");

      TmConfiguration config = null;

      // Only the two known environments reach the loader. Any other value leaves config null, and
      // the switch below throws.
      if (environment == NetPerformEnvironment.PRE_PRODUCTION || environment == NetPerformEnvironment.PRODUCTION) {
        config = ConfigLoader.loadFromEnvironment(context, environment);
      }

      // A null config means no configuration exists for this environment, and each environment
      // gets its own NetPerformException.
      if (config != null) {
        TMCoreMediator.initialize(context, config);
      } else {
        switch (environment) {
          case PRE_PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRE_PRODUCTION "
                + "environment, please verify that your app's package name and debug build " +
                "settings are in line with the pre-prod initialization policies.");
          case PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRODUCTION environment, "
                + "please set your app's PlayStore package name in your build environment.");
          default:
            throw new NetPerformException("Invalid NetPerform initialization, please choose a proper environment.");
        }
      }

    } finally {
      PerformanceTracer.logWithEnd("NetPerformContext", "NetPerformContext", startTimeStamp,
          PerformanceTracer.elapsedRealtime());
    }
  }

  public void enableDeveloperLogging(final boolean isLoggingEnabled) {
    SdkInitializer.init(TMCoreMediator.getContext(), isLoggingEnabled);
  }

  /**
   * <p>Initialize NetPerform SDK</p>
   *
   * @throws Exception when the SDK is not initialized or required services or permissions are
   *                   not declared in the manifest
   */
  public void init() throws Exception {
    TMCoreMediator instance;
    instance = TMCoreMediator.getInstance();

    // Checks run in this order: instance, then services, then permissions. The SDK is started only
    // after all three pass.
    if (instance == null) {
      throw new NetPerformException("Invalid NetPerform initialization.");
    }


    /* Check for the service(s) declared in the manifest. */
    if (!hasRequiredServices()) {
      PerformanceTracer.logWithMessage("NetPerformContext", "init",
          "missing service", PerformanceTracer.elapsedRealtime());
      throw new NetPerformException("Missing service declaration(s), "
          + "Check if all required services are declared in your Manifest file.");
    }

    if (!TMCoreMediator.getPermissionChecker().isManifestDeclarationComplete()) {
      PerformanceTracer.logWithMessage("NetPerformContext", "init",
          "missing permission", PerformanceTracer.elapsedRealtime());
      throw new NetPerformException("Missing permission declaration(s), "
          + "Check if all required permissions are declared in your Manifest file.");
    }

    PerformanceTracer.log("NetPerformContext", "init", PerformanceTracer
        .elapsedRealtime());
    // startSdk runs before resume.
    instance.startSdk();
    instance.resume();
    SdkInitializer.logInitialState();
  }

  /**
   * Returns null when the context lookup throws.
   */
  public static Context getApplicationContext() {
    try {
      return TMCoreMediator.getContext();
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
    return null;
  }

  /**
   * <p>Starts NetPerform. If already opted in, the listener is notified directly.</p>
   */
  public static void start(@Nullable final NetPerformStateListener stateListener) {
    PerformanceTracer.log("NetPerformContext", "start",
        PerformanceTracer.elapsedRealtime());
    // If already opted in with a listener, onStarted is called synchronously and startListening is
    // skipped. A null listener always goes through startListening.
    if (isOptedIn() && stateListener != null) {
      stateListener.onStarted();
    } else {
      TMCoreMediator.getInstance().startListening(stateListener);
    }
  }

  /**
   * <p>The listener receives the events (notifications) of the server's notification tasks on the
   * main thread.</p>
   */
  public static void addEventListener(@NonNull final NetPerformEventListener listener) throws NetPerformException {
    final long startTimeStamp = PerformanceTracer.elapsedRealtime();

    if (listener == null) {
      PerformanceTracer.logWithMessage("NetPerformContext", "addEventListener", "listener is null",
          startTimeStamp);
      throw new NetPerformException("The listener listener must not be null!");
    }
    PerformanceTracer.log("NetPerformContext", "addEventListener", startTimeStamp);

    try {
      TMCoreMediator.getInstance().addEventListener(listener);
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
  }

  /**
   * <p>Stops NetPerform. If not opted in, the listener is notified directly.</p>
   */
  public static void stop(@Nullable final NetPerformStateListener stateListener) {
    PerformanceTracer.log("NetPerformContext", "stop",
        PerformanceTracer.elapsedRealtime());
    // The mirror of start: if not opted in with a listener, onStopped is called directly.
    if (!isOptedIn() && stateListener != null) {
      stateListener.onStopped();
    } else {
      TMCoreMediator.getInstance().stopListening(stateListener);
    }
  }

  /**
   * A null exception is ignored.
   */
  public static void onException(final Exception exception) {
    if (exception != null)
      TMCoreMediator.reportError(exception);
  }

  /**
   * <p>Start the user-derived SDK data collection with the provided phone number.</p>
   *
   * <p>If the phone number is {@code null}, an empty number is used and the session still
   * becomes personalized.</p>
   *
   * @param stateListener listener with the NetPerform status after calling this method
   * @param number        (optional) the phone number of the user/holder of the device. Pass
   *                      {@code null} if the phone number is not available.
   */
  public static void startPersonalized(@Nullable final NetPerformStateListener stateListener,
                                       @Nullable final String number) throws NetPerformException {

    // The listener is required because every result and error of this call reaches the caller only
    // through it.
    if (stateListener == null) {
      PerformanceTracer.logWithMessage("NetPerformContext", "startPersonalized", "listener is " +
          "null", PerformanceTracer.elapsedRealtime());
      throw new NetPerformException("The NetPerformStateListener must not be null!");
    }

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // When collection is inactive, the SDK is started first and personalization begins only in
    // onStarted. Errors are forwarded and the other callbacks are ignored.
    if (!isDataCollectionActive()) {
      start(new NetPerformStateListener() {
        @Override
        public void onStarted() {
          startPersonalizationInternal(stateListener, number);
        }

        @Override
        public void onStopped() {
          // ignore
        }

        @Override
        public void onPersonalizedStarted() {
          // ignore
        }

        @Override
        public void onPersonalizedStopped() {
          // ignore
        }

        @Override
        public void onPersonalizationUpdated() {
          // ignore
        }

        @Override
        public void onError(Error error) {
          stateListener.onError(error);
        }
      });
    } else {
      startPersonalizationInternal(stateListener, number);
    }
  }

  /**
   * Missing permissions or undeclared services give MISSING_PERMISSIONS. A null instance or a
   * caught exception ends the call without any listener callback.
   */
  private static void startPersonalizationInternal(@NonNull final NetPerformStateListener listener,
                                                   @Nullable final String phoneNumber) {

    PerformanceTracer.logWithMessage("NetPerformContext", "startPersonalized",
        describeMsisdn(phoneNumber), PerformanceTracer.elapsedRealtime());
    try {

      if (!(TMCoreMediator.getPermissionChecker().hasRequiredPermissions()
          && hasRequiredServices())) {
        listener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
        return;
      }

      final TMCoreMediator instance = TMCoreMediator.getInstance();
      if (instance == null) {
        return;
      }

      final PersonalizationManager manager = instance.getPersonalizationManager();
      // If already personalized, onPersonalizedStarted is called and no record is added. Otherwise
      // a new record stores a null number as "", turns on all three flags and is set to ON.
      if (!isPersonalized()) {
        final PersonalizationRecord
            personalizationRecord = new UserOnlyPersonalizationRecord();

        personalizationRecord.pendingData = phoneNumber != null ? phoneNumber : "";
        personalizationRecord.y1Enabled = true;
        personalizationRecord.y2Enabled = true;
        personalizationRecord.y3Enabled = true;
        personalizationRecord.state = PersonalizationRecord.PersonalizationState.ON;

        manager.addRecordIfAbsent(personalizationRecord, listener);
      } else {
        listener.onPersonalizedStarted();
      }
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
  }

  /**
   * Timing logs carry only this label, never the number itself. Both null and "" give "no MSISDN".
   */
  @NonNull
  private static String describeMsisdn(@Nullable final String phoneNumber) {
    return phoneNumber != null && phoneNumber.length() > 0 ? "with MSISDN" : "no MSISDN";
  }

  /**
   * Updates the user phone number
   *
   * @param stateListener listener to be updated with the result
   * @param number        the new phone number
   */
  public static void updatePhoneNumber(@Nullable final NetPerformStateListener stateListener,
                                       @Nullable final String number) {

    // The remote-disable check applies only when a listener is given. With a null listener the
    // update goes ahead.
    if (isDisabledRemotely() && stateListener != null) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    PerformanceTracer.logWithMessage("NetPerformContext", "updatePhoneNumber",
        describeMsisdn(number), PerformanceTracer.elapsedRealtime());
    try {
      // If not personalized, the call returns with no callback.
      if (!isPersonalized()) {
        return;
      }

      final TMCoreMediator instance = TMCoreMediator.getInstance();
      if (instance != null) {
        final PersonalizationManager manager = instance.getPersonalizationManager();

        final PersonalizationRecord userOnlyRecord = manager.findRecord(PersonalizationRecord.PersonalizationType.USER_ONLY);

        // A null number is stored as "", the same as in startPersonalized.
        userOnlyRecord.pendingData = number != null ? number : "";

        manager.updateRecord(userOnlyRecord, stateListener);
      }
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
  }

  /**
   * Stops the personalization and keeps the user ID. To generate a new user ID, use
   * {@link #stopPersonalized(NetPerformStateListener, boolean)}.
   *
   * @param stateListener listener to be updated with the result
   */
  public static void stopPersonalized(@Nullable final NetPerformStateListener stateListener) throws NetPerformException {
    // Keeps the current user ID.
    stopPersonalized(stateListener, false);
  }

  /**
   * Stops the personalization.
   *
   * @param stateListener    listener to be updated with the result
   * @param regenerateUserId if true, a new user ID will be created
   */
  public static void stopPersonalized(@Nullable final NetPerformStateListener stateListener,
                                      final boolean regenerateUserId) throws NetPerformException {
    // The timestamp is taken before the null check so that the failure path also logs a timing.
    final long timeStamp = PerformanceTracer.elapsedRealtime();

    if (stateListener == null) {
      PerformanceTracer.logWithMessage("NetPerformContext", "stopPersonalized", "listener" +
          " is null", timeStamp);
      throw new NetPerformException("The NetPerformStateListener must not be null!");
    }

    PerformanceTracer.logWithMessageAndEnd("NetPerformContext", "stopPersonalized",
        regenerateUserId ? "new ID" : "keep ID", timeStamp, PerformanceTracer.elapsedRealtime());

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // If nothing is personalized, the listener is told the session is stopped, without touching
    // the manager.
    if (!isPersonalized()) {
      stateListener.onPersonalizedStopped();
      return;
    }

    try {
      final TMCoreMediator instance = TMCoreMediator.getInstance();
      if (instance != null) {
        final PersonalizationManager manager = instance.getPersonalizationManager();

        manager.setManualState(PersonalizationRecord.PersonalizationType.USER_ONLY, regenerateUserId, stateListener);
      }
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
  }

  /**
   * <p>Check if personalization is set to running.</p>
   *
   * @return true, if the service is set to be personalized
   */
  public static boolean isPersonalized() {
    // Remote deactivation forces false. A failed lookup is reported and also gives false.
    if (isDisabledRemotely()) {
      return false;
    }

    final long startTimeStamp = PerformanceTracer.elapsedRealtime();

    boolean isPersonalized = false;
    try {
      isPersonalized = TMCoreMediator.isUserOnlyMode();
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    } finally {
      PerformanceTracer.logWithEnd("NetPerformContext", "isPersonalized",
          startTimeStamp, PerformanceTracer.elapsedRealtime());
    }
    return isPersonalized;
  }

  /**
   * <p>Checks if NetPerform SDK functions have been disabled remotely.</p>
   *
   * @return true if the SDK was remotely disabled
   */
  public static boolean isDisabledRemotely() {
    // The HEARTBEAT state counts as remotely disabled. A failed lookup is reported and counts as
    // not disabled.
    try {
      return TMCoreMediator.getStateController().getState() == StateMachine.State.HEARTBEAT;
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
    return false;
  }

  /**
   * <p>Get the user ID.</p>
   *
   * @return the user ID as a string, {@code null} if disabled remotely or on error
   */
  @Nullable
  public static String getUserID() {
    // Returns null when remotely disabled or when reading the ID throws.
    if (isDisabledRemotely()) {
      return null;
    }

    final long startTimeStamp = PerformanceTracer.elapsedRealtime();

    String userID = null;
    try {
      userID = AppPrefs.getRandomId2();
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    } finally {
      PerformanceTracer.logWithEnd("NetPerformContext", "getUserID",
          startTimeStamp, PerformanceTracer.elapsedRealtime());
    }
    return userID;
  }

  /**
   * Listener for user ID changes with an error callback.
   */
  public interface UserIdChangeListener extends UserIdListener {

    /**
     * Types of errors happening during user id reset
     */
    enum Error {
      DISABLED_REMOTELY,
      PERSONALIZED,
      INACTIVE
    }

    /**
     * Called when the user ID has changed.
     *
     * @param userId the new user ID
     */
    @Override
    @MainThread
    void onUserIDChanged(String userId);

    /**
     * Called when the reset fails.
     */
    @MainThread
    void onError(Error error);
  }

  /**
   * <p>Requests a new user identifier for this phone. The listener is notified about the new ID
   * or the reason of the failure.</p>
   */
  public static void resetUserId(@NonNull final UserIdChangeListener listener) throws NetPerformException {
    // Remote deactivation is checked before the null check, so a null listener throws only when
    // the SDK is not disabled. Next come personalized, then inactive, and only then is the reset
    // requested.
    if (isDisabledRemotely() && listener != null) {
      listener.onError(UserIdChangeListener.Error.DISABLED_REMOTELY);
      return;
    }

    final long startTimeStamp = PerformanceTracer.elapsedRealtime();

    if (listener == null) {
      PerformanceTracer.logWithMessage("NetPerformContext", "resetUserID", "listener is null",
          startTimeStamp);
      throw new NetPerformException("The listener listener must not be null!");
    }
    PerformanceTracer.log("NetPerformContext", "resetUserID",
        startTimeStamp);

    try {
      if (isPersonalized()) {
        listener.onError(UserIdChangeListener.Error.PERSONALIZED);
      } else if (!isDataCollectionActive()) {
        listener.onError(UserIdChangeListener.Error.INACTIVE);
      } else {
        TMCoreMediator instance = TMCoreMediator.getInstance();
        if (instance != null) {
          // The reset is asynchronous: the new ID arrives later through onUserIDChanged.
          instance.setUserIdListener(listener);
        } else {
          listener.onError(UserIdChangeListener.Error.INACTIVE);
        }
      }
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
  }

  /**
   * Returns true only when the listener was registered. onResetFailed is called only when there is
   * no instance, and a disabled SDK returns false before the null check.
   */
  @Deprecated
  public static boolean resetUserID(@NonNull final ResetUserIDListener listener) throws
      IllegalArgumentException {
    if (isDisabledRemotely()) {
      return false;
    }

    final long startTimeStamp = PerformanceTracer.elapsedRealtime();

    if (listener == null) {
      PerformanceTracer.logWithMessage("NetPerformContext", "resetUserID_deprecated", "listener is null",
          startTimeStamp);
      throw new NetPerformException("The listener listener must not be null!");
    }
    PerformanceTracer.log("NetPerformContext", "resetUserID_deprecated",
        startTimeStamp);

    try {
      if (isDataCollectionActive()) {
        if (!isPersonalized()) {
          final TMCoreMediator instance = TMCoreMediator.getInstance();
          if (instance != null) {
            instance.setUserIdListener(listener);
            return true;
          } else {
            if (listener != null) {
              listener.onResetFailed();
            }
            return false;
          }
        } else {
          return false;
        }
      }
    } catch (Exception e) {
      TMCoreMediator.reportError(e);
    }
    return false;
  }

  public static void uploadMeasurements(@NonNull final MessageTransmissionListener listener) throws NetPerformException {

    PerformanceTracer.log("NetPerformContext", "uploadMeasurements", PerformanceTracer.elapsedRealtime());

    // Inactive collection returns with no callback, before the listener null check.
    if (!isDataCollectionActive()) {
      return;
    }

    Preconditions.checkNotNull(listener, "listener");

    // minimum interval between two transmissions: 15 minutes
    final long transmitTimeout = 15 * 60 * 1000L;

    if (NetworkHelper.isConnected()) {

      final SessionStats sessionStats = TMCoreMediator.getSessionStats();
      // Null settings end the call with no callback.
      if (sessionStats != null) {
        final long last = sessionStats.getLockMillis();
        final long now = SystemStats.getCurrentTimeMillis();
        // abs keeps the elapsed time non-negative even if the clock moves backwards. For example,
        // a lock 10 minutes ago gives since = 600000, which is below 900000.
        final long since = Math.abs(now - last);

        if (since >= transmitTimeout) {
          // Only the success and failure callbacks are used. Both are posted to the main executor,
          // as the listener callbacks expect.
          final TransmitListener transmitListener = new TransmitListener() {
            @Override
            public void onSend(@NonNull final TransmitResult result) {
            }

            @Override
            public void onTaskDefReceived(final long length) {
            }

            @Override
            public void onConfigReceived(final long length) {
            }

            @Override
            public void onSuccess(@NonNull final TransmitResult result) {
              if (listener != null) {
                ThreadPools.getMainExecutor().schedule(new Runnable() {
                  @Override
                  public void run() {
                    listener.onTransmissionSuccess();
                  }
                });
              }
            }

            @Override
            public void onFailure(@NonNull final TransmitResult result) {
              if (listener != null) {
                ThreadPools.getMainExecutor().schedule(new Runnable() {
                  @Override
                  public void run() {
                    listener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, result.getError());
                  }
                });
              }
            }
          };
          TMCoreMediator.getInstance().requestTransmit(transmitListener);

        } else {
          // With the example above, remaining = 900000 - 600000 = 300000 ms, which is 5 minutes
          // until the next upload is allowed.
          final long remaining = Math.abs(transmitTimeout - since);
          listener.onTransmissionSkipped(remaining);
        }
      }
    } else {
      // With no connection the error message is the empty string.
      listener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "");
    }
  }

  @Deprecated
  public interface ResetUserIDListener extends UserIdListener {

    /**
     * Called when the user ID has changed.
     *
     * @param userId the new user ID
     */
    @Override
    @MainThread
    void onUserIDChanged(String userId);

    /**
     * Called when the reset fails.
     */
    @MainThread
    void onResetFailed();
  }

  /**
   * Receives one callback per upload call, except when collection is inactive or no settings
   * exist, in which case none is called.
   */
  public interface MessageTransmissionListener {

    /**
     * Performs action once the transmission was successful.
     */
    void onTransmissionSuccess();

    /**
     * Called when the transmission is skipped because the previous one was too recent.
     *
     * @param remainingTime remaining time until next transmission
     */
    void onTransmissionSkipped(long remainingTime);

    /**
     * Triggered when the transmission fails.
     *
     * @param reason       reason of the failure
     * @param errorMessage string with the error message
     */
    void onTransmissionFailed(TransmissionFailedReason reason, String errorMessage);
  }

  /**
   * Possibly reason why transmission has failed.
   */
  public enum TransmissionFailedReason {
    /**
     * Reported when no network connection exists. The error message is then "".
     */
    NO_DATA_COVERAGE,
    /**
     * Error message with the reason of the failure is provided in a corresponding argument.
     */
    SERVER_ERROR
  }

  /**
   * Static checks of the manifest permissions and of the Usage Access Permission.
   */
  public static class Permissions {
    /**
     * Logs the permissions declared in the manifest.
     */
    @Deprecated
    public static void logManifestPermissionsForDevelop() {
      final long startTimeStamp = PerformanceTracer.elapsedRealtime();
      try {
        TMCoreMediator.getPermissionChecker().checkManifestPermissions();
      } catch (final Exception ex) {
        TMCoreMediator.reportError(ex);
      } finally {
        PerformanceTracer.logWithEnd("NetPerform.Permissions",
            "logManifestPermissionsForDevelop", startTimeStamp,
            PerformanceTracer.elapsedRealtime());
      }
    }


    /**
     * Checks if the Usage Access Permission still needs to be granted.
     *
     * @return true if the Usage Access Permission is required but not granted, false otherwise
     */
    public static boolean isUsageAccessPermissionRequired() {
      // Below API 23 this is never required. From API 24 it is required whenever access is not
      // granted. On API 23 it also depends on isUsageAccessRequired(true). Exceptions are not
      // caught here.
      final long startTimeStamp = PerformanceTracer.elapsedRealtime();
      boolean permissionsRequired = false;
      try {
        final int sdkInt = ServiceRegistry.getSdkVersion();

        if (sdkInt < 23) {
          return false;
        }

        final boolean hasUsageAccess = TMCoreMediator.getPermissionChecker().checkUsageStatsAccess();

        if (sdkInt >= 24 && !hasUsageAccess) {
          permissionsRequired = true;
        } else {
          // we have usage access or Android < 7.0
          permissionsRequired = !hasUsageAccess && TMCoreMediator.getPermissionChecker().canReadNetworkUsageHistory(true);
        }
      } finally {
        PerformanceTracer.logWithEnd("NetPerform.Permissions",
            "isUsageAccessPermissionRequired", startTimeStamp,
            PerformanceTracer.elapsedRealtime());
      }
      return permissionsRequired;
    }

    /**
     * <p>
     * Get the list of the currently not granted permissions
     * </p>
     *
     * @return array with the names of the required permissions not granted
     */
    @Nullable
    public static String[] getRequiredPermissionsNotGranted() {
      // Returns null on failure. An empty array means nothing is missing.
      final long startTimeStamp = PerformanceTracer.elapsedRealtime();
      try {
        final List<String> missingPermissions = TMCoreMediator.getPermissionChecker().getMissingPermissions();
        return missingPermissions.toArray(new String[missingPermissions.size()]);
      } catch (final Exception e) {
        TMCoreMediator.reportError(e);
      } finally {
        PerformanceTracer.logWithEnd("NetPerform.Permissions",
            "getRequiredPermissionsNotGranted", startTimeStamp,
            PerformanceTracer.elapsedRealtime());
      }
      return null;
    }

    /**
     * <p>
     * Determine if the necessary permissions are granted
     * </p>
     *
     * @return true if all of the required permissions are granted, false otherwise
     */
    public static boolean hasRequiredPermissionsGranted() {
      // A failed check is reported and gives false.
      final long startTimeStamp = PerformanceTracer.elapsedRealtime();
      try {
        return TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
      } catch (final Exception e) {
        TMCoreMediator.reportError(e);
      } finally {
        PerformanceTracer.logWithEnd("NetPerform.Permissions",
            "hasRequiredPermissionsGranted", startTimeStamp,
            PerformanceTracer.elapsedRealtime());
      }
      return false;
    }




    /**
     * Determines the state of the Usage Access Permission; {@link UsageAccessState#GRANTED} if
     * Usage Access is not required.
     *
     * @return the state of the Usage Access Permission
     */
    public static UsageAccessState getUsageAccessState() {
      // The manifest declaration is checked first, so a missing declaration is reported instead of
      // PERMISSION_NOT_GRANTED.
      if (isUsageAccessPermissionRequired()) {
        PermissionChecker permissionChecker = TMCoreMediator.getPermissionChecker();
        if (!(permissionChecker.isUsageStatsPermitted() && permissionChecker.hasNetworkUsagePermissionGranted())) {
          return UsageAccessState.MISSING_MANIFEST_DECLARATION;
        }

        if (!permissionChecker.checkUsageStatsAccess()) {
          return UsageAccessState.PERMISSION_NOT_GRANTED;
        }

        return UsageAccessState.GRANTED;
      } else {
        return UsageAccessState.GRANTED;
      }
    }




    /**
     * Possible states of the Usage Access Permission
     */
    public enum UsageAccessState {
      /**
       * Usage Access Permission is granted
       */
      GRANTED,

      /**
       * Proper declaration of the Usage Access Permission in the apps manifest is missing
       */
      MISSING_MANIFEST_DECLARATION,

      /**
       * Usage Access Permission was not granted (by the user)
       */
      PERMISSION_NOT_GRANTED
    }
  }
}
