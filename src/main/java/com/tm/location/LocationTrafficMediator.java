/*
 * Charges device traffic to one of four places: home, work, spent out or roaming. The current
 * place is tracked from Wi-Fi state, the connected BSSID, the serving cell and the roaming flag.
 * Home and work are recognised by their stored BSSIDs, or, when Wi-Fi is not enabled, by serving
 * cells learned while connected to those BSSIDs. Each place change or update subtracts the
 * currentDaily baseline from fresh usage and books the difference to the outgoing place's
 * DailyTraffic. The collector cycle is isReady, then process, then release: isReady books pending
 * traffic, saves BSSIDs, names and cells to prefs, and snapshots the four DailyTraffic objects.
 */
package com.tm.location;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.listener.ListenerHub;
import com.tm.listener.WifiListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.signal.SignalStrength2;
import com.tm.system.api.WifiProvider;
import com.tm.telemetry.TrafficCounter;
import com.tm.traffic.trace.AppDataCollector;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

public class LocationTrafficMediator implements WifiListener, CellInfoListener, DataCollector {
	
	public enum PlaceType {
		SPENT_OUT, HOME, WORK, ROAMING
	}
	
	private PlaceType currentPlace = PlaceType.SPENT_OUT;
	private Calendar lastCalendar;
	private TrafficCounter currentDaily;
	private final Calendar now = new GregorianCalendar(); 
	
	private String homeBssid;
	private String homeName;
	private ArrayList<CellState> homeCells;
	private String workBssid;
	private String workName;
	private ArrayList<CellState> workCells;
	private int lastWifiState;
	private CellState cellLocation;
	
	private final DailyTraffic homeTraffic;
	private final DailyTraffic workTraffic;
	private final DailyTraffic spentOutTraffic;
	private final DailyTraffic roamingTraffic;
	
	private final AppDataCollector trafficSource;
	private final WifiProvider wifiManager = ServiceRegistry.getWifi();
	
	public LocationTrafficMediator(AppDataCollector trafficSource) {
		homeCells = new ArrayList<CellState>(5);
		workCells = new ArrayList<CellState>(5);
		this.trafficSource = trafficSource;
		homeTraffic = new DailyTraffic(PlaceType.HOME);
		workTraffic = new DailyTraffic(PlaceType.WORK);
		spentOutTraffic = new DailyTraffic(PlaceType.SPENT_OUT);
		roamingTraffic = new DailyTraffic(PlaceType.ROAMING);
		
		lastCalendar = new GregorianCalendar();
		lastCalendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
		// The first baseline is today's usage at construction time, so traffic from before this
		// point is never booked to any place.
		currentDaily = this.trafficSource.queryUsage(lastCalendar);
		
		ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		if (listenerHub != null) {
			listenerHub.addCellInfoListener(this);
			listenerHub.addWifiListener(this);	
		}
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo ni) {}
	
	@Override
	public void onScanResultsAvailable(List<ScanResult> results) {}
	
	@Override
	public void onRssiChanged(int rssi) {}
	
	public void onWifiStateChanged(int state) {
		try {
			Logger.logInfo("RO.LocationTraffic", "Wifi state changed: "+ state);
			PlaceType newPlace = resolvePlace(state);
			setPlace(newPlace);
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}
	
	private void onCellChanged(CellState location) {
		try {					
			if (location == null)
				location = TMCoreMediator.getRadioSnapshot(ServiceRegistry.getTelephony());

			Logger.logInfo("RO.LocationTraffic", "Cell location changed ");
			
			if (NetworkHelper.isRoaming()) {
				setPlace(PlaceType.ROAMING);
			} else {
				// Setting SPENT_OUT first clears a sticky ROAMING, which resolvePlace would
				// otherwise keep returning. Going from HOME to HOME this way books traffic twice:
				// the slice up to now to HOME, then a usually tiny slice to SPENT_OUT.
				setPlace(PlaceType.SPENT_OUT);
				cellLocation = location;
				PlaceType newPlace = resolvePlace(lastWifiState);
				setPlace(newPlace);
			}	
		} catch (final Exception ex) {
			TMCoreMediator.reportError(ex);
		}
	}

	@Override
	public void onCellLocationChanged(CellState location) {
		// Only cells that support the data service can move the place.
		if(location.supportsService(CellRecord.ServiceType.DATA)) onCellChanged(location);
	}

	@Override
	public void onSignalStrengthChanged(SignalStrength2 signal) {}
	
	@Override
	public void onCellInfoChanged(CellRecord cell) {}
	
	private PlaceType resolvePlace(int wifiState) {
		PlaceType newPlace = PlaceType.SPENT_OUT;
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		String bssid = wInfo != null ? wInfo.getBSSID() : null;
		// Once roaming, only onCellChanged leaves this state, because it sets SPENT_OUT before
		// resolving; lastWifiState is not updated on this path.
		if (currentPlace == PlaceType.ROAMING) {
			return PlaceType.ROAMING;
		}
		
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			if (bssid != null) {
				if (bssid.equals(homeBssid))
					newPlace = PlaceType.HOME;
				else if (bssid.equals(workBssid))
					newPlace = PlaceType.WORK;

				// Learns the serving cell for a matched home or work network. rememberCell ignores
				// SPENT_OUT, so cells under an unknown BSSID are not stored. Enabled Wi-Fi with a
				// null BSSID resolves to SPENT_OUT.
				if (cellLocation != null)
					rememberCell(cellLocation, newPlace);
			}

			break;
		default:
			// With Wi-Fi not enabled, the place comes only from cells learned earlier; the home
			// list is checked before the work list.
			if (cellLocation == null)
				cellLocation = TMCoreMediator.getRadioSnapshot(ServiceRegistry.getTelephony());
			if (containsCell(homeCells, cellLocation)) {
				newPlace = PlaceType.HOME;
			} else if (containsCell(workCells, cellLocation)) {
				newPlace = PlaceType.WORK;
			} else {
				newPlace = PlaceType.SPENT_OUT;
			}
		}
		// Saved so that a later cell change can re-resolve using the last known Wi-Fi state.
		lastWifiState = wifiState;
		return newPlace;
	}
	
	public void resetHome() {
		homeTraffic.clearDaily();
		homeBssid = null;
		homeName = null;
		homeCells.clear();
		// Re-resolves at once so the current place no longer points to the cleared home.
		onCellChanged(cellLocation);
	}
	
	public void resetWork() {
		workTraffic.clearDaily();
		workBssid = null;
		workName = null;
		workCells.clear();
		onCellChanged(cellLocation);
	}
	
	public void resetSpentOut() {
		spentOutTraffic.clearDaily();
	}
	
	public void resetRoaming() {
		roamingTraffic.clearDaily();
	}
	
	/**
	 * Adds the cell only if no equal cell is already in that place's list.
	 */
	private void rememberCell(CellState cellLocation, PlaceType where) {
		if (where == PlaceType.HOME) {
			boolean contains = false;
			for (CellState cell : homeCells) {
				if (cell.equals(cellLocation)) {
					contains = true;
					break;
				}
			}

			if (!contains) {
				homeCells.add(cellLocation);
			}
		} else if (where == PlaceType.WORK) {
			boolean contains = false;
			for (CellState cell : workCells) {
				if (cell.equals(cellLocation)) {
					contains = true;
					break;
				}
			}

			if (!contains) {
				workCells.add(cellLocation);
			}
		}
	}

	public PlaceType getPlace() {
		return currentPlace;
	}

	void setPlace(PlaceType newPlace) {
		if (newPlace != currentPlace) {
			// Books traffic before switching, so usage since the last update goes to the place
			// being left. Setting the same place books nothing here.
			updateTraffic();
		}
		currentPlace = newPlace;
	}
	
	private boolean containsCell(ArrayList<CellState> cells, CellState test) {
		if (cells == null || test == null)
			return false;
		
		for (CellState cell : cells) {
			if (test.equals(cell)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The trace store's traffic was updated: it is booked to the current place.
	 */
	public void update() {
		updateTraffic();
	}

	public void updateTraffic() {
		long utcNow = SystemStats.getCurrentTimeMillis();
		now.setTimeInMillis(utcNow);
		
		TrafficCounter delta = null;
		
		// On a day change, the remainder of the previous day (its usage minus the baseline) is
		// booked to that day. The new day's usage so far is then booked in full to today and
		// becomes the baseline. The comparison uses only the day number.
		if (lastCalendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			// don't lose traffic on rollover day
			delta = trafficSource.queryUsage(lastCalendar);
			mergeTraffic(currentDaily, delta);
			addTraffic(lastCalendar.getTimeInMillis(), delta);
			// set current marker to the new day since day changed
			TrafficCounter newDaily = this.trafficSource.queryUsage(now);
			addTraffic(now.getTimeInMillis(), newDaily);
			currentDaily = newDaily; // keep marker
		} else { // same day
			// Example: baseline rx 1000 and today's query rx 1500 book 500 and move the baseline
			// to 1500.
			delta = trafficSource.queryUsage(now);
			mergeTraffic(currentDaily, delta);
			addTraffic(now.getTimeInMillis(), delta);
		}
					
		lastCalendar.setTimeInMillis(utcNow);
	}

	private void addTraffic(long timestamp, TrafficCounter delta) {
		switch (currentPlace) {
		case HOME:
			homeTraffic.addTraffic(timestamp, delta);
			break;
		case WORK:
			workTraffic.addTraffic(timestamp, delta);
			break;
		case SPENT_OUT:
			spentOutTraffic.addTraffic(timestamp, delta);
			break;
		case ROAMING:
			roamingTraffic.addTraffic(timestamp, delta);
		}
	}

	/**
	 * Turns newFigure into a delta in place and moves the baseline to newFigure's raw values. A
	 * field that dropped below the baseline, as after a counter reset, gives 0 for that field. For
	 * that field, the baseline then falls to the lower value.
	 */
	private static void mergeTraffic(TrafficCounter currentBaseline,
			TrafficCounter newFigure) {
		// take current values to deduct/save for next round
		long currentRx = newFigure.rxPrimary;
		long currentRxWiFi = newFigure.rxSecondary;
		long currentTx = newFigure.txPrimary;
		long currentTxWiFi = newFigure.txSecondary;
		newFigure.rxPrimary = (newFigure.rxPrimary > currentBaseline.rxPrimary) ? newFigure.rxPrimary
				- currentBaseline.rxPrimary
				: 0;
		newFigure.rxSecondary = (newFigure.rxSecondary > currentBaseline.rxSecondary) ? newFigure.rxSecondary
				- currentBaseline.rxSecondary
				: 0;
		newFigure.txPrimary = (newFigure.txPrimary > currentBaseline.txPrimary) ? newFigure.txPrimary
				- currentBaseline.txPrimary
				: 0;
		newFigure.txSecondary = (newFigure.txSecondary > currentBaseline.txSecondary) ? newFigure.txSecondary
				- currentBaseline.txSecondary
				: 0;
		currentBaseline.rxPrimary = currentRx;
		currentBaseline.rxSecondary = currentRxWiFi;
		currentBaseline.txPrimary = currentTx;
		currentBaseline.txSecondary = currentTxWiFi;
	}

	public TreeMap<Long, TrafficCounter> getTrafficMap(PlaceType type, long fromUTC, long uptoUTC) {
		TreeMap<Long, TrafficCounter> result = new TreeMap<Long, TrafficCounter>();
		DailyTraffic source = null;
		switch (type) {
		case HOME:
			source = homeTraffic;
			break;
		case WORK:
			source = workTraffic;
			break;
		case SPENT_OUT:
			source = spentOutTraffic;
			break;
		case ROAMING:
			source = roamingTraffic;
		}
		
		// A type that matches no case leaves result as an empty map.
		if (source != null) {
			result = source.getTrafficRange(fromUTC, uptoUTC);
		}
		
		return result;
	}
	
	@Override
	public void process(@NonNull DataHelper dataSource) throws Exception {
		spentOutTraffic.process(dataSource);
		workTraffic.process(dataSource);
		homeTraffic.process(dataSource);
		roamingTraffic.process(dataSource);
	}

	@Override
	public boolean isReady() {
		// Books pending usage first so the snapshots below include it.
		updateTraffic();
		
		// write cell and wifi location data
		PrefsEditor edit = new PrefsEditor();
		edit.putString(K_BSSID_HOME, homeBssid);
		edit.putString(K_NAME_HOME, homeName);
		// Cells are joined with a trailing "|", so two cells give "A|B|". restore splits on "|"
		// and skips empty pieces.
		StringBuffer cellLog = new StringBuffer();
		for (CellState cell : homeCells) {
			cellLog.append(cell.toString());
			cellLog.append("|");
		}
		edit.putString(K_SERVINGCELLS_HOME, cellLog.toString());
		edit.putString(K_BSSID_WORK, workBssid);
		edit.putString(K_NAME_WORK, workName);
		cellLog = new StringBuffer();
		for (CellState cell : workCells) {
			cellLog.append(cell.toString());
			cellLog.append("|");
		}
		edit.putString(K_SERVINGCELLS_WORK, cellLog.toString());
		edit.commit();
		
		// Each DailyTraffic prunes and copies its map here; process later stores those copies.
		spentOutTraffic.isReady();
		workTraffic.isReady();
		homeTraffic.isReady();
		roamingTraffic.isReady();
		return true;
	}

	@Override
	public void release() {
		spentOutTraffic.release();
		workTraffic.release();
		homeTraffic.release();
		roamingTraffic.release();
	}

	@Override
	public String getName() {
		return "RO.LocationTraffic";
	}
	
	private static final String K_BSSID_HOME = "loctraffic.bssid_home";
	private static final String K_NAME_HOME = "loctraffic.name_home";
	private static final String K_SERVINGCELLS_HOME = "loctraffic.servingcells_home";
	private static final String K_BSSID_WORK = "loctraffic.bssid_work";
	private static final String K_NAME_WORK = "loctraffic.name_work";
	private static final String K_SERVINGCELLS_WORK = "loctraffic.servingcells_work";
	
	public void restore(DataHelper dataSource) {
		homeBssid = AppPrefs.getString(K_BSSID_HOME, null);
		homeName = AppPrefs.getString(K_NAME_HOME, null);
		String cellsAsString = AppPrefs.getString(K_SERVINGCELLS_HOME, "");
		// Parsed cells are appended, not swapped in, so calling restore twice duplicates list
		// entries.
		if (cellsAsString != null && cellsAsString.length() > 0) {
			String[] split = cellsAsString.split("\\|");
			for (String cellStr : split)
				if (cellStr != null && cellStr.length() > 0) {
					CellState cellLocation = CellState.parse(cellStr);
					homeCells.add(cellLocation);
				}
		}
		Logger.logInfo("RO.LocationTraffic", "Restore_DB");
		workBssid = AppPrefs.getString(K_BSSID_WORK, null);
		Logger.logInfo("RO.LocationTraffic", "Restore_DB BSSID_WORK: "
				+ (workBssid == null ? "null" : workBssid));
		workName = AppPrefs.getString(K_NAME_WORK, null);
		cellsAsString = AppPrefs.getString(K_SERVINGCELLS_WORK, "");
		if (cellsAsString != null && cellsAsString.length() > 0) {
			String[] split = cellsAsString.split("\\|");
			for (String cellStr : split)
				if (cellStr != null && cellStr.length() > 0) {
					CellState cellLocation = CellState.parse(cellStr);
					workCells.add(cellLocation);
				}
		}
		
		// Loads directly into each DailyTraffic's live map. A failure is logged and the remaining
		// places are skipped.
		try {
			dataSource.loadTrafficByType(spentOutTraffic.getDailyMap(), PlaceType.SPENT_OUT);
			dataSource.loadTrafficByType(workTraffic.getDailyMap(), PlaceType.WORK);
			dataSource.loadTrafficByType(homeTraffic.getDailyMap(), PlaceType.HOME);
			dataSource.loadTrafficByType(roamingTraffic.getDailyMap(), PlaceType.ROAMING);
		} catch (Exception e) {
			Logger.reportExceptionDetailed(getName(), e, "store to database: LocTrafficMediator");
		}
	}
}
