/*
 * Subscribes to platform cell-location updates and converts each CellLocation into a CellState
 * enriched with the current network operator details. It passes that CellState to every
 * CellLocationListener through onSignalStrengthChanged3.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellState;
import com.tm.device.NetworkOperatorInfo;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.Logger;

public class CellLocationMonitor extends PhoneStateObserver<CellLocationListener> {

	private TelephonyProvider telephony = ServiceRegistry.getTelephony();

	CellLocationMonitor() {
	}

	@Override
	public void onCellLocationChanged2(CellLocation cellLoc) {
		// Operator code, name and country ISO are read from telephony at callback time. They
		// therefore describe the network when the event arrives, not when the monitor was created.
		final CellState cellState = CellState.fromLocation(cellLoc,
				new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.NETWORK)
						.setOperator(telephony.getNetworkOperator2())
						.setOperatorName(telephony.getNetworkName())
						.setCountryCode(telephony.getNetworkCountryIso()));
		notifyCellLocationChanged(cellState);
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROCellLocationChangedListener (native)");
		registerSubscription(PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROCellLocationChangedListener (native)");
		unregisterSubscription(PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	@VisibleForTesting
	protected void notifyCellLocationChanged(CellState cellState) {
		for (CellLocationListener listener : getListeners()) {
			// Each listener receives the same CellState instance.
			listener.onSignalStrengthChanged3(cellState);
		}
	}
}
