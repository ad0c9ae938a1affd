/*
 * Static queries for connectivity, telephony and system settings, each reading current state
 * through ServiceRegistry, TMCoreMediator or the settings providers at call time. Connection
 * checks inspect the active NetworkInfo, and canUseMobileData combines it with radio restriction,
 * screen, doze and roaming state. Operator lookups build NetworkOperatorInfo values, and
 * resolveOperator keeps the SIM operator persisted in AppPrefs in step with what the device
 * reports. Settings reads choose Settings.System, Secure or Global by API level, and RoamingState
 * maps the stored data-roaming integer to a state.
 */
package com.tm.netstate;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.ServiceState;

import com.tm.monitor.TMCoreMediator;
import com.tm.device.NetworkOperatorInfo;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.NetworkProvider;
import com.tm.system.api.TelephonyProvider;
import com.tm.system.api.WifiProvider;
import com.tm.util.ApnConfig;
import com.tm.util.NetworkFeatures;

import java.util.HashSet;
import java.util.List;

public class NetworkHelper {

    /**
     * Formats the DHCP gateway as dotted IPv4, taking the lowest byte first; for example
     * 0x0101A8C0 becomes 192.168.1.1. Returns an empty string when Wi-Fi or its DHCP info is
     * unavailable.
     */
    public static String getGatewayAddress() {
        WifiProvider wifiManager = ServiceRegistry.getWifi();
        StringBuilder sb = new StringBuilder();
        if (wifiManager != null) {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();

            if (dhcp != null) {
                int address = dhcp.gateway;

                sb.append(address & 0xFF).append(".");
                sb.append((address >> 8) & 0xFF).append(".");
                sb.append((address >> 16) & 0xFF).append(".");
                sb.append((address >> 24) & 0xFF);
            }
        }

        return sb.toString();
    }

    /**
     * True on a connected Wi-Fi network without radio restriction. Otherwise it needs a registered
     * subscription, no roaming, no restriction and doze off, so Wi-Fi under restriction gives
     * false. No active network, an unconnected one, or any exception also gives false.
     */
    public static boolean canUseMobileData() {
        try {
            NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
            boolean mRadioRestricted = TMCoreMediator.getWorker() != null && TMCoreMediator.getWorker().isRadioRestricted();
            // A screen that is on lifts the radio restriction.
            if (mRadioRestricted && TMCoreMediator.getInstance().getDisplayInfo().isScreenOn()) {
                mRadioRestricted = false;
            }
            boolean isDozeModeOn = NetworkFeatures.isDozeModeOn();
            if (info == null || !info.isConnected()) {
                return false;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI && !mRadioRestricted) {
                return true;
            }
            TelephonyProvider subscription = ServiceRegistry.getTelephony();
            if (subscription == null) {
                return false;
            }
            return !isRoamingIn(subscription) && !mRadioRestricted && !isDozeModeOn;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }
    }

    /**
     * Exceptions give false without being reported.
     */
    public static boolean isWifiConnected() {
        try {
            NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMobileConnected() {
        return isMobileNetwork(true);
    }

    /**
     * Any of the five mobile transport types counts as mobile; Wi-Fi, Ethernet, Bluetooth, WiMAX,
     * dummy and unlisted types do not. With onlyConnected, a network that is not connected also
     * counts as not mobile.
     */
    public static boolean isMobileNetwork(boolean onlyConnected) {
        try {
            NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
            if (info == null) {
                return false;
            }

            if (onlyConnected && !info.isConnected()) {
                return false;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return true;
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_DUMMY:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike isWifiConnected and isMobileNetwork, this reports failures before returning false.
     */
    public static boolean isConnected() {
        try {
            NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }
    }

    public static StringBuilder getLogBuilder() {
        return TMCoreMediator.getInstance().getDebugBuffer();
    }

    /**
     * Collects APN entries into a set, relying on ApnConfig's equals and hashCode to merge
     * duplicates. Below API 17 it reads the telephony carrier tables; on any level it adds the
     * active mobile network's extra info. The cursor's apn column goes to setProxy and its name
     * column goes to setApn.
     */
    public static HashSet<ApnConfig> getApnList(Context ctx) {
        HashSet<ApnConfig> sl = new HashSet<>();
        if (Build.VERSION.SDK_INT < 17) {
            // Pre-Android4
            Cursor c = ctx.getContentResolver()
                    .query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);
            // Current carriers get type 2; a null cursor skips the loop.
            while (c != null && c.moveToNext()) {
                ApnConfig apn = new ApnConfig();
                apn.setType(2);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String columnName = c.getColumnName(i);
                    if (columnName != null && columnName.equals("apn")) {
                        apn.setProxy(c.getString(i));
                    } else if (columnName != null && columnName.equals("name")) {
                        apn.setApn(c.getString(i));
                    }
                }
                sl.add(apn);
            }
            if (c != null) {
                c.close();
            }
            c = ctx.getContentResolver()
                    .query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
            while (c != null && c.moveToNext()) {
                ApnConfig apn = new ApnConfig();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String columnName = c.getColumnName(i);
                    if (columnName != null && columnName.equals("apn")) {
                        apn.setProxy(c.getString(i));
                    } else if (columnName != null && columnName.equals("name")) {
                        apn.setApn(c.getString(i));
                    }
                }
                // The preferred APN replaces an equal entry from the first pass and is re-added
                // with type 1; whether the remove matches depends on ApnConfig's equals, applied
                // before the type is set.
                sl.remove(apn);
                apn.setType(1);
                sl.add(apn);
            }
            if (c != null) {
                c.close();
            }
        }
        // Adds one type 3 entry whose proxy is the active mobile network's extra info and whose
        // apn is empty; nothing is added for Wi-Fi or for a mobile network without extra info.
        NetworkProvider connectivityManager = ServiceRegistry.getConnectivity();
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                && activeNetwork.getExtraInfo() != null) {
            ApnConfig apn = new ApnConfig();
            apn.setType(3);
            apn.setProxy(activeNetwork.getExtraInfo());
            apn.setApn("");
            sl.add(apn);
        }
        return sl;
    }

    /**
     * Reads from Settings.System below API 17 and from Settings.Global from API 17 on; returns -1
     * when the key is absent.
     */
    public static int getPreferredNetworkMode() {
        int result = -1;
        Context context = TMCoreMediator.getContext();
        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //noinspection deprecation
            result = Settings.System.getInt(context.getContentResolver(), "preferred_network_mode", -1);
        } else {
            result = Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode", -1);
        }
        return result;
    }

    /**
     * Below API 17 the roaming flag is read from Settings.Secure. The default -1 and any value
     * other than 0 or 1 both become UNKNOWN.
     */
    public static RoamingState getDataRoamingState() {
        RoamingState result = RoamingState.UNKNOWN;
        Context context = TMCoreMediator.getContext();
        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //noinspection deprecation
            result = RoamingState.fromValue(Settings.Secure
                    .getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, result.getValue()));
        } else {
            result = RoamingState.fromValue(Settings.Global
                    .getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, result.getValue()));
        }
        return result;
    }

    /**
     * Same lookup as getPreferredNetworkMode for the airplane-mode key: 1 means on, 0 off and -1
     * unset.
     */
    public static int getAirplaneMode() {
        int result = -1;
        Context context = TMCoreMediator.getContext();
        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //noinspection deprecation
            result = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", -1);
        } else {
            result = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", -1);
        }
        return result;
    }

    public static NetworkOperatorInfo getSimOperator() {
        TelephonyProvider sub = ServiceRegistry.getTelephony();
        return resolveOperator(sub);
    }

    /**
     * Takes the SIM operator from the subscription and, when NetworkOperatorInfo's own validity
     * check rejects it, from the last service state. The result replaces the copy stored in
     * AppPrefs whenever the two differ, even if it is also invalid, so the return is always the
     * freshly resolved value or an equal stored one.
     */
    public static NetworkOperatorInfo resolveOperator(TelephonyProvider subscription) {
        NetworkOperatorInfo storedInfo = AppPrefs.getSimOperatorInfo();
        NetworkOperatorInfo providedInfo = simOperatorFrom(subscription);

        if (!providedInfo.isValid()) {
            providedInfo = serviceStateOperator();
        }

        if (!storedInfo.equals(providedInfo)) {
            storedInfo = providedInfo;
            AppPrefs.setSimOperatorInfo(storedInfo);
        }

        return storedInfo;
    }

    /**
     * A null subscription yields an empty SIM-typed info.
     */
    @NonNull
    private static NetworkOperatorInfo simOperatorFrom(TelephonyProvider subscription) {
        NetworkOperatorInfo result = new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.SIM);
        if (subscription != null) {
            result.setOperator(subscription.getSimOperator()).setOperatorName(subscription.getSimOperatorName())
                    .setCountryCode(subscription.getSimCountryIso());
        }
        return result;
    }

    /**
     * Fallback that takes the numeric operator and long name from TMCoreMediator's ServiceState;
     * no country code is set, and a null state leaves the info empty.
     */
    @NonNull
    private static NetworkOperatorInfo serviceStateOperator() {
        NetworkOperatorInfo result = new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.SIM);
        ServiceState serviceState = TMCoreMediator.getInstance().getServiceState();

        if (serviceState != null) {
            result.setOperator(serviceState.getOperatorNumeric())
                    .setOperatorName(serviceState.getOperatorAlphaLong());
        }

        return result;
    }

    public static NetworkOperatorInfo getNetworkOperator() {
        TelephonyProvider sub = ServiceRegistry.getTelephony();
        return networkOperatorFrom(sub);
    }

    /**
     * Builds the network-side operator from getNetworkOperator2 and getNetworkName; empty when
     * subscription is null.
     */
    public static NetworkOperatorInfo networkOperatorFrom(TelephonyProvider subscription) {
        NetworkOperatorInfo result = new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.NETWORK);
        if (subscription != null) {
            result.setOperator(subscription.getNetworkOperator2())
                    .setOperatorName(subscription.getNetworkName());
        }
        return result;
    }

    /**
     * Returns the first cell marked as registered, in list order, or null below API 17, without
     * telephony or cell info, or when none is registered.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static CellInfo getRegisteredCellInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyProvider manager = ServiceRegistry.getTelephony();
            if (manager == null) {
                return null;
            }
            List<CellInfo> allCellInfo = manager.getAllCellInfo();
            if (allCellInfo == null) {
                return null;
            }

            for (CellInfo info : allCellInfo) {
                if (info.isRegistered()) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Null below API 23 or when there is no active network.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    public static NetworkCapabilities getActiveNetworkCapabilities() {
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.M) {
            return null;
        }

        NetworkProvider connectivityManager = ServiceRegistry.getConnectivity();
        Network activeNetwork = ServiceRegistry.getConnectivity().getActiveNetwork2();
        if (activeNetwork != null) {
            return connectivityManager.getNetworkCapabilities2(activeNetwork);
        } else {
            return null;
        }
    }

    public static boolean isRoaming() {
        return isRoamingIn(ServiceRegistry.getTelephony());
    }

    /**
     * The result comes from TMCoreMediator's roaming detector for the given subscription, which
     * may be null when called from isRoaming.
     */
    public static boolean isRoamingIn(TelephonyProvider manager) {
        return TMCoreMediator.getInstance().getRoamingDetector().isRoaming(manager);
    }

    /**
     * Returns whether mobile data is enabled rather than a network type: from API 26 1 or 0 from
     * isDataEnabled, earlier 1, 0 or -1 (unknown) from the connectivity provider.
     */
    public static int getDataNetworkType() {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
            return ServiceRegistry.getTelephony().isDataEnabled() ? 1 : 0;
        } else {
            return ServiceRegistry.getConnectivity().getMobileDataEnabled();
        }
    }

    /**
     * Stored roaming flag as a state: -1 unknown, 0 disabled, 1 enabled.
     */
    public enum RoamingState {
        UNKNOWN(-1),
        DISABLED(0),
        ENABLED(1);

        private final int value;

        RoamingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value outside -1..1 maps to UNKNOWN, so fromValue(getValue()) returns every constant
         * unchanged.
         */
        public static RoamingState fromValue(int value) {
            RoamingState result;

            switch (value) {
                case -1:
                    result = UNKNOWN;
                    break;
                case  0:
                    result = DISABLED;
                    break;
                case 1:
                    result = ENABLED;
                    break;
                default:
                    result = UNKNOWN;
            }

            return result;
        }
    }
}
