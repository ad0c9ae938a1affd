/*
 * Exposes SIM subscription data from SubscriptionManager: the active subscriptions, the slot
 * maximum, the default voice, SMS and data subscription ids, and subscription-change listeners.
 * The public methods reach the manager through getSubscriptionManager, which re-checks the
 * phone-state permission on each call and fetches the manager only on LOLLIPOP_MR1 and later. On N
 * and later, default ids come from static SubscriptionManager getters. Below N they come from
 * hidden methods called through a ReflectionHelper that getSubscriptionManager prepares.
 * Exceptions are reported to TMCoreMediator and turned into an empty list, 0 or -1.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.tm.monitor.TMCoreMediator;
import com.tm.system.api.SubscriptionProvider;
import com.tm.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionHelper implements SubscriptionProvider {

    /**
     * May be reset to null by getSubscriptionManager, so a revoked permission takes effect on the
     * next call.
     */
    private SubscriptionManager subscriptionManager;
    private Context context;
    /**
     * Built once, below N only, by getSubscriptionManager; it is never cleared, even when the
     * manager is.
     */
    private ReflectionHelper subscriptionReflector;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SubscriptionHelper(Context context) {
        this.context = context;
    }

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@Nullable
    private SubscriptionManager getSubscriptionManager() {
        // The phone-state permission is checked on every call. Without it the cached manager
        // is dropped, so every method below falls back to its empty, 0 or -1 result.
        try {
            if (!TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
                subscriptionManager = null;
            }else if (subscriptionManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }
            // The reflection fallback is prepared only below N, once the manager is available. From
            // N the static default-subscription getters are used instead.
            if (subscriptionReflector == null && ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N && subscriptionManager != null) {
                // The reflector's target is a plain Object, so the invokeNoArgs calls below pass
                // the manager itself.
                subscriptionReflector = new ReflectionHelper(new Object(), subscriptionManager.getClass());
            }
            return subscriptionManager;
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
            return null;
        }
    }


    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public List<SubscriptionInfo> getActiveSubscriptions() {
        try {
            if (this.getSubscriptionManager() != null) {
                // The platform list is returned as given; only the missing-manager and exception
                // paths produce the new empty list.
                return subscriptionManager.getActiveSubscriptionInfoList();
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
        }
        return new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public int getActiveSubscriptionInfoCountMax() {
        try {
            if (this.getSubscriptionManager() == null) {
                return 0;
            } else {
                return subscriptionManager.getActiveSubscriptionInfoCountMax();
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
            return 0;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultVoiceSubscriptionId() {
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && this.getSubscriptionManager() != null) {
                // The manager check is made here even though the getter is static, which gates the
                // call on the phone-state permission.
                return SubscriptionManager.getDefaultVoiceSubscriptionId();
            } else if (subscriptionReflector != null && this.getSubscriptionManager() != null) {
                // Below N the first condition short-circuits before getSubscriptionManager runs,
                // so this branch is taken only after another method has built the reflector. The
                // Integer result is unboxed, so a null return throws inside the try and ends as
                // -1.
                return (Integer) subscriptionReflector.invokeNoArgs("getDefaultVoiceSubId", subscriptionManager);
            } else {
                // -1 is this class's result when no default id can be read.
                return -1;
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
            return -1;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultSmsSubscriptionId() {
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && this.getSubscriptionManager() != null) {
                // Follows the same order as the voice id, using the SMS getter here and the hidden
                // getDefaultSmsSubId below N.
                return SubscriptionManager.getDefaultSmsSubscriptionId();
            } else if (subscriptionReflector != null && this.getSubscriptionManager() != null) {
                return (Integer) subscriptionReflector.invokeNoArgs("getDefaultSmsSubId", subscriptionManager);
            } else {
                return -1;
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
            return -1;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultDataSubscriptionId() {
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && this.getSubscriptionManager() != null) {
                // Follows the same order as the voice id, using the data getter here and the
                // hidden getDefaultDataSubId below N.
                return SubscriptionManager.getDefaultDataSubscriptionId();
            } else if (subscriptionReflector != null && this.getSubscriptionManager() != null) {
                return (Integer) subscriptionReflector.invokeNoArgs("getDefaultDataSubId", subscriptionManager);
            } else {
                return -1;
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
            return -1;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    // Adding a listener
    public void addSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        try {
            if (this.getSubscriptionManager() != null) {
                // Without the permission the listener is skipped without notice, and removal below
                // skips in the same way.
                subscriptionManager.addOnSubscriptionsChangedListener(listener);
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    // Removing a listener
    public void removeSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        try {
            if (this.getSubscriptionManager() != null) {
                subscriptionManager.removeOnSubscriptionsChangedListener(listener);
            }
        }catch(Exception ex){
            TMCoreMediator.reportError(ex);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String getMultiSimConfiguration() {
        // Maps the slot maximum to a label, for example 2 gives "DSDSA". The 0 returned for a
        // missing manager or an error, and any count above 3, give "UNKNOWN".
        int slotCount = getActiveSubscriptionInfoCountMax();
        switch (slotCount) {
            case 1:
                return "DSS";
            case 2:
                return "DSDSA";
            case 3:
                return "TSTS";
            default:
                return "UNKNOWN";
        }
    }
}
