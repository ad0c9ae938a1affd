/*
 * Decides which of voice, data and SMS a given network operator serves on this device. Without a
 * NetworkMonitor, or without dual-SIM support, all three are returned. Otherwise, from API 24 the
 * operator's PLMN is compared with the per-role telephony providers. On older levels its MCC and
 * MNC are matched against the monitor's subscription list.
 */
package com.tm.f.sim;

import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.device.NetworkOperatorInfo;
import com.tm.cell.CellRecord.ServiceType;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;

import java.util.HashSet;

public class ServiceTypeResolver {
    @NonNull
    public static HashSet<ServiceType> getServiceTypes(NetworkOperatorInfo networkOperatorInfo) {
        HashSet<ServiceType> serviceTypes = new HashSet<>();
        NetworkMonitor manager = TMCoreMediator.getInstance().getNetworkMonitor();
        if (manager == null || !manager.isDualSimSupported()) {
            serviceTypes.add(ServiceType.VOICE);
            serviceTypes.add(ServiceType.DATA);
            serviceTypes.add(ServiceType.SMS);
        } else if (ServiceRegistry.getSdkVersion() >= 24) {
            // From API 24, the per-role providers are used directly instead of the stored
            // subscription list.
            serviceTypes = getServiceTypesForCarrier(networkOperatorInfo.getPlmn());
        } else {
            serviceTypes = getServiceTypesBySubscription(networkOperatorInfo.getMcc(), networkOperatorInfo.getMnc());
        }
        return serviceTypes;
    }

    @NonNull
    private static HashSet<ServiceType> getServiceTypesForCarrier(String plmn) {
        // Each role is added when its provider reports the same network operator. The set can come
        // back empty, and this path has no fallback.
        HashSet<ServiceType> serviceTypes = new HashSet<>();
        TelephonyProvider dataSub = ServiceRegistry.getDataSubscription();
        if (dataSub != null && plmn.equals(dataSub.getNetworkOperator2())) {
            serviceTypes.add(ServiceType.DATA);
        }
        TelephonyProvider voiceSub = ServiceRegistry.getVoiceSubscription();
        if (voiceSub != null && plmn.equals(voiceSub.getNetworkOperator2())) {
            serviceTypes.add(ServiceType.VOICE);
        }
        TelephonyProvider smsSub = ServiceRegistry.getSmsSubscription();
        if (smsSub != null && plmn.equals(smsSub.getNetworkOperator2())) {
            serviceTypes.add(ServiceType.SMS);
        }
        return serviceTypes;
    }

    @NonNull
    private static HashSet<ServiceType> getServiceTypesBySubscription(int mcc, int mnc) {
        NetworkMonitor manager = TMCoreMediator.getInstance().getNetworkMonitor();
        HashSet<ServiceType> serviceTypes = new HashSet<>();
        if (manager != null) {
            for (CellIdentifier subInfo : manager.getSubscriptions()) {
                if (subInfo.getMcc() == mcc && subInfo.getMnc() == mnc) {
                    if (subInfo.isData()) {
                        serviceTypes.add(ServiceType.DATA);
                    }
                    // Voice and SMS are also assigned to this operator when no subscription is the
                    // default for them at all.
                    if (subInfo.isVoice() || !manager.hasService(ServiceType.VOICE)) {
                        serviceTypes.add(ServiceType.VOICE);
                    }
                    if (subInfo.isSms() || !manager.hasService(ServiceType.SMS)) {
                        serviceTypes.add(ServiceType.SMS);
                    }
                    // A matching subscription with no roles yields NOT_IN_SERVICE. For example, if
                    // SIM A is default for nothing and SIM B is default for all three, A's MCC and
                    // MNC give {NOT_IN_SERVICE}.
                    if (serviceTypes.isEmpty()) {
                        serviceTypes.add(ServiceType.NOT_IN_SERVICE);
                    }
                }
            }
        }
        // When no subscription matches, the result falls back to all three roles.
        if (serviceTypes.isEmpty()) {
            serviceTypes.add(ServiceType.VOICE);
            serviceTypes.add(ServiceType.DATA);
            serviceTypes.add(ServiceType.SMS);
        }
        return serviceTypes;
    }
}
