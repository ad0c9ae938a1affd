package com.tm.telemetry;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.signal.SignalStrength2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest record of each registered cell, one per network operator, as the hub's cell
 * info monitor reports them. With two SIMs on different operators it holds both cells, so callers
 * can pick the one serving data, voice or SMS without querying the platform again.
 */
public class CellInfoCollector implements CellInfoListener {

	private final Map<String, CellRecord> cells = new LinkedHashMap<>();

	/**
	 * Registers with the hub, so TMCoreMediator.getInstance() must already be set.
	 */
	public CellInfoCollector() {
		TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
	}

	@Override
	public void onCellLocationChanged(CellState cellState) {
	}

	@Override
	public void onSignalStrengthChanged(SignalStrength2 signal) {
	}

	/**
	 * A newer record of the same operator replaces the stored one.
	 */
	@Override
	public synchronized void onCellInfoChanged(CellRecord current) {
		cells.put(current.getCellState().getOperator().getOperator(), current);
	}

	/**
	 * A copy, in the order the operators were first seen.
	 */
	public synchronized List<CellRecord> getCells() {
		return new ArrayList<>(cells.values());
	}

	/**
	 * The stored records whose cell supports the given service; empty if there is none.
	 */
	public synchronized List<CellRecord> getCellsOfType(CellRecord.ServiceType serviceType) {
		List<CellRecord> result = new ArrayList<>();
		for (CellRecord record : cells.values()) {
			if (record.getCellState().supportsService(serviceType)) {
				result.add(record);
			}
		}
		return result;
	}
}
