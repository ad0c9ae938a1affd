/*
 * Receives the cell location, the signal strength and combined cell records that CellInfoMonitor
 * builds.
 */
package com.tm.listener;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.signal.SignalStrength2;

public interface CellInfoListener {

	void onCellLocationChanged(CellState cellState);

	void onSignalStrengthChanged(SignalStrength2 signal);

	void onCellInfoChanged(CellRecord current);
}
