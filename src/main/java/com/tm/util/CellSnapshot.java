/*
 * Captures the serving cell state (operator, cell, radio type and roaming flag), optionally with a
 * timestamp and a signal reading, and renders it as log text. equals and hashCode cover only cell,
 * operator, radio type and roaming, so snapshots differing only in time or signal count as equal.
 * Static helpers build a semicolon-separated key from a platform CellLocation and read the current
 * radio snapshot to build that key for the present cell.
 */
package com.tm.util;

import android.support.annotation.NonNull;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.CellState;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.platform.ServiceRegistry;
import com.tm.signal.SignalStrength2;

public class CellSnapshot {

	public CellSnapshot() { }

	/**
	 * A cell event of a call: when it was seen, the cell and the signal at that time.
	 */
	private long timestamp;
	private SignalStrength2 signal;

	/**
	 * update sets roaming too. The assignment after it covers a null cell, in which case the
	 * default empty CellState and operator "0" remain.
	 */
	public CellSnapshot(long timestamp, boolean roaming, CellState cell, SignalStrength2 signal) {
		if (cell != null) {
			update(cell, roaming);
		}
		this.roaming = roaming;
		this.timestamp = timestamp;
		this.signal = signal;
	}

	/**
	 * Writes CE{t{time}c{operator|cell|type|roaming}[rosig{...}]}.
	 */
	public void appendTo(StringBuilder sb) {
		sb.append("CE{t{").append(DateUtils.formatTimeWithOffset(timestamp)).append("}");
		// this renders through toString as operator|cell|type|roaming; the signal block is added
		// only when a signal was supplied.
		sb.append("c{").append(this).append("}");
		if (signal != null) {
			sb.append(signal.toLogString());
		}
		sb.append("}");
	}
	
	private CellState cell = new CellState();
	private String operatorName = "0";
	public int connectionType = 0;
	public boolean roaming = false;
	
	
	@Override
	public boolean equals  (Object o) {
		if (o instanceof CellSnapshot) {
			CellSnapshot cs = (CellSnapshot)o;
			return 
					cell.equals(cs.cell) &&
					operatorName.equals(cs.operatorName) &&
					connectionType == cs.connectionType &&
					roaming == cs.roaming;
		}
		
		return false;
	}
	
	public void update(@NonNull CellState cell, boolean roamingValue) {
		
		this.cell = cell;
		// The operator name is read from the cell, so the cell must carry an operator object.
		this.operatorName = cell.getOperator().getOperator();
		this.connectionType = cell.getRadioType();
		this.roaming = roamingValue;
	}
	
	public void copyFrom (CellSnapshot cs) {
		// References are copied, so both snapshots share one CellState instance; timestamp and
		// signal are not copied.
		this.cell = cs.cell;
		this.operatorName = cs.operatorName;
		this.connectionType = cs.connectionType;
		this.roaming = cs.roaming;
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(operatorName).append("|");
		b.append(cell);
		b.append("|").append(connectionType);
		b.append("|").append(roaming ? "1" : "0");
		return b.toString();
	}
	
	public static String buildCellKey(CellLocation cell, String operator, int rat) {
		StringBuilder b = new StringBuilder();
		b.append(operator);
		b.append(";");
		
		// Key layouts are operator;lac;cid;[r]rat for GSM, operator;sid;nid;bsid;[r]rat for CDMA,
		// and operator;;;[r]rat for a null or other location. For example, operator 26201, lac
		// 100, cid 5, roaming and rat 3 gives 26201;100;5;r3. The roaming mark comes from
		// NetworkHelper at call time, not from any snapshot field.
		if (cell != null && cell instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cell;
			b.append(gsm.getLac()).append(";")
			.append(gsm.getCid()).append(";");
		} else if (cell != null && cell instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) cell;
			b.append(cdma.getSystemId()).append(";")
			.append(cdma.getNetworkId()).append(";")
			.append(cdma.getBaseStationId()).append(";");
		} else {
			b.append(";;");
		}

		// roaming is marked with an "r" before the radio type
		if (NetworkHelper.isRoaming()) {
			b.append("r");
		}
		b.append(rat);
		
		return b.toString();
	}
	
	public static String currentKey() {
		// An empty string is returned when no radio snapshot is available.
		CellState cellState = TMCoreMediator.getRadioSnapshot(ServiceRegistry.getTelephony());
		if (cellState != null) {
			return buildCellKey(
					cellState.getLocation(),
					cellState.getOperator().getOperator(),
					cellState.getRadioType()
					);
		}
		return "";
	}

	@Override
	public int hashCode() {
		int hash = 23;
		hash = 31 * hash + operatorName.hashCode();
		hash = 31 * hash + (cell == null ? 0 : cell.hashCode());
		hash = 31 * hash + connectionType;
		hash = 32 * hash + (roaming ? 1 : 0);
		
		return hash;
	}
	
}
