/*
 * Turns telephony events into CellRecords and fans them out to CellInfoListeners. It receives
 * signal-strength and cell-location events through the ListenerHub, and on dual-SIM devices it
 * also subscribes to raw cell-info callbacks. On dual SIM, each signal or location event triggers
 * a fresh poll of all cells, tagged with that event's source. On single SIM, one record is built
 * directly from the event. notifyCellInfoChanged then chooses each listener's callbacks from the
 * record's source.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.signal.SignalStrength2;
import com.tm.signal.SignalStrengthTracker;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CellInfoMonitor extends PhoneStateObserver<CellInfoListener> implements SignalStrengthListener, CellLocationListener {

	private TelephonyProvider telephony = ServiceRegistry.getTelephony();
	/**
	 * On the single-SIM path this merges successive signal readings with the cell list, and its
	 * state persists from one event to the next.
	 */
	private SignalStrengthTracker cellInfoCollector = new SignalStrengthTracker();

	CellInfoMonitor() {
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onCellInfoChanged2(List<CellInfo> cellInfo) {
		super.onCellInfoChanged2(cellInfo);
		if (cellInfo == null) {
			return;
		}
		// Only cells the device is registered on are reported. For example, three cells of which
		// one is registered yield a single CELL_INFO record.
		List<CellInfo> registeredCellInfos = new ArrayList<>();
		for (CellInfo info : cellInfo) {
			if (info.isRegistered()) {
				registeredCellInfos.add(info);
			}
		}

		// A list with no registered cell produces no notification at all.
		if (registeredCellInfos.isEmpty()) {
			return;
		}

		addCellInfos(CellRecord.DataSource.CELL_INFO, registeredCellInfos);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void collectCellInfo(CellRecord.DataSource dataSource) {
		if (telephony == null) {
			return;
		}
		addCellInfos(dataSource, telephony.getAllCellInfoList());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void addCellInfos(CellRecord.DataSource dataSource, List<CellInfo> cellInfo) {
		// Starts as the current wall time. Below SDK 17, every record in the batch carries this
		// same value.
		long elapsed = SystemStats.getCurrentTimeMillis();
		for (CellInfo info : cellInfo) {
			if (ServiceRegistry.getSdkVersion() >= 17) {
				// From SDK 17, each record gets a value derived from its own CellInfo timestamp,
				// replacing the shared default.
				elapsed = DateUtils.getElapsedSince(info.getTimeStamp());
			}
			notifyCellInfoChanged(new CellRecord(elapsed, info, dataSource));
		}
	}

	@Override
	public void onSignalStrengthChanged3(SignalStrength2 signal) {
		if (telephony == null) {
			return;
		}
		if (telephony.isDualSimActive()) {
			collectCellInfo(CellRecord.DataSource.SIGNAL_STRENGTH);
		} else {
			// The collector takes the new signal first and then the current cell list, so
			// getCurrent below reflects both.
			cellInfoCollector.update(signal);
			cellInfoCollector.updateFromCellInfo(telephony.getAllCellInfoList());
			notifyCellInfoChanged(new CellRecord(
					SystemStats.getCurrentTimeMillis(),
					cellInfoCollector.getCurrent(),
					TMCoreMediator.getRadioSnapshot(telephony),
					CellRecord.DataSource.SIGNAL_STRENGTH));
		}
	}

	@Override
	public void onSignalStrengthChanged3(CellState cellState) {
		if (telephony == null) {
			return;
		}
		if (telephony.isDualSimActive()) {
			collectCellInfo(CellRecord.DataSource.CELL_LOCATION);
		} else {
			// The record is tagged CELL_LOCATION with an empty SignalStrength2, so listeners get
			// it through onCellLocationChanged and onCellInfoChanged only.
			notifyCellInfoChanged(new CellRecord(
					SystemStats.getCurrentTimeMillis(),
					new SignalStrength2(),
					cellState,
					CellRecord.DataSource.CELL_LOCATION));
		}
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	void onActivate() {
		Logger.logInfo(tag, "Register ROCellInfoChangedListener");
		// Without telephony nothing is subscribed: neither the cell-info flag nor the hub
		// listeners.
		if (telephony == null) {
			return;
		}
		if (telephony.isDualSimActive()) {
			// Raw cell-info callbacks are used only on dual SIM. Single SIM relies on the hub
			// events added below.
			registerSubscription(PhoneStateListener.LISTEN_CELL_INFO);
		}
		TMCoreMediator.getInstance().getListenerHub().addSignalStrengthListener(this);
		TMCoreMediator.getInstance().getListenerHub().addCellLocationListener(this);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROCellInfoChangedListener");
		// Teardown runs only from API 17 (JELLY_BEAN_MR1).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			unregisterSubscription(PhoneStateListener.LISTEN_CELL_INFO);
			TMCoreMediator.getInstance().getListenerHub().removeSignalStrengthListener(this);
			TMCoreMediator.getInstance().getListenerHub().removeCellLocationListener(this);
		}
	}

	@VisibleForTesting
	protected void notifyCellInfoChanged(CellRecord current) {
		// For each listener the order is signal strength, then cell location, then the full
		// record. Every record reaches onCellInfoChanged.
		for (CellInfoListener listener : getListeners()) {
			if (current.isFrom(CellRecord.DataSource.SIGNAL_STRENGTH)) {
				listener.onSignalStrengthChanged(current.getSignalStrength());
			}
			if (current.isFrom(CellRecord.DataSource.CELL_LOCATION)) {
				listener.onCellLocationChanged(current.getCellState());
			}
			listener.onCellInfoChanged(current);
		}
	}
}
