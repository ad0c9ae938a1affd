package com.tm.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.cell.CellState;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.NetworkProvider;
import com.tm.netstate.SystemStats;
import com.tm.util.CellSnapshot;
import com.tm.util.Logger;

/**
 * Stores and manages signal strength histogram elements by cellKey and networkType
 *  
 */
public class SignalHistogramElement {
	private final String TAG = "RO.SignalStrengthHistogramElement";
	
	/**
	 * Stores the signalInfo to the current serving cell [dBm] 
	 */
	private SignalStrength2 signalInfo;
	
	/**
	 * Contains the start timestamp of aggregation
	 */
	private long startTime;
	
	/**
	 * Contains the end timestamp of aggregation
	 */
	private long endTime;
	
	/**
	 * Current key of the serving cell and network type.
	 */
	private String cellKey;
	
	/**
	 * If cellKey has been changed since last call: true, otherwise false
	 */
	private boolean cellChanged = false;
	
	/**
	 * Current connectivity type (-1 if there is none)
	 */
	private int networkType;
	
	/**
	 * Current network key, e.g. "mobile LTE" or "off"
	 */
	private String networkKey;
	
	/**
	 * Holds a reference to the provider for accessing network information
	 */
	private NetworkProvider networkInfoHolder;
	
	/**
	 * Constructor, sets cellKey and networkType
	 */
	SignalHistogramElement() {
		this(new SignalStrength2());
	}
	
	SignalHistogramElement(SignalStrength2 signalInfo) {
		this.signalInfo = signalInfo;
	
		// With no cell state, the key comes from the current snapshot.
		initialize(null);
	}
	
	/**
	 * A copy that keeps the cell key and network type the element has now: the key of that cell's
	 * histogram, while the element itself moves on to the next cell.
	 */
	SignalHistogramElement(SignalHistogramElement other) {
		signalInfo = other.signalInfo;
		startTime = other.startTime;
		endTime = other.endTime;
		cellKey = other.cellKey;
		networkType = other.networkType;
		networkKey = other.networkKey;
	}

	void onCellChanged(CellState cs) {
		initialize(cs);
	}
	
	/**
	 * Restarts the span: start and end are set to now, so the duration stays 0 until setEndTime.
	 * updateNetworkInfo reads signalInfo, which the constructor sets before this runs.
	 */
	private void initialize(CellState cs) {
		networkInfoHolder = ServiceRegistry.getConnectivity();

		// do network updates
		updateNetworkInfo();
		
		// do timespan updates
		startTime = SystemStats.getCurrentTimeMillis();
		endTime = startTime;
		
		cellKey = computeCellKey(cs);
	}
	
	public void setSignalInfo(SignalStrength2 signalInfo) {
		this.signalInfo = signalInfo;		
	}
	
	void setEndTime(long timestamp) {
		endTime = timestamp;
	}
	
	String getCellKey() {
		return cellKey;
	}
	
	boolean isCellChanged() {
		return cellChanged;
	}
	
	private String computeCellKey(CellState cellState) {
		// The flag reflects only this computation. The first one, with no previous key, never
		// counts as a change.
		cellChanged = false;
		String newCellKey = "";
		
		if (cellState == null) {
			newCellKey = CellSnapshot.currentKey();
		} else {
			newCellKey = CellSnapshot.buildCellKey(cellState.getLocation(), cellState.getOperator().getOperator(), cellState.getRadioType());
		}
		
		Logger.logInfo(TAG, "updateCellNwTypeHash: " + newCellKey);
		
		if (cellKey != null && !newCellKey.equals(cellKey)) {
			cellChanged = true;
		}
		
		return newCellKey;
	}
	
	public SignalStrength2 getSignalInfo() {
		return signalInfo;
	}
	
	long getStartTime() {
		return startTime;
	}
	
	long getEndTime() {
		return endTime;
	}
	
	/**
	 * Rounded to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
	 */
	public int getDurationSeconds() {
		double duration = endTime - startTime;
		return (int) Math.round(duration / 1000d);
	}
	
	public int getNetworkType() {
		return networkType;
	}
	
	String getNetworkKey() {
		return networkKey;
	}
	
	private void updateNetworkInfo() {
		networkType = -1;
		networkKey = "off";
		
		if (networkInfoHolder == null) {
			return;
		}
		
		final NetworkInfo nwInfo = networkInfoHolder.getActiveNetworkInfo();
		
		if (nwInfo != null) {
			int type = nwInfo.getType();
			
			if (type == ConnectivityManager.TYPE_MOBILE) {
				networkType = ConnectivityManager.TYPE_MOBILE;
				networkKey = "mobile";
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				networkType = ConnectivityManager.TYPE_WIFI;
				networkKey = "wifi";
			}
			
			String subTypeName = nwInfo.getSubtypeName();
			subTypeName = subTypeName.trim().toUpperCase();
			
			boolean isLTE = subTypeName.equals("LTE");
			
			// Any subtype except LTE is labelled GSM. When the type is neither mobile nor wifi,
			// the key keeps "off" plus this suffix, e.g. "off GSM", for which the strength trace
			// has no weight.
			networkKey += (isLTE ? " LTE" : " GSM");
		}
		
		// An unknown signal forces plain "off" on any network.
		if (signalInfo != null && signalInfo.isUnknown()) {
			networkKey = "off";
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		
		SignalHistogramElement otherHistElement = (SignalHistogramElement) other;
		// Both cell keys must be non-empty. An element with an empty key equals only itself, so it
		// gets its own histogram.
		if (cellKey != null && !cellKey.isEmpty() && otherHistElement.cellKey != null && !otherHistElement.cellKey.isEmpty()) {
			return (cellKey.equals(otherHistElement.cellKey) && networkType == otherHistElement.networkType);
		} else {
			return false;
		}		
	}
	
	@Override
	public int hashCode() {
	   return ((cellKey != null ? cellKey.hashCode() : 0) + networkType);
	}	
}
