/*
 * Keeps the list of active SIM subscriptions and whether the device runs more than one, for
 * service-type checks and log output. refreshSubscriptions runs on a subscription change and on
 * roaming exit. It rebuilds the list from the SubscriptionProvider and marks each entry as the
 * data, voice or SMS default by comparing subscription ids. It then adds device and subscriber ids
 * from the TelephonyProvider and writes one metadata entry per subscription when the set differs
 * from the previous refresh. The getters, hasService and appendDetails all read this same list, so
 * their results reflect the last refresh.
 */
package com.tm.f.sim;

import android.annotation.TargetApi;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;

import com.tm.listener.DisplayStateListener;
import com.tm.listener.RoamingStateListener;
import com.tm.listener.SubscriptionListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.cell.CellRecord.ServiceType;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.SubscriptionProvider;
import com.tm.system.api.TelephonyProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkMonitor implements SubscriptionListener, RoamingStateListener {
    /**
     * Set only by refreshSubscriptions; it stays false until the first refresh.
     */
    private boolean dualSimActive = false;
    private String simState = "";
    private List<SimInfo> subscriptions = new ArrayList();
    /**
     * Snapshot of the list after the last rebuild. It is null before the first one, so the first
     * rebuild always counts as a change and is logged.
     */
    private List<SimInfo> previousSubscriptions = null;
    /**
     * Static copy of the platform API level, written by each constructor and read by the refresh
     * and fill helpers.
     */
    private static int sdkVersion = -1;

    public NetworkMonitor() {
        sdkVersion = ServiceRegistry.getSdkVersion();
        // Registers for roaming callbacks so that onRoamingExited can trigger a refresh.
        TMCoreMediator.getInstance().getListenerHub().addRoamingStateListener(this);
    }

    public boolean isDualSimActive() {
        return this.dualSimActive;
    }

    /**
     * On API 21, dualSimActive can become true from the configuration string alone, but no
     * subscription list is built there, so support is reported only from API 22.
     */
    public boolean isDualSimSupported() {
        return sdkVersion > 21 && this.dualSimActive;
    }

    /**
     * Returns true if any stored subscription is the default for the requested type. Any other
     * ServiceType value, or an empty list, gives false.
     */
    public boolean hasService(ServiceType serviceType) {
        if (!this.subscriptions.isEmpty()) {
            for (CellIdentifier subscription : this.subscriptions) {
                if (serviceType == ServiceType.DATA && subscription.isData()) {
                    return true;
                }
                if (serviceType == ServiceType.VOICE && subscription.isVoice()) {
                    return true;
                }
                if (serviceType == ServiceType.SMS && subscription.isSms()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy; the next refresh clears and refills this same object.
     */
    public List<SimInfo> getSubscriptions() {
        return this.subscriptions;
    }

    /**
     * Returns the first subscription flagged as the data default, or null if none is flagged or no
     * refresh has filled the list. The voice and SMS getters below search the same way on their
     * own flags.
     */
    @Nullable
    public CellIdentifier getDataSubscription() {
        if (this.subscriptions != null && !this.subscriptions.isEmpty()) {
            for (CellIdentifier info : this.subscriptions) {
                if (info.isDataDefault) {
                    return info;
                }
            }
        }
        return null;
    }

    @Nullable
    public CellIdentifier getVoiceSubscription() {
        if (this.subscriptions != null && !this.subscriptions.isEmpty()) {
            for (CellIdentifier info : this.subscriptions) {
                if (info.isVoiceDefault) {
                    return info;
                }
            }
        }
        return null;
    }

    @Nullable
    public CellIdentifier getSmsSubscription() {
        if (this.subscriptions != null && !this.subscriptions.isEmpty()) {
            for (CellIdentifier info : this.subscriptions) {
                if (info.isSmsDefault) {
                    return info;
                }
            }
        }
        return null;
    }

    public void reportSubscriptions() {
        logSubscriptions();
    }

    @TargetApi(21)
    public synchronized void refreshSubscriptions() {
        // At API 20 and below, nothing is touched.
        if (sdkVersion > 20) {
            try {
                if (sdkVersion == 21) {
                    this.simState = ServiceRegistry.getTelephony().getMultiSimConfiguration();
                    // A non-empty configuration other than "unknown", in any letter case, counts
                    // as multi-SIM. For example, "dsds" gives true and "Unknown" gives false.
                    boolean supported = (this.simState == null || this.simState.length() <= 0 || this.simState.toLowerCase().equals("unknown")) ? false : true;
                    this.dualSimActive = supported;
                }
                if (sdkVersion > 21) {
                    SubscriptionProvider device = ServiceRegistry.getSubscription();
                    this.simState = device.getMultiSimConfiguration();
                    // More than one possible active subscription means dual SIM. Otherwise the
                    // list from an earlier refresh stays as it was.
                    this.dualSimActive = device.getActiveSubscriptionInfoCountMax() > 1;
                    if (this.dualSimActive) {
                        int defaultVoiceSubscriptionId = device.getDefaultVoiceSubscriptionId();
                        int defaultSmsSubscriptionId = device.getDefaultSmsSubscriptionId();
                        int defaultDataSubscriptionId = device.getDefaultDataSubscriptionId();
                        List activeSubscriptions = device.getActiveSubscriptions();
                        // A null or empty result also leaves the previous list in place instead of
                        // clearing it.
                        if (activeSubscriptions != null && !activeSubscriptions.isEmpty()) {
                            this.subscriptions.clear();
                            // One timestamp is shared by all entries, so they log as a single
                            // snapshot.
                            long timeStampA = SystemStats.getCurrentTimeMillis();
                            boolean isUserOnlyMode = TMCoreMediator.isUserOnlyMode();
                            Iterator it = activeSubscriptions.iterator();
                            while (it.hasNext()) {
                                SimInfo simInfo = new SimInfo((SubscriptionInfo) it.next(), timeStampA);
                                // Each flag is true only when this subscription id equals the
                                // default id for that role. For example, with ids 1 and 2 and
                                // default data id 2, only the second entry is marked as the data
                                // default.
                                simInfo.isDataDefault = simInfo.subscriptionId == defaultDataSubscriptionId;
                                simInfo.isVoiceDefault = simInfo.subscriptionId == defaultVoiceSubscriptionId;
                                simInfo.isSmsDefault = simInfo.subscriptionId == defaultSmsSubscriptionId;
                                fillSubscriptionDetails(simInfo, isUserOnlyMode);
                                fillIccDetails(simInfo);
                                this.subscriptions.add(simInfo);
                            }
                            // The comparison uses SimInfo.equals, so a change in carrier name,
                            // subscription id or timestamp alone does not trigger logging.
                            if (!isSameSubscriptions(this.previousSubscriptions, this.subscriptions)) {
                                logSubscriptions();
                            }
                            // The list is copied so that the clear() on the next refresh does not
                            // also empty the snapshot.
                            this.previousSubscriptions = new ArrayList(this.subscriptions);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception is reported and ends the refresh; entries added before it stay in
                // the list.
                TMCoreMediator.reportError(ex);
            }
        }
    }

    /**
     * Adds one "SubInf" entry per subscription, each written with entity id 0.
     */
    private void logSubscriptions() {
        if (this.subscriptions != null) {
            Iterator it = this.subscriptions.iterator();
            while (it.hasNext()) {
                TMCoreMediator.getInstance().addMetadata("SubInf", ((SimInfo) it.next()).toSummary());
            }
        }
    }

    @TargetApi(23)
    private void fillSubscriptionDetails(CellIdentifier subInfo, boolean allowPrivacy) {
        if (sdkVersion > 22) {
            try {
                TelephonyProvider subscription = ServiceRegistry.getTelephony();
                if (subscription != null) {
                    String cellTypeName = subscription.getDeviceId(subInfo.slotIndex);
                    // The TAC is the first eight characters of the device id; for example, a
                    // 15-digit id gives its leading 8 digits. A null or empty id gives "".
                    subInfo.tac = (cellTypeName == null || cellTypeName.length() <= 0) ? "" : cellTypeName.substring(0, 8);
                    // The full device id and subscriber id are stored only when this flag is true;
                    // refreshSubscriptions passes TMCoreMediator.isUserOnlyMode().
                    if (allowPrivacy) {
                        subInfo.deviceId = cellTypeName;
                        subInfo.simId = subscription.getSubscriberId(subInfo.subscriptionId);
                    }
                }
            } catch (Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }
    }

    private void fillIccDetails(CellIdentifier sInfo) {
        try {
            TelephonyProvider subscription = ServiceRegistry.getTelephony();
            if (subscription != null) {
                // The subscriber id is stored with its last six characters removed; for example,
                // 15 characters keep the first 9. An id of six or fewer characters leaves simIdRaw
                // empty.
                String cellTypeCode = subscription.getSubscriberId(sInfo.subscriptionId);
                if (cellTypeCode != null && cellTypeCode.length() > 6) {
                    sInfo.simIdRaw = (String) cellTypeCode.subSequence(0, cellTypeCode.length() - 6);
                }
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Writes dualSIMInf{v{1}ds{0|1}dst{config}...}. Records e0, e1 and so on follow only when dual
     * SIM is active, so a single-SIM device gets just the header fields.
     */
    public void appendDetails(StringBuilder logString) {
        if (logString != null) {
            logString.append("dualSIMInf{").append("v{").append(1).append("}");
            logString.append("ds{").append(this.dualSimActive ? 1 : 0).append("}");
            logString.append("dst{").append(this.simState).append("}");
            if (this.dualSimActive && !this.subscriptions.isEmpty()) {
                for (int i = 0; i < this.subscriptions.size(); i++) {
                    logString.append(this.subscriptions.get(i).toLogString(i));
                }
            }
            logString.append("}");
        }
    }

    @Override
    public void onSubscriptionsChanged() {
        refreshSubscriptions();
    }

    @Override
    public void onRoamingEntered(DisplayStateListener.DisplayState displayState) {
    }

    @Override
    public void onRoamingExited(DisplayStateListener.DisplayState displayState) {
        refreshSubscriptions();
    }

    private boolean isSameSubscriptions(List<SimInfo> listA, List<SimInfo> listB) {
        // The lists are equal when both exist, have the same size and the new list contains every
        // old entry; order does not matter.
        if (listB == null || listA == null || listB.size() != listA.size() || !listB.containsAll(listA)) {
            return false;
        }
        return true;
    }
}
