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

    int getPhoneType();

    String getSimOperator();

    /**
     * Boxed and nullable, so unboxing without a null check throws NullPointerException.
     */
    @Nullable Boolean isRoaming();

    @NonNull CellState getServiceState2();

    void listen(PhoneStateListener listener, int state);

    String getDeviceId();

    String getSubscriberId();

    int getSignalStrength();

    int getCellId();

    String getLac();

    String getImei();

    String getSimSerial();

    String getNetworkName();

    int getDataState();

    List<CellInfo> getAllCellInfo();

    int getCallState();

    String getSimState();

    boolean hasCarrierInfo();

    List<NeighboringCellInfo> getNeighboringCells();

    String getCellTypeName(int netType);

    String getCellTypeLabel();

    String getCellTypeCode(int netType);

    /**
     * NonNull: an empty list rather than null when no cell info is available.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull List<CellInfo> getAllCellInfoList();

    boolean isDataRoaming();

    /**
     * Returns another TelephonyProvider for the given slot index, or null; TargetApi only silences
     * lint.
     */
    @Nullable @TargetApi(Build.VERSION_CODES.N)
    TelephonyProvider getCellAtSlot(int slotIndex);

    int getSignalLevel();

    @TargetApi(26)
    boolean isVoiceCapable();


    @TargetApi(22)
    boolean isDataEnabled();

    void setSimOperator(String networkOperator);

    void refreshState();

    /**
     * NonNull: implementations must return a holder even with nothing to report.
     */
    @NonNull ServiceStateHolder getCellLocation2();
}
