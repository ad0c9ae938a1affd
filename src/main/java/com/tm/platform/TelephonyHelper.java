/*
 * Answers operator, SIM, cell, device-identity and call queries through a TelephonyManager that is
 * fetched lazily from the context or handed in by createForSubscription. An instance may be bound
 * to a subscription id, which only createForSubscription sets, on N and later; -1 marks an unbound
 * helper. The cell location depends on isDualSimActive and the SDK level: stored data cells come
 * first, then the registered cell picked by operator match. Hidden platform methods are called by
 * name through reflection, and failures are reported to TMCoreMediator and turned into "" or no
 * action. Identity reads also require the phone-state permission.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.system.api.TelephonyProvider;
import com.tm.device.NetworkOperatorInfo;
import com.tm.f.sim.CellIdentifier;
import com.tm.f.sim.NetworkMonitor;
import com.tm.stats.ServiceStateHolder;
import com.tm.telemetry.CellInfoCollector;
import com.tm.util.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps and encapsulates the telephony operations used by the library.
 */
@SuppressLint("MissingPermission")
public class TelephonyHelper implements TelephonyProvider {

    private TelephonyManager telephonyManager;
    private Context context;
    /**
     * -1 means unbound; createForSubscription gives each bound copy an id of 0 or more.
     */
    private int subscriptionId = -1;

    TelephonyHelper(Context context) {
        this.context = context;
    }

    /**
     * Used only by createForSubscription. The context field stays null here, so this copy depends
     * on the given manager being non-null, since getTelephonyManager would otherwise fall back to
     * the context.
     */
    private TelephonyHelper(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
    }

    @Nullable
    private TelephonyManager getTelephonyManager() {
        // Only a non-null service is cached, so a missing one is looked up again on each call.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    public String getNetworkOperator2() {
        // A bound id routes through getNetworkOperatorForSub, while an unbound helper reads the
        // manager directly.
        return (subscriptionId > -1) ?
                getNetworkOperatorForSub(subscriptionId) :
                (getTelephonyManager() != null) ? telephonyManager.getNetworkOperator() : "";
    }

    private String getNetworkOperatorForSub(int subId) {
        String networkOperator;
        int sdkVer = ServiceRegistry.getSdkVersion();
        // The reflective per-subscription lookup runs only while isDualSimActive is true and below
        // O. Otherwise the manager's own getNetworkOperator is used.
        if (isDualSimActive() && sdkVer < Build.VERSION_CODES.O) {
            // Calls the int overload of getNetworkOperator by name; any failure inside
            // invokeStringMethod yields "".
            networkOperator = invokeStringMethod("getNetworkOperator", subId);
        } else {
            networkOperator = (getTelephonyManager() != null) ? telephonyManager.getNetworkOperator() : "";
        }
        return networkOperator;
    }

    @Override
    public String getSimOperator() {
        return (getTelephonyManager() != null) ? telephonyManager.getSimOperator() : "";
    }

    @Nullable
    @Override
    public Boolean isRoaming() {
        return (getTelephonyManager() != null) ? telephonyManager.isNetworkRoaming() : null;
    }

    @NonNull
    @Override
    public CellState getCellLocation() {
        // While isDualSimActive holds, the first stored DATA cell takes precedence over any live
        // lookup. An empty store falls through.
        if (this.isDualSimActive()) {
            final CellState lastDataCellLocation = getDataCellLocation();
            if (lastDataCellLocation != null) {
                return lastDataCellLocation;
            }
        }
        // From O the registered cell chosen by pickCellInfo is used. Below O the legacy cell
        // location is combined with the network operator's code, name and country.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
            return getRegisteredCellLocation();
        } else {
            // Builds a NETWORK-type operator record from the live manager so that CellState can
            // attach it to the legacy location.
            NetworkOperatorInfo networkOperatorInfo = new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.NETWORK)
                    .setOperator(this.getTelephonyManager().getNetworkOperator())
                    .setOperatorName(this.getTelephonyManager().getNetworkOperatorName())
                    .setCountryCode(this.getTelephonyManager().getNetworkCountryIso());
            return CellState.fromLocation(this.getTelephonyManager().getCellLocation(), networkOperatorInfo);
        }
    }

    @Nullable
    private CellState getDataCellLocation() {
        // A missing worker, collector or list at any step yields null, so getCellLocation moves on
        // to the live lookup.
        final Monitor worker = TMCoreMediator.getWorker();
        final CellInfoCollector collector = worker != null ? worker.getSignalCollector() : null;
        final List<CellRecord> dataCells = collector != null ? collector.getCellsOfType(CellRecord.ServiceType.DATA) : null;
        // Takes the first stored record, in the order getCellsOfType returns them.
        return dataCells != null && !dataCells.isEmpty() ? dataCells.get(0).getCellState() : null;
    }

    @Override
    public boolean isDualSimActive() {
        final NetworkMonitor monitor = TMCoreMediator.getInstance().getNetworkMonitor();
        // Several lookups branch on this, so a missing or inactive monitor changes which source
        // getCellLocation and getNetworkOperatorForSub read.
        return monitor != null && monitor.isDualSimActive() && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void listen(PhoneStateListener listener, int events) {
        if (getTelephonyManager() != null) {
            // Without the service the listener is not registered, and no error is raised.
            telephonyManager.listen(listener, events);
        }
    }

    @Override
    public String getSubscriberId() {
        String s = "";
        // Returns "" while the phone state can't be read, even when the service exists.
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
            s = (getTelephonyManager() != null) ? telephonyManager.getSubscriberId() : "";
        }
        return s;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public String getSubscriberId(int subscriptionId) {
        String subscriberId = "";
        // Only M itself takes the reflective path, while N and later use a per-subscription
        // manager; anything below M returns "".
        if (ServiceRegistry.getSdkVersion() == Build.VERSION_CODES.M) {
            subscriberId = getSubscriberIdReflect(subscriptionId);
        } else if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
            subscriberId = getSubscriberIdForSubOn24(subscriptionId);
        }
        return subscriberId;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String getSubscriberIdReflect(int subId) {
        String subscriberId = "";
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
            try {
                Class phoneClass = Class.forName(telephonyManager.getClass().getName());
                // getDeclaredMethod searches only the runtime class itself, and setAccessible lets
                // a non-public method be invoked.
                java.lang.reflect.Method getSubscriberMethod = phoneClass.getDeclaredMethod("getSubscriberId", int.class);
                if (getSubscriberMethod != null) {
                    getSubscriberMethod.setAccessible(true);
                    subscriberId = (String) getSubscriberMethod.invoke(telephonyManager, subId);
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
        return subscriberId;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String getSubscriberIdForSubOn24(int subId) {
        // createForSubscription returns this same helper for an id of -1 or below, so such an id
        // reads the unbound subscriber id.
        return (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState()) ?
                createForSubscription(subId).getSubscriberId() : "";
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getDeviceId() {
        String deviceId = "";
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
            // From O the IMEI or MEID is read through getImeiOrMeid with no slot; below O the
            // deprecated getDeviceId is used.
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
                deviceId = getDefaultDeviceId();
            } else {
                deviceId = (getTelephonyManager() != null) ? telephonyManager.getDeviceId() : "";
            }
        }
        return deviceId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String getDefaultDeviceId() {
        // Passing a null id selects the slot-less getImei or getMeid calls.
        return getImeiOrMeid(null, telephonyManager);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    public String getDeviceId(int subscriptionId) {
        // Returns "" below M, without the service, or while the phone state can't be read.
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState() && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
                return getImeiOrMeid(subscriptionId, telephonyManager);
            } else {
                return telephonyManager.getDeviceId(subscriptionId);
            }
        } else {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String getImeiOrMeid(Integer subscriptionId, TelephonyManager telephonyManager) {
        if (telephonyManager == null || !TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
            return "";
        }
        // A CDMA network type selects the MEID and any other type selects the IMEI, so on an LTE
        // network getImei is read.
        if (telephonyManager.getNetworkType() == NetworkTypes.RadioType.CDMA.getCode()) {
            return (subscriptionId != null) ? telephonyManager.getMeid(subscriptionId) : telephonyManager.getMeid();
        } else {
            return (subscriptionId != null) ? telephonyManager.getImei(subscriptionId) : telephonyManager.getImei();
        }
    }

    /**
     * Invokes a String-returning method by name with the supplied parameters.
     */
    private String invokeStringMethod(@Nullable String methodName, @Nullable Integer subscriptionId) {
        try {
            if (methodName == null || methodName.isEmpty()) {
                return "";
            }
            final ReflectionHelper reflector = getReflector();
            if (reflector == null) {
                return "";
            }
            // A null subscription id looks up the no-argument overload and any other id the int
            // overload; the invoke below must make the same choice.
            final Method method = (subscriptionId == null) ?
                    reflector.findMethod(methodName, new Class[0]) :
                    reflector.findMethod(methodName, new Class[]{int.class});
            if (method == null) {
                return "";
            }
            return (subscriptionId == null) ?
                    (String) method.invoke(reflector.getTarget()) :
                    (String) method.invoke(reflector.getTarget(), subscriptionId.intValue());
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return "";
    }

    @Nullable
    private ReflectionHelper getReflector() {
        // A new ReflectionHelper over the manager's runtime class is built on every call, because
        // nothing caches it.
        if (getTelephonyManager() != null) {
            try {
                Class phoneClass = Class.forName(telephonyManager.getClass().getName());
                if (phoneClass != null) {
                    return new ReflectionHelper(telephonyManager, phoneClass);
                }
            } catch (ClassNotFoundException ignore) {
            } catch (Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }
        return null;
    }

    /**
     * The simple getters from here on pass the manager's value through, and fall back to 0, "",
     * false or an empty list when the service is missing.
     */
    @Override
    public int getDataActivity() {
        return (getTelephonyManager() != null) ? telephonyManager.getDataActivity() : 0;
    }

    @Override
    public int getSimState() {
        return (getTelephonyManager() != null) ? telephonyManager.getSimState() : 0;
    }

    @Override
    public String getSimCountryIso() {
        return (getTelephonyManager() != null) ? telephonyManager.getSimCountryIso() : "";
    }

    @Override
    public String getSimOperatorName() {
        return (getTelephonyManager() != null) ? telephonyManager.getSimOperatorName() : "";
    }

    @Override
    public String getNetworkCountryIso() {
        return (getTelephonyManager() != null) ? telephonyManager.getNetworkCountryIso() : "";
    }

    @Override
    public String getNetworkName() {
        return (getTelephonyManager() != null) ? telephonyManager.getNetworkOperatorName() : "";
    }

    @Override
    public int getCallState() {
        return (getTelephonyManager() != null) ? telephonyManager.getCallState() : 0;
    }

    @Override
    @TargetApi(17)
    public List<CellInfo> getAllCellInfo() {
        // A null from the platform also becomes an empty list. Unlike getAllCellInfoList, this
        // method keeps unregistered cells.
        final List<CellInfo> cellInfo = ((getTelephonyManager() != null) ? telephonyManager.getAllCellInfo() : null);
        return cellInfo != null ? cellInfo : new ArrayList<CellInfo>(0);
    }

    @Override
    public int getPhoneType() {
        return (getTelephonyManager() != null) ? telephonyManager.getPhoneType() : 0;
    }

    @Override
    public String getDeviceSoftwareVersion() {
        return (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState()) ?
                telephonyManager.getDeviceSoftwareVersion() : "";
    }

    @Override
    public boolean hasIccCard() {
        return (getTelephonyManager() != null) && telephonyManager.hasIccCard();
    }

    @Override
    public List<NeighboringCellInfo> getNeighboringCells() {
        final List<NeighboringCellInfo> neighboringCells = (getTelephonyManager() != null) ?
                telephonyManager.getNeighboringCellInfo() : null;
        // A null neighbour list from the platform becomes an empty list, so callers can iterate
        // without a null check.
        return neighboringCells != null ? neighboringCells : new ArrayList<NeighboringCellInfo>(0);
    }

    @Override
    public int getDataState() {
        return (getTelephonyManager() != null) ? telephonyManager.getDataState() : 0;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getNetworkType() {
        // Without the service this returns the UNKNOWN radio code rather than 0.
        return (getTelephonyManager() != null) ? telephonyManager.getNetworkType() : NetworkTypes.RadioType.UNKNOWN.getCode();
    }

    @TargetApi(21)
    @Override
    public String getMultiSimConfiguration() {
        String multiSimConfig = "";
        // Reflection runs only up to O, and later versions return "".
        if (getTelephonyManager() != null && ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            try {
                Class phoneClass = Class.forName(telephonyManager.getClass().getName());
                java.lang.reflect.Method getConfigMethod = phoneClass.getDeclaredMethod("getMultiSimConfiguration");
                if (getConfigMethod != null) {
                    getConfigMethod.setAccessible(true);
                    // toString turns the hidden method's result into text; a null result throws
                    // inside the try, is reported, and leaves "".
                    multiSimConfig = getConfigMethod.invoke(telephonyManager).toString();
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
        return multiSimConfig;
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.O)
    private CellState getRegisteredCellLocation() {
        // Filters to the registered cells first, then lets pickCellInfo choose among them by
        // subscription match.
        return CellState.fromCellInfo(pickCellInfo(getAllCellInfoList()));
    }

    @TargetApi(17)
    @NonNull
    @Override
    // Only the registered cells are returned.
    public List<CellInfo> getAllCellInfoList() {
        List<CellInfo> returnValue = new ArrayList<>();
        // Requires an SDK above JELLY_BEAN. A lower SDK, a missing service or a null or empty
        // platform list gives an empty result.
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN && getTelephonyManager() != null) {
            List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
            if (cellInfo != null && !cellInfo.isEmpty()) {
                for (CellInfo info : cellInfo) {
                    if (info.isRegistered()) {
                        returnValue.add(info);
                    }
                }
            }
        }
        return returnValue;
    }

    @Nullable
    private CellInfo pickCellInfo(@Nullable List<CellInfo> cellInfo) {
        // A single entry wins outright. Otherwise the first cell whose MCC and MNC match the
        // monitor's data subscription wins, else the first entry.
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo != null && !cellInfo.isEmpty()) {
            if (cellInfo.size() == 1) {
                return cellInfo.get(0);
            }
            final NetworkMonitor monitor = TMCoreMediator.getInstance().getNetworkMonitor();
            CellIdentifier lastCellIdentifier = null;
            if (monitor != null) {
                lastCellIdentifier = monitor.getDataSubscription();
            }
            if (lastCellIdentifier == null) {
                return cellInfo.get(0);
            } else {
                // For example, if a GSM cell of another operator comes first and an LTE cell
                // matching the data subscription's MCC and MNC comes second, the LTE cell is
                // returned.
                for (CellInfo info : cellInfo) {
                    if (matchesCell(lastCellIdentifier, info)) {
                        return info;
                    }
                }
            }
            return cellInfo.get(0);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean matchesCell(CellIdentifier cellIdentifier, CellInfo info) {
        // Only GSM, WCDMA and LTE cells are compared, so any other cell type, such as CDMA, never
        // matches.
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellIdentifier != null && info != null) {
            if (info instanceof CellInfoGsm) {
                CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                // Both MCC and MNC must equal the identifier's values; a matching country code
                // alone is not enough.
                return identityGsm != null && identityGsm.getMcc() == cellIdentifier.getMcc() && identityGsm.getMnc() == cellIdentifier.getMnc();
            } else if (info instanceof CellInfoWcdma) {
                CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                return identityWcdma != null && identityWcdma.getMcc() == cellIdentifier.getMcc() && identityWcdma.getMnc() == cellIdentifier.getMnc();
            } else if (info instanceof CellInfoLte) {
                CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                return identityLte != null && identityLte.getMcc() == cellIdentifier.getMcc() && identityLte.getMnc() == cellIdentifier.getMnc();
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public TelephonyHelper createForSubscription(int subscriptionId) {
        // Callers must handle null here. getSubscriberIdForSubOn24 checks the service itself
        // before calling this method.
        if (getTelephonyManager() == null) {
            return null;
        }
        // An id of -1 or below, or an SDK below N, returns this same helper rather than a bound
        // copy.
        if (subscriptionId > -1 && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
            // The copy keeps the id, so its getNetworkOperator2 routes through the
            // per-subscription path.
            return new TelephonyHelper(telephonyManager.createForSubscriptionId(subscriptionId), subscriptionId);
        } else {
            return this;
        }
    }

    @Override
    public int getSubscriptionId() {
        return subscriptionId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean isDataEnabled() {
        // The SDK test comes first, so isDataEnabled is never called below O.
        return ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O
                && getTelephonyManager() != null
                && telephonyManager.isDataEnabled();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public boolean hasCarrierPrivileges() {
        // The manager is fetched before the SDK test here, but that test still guards the
        // hasCarrierPrivileges call.
        return (getTelephonyManager() != null
                && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1
                && telephonyManager.hasCarrierPrivileges());
    }

    // Invokes the hidden "call" method of the TelephonyManager reflectively.
    @Override
    @SuppressWarnings("deprecation")
    public void call(String number) {
        // Runs only up to O and while the phone state can be read. From JELLY_BEAN_MR2 the
        // two-String signature is looked up, below that the one-String one. The lookup and the
        // invoke must use the same threshold, or the arguments will not match.
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState() && ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            Class[] paramTypes = {String.class};
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = String.class;
            }
            try {
                // Looks only at methods declared on the runtime class itself, using the parameter
                // types chosen above.
                Method call = telephonyManager.getClass().getDeclaredMethod("call", paramTypes);
                if (call != null) {
                    call.setAccessible(true);
                    if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // The app channel goes in as the first argument, before the number.
                        String channelID = TMCoreMediator.getAppChannel();
                        call.invoke(telephonyManager, channelID, number);
                    } else {
                        call.invoke(telephonyManager, number);
                    }
                }
            } catch (Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }
    }

    // Invokes the hidden "endCall" method of the TelephonyManager reflectively.
    @Override
    public void endCall() {
        // Same gates as call. Failures are reported and never thrown to the caller.
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().canReadPhoneState() && ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            try {
                Method call = telephonyManager.getClass().getDeclaredMethod("endCall");
                if (call != null) {
                    call.setAccessible(true);
                    call.invoke(telephonyManager);
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    @Override
    public ServiceStateHolder getServiceState() {
        // Returns a ServiceStateHolder built with no arguments when the permission, the service or
        // an SDK of O or later is missing.
        return (getTelephonyManager() != null
                && TMCoreMediator.getPermissionChecker().canReadPhoneState()
                && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) ?
                new ServiceStateHolder(getTelephonyManager().getServiceState()) : new ServiceStateHolder();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public TelephonyProvider getCellAtSlot(int slot) {
        // Uses the slot number directly as a subscription id, so on N and later slot 0 yields a
        // helper bound to subscription id 0.
        return createForSubscription(slot);
    }
}
