/*
 * Package-internal callback that receives a CellState on each cell location update.
 */
package com.tm.listener;

import com.tm.cell.CellState;

interface CellLocationListener {

	void onSignalStrengthChanged3(CellState cellState);
}
