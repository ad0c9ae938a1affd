/*
 * Abstraction over telephony state: operator and SIM details, network and data state, cell
 * information, device and subscriber ids, calls and service state. Some queries have overloads
 * that take a subscription id.
 */
package com.tm.system.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellState;
import com.tm.stats.ServiceStateHolder;

import java.util.List;

public interface TelephonyProvider {

    String getNetworkOperator2();

    int getNetworkType();

    int getDataState();

    String getSimOperator();

    /**
     * Boxed Boolean, so callers must handle null as well as true and false.
     */
    @Nullable Boolean isRoaming();

    @NonNull CellState getCellLocation();

    void listen(PhoneStateListener listener, int state);

    String getDeviceId();

    String getSubscriberId();

    int getDataActivity();

    int getSimState();

    String getSimCountryIso();

    String getSimOperatorName();

    String getNetworkCountryIso();

    String getNetworkName();

    int getCallState();

    List<CellInfo> getAllCellInfo();

    int getPhoneType();

    String getDeviceSoftwareVersion();

    boolean hasIccCard();

    List<NeighboringCellInfo> getNeighboringCells();

    String getDeviceId(int subscriptionId);

    String getMultiSimConfiguration();

    String getSubscriberId(int subscriptionId);

    /**
     * Unlike getAllCellInfo, this variant is declared non-null, so callers can iterate it
     * directly.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull List<CellInfo> getAllCellInfoList();

    boolean isDualSimActive();

    /**
     * Returns another provider bound to the given slot, or null; it is marked for API 24 and
     * later.
     */
    @Nullable @TargetApi(Build.VERSION_CODES.N)
    TelephonyProvider getCellAtSlot(int slotIndex);

    int getSubscriptionId();

    @TargetApi(26)
    boolean isDataEnabled();


    @TargetApi(22)
    boolean hasCarrierPrivileges();

    void call(String number);

    void endCall();

    @NonNull ServiceStateHolder getServiceState();
}
