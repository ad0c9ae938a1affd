/*
 * Records network traffic per Android UID and in total, keeping a list of samples for each UID in
 * the traces table. Each update (updateUids, or updateTraceNoUids for restores and distribution)
 * goes through updateTraces. That method turns the cumulative system byte counters into deltas
 * against stored base counters, logs them to the total entry (UID 1), then to per-UID entries and,
 * below SDK 24, to the tethering entries. It also saves counters to preferences at most once a
 * minute. distributeTraffic matches per-UID samples to each untracked total sample and merges
 * neighbours; reset builds the view lists, appendJson builds the server report, and isReady,
 * process and release hand a copy to storage in that order. Every path that changes traces holds
 * the single reentrant lock.
 */
package com.tm.traffic.trace;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.tm.config.FeatureFlags;
import com.tm.listener.PackageListener;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.UidTrafficReader;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.device.ManualStats;
import com.tm.device.ManualStatsUtil;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.telemetry.TetheringTraffic;
import com.tm.telemetry.TrafficCounter;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;
import com.tm.util.Logger;
import com.tm.util.TrafficTypes;
import com.tm.wifi.WifiStatsSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public class DataTrace implements WifiStatsSource, PackageListener, AppDataCollector, DataCollector {

	/**
	 * Never changed inside this class; passed as the period to appendServerData and
	 * getSummaryUpToDay.
	 */
	private int				period	= 1;
	/**
	 * Set to the screen state at construction and later by setEnabled; handed to every updateEntry
	 * call.
	 */
	private boolean			detailed;

	/**
	 * Chosen once in the constructor from the device model; when true, readSnapshot takes counters
	 * from legacyStats instead of TrafficStats.
	 */
	private boolean			legacyCounters	= false;
	private ManualStats		legacyStats;

	private boolean			perAppEnabled;
	/**
	 * dbSuccess and dbLoadFailures are counted by restoreFromDatabase, the other two by setFlag;
	 * appendJson reports all four as DBstats and then zeroes them.
	 */
	private int				dbFailures, dbRestores, dbSuccess, dbLoadFailures;
	/**
	 * dbBackupTime is set in isReady; dbRestoreTime is set in restoreFromDatabase and also stamps
	 * the samples built by restoreCounters.
	 */
	private Date			dbBackupTime, dbRestoreTime;
	private long			dbRestoreDuration = 0;
	/**
	 * -1 means no value since the last report; appendJson writes these and then sets them back to
	 * -1.
	 */
	private int				dbBackupDuration = -1, dbBackupRetry = -1;
	/**
	 * Running byte sums added to the total entry since the last isReady (mobile and wifi
	 * separately), kept in the bck.dmr/dmt/dwr/dwt preferences so restoreCounters can rebuild
	 * them.
	 */
	private long			deltaMobileRx, deltaMobileTx, wifiRx, wifiTx, lastSaveTime;
	/**
	 * A single buffer reused by every readSnapshot call; it holds the most recent raw counter
	 * reading.
	 */
	private TrafficSnapshot	lastSnapshot;
	/**
	 * -1 means no base captured yet. Total bases count as set at zero or above, but mobile bases
	 * only above zero, so a zero mobile base makes the next update re-base instead of producing a
	 * delta.
	 */
	private long			baseTotalRx	= -1, baseMobileRx = -1;
	private long			baseTotalTx	= -1, baseMobileTx = -1;
	/**
	 * updateTraces does nothing when all four are false. The two Active flags gate per-UID logging
	 * for their network type, and the two TraceEnabled flags gate logging into the total entry.
	 */
	private boolean			mobileActive = true, wifiActive = true,
							mobileTraceEnabled = true, wifiTraceEnabled = true;
	/**
	 * Supplies tethering interface deltas below SDK 24 and the interface names for the tif field
	 * of the report.
	 */
	private TetheringTraffic	tifStats;
	/**
	 * Holds only the unreported per-UID totals from the latest updatePerUid round (UIDs above 12);
	 * saveCounters serializes it to bck.dapps.
	 */
	private final SparseArray<TrafficCounters>	appSnapshots;
	private int				registeredUidCount;

	/**
	 * Keyed by UID. The fixed entries from addDefaultEntries always sit below 12, and slots moved
	 * by registerRandomUid sit at 100000 and above.
	 */
	private final Hashtable<Integer, UidTraceEntries>	traces;
	@NonNull
	private Hashtable<Integer, UidTraceEntries>			savedTraces			= new Hashtable<>();

	/**
	 * Reentrant, so reset can run from registerRandomUid and distributeTraffic from appendJson
	 * while the lock is already held.
	 */
	private final ReentrantLock							lock				= new ReentrantLock();

	/**
	 * visibleEntries and visibleNames are parallel: reset appends to both at the same time, so the
	 * same index gives an entry and its display name.
	 */
	private List<AppTraffic>				visibleEntries;
	private List<String>					visibleNames;

	private enum ViewMode {
		Month, Day
	}

	/**
	 * values()[0] is Month, and nothing in this class changes it, so reset takes the
	 * getSummaryUpToDay branch.
	 */
	private ViewMode		viewMode = ViewMode.values()[0];

	/*
	 * Records the outcome of a database backup attempt.
	 */
	@Override
	public void setFlag(int flag, boolean isFailure)
	{
		// The flag is reported as dlDBbckT; a true isFailure counts into dbRestores and a false
		// one into dbFailures, both reported in DBstats.
		dbBackupRetry = flag;
		if (isFailure) {
			dbRestores++;
		}
		else {
			dbFailures++;
		}
	}

	/**
	 * Resets the delta and base counters, both in memory and in the preferences,
	 * and recreates the default entries.
	 */
	@Override
	public void resetCounters()
	{
		lock.lock();
		try {
			wifiRx = 0;
			wifiTx = 0;
			deltaMobileRx = 0;
			deltaMobileTx = 0;
			// Only the mobile bases are cleared in memory, so the next updateTraces re-bases
			// mobile counters while the total bases keep their values.
			baseMobileRx = -1;
			baseMobileTx = -1;
			try {
				final PrefsEditor prefs = new PrefsEditor();
				// Writing -1 bases makes a later restoreCounters skip the counter-based deltas,
				// and the zeroed deltas leave it nothing to fall back on.
				prefs.putLong("bck.mr", -1L);
				prefs.putLong("bck.mt", -1L);
				prefs.putLong("bck.tr", -1L);
				prefs.putLong("bck.tt", -1L);
				prefs.putLong("bck.dmr", 0L);
				prefs.putLong("bck.dmt", 0L);
				prefs.putLong("bck.dwr", 0L);
				prefs.putLong("bck.dwt", 0L);
				prefs.commit();
			}
			catch (Exception e) {
				TMCoreMediator.reportError(e);
			}
			// Clears every entry, per-app ones included, so only the seven fixed entries remain.
			addDefaultEntries();
			flushStats();
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * One reading of the four cumulative byte counters: total and mobile, each split into receive
	 * and transmit.
	 */
	private static class TrafficSnapshot {
		long	totalRx, totalTx;
		long	mobileRx, mobileTx;

		TrafficSnapshot()
		{
			reset();
		}

		void reset()
		{
			totalRx = totalTx = 0;
			mobileRx = mobileTx = 0;
		}
	}

	private void readSnapshot(TrafficSnapshot snapshot)
	{
		// Clearing first leaves any field the chosen source does not fill at zero.
		snapshot.reset();
		if (!legacyCounters) { // normal counter
			snapshot.totalRx = TrafficStats.getTotalRxBytes();
			snapshot.mobileRx = TrafficStats.getMobileRxBytes();
			snapshot.totalTx = TrafficStats.getTotalTxBytes();
			snapshot.mobileTx = TrafficStats.getMobileTxBytes();
		}
		else { // special handling Samsung GT-S5570 etc.
			// The interface counters must be read into legacyStats before its getters return fresh
			// values.
			ManualStatsUtil.readInterfaceCounters(legacyStats);
			snapshot.totalRx = legacyStats.getTotalRx();
			snapshot.mobileRx = legacyStats.getMobileRx();
			snapshot.totalTx = legacyStats.getTotalTx();
			snapshot.mobileTx = legacyStats.getMobileTx();
		}
	}

	public DataTrace() {
		// Build.MODEL is checked for null before the prefix tests; any other model uses
		// TrafficStats.
		if (Build.MODEL != null &&
				(Build.MODEL.startsWith("GT-S5570") ||
				Build.MODEL.startsWith("GT-S5660") ||
				Build.MODEL.startsWith("GT-S5670") ||
				Build.MODEL.startsWith("GT-S5830"))) {
			legacyCounters = true;
			legacyStats = new ManualStats();
		}
		else {
			legacyCounters = false;
		}
		lastSnapshot = new TrafficSnapshot();
		traces = new Hashtable<>(30);

		FeatureFlags features = TMCoreMediator.getFeatureFlags();
		// Without feature flags the four traffic flags stay true and perAppEnabled stays false, so
		// package removals are ignored.
		if (features != null) {
			mobileActive = features.isSmsLog();
			wifiActive = features.isAppsWifiData();
			mobileTraceEnabled = features.isTotalMobileData();
			wifiTraceEnabled = features.isTotalWifiData();
			perAppEnabled = features.isAppsCleanup();
		}

		// Must run before anything calls traces.get(1), which updateTraces and distributeTraffic
		// rely on.
		addDefaultEntries();

		detailed = TMCoreMediator.getInstance().getDisplayInfo().isScreenOn();
		appSnapshots = new SparseArray<>(10);
		tifStats = new TetheringTraffic();
		// Passes this object to the listener hub so onPackageRemoved is called; stop removes it
		// again.
		registerListener();
	}

	private void addDefaultEntries()
	{
		// Clearing first means every call rebuilds the table with only these fixed pseudo-UIDs,
		// which reset and distributeTraffic treat by number.
		traces.clear();
		UidTraceEntries entry = new UidTraceEntries(1, "Total Traffic");
		// A roaming flag makes reset skip an entry, so the fixed entries are created without it.
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(5, "Tethering Traffic (WiFi Hotspot)");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(7, "Tethering Traffic (USB)");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(10, "Tethering Traffic (BlueTooth)");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(11, "Tethering Traffic (Unknown)");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(1013, "Android Media Server");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);

		entry = new UidTraceEntries(1019, "Android DRM Server");
		entry.roaming = false;
		traces.put(entry.getUid(), entry);
	}

	/**
	 * Writes the collected trace data into the given StringBuilder.
	 */
	@Override
	public void appendJson(StringBuilder sb)
	{
		// With no builder nothing is computed, so no distribution runs and no counters are reset.
		if (sb == null)
			return;

		lock.lock();
		try {
			long dlDate3 = SystemStats.getElapsedRealtime();
			// Unassigned UIDs are removed and samples distributed before serializing, so the
			// report holds reconciled, scaled per-UID samples.
			removeUnassignedUids();
			distributeTraffic();
			PackageProvider provider = ServiceRegistry.getPackages();
			final StringBuilder tempsb = new StringBuilder();
			// Entries write into a temporary buffer, so the header is added only when at least one
			// entry produced data; otherwise sb is left as it was and the DB counters keep their
			// values.
			for (UidTraceEntries app : traces.values()) {
				app.appendServerData(tempsb, period, provider);
			}
			if (tempsb.length() > 0) {
				sb.append("AppData{v{3}");
				if (traces != null) {
					sb.append("UIDs{").append(traces.size()).append("}");
				}
				if (visibleEntries != null) {
					sb.append("UIDsVis{").append(visibleEntries.size()).append("}");
				}
				sb.append("UIDsReg{").append(registeredUidCount).append("}");
				sb.append("dtDBbck{").append(DateUtils.formatDate(dbBackupTime)).append("}");
				sb.append("dtDBrst{").append(DateUtils.formatDate(dbRestoreTime)).append("}");

				sb.append("dlDBbck{").append(dbBackupDuration).append("}");
				sb.append("dlDBbckT{").append(dbBackupRetry).append("}"); // #retries
				sb.append("dlDBrst{").append(dbRestoreDuration).append("}");

				sb.append("DBstats{").append(dbRestores).append("#").append(dbFailures).append("#").append(dbSuccess).append("#").append(dbLoadFailures)
						.append("}"); // dbRestores#dbFailures#dbSuccess#loadFailures

				// Counters are reset only after they have gone into a non-empty report.
				dbFailures = dbRestores = dbLoadFailures = dbSuccess = 0;
				dbBackupDuration = dbBackupRetry = -1;
				dbRestoreDuration = -1;
				sb.append(tempsb.toString());
				// dl is the elapsed milliseconds spent building the report, distribution included.
				sb.append("dl{").append(SystemStats.getElapsedRealtime() - dlDate3).append("}");
				if (tifStats != null) {
					sb.append("tif{").append(tifStats.getInterfaceNames()).append("}");
				}
				sb.append("}");
			}
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
			// Text already added before the failure stays in sb; the closing brace and exception
			// tag follow it.
			sb.append("}exception{").append(e.getMessage()).append("}");
			Logger.reportException("RO.DataTrace", e);
		}
		finally {
			lock.unlock();
		}
	}

	private void updateTraceNoUids(long time, boolean isMobile, int forceUpdate)
	{
		// With null UIDs, updateTraces proceeds only for a non-zero forceUpdate, and then it
		// updates every UID already in traces.
		updateTraces(null, time, isMobile, forceUpdate);
	}

	@Override
	public void updateUids(ArrayList<Integer> uids, long time, boolean isMobile)
	{
		lock.lock();
		try {
			// A null list leaves registeredUidCount unchanged, and with partial 0 updateTraces
			// then returns at once.
			if (uids != null) registeredUidCount = uids.size();
			updateTraces(uids, time, isMobile, 0);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Adds the traffic since the last update to the total traffic entry (UID 1),
	 * to the per-UID entries and, below SDK 24, to the tethering entries.
	 * 
	 * @param uids
	 *            the UIDs to update, may be null
	 * @param entryTime
	 *            the time for the traffic sample
	 * @param isMobile
	 *            true if mobile traffic
	 * @param partial
	 *            update mode; if non-zero all tracked UIDs are updated as well
	 */
	private void updateTraces(ArrayList<Integer> uids, long entryTime, boolean isMobile, int partial)
	{
		// Returning here also leaves the base counters unchanged, so the next enabled update takes
		// its delta from the older bases.
		if (!mobileActive && !wifiActive && !mobileTraceEnabled && !wifiTraceEnabled) {
			return;
		}

		if (uids == null && partial == 0) {
			return;
		}

		try {
			long deltaRx;
			long deltaTx;
			long deltaRxMobile = -1;
			long deltaTxMobile = -1;

			// -1 marks a delta as not computable; the checks below turn that into re-basing with a
			// zero delta.
			deltaRx = deltaTx = deltaRxMobile = deltaTxMobile = -1;
			readSnapshot(lastSnapshot); // fill in current counters
			if (baseTotalRx >= 0 && baseTotalTx >= 0) {
				deltaRx = lastSnapshot.totalRx - baseTotalRx;
				deltaTx = lastSnapshot.totalTx - baseTotalTx;
			}
			if (baseMobileRx > 0 && baseMobileTx > 0) {
				deltaRxMobile = lastSnapshot.mobileRx - baseMobileRx;
				deltaTxMobile = lastSnapshot.mobileTx - baseMobileTx;
			}

			// Mobile deltas above 110% of the total are discarded. Example: total rx delta 1000
			// and mobile rx delta 1200 exceed 1100, so both mobile deltas become -1. When the
			// total bases were unset, deltaRx is -1 and deltaRx * 1.1 is -1.1, so any mobile delta
			// is discarded too.
			if (deltaRxMobile > deltaRx * 1.1 || deltaTxMobile > deltaTx * 1.1)
			{
				deltaRxMobile = deltaTxMobile = -1; // mobile traffic contributes
													// more than total
			}

			if (deltaRx < 0 || deltaTx < 0) {
				// First update only preserves the current counter state
				baseTotalRx = lastSnapshot.totalRx;
				baseTotalTx = lastSnapshot.totalTx;
				deltaRx = deltaTx = 0;
			}

			// Example: mobile bases -1 on the first call leave the mobile deltas at -1, so the
			// current mobile counters become the bases and 0 bytes are logged.
			if (deltaRxMobile < 0 || deltaTxMobile < 0) {
				baseMobileRx = lastSnapshot.mobileRx;
				baseMobileTx = lastSnapshot.mobileTx;
				deltaRxMobile = deltaTxMobile = 0;
			}

			// Log the samples to the overall total traffic
			if (mobileTraceEnabled || wifiTraceEnabled) {
				UidTraceEntries totals = traces.get(1);
				final TrafficSample lastEntry;

				if (totals != null) {
					boolean useMobile;
					lastEntry = totals.getLastEntry();
					if (lastEntry != null) {
						// The counter set (mobile or total) follows the type of the last logged
						// sample, while updateEntry still receives the current isMobile.
						useMobile = lastEntry.isMobile;
					}
					else {
						useMobile = isMobile;
					}

					if (useMobile && mobileTraceEnabled) {
						// updateEntry may return a different mode, and that value is what the
						// per-UID and tethering updates below receive.
						partial = totals.updateEntry(entryTime, isMobile, deltaRxMobile, deltaTxMobile, detailed, partial, "total traffic");
						baseMobileRx = lastSnapshot.mobileRx;
						baseMobileTx = lastSnapshot.mobileTx;
						// These running sums are what saveCounters persists and restoreCounters
						// falls back on.
						deltaMobileRx += deltaRxMobile;
						deltaMobileTx += deltaTxMobile;
					}
					else if (!useMobile && wifiTraceEnabled) {
						partial = totals.updateEntry(entryTime, isMobile, deltaRx, deltaTx, detailed, partial, "total traffic");
						wifiRx += deltaRx;
						wifiTx += deltaTx;
					}
					// Total bases move forward whichever branch ran, but mobile bases only in the
					// mobile branch.
					baseTotalRx = lastSnapshot.totalRx;
					baseTotalTx = lastSnapshot.totalTx;
				}
				else
					Logger.logErrorMessage("RO.DataTrace", this.getClass().getSimpleName() + ": missing for total traffic");
			}

			if (uids == null) {
				// An empty list is needed because the partial step below appends to it.
				uids = new ArrayList<>(traces.size());
			}

			// Add already tracked UIDs
			if (partial != 0) {
				// In partial mode every UID already traced is appended unless it is present, so
				// each entry receives a sample.
				for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {
					final Integer curUid = e.nextElement();
					if (!uids.contains(curUid)) {
						uids.add(curUid);
					}
				}
			}

			updatePerUid(entryTime, isMobile, partial, uids);

			// update tethering traffic in case Android does not support this
			// directly
			if (ServiceRegistry.getSdkVersion() < 24) {
				tifStats.updateTetheringState();

				if (tifStats.getUid() == 1)
					updateTethering(5, tifStats.getRxDelta(), tifStats.getTxDelta(), entryTime, true, partial);
				else
					updateTethering(5, 0, 0, entryTime, true, partial);

				if (tifStats.getUid() == 2)
					updateTethering(7, tifStats.getRxDelta(), tifStats.getTxDelta(), entryTime, isMobile, partial);
				else
					updateTethering(7, 0, 0, entryTime, isMobile, partial);

				if (tifStats.getUid() == 3)
					updateTethering(10, tifStats.getRxDelta(), tifStats.getTxDelta(), entryTime, isMobile, partial);
				else
					updateTethering(10, 0, 0, entryTime, isMobile, partial);

				if (tifStats.getUid() == 4)
					updateTethering(11, tifStats.getRxDelta(), tifStats.getTxDelta(), entryTime, isMobile, partial);
				else
					updateTethering(11, 0, 0, entryTime, isMobile, partial);
			}

			Monitor worker = TMCoreMediator.getWorker();
			if (worker != null) {
				worker.getLocationTrafficMediator().update();
			}

			flushStats();

			// save the internal counters at most once a minute
			long time = SystemStats.getElapsedRealtime();
			// Math.abs also triggers a save when the clock value moves backward; since
			// lastSaveTime starts at 0, the first update after 60 s of elapsed time saves.
			if (Math.abs(time - lastSaveTime) > 60000) {
				lastSaveTime = time;
				saveCounters();
			}
		}
		catch (Exception e) {
			// Changes applied before the failure, such as moved bases or added samples, are kept.
			TMCoreMediator.reportError(e);
			Logger.logErrorMessage("RO.DataTrace", "Trace.update: " + e.toString());
		}
	}

	private void updateTethering(int uid, long deltaRx, long deltaTx, long entryTime, boolean mobile, int period)
	{
		// A missing tethering entry is skipped; period here carries the partial mode from
		// updateTraces.
		UidTraceEntries tEntry = traces.get(uid);
		if (tEntry != null) {
			tEntry.updateEntry(entryTime, mobile, deltaRx, deltaTx, detailed, period, "tethering traffic");
		}
	}

	/**
	 * Store the current counter state in the preferences
	 */
	private void saveCounters()
	{
		// Only the running deltas and per-app totals are written here; base counters are written
		// by isReady and resetCounters.
		try {
			final PrefsEditor prefs = new PrefsEditor();
			prefs.putLong("bck.dmr", deltaMobileRx); // deltaMobile RX
			prefs.putLong("bck.dmt", deltaMobileTx); // deltaMobile TX
			prefs.putLong("bck.dwr", wifiRx);
			prefs.putLong("bck.dwt", wifiTx);

			if (appSnapshots != null) {
				StringBuilder apps = new StringBuilder();
				// Append the counters per UID like
				// uid|mobileRx|mobileTx|wifiRx|wifiTx#
				for (int snap = 0; snap < appSnapshots.size(); snap++) {
					int uid = appSnapshots.keyAt(snap);
					TrafficCounters counters = appSnapshots.valueAt(snap);
					apps.append(uid).append("|");
					apps.append(counters.mobileRx).append("|").append(counters.mobileTx).append("|");
					apps.append(counters.wifiRx).append("|").append(counters.wifiTx);
					apps.append("#");
				}
				prefs.putString("bck.dapps", apps.toString());
			}
			prefs.commit();
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
			Logger.logErrorMessage("RO.DataTrace", "Update prefs: " + e.toString());
		}
	}

	private void updatePerUid(long entryTime, boolean isMobile, int partial, ArrayList<Integer> uids)
	{
		// Runs only for the network type whose per-UID tracing is on; otherwise appSnapshots keeps
		// its previous content.
		if ((mobileActive && isMobile) || (wifiActive && !isMobile)) {
			try {
				// Cleared first so only UIDs with unreported traffic from this round are saved.
				appSnapshots.clear();

				// One timestamp is shared by all reads in this round.
				long snapshotStart = SystemStats.getCurrentTimeMillis();
				for (Integer uid : uids) {
					int uidVal = uid;
					long rx = UidTrafficReader.getRxBytes(uidVal, snapshotStart);
					long tx = UidTrafficReader.getTxBytes(uidVal, snapshotStart);
					// UIDs with no positive count in either direction get no sample and no new
					// entry.
					if (rx <= 0 && tx <= 0) {
						continue;
					}

					UidTraceEntries app;
					try {
						app = traces.get(uid);
					}
					catch (Exception e) {
						TMCoreMediator.reportError(e);
						Logger.logErrorMessage("RO.DataTrace", "Trace.update (inner3): " + e.toString());
						continue;
					}

					if (app != null) {
						app.updateEntry(entryTime, isMobile, rx, tx, detailed, partial, null);
					}
					else {
						// It's a new app
						try {
							// The entry is stored only after its text data and first sample
							// succeed, so a failure leaves traces unchanged for this UID.
							app = new UidTraceEntries(uidVal);
							app.updateTextData(TMCoreMediator.getContext());
							app.updateEntry(entryTime, isMobile, rx, tx, detailed, partial, null);
							traces.put(uid, app);
							Logger.logDebug("RO.DataTrace", "started trace: " + app.getDisplayName());
						}
						catch (Exception e) {
							TMCoreMediator.reportError(e);
							Logger.logErrorMessage("RO.DataTrace", "Trace.update (inner6): " + e.toString());
							continue;
						}
					}
					// Only UIDs above 12 are captured; the fixed pseudo-UIDs are never written to
					// bck.dapps.
					if (uidVal > 12) {
						TrafficCounters deltaTraffic = app.getUnreportedTotals();
						if (deltaTraffic.mobileRx > 0 || deltaTraffic.mobileTx > 0 || deltaTraffic.wifiRx > 0 || deltaTraffic.wifiTx > 0) {
							// Capture it for saving it later into the
							// preferences
							appSnapshots.put(uidVal, deltaTraffic);
						}
					}
				}
			}
			catch (Exception e) {
				TMCoreMediator.reportError(e);
				Logger.logErrorMessage("RO.DataTrace", "Trace.update (inner): " + e.toString());
			}
		}
	}

	private void flushStats()
	{
		Monitor worker = TMCoreMediator.getWorker();
		if (worker != null) {
			worker.sendSessionData();
		}
	}

	private void removeUnassignedUids()
	{
		PackageProvider packages = ServiceRegistry.getPackages();
		// Without a package provider no entry is removed.
		if (packages == null)
			return;

		for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			int uid = key;
			// Entries at 12 and below, known traffic types and UIDs of 100000 and above (the range
			// registerRandomUid uses) are always kept; others are dropped when no package name
			// resolves.
			if (uid > 12) {
				if (TrafficTypes.isKnownType(uid))
					continue;
				String name = packages.getNameForUid2(key);

				if (name == null && uid < 100000)
				{
					Logger.logWarning("RO.DataTrace", "remove unassigned UID " + key);
					traces.remove(key);
				}
			}
		}
	}

	public List<UidTraceEntries> getEntryList()
	{
		// reset runs first, so samples are distributed and the view lists rebuilt; the returned
		// list is new but holds the same entry objects.
		reset();
		return new ArrayList<>(traces.values());
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, UidTraceEntries> getEntryMap()
	{
		// A shallow copy taken without the lock and without distribution.
		return new HashMap<>(traces);
	}

	@Override
	public void reset()
	{
		AppTraffic appTraffic = null;
		AppTraffic anonApps = null;
		AppTraffic totalApps = null;
		AppTraffic totalSys = null;
		AppTraffic totalTethering = null;
		AppTraffic otherTethering = null;
		AppTraffic bluetoothTethering = null;
		AppTraffic usbTethering = null;
		AppTraffic wifiAPTethering = null;

		long startTime = 0;

		lock.lock();
		try {
			distributeTraffic();
			startTime = SystemStats.getElapsedRealtime();
			Logger.logWarning("RO.DataTrace", "### start aggregating trace entries for view ###");
			// Collects the summaries of all entries from UID 12 up, for subtracting from the total
			// below.
			appTraffic = new AppTraffic(3, true, false);

			removeUnassignedUids();

			final int entries = traces.size();

			visibleEntries = new ArrayList<>(entries);
			visibleNames = new ArrayList<>(entries);
			// showAll is false, so any entry flagged roaming is left out of the view.
			boolean showAll = false;
			for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {
				Integer key = e.nextElement();
				UidTraceEntries entry = traces.get(key);
				// Entries without recent traffic are skipped and appear in neither list.
				if ((entry.roaming && !showAll) || !entry.hasRecentTraffic()) {
					continue;
				}

				AppTraffic dailyTraffic;

				if (viewMode == ViewMode.Day) {
					dailyTraffic = entry.getCurrentMonthSummary();
				}
				else {
					dailyTraffic = entry.getSummaryUpToDay(period);
				}

				if (entry.getUid() >= 12) {
					// per-app entries
					appTraffic.addAll(dailyTraffic);
				}
				else if (entry.getUid() == 1) // total traffic
				{
					totalApps = dailyTraffic;
				}
				else if (entry.getUid() == 5) {
					totalTethering = dailyTraffic;
				}
				else if (entry.getUid() == 7) {
					usbTethering = dailyTraffic;
				}
				else if (entry.getUid() == 10) {
					bluetoothTethering = dailyTraffic;
				}
				else if (entry.getUid() == 11) {
					otherTethering = dailyTraffic;
				}

				// Every entry that passes the filter is listed, including the total and tethering
				// ones, not only per-app entries.
				visibleEntries.add(dailyTraffic);
				String name = ServiceRegistry.getPackages().getNameForUid2(dailyTraffic.getUid());
				if (name == null) {
					name = "Package name unknown";
				}
				visibleNames.add(name);
			}

			if (totalApps != null) {
				// System traffic: total minus apps and tethering
				totalSys = new AppTraffic(6, false, false);
				totalSys.copyFrom(totalApps);
				totalSys.subtractAll(appTraffic);

				if (totalTethering != null) {
					totalSys.subtractAll(totalTethering);
				}

				if (usbTethering != null) {
					totalSys.subtractAll(usbTethering);
				}

				if (otherTethering != null) {
					totalSys.subtractAll(otherTethering);
				}

				if (bluetoothTethering != null) {
					totalSys.subtractAll(bluetoothTethering);
				}

				if (wifiAPTethering != null) {
					totalSys.subtractAll(wifiAPTethering);
				}
				totalSys.clampNegative();

				visibleEntries.add(totalSys);
				String name = TrafficTypes.getTypeName("System Traffic", totalSys.getUid());

				if (name == null) {
					name = "Package name unknown";
				}
				visibleNames.add(name);

				if (showAll) {
					// make the "Apps" entry
					visibleEntries.add(appTraffic);
					visibleNames.add("Package name unknown");

					anonApps = new AppTraffic(4, true, false);
					anonApps.copyFrom(totalApps);
					anonApps.subtractAll(appTraffic);

					if (totalTethering != null) {
						anonApps.subtractAll(totalTethering);
					}

					if (usbTethering != null) {
						anonApps.subtractAll(usbTethering);
					}

					if (otherTethering != null) {
						anonApps.subtractAll(otherTethering);
					}

					if (bluetoothTethering != null) {
						anonApps.subtractAll(bluetoothTethering);
					}

					if (wifiAPTethering != null) {
						anonApps.subtractAll(wifiAPTethering);
					}

					visibleEntries.add(anonApps);
					visibleNames.add("Package name unknown");
				}

			}
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		finally {
			lock.unlock();
		}
		// If an exception occurs before startTime is set, it stays 0 and the logged figure is the
		// raw elapsed time.
		long stopTime = SystemStats.getElapsedRealtime();
		Logger.logWarning("RO.DataTrace", "### stop aggregating trace entries for view: " + (stopTime - startTime) + " ms ###");
	}

	@NonNull
	private Hashtable<Integer, UidTraceEntries> copyTraces()
	{
		// Allocated from the size at this moment, before the lock; the size only sets initial
		// capacity.
		Hashtable<Integer, UidTraceEntries> res = new Hashtable<>(traces.size());
		lock.lock();

		try {
			// Ensure internal buffers are distributed before reporting to the
			// server
			removeUnassignedUids();
			// Distribution runs before the copy so stored samples are already scaled and merged.
			distributeTraffic();

			// Create a copy and flag the entries as reported
			for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {

				Integer key = e.nextElement();
				UidTraceEntries value = traces.get(key);
				// The copy is taken before the original is marked reported, so it holds the state
				// from before the mark.
				res.put(key, new UidTraceEntries(value)); // copy values
				value.markEntriesReported();
			}
		}
		catch (Exception e) {
			// On failure the entries copied so far are returned, and entries not reached stay
			// unmarked.
			return res;
		}
		finally {
			lock.unlock();
		}
		return res;
	}

	@Override
	public void process(@NonNull DataHelper helper) throws Exception
	{
		// Stores the table copied by the last isReady; after release it is empty.
		helper.storeTraces(savedTraces);
	}

	@Override
	public boolean isReady()
	{
		dbBackupTime = SystemStats.getCurrentDate();
		// Takes the copy and marks the live entries reported in one locked pass.
		savedTraces = copyTraces();

		// Clear pref for delta traffic
		deltaMobileRx = deltaMobileTx = wifiRx = wifiTx = 0;
		try {
			final PrefsEditor prefs = new PrefsEditor();
			// Only positive bases are written, so unset ones leave the values stored earlier.
			if (baseMobileRx > 0)
				prefs.putLong("bck.mr", baseMobileRx); // RX mobile
			if (baseMobileTx > 0)
				prefs.putLong("bck.mt", baseMobileTx); // TX mobile
			if (baseTotalRx > 0)
				prefs.putLong("bck.tr", baseTotalRx); // RX total
			if (baseTotalTx > 0)
				prefs.putLong("bck.tt", baseTotalTx); // TX total
			prefs.putLong("bck.dmr", deltaMobileRx);
			prefs.putLong("bck.dmt", deltaMobileTx);
			prefs.putLong("bck.dwr", wifiRx);
			prefs.putLong("bck.dwt", wifiTx);
			prefs.commit();
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		// Always true, once the copy and preference updates have been attempted.
		return true;
	}

	@Override
	public void release()
	{
		savedTraces.clear();
	}

	@Override
	public String getName()
	{
		return "RO.DataTrace";
	}

	@Override
	public void restoreFromDatabase(DataHelper instance)
	{
		Logger.logTrace("RO.DataTrace", "start deserializing Trace => restore from db");
		long timeStart = SystemStats.getCurrentTimeMillis();
		long timeStartB = SystemStats.getNanoTime();
		boolean success = true;

		dbRestoreTime = SystemStats.getCurrentDate();
		lock.lock();
		try {
			// Default entries come first; restored entries with the same UID replace them.
			addDefaultEntries(); // force that required counter objects are
									// available
			int count = instance.countTraces();
			for (int i = 0; i < count; i++) {
				UidTraceEntries entry = new UidTraceEntries();
				// Records are addressed from 1; the UID read from each record becomes its key.
				int uid = entry.restoreFromDatabase(instance, i + 1);
				traces.put(uid, entry);
			}
			restoreCounters(timeStart);
			restoreAppCounters(timeStart);
			// Mode 16 is non-zero, so every restored UID receives a fresh sample right after
			// loading.
			updateTraceNoUids(SystemStats.getCurrentTimeMillis(), NetworkHelper.isMobileNetwork(false), 16);
			flushStats();
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
			success = false;
		}
		finally {
			lock.unlock();
		}

		if (success) {
			dbSuccess++;
		}
		else {
			dbLoadFailures++;
		}
		// Nanoseconds divided by 1E06 give milliseconds, reported later as dlDBrst.
		dbRestoreDuration = (int) ((SystemStats.getNanoTime() - timeStartB) / 1E06);
		Logger.logTrace("RO.DataTrace", "stop deserializing Trace");
	}

	/**
	 * Restores the saved delta counters and adds the traffic since the last save
	 * to the total traffic entry.
	 * 
	 * @param timeStart
	 *            timestamp of the restore
	 */
	private void restoreCounters(long timeStart)
	{
		TrafficSample totalSample = null;
		TrafficSample wifiSample = null;

		try {
			// Nothing is restored without the total entry, which restoreFromDatabase has just
			// recreated.
			if (traces.get(1) != null) {
				long deltaRx = 0, deltaTx = 0; // mobile traffic since the last save
				deltaMobileRx = AppPrefs.getLong("bck.dmr", 0);
				deltaMobileTx = AppPrefs.getLong("bck.dmt", 0);
				wifiRx = AppPrefs.getLong("bck.dwr", 0);
				wifiTx = AppPrefs.getLong("bck.dwt", 0);

				// MOBILE
				final long prevRx = AppPrefs.getLong("bck.mr", -1);
				final long prevTx = AppPrefs.getLong("bck.mt", -1);

				// TOTAL
				final long prevRxTotal = AppPrefs.getLong("bck.tr", -1);
				final long prevTxTotal = AppPrefs.getLong("bck.tt", -1);

				// Negative stored wifi sums are treated as 0, so no wifi sample is built from
				// them.
				if (wifiRx < 0) {
					wifiRx = 0;
				}
				if (wifiTx < 0) {
					wifiTx = 0;
				}
				if (wifiRx > 0 || wifiTx > 0) {
					// The wifi sample is flagged tracked, so distributeTraffic does not distribute
					// it again.
					wifiSample = new TrafficSample(dbRestoreTime.getTime(), 0L, 0L, false, false);
					wifiSample.rxBytes = wifiRx;
					wifiSample.txBytes = wifiTx;
					wifiSample.setTracked(true);
				}

				readSnapshot(lastSnapshot);
				// With stored bases of -1 (never saved, or after resetCounters) the counter deltas
				// stay 0.
				if (prevRx >= 0 && prevTx >= 0) {
					deltaRx = lastSnapshot.mobileRx - prevRx;
					deltaTx = lastSnapshot.mobileTx - prevTx;
				}
				long deltaRxTotal = 0, deltaTxTotal = 0;
				if (prevRxTotal >= 0 && prevTxTotal >= 0) {
					deltaRxTotal = lastSnapshot.totalRx - prevRxTotal;
					deltaTxTotal = lastSnapshot.totalTx - prevTxTotal;
				}

				// fall back to the saved deltas if the counters are not plausible
				if (deltaRx + deltaTx < deltaMobileRx + deltaMobileTx || deltaRx > 1.1 * deltaRxTotal || deltaTx > 1.1 * deltaTxTotal) {
					deltaRx = deltaMobileRx;
					deltaTx = deltaMobileTx;
				}

				if (deltaRx < 0) {
					deltaRx = 0;
				}
				if (deltaTx < 0) {
					deltaTx = 0;
				}

				if (deltaRx > 0 || deltaTx > 0) {
					totalSample = new TrafficSample(dbRestoreTime.getTime(), 0L, 0L, true, false);
					totalSample.rxBytes = deltaRx;
					totalSample.txBytes = deltaTx;
					totalSample.isTracked = true;
				}
			}
		}
		catch (Exception e) {
			Logger.logErrorMessage("RO.DataTrace", "Could not read prefs: " + e.toString());
		}
		// Default entry exists
		UidTraceEntries totalTraffic = traces.get(1);
		if (totalTraffic != null) {
			if (wifiSample != null) {
				totalTraffic.addEntry(wifiSample);
			}
			if (totalSample != null) {
				totalTraffic.addEntry(totalSample);
			}

		}
	}

	/**
	 * Restores the per-app traffic saved in the preferences.
	 * 
	 * @param lastSaveDate
	 *            timestamp for the restored samples
	 */
	private void restoreAppCounters(long lastSaveDate)
	{
		String perAppCuj = AppPrefs.getString("bck.dapps", "");
		String[] sampleToken = perAppCuj.split("#");
		// An empty preference splits into one empty token, which the length check skips.
		if (sampleToken != null && sampleToken.length > 0) {
			for (String sample : sampleToken) {
				// uid|mobileRx|mobileTx|wifiRx|wifiTx
				if (sample != null && sample.length() > 0) {
					String[] traffic = sample.split("\\|");
					// Records without exactly five fields are ignored.
					if (traffic != null && traffic.length == 5) {
						int uid = 0, mobileRx = 0, mobileTx = 0, wifiRx = 0, wifiTx = 0;

						try {
							// Values that do not fit an int throw NumberFormatException, so only
							// that record is skipped.
							uid = Integer.valueOf(traffic[0]);
							mobileRx = Integer.valueOf(traffic[1]);
							mobileTx = Integer.valueOf(traffic[2]);
							wifiRx = Integer.valueOf(traffic[3]);
							wifiTx = Integer.valueOf(traffic[4]);

							UidTraceEntries perApp = traces.get(uid);
							// Unknown UIDs get a new entry with text data, as in updatePerUid.
							if (perApp == null) {
								perApp = new UidTraceEntries(uid);
								perApp.updateTextData(TMCoreMediator.getContext());
								traces.put(uid, perApp);
							}

							// A record with any positive mobile value becomes a single mobile
							// sample and its wifi values are not added; only all-wifi records
							// produce a wifi sample.
							if (mobileRx <= 0 && mobileTx <= 0) {
								if (wifiRx > 0 || wifiTx > 0) {
									TrafficSample wt = new TrafficSample(lastSaveDate - 1, lastSaveDate, wifiRx, wifiRx,
											wifiTx, wifiTx, 1, 1L, 1, true);
									wt.isTracked = true;
									wt.isValid = true;
									wt.initialized = false;
									perApp.addEntry(wt);
								}
							}
							else {
								TrafficSample mt = new TrafficSample(lastSaveDate - 1, lastSaveDate, mobileRx, mobileRx,
										mobileTx, mobileTx, 3, 1L, 1, true);
								mt.isTracked = true;
								mt.isValid = true;
								mt.initialized = false;
								perApp.addEntry(mt);
							}
						}
						catch (NumberFormatException e) {
							Logger.logErrorMessage("RO.DataTrace", "Number format exception during restoreAppCounters");
						}
					}
				}
			}
		}
	}

	/**
	 * Distributes the per-UID samples covered by each untracked total traffic
	 * sample and scales them where their sum exceeds the total.
	 */
	void distributeTraffic()
	{
		UidTraceEntries totalTraffic = traces.get(1);
		long totalRx = 0; // sum of covered per-UID traffic
		long totalTx = 0;
		long currRx = 0; // traffic taken over unscaled
		long currTx = 0;

		// Mode 2 logs a fresh sample for every traced UID first, so traffic up to now is part of
		// the distribution.
		updateTraceNoUids(SystemStats.getCurrentTimeMillis(), NetworkHelper.isMobileNetwork(false), 2);

		PriorityQueue<TrafficSample> coveredRx = new PriorityQueue<>(10, new BucketComparator(1));
		PriorityQueue<TrafficSample> coveredTx = new PriorityQueue<>(10, new BucketComparator(2));

		List<TrafficSample> overallTraffic = totalTraffic.getEntries();
		// The last total sample is left out of the loop and stays untracked until a later call.
		for (int traffic = 0; traffic < overallTraffic.size() - 1; traffic++) {
			TrafficSample sample = overallTraffic.get(traffic);
			// Tracked total samples were handled in an earlier call, so each total sample is
			// distributed only once.
			if (sample.isTrackedFlag()) {
				continue;
			}

			for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {
				Integer key = e.nextElement();
				int uid = key;
				// UIDs below 12 other than the tethering entries 5, 7, 10 and 11 are not
				// distributed, the total entry included; for UID 2, samples starting before this
				// total sample ends are only flagged tracked.
				if (uid < 12 && uid != 5 && uid != 7 && uid != 10 && uid != 11) {
					if (uid == 2) {
						// flag all earlier samples as tracked
						for (TrafficSample partialSample : traces.get(key).getEntries()) {
							if (partialSample.isTrackedFlag() || partialSample.startTime >= sample.endTime) {
								continue;
							}
							partialSample.setTracked(true);
						}
					}
					continue;
				}

				for (TrafficSample partialSample : traces.get(key).getEntries()) {
					// A per-UID sample is covered when it is untracked and its start lies in
					// [sample.startTime, sample.endTime).
					if (partialSample.isTrackedFlag() || partialSample.startTime < sample.startTime || partialSample.startTime >= sample.endTime) {
						continue;
					}
					coveredRx.add(partialSample);
					coveredTx.add(partialSample);
					totalRx += partialSample.getRxBytes();
					totalTx += partialSample.getTxBytes();
				}
			}

			sample.setTracked(true);
			long sampleRx = sample.getRxBytes();
			long sampleTx = sample.getTxBytes();
			// Integer halves: a total of 1001 bytes gives 500 as the limit for taking samples
			// unscaled.
			long halfRx = sampleRx / 2;
			long halfTx = sampleTx / 2;

			// Scaling only happens when the covered per-UID traffic exceeds the total sample.
			// Samples are polled in BucketComparator order. Each one is taken unscaled while the
			// running sum stays within half of the total. Every later one is scaled down by (totalRx -
			// currRx) / (sampleRx - currRx). E.g. total 1000, covered 300 then 900 (sum 1200): 300
			// is taken (currRx 300); 900 would pass 500, so it gets the factor (1200 - 300) /
			// (1000 - 300) = 900 / 700 and becomes 700.
			boolean exceedsRx = totalRx > sampleRx;
			while (coveredRx.size() > 0) {
				TrafficSample rx = coveredRx.poll();
				if (exceedsRx && currRx + rx.getRxBytes() > halfRx) {
					rx.scaleRx((double) (totalRx - currRx) / (sampleRx - currRx));
				}
				else {
					currRx += rx.getRxBytes();
				}
				// Every covered sample is flagged tracked, scaled or not, so no later total sample
				// picks it up again.
				rx.setTracked(true);
			}

			boolean exceedsTx = totalTx > sampleTx;
			while (coveredTx.size() > 0) {
				TrafficSample tx = coveredTx.poll();
				if (exceedsTx && currTx + tx.getTxBytes() > halfTx) {
					tx.scaleTx((double) (totalTx - currTx) / (sampleTx - currTx));
				}
				else {
					currTx += tx.getTxBytes();
				}
				tx.setTracked(true);
			}

			// The sums are reset for each total sample; the queues are already empty after
			// polling.
			coveredRx.clear();
			coveredTx.clear();
			totalRx = 0;
			totalTx = 0;
			currRx = 0;
			currTx = 0;
		}

		// Merging runs after distribution so only samples flagged tracked are joined.
		mergeAdjacentFlows();
	}

	/**
	 * This method merges 2 consecutive flows to 1 in case they are in the same hour
	 * and in the same state
	 */
	private void mergeAdjacentFlows()
	{
		UidTraceEntries totalTraffic;
		Calendar calOne;
		Calendar calTwo;
		List<TrafficSample> overallTraffic;
		int trapped;

		calTwo = new GregorianCalendar();
		calOne = new GregorianCalendar();

		for (Enumeration<Integer> e = traces.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();

			totalTraffic = traces.get(key);
			if (totalTraffic == null)
			{
				continue;
			}
			overallTraffic = totalTraffic.getEntries();
			if (overallTraffic == null) {
				trapped = 0;
			}
			else {
				trapped = overallTraffic.size();
			}

			// Entries with fewer than two samples have nothing to merge.
			if (overallTraffic == null || trapped < 2) {
				continue;
			}

			TrafficSample lastSample = overallTraffic.get(trapped - 1);
			// A valid last sample means the tail is already settled; the backward scan also stops
			// at the first valid sample.
			if (lastSample.isValid) {
				continue;
			}
			calOne.setTimeInMillis(lastSample.startTime);

			// check in 2 consecutive flows if they are suitable for
			// merger/aggregation (same hour/state)
			for (int scan = overallTraffic.size() - 2; scan >= 0; scan--) {

				TrafficSample nextSample = overallTraffic.get(scan); // current sample
				calTwo.setTimeInMillis(nextSample.startTime);

				if (nextSample.isTrackedFlag() && lastSample.isTrackedFlag()) {
					// Two tracked neighbours merge when they have the same state, start less than
					// an hour apart and share the hour of day. Example: starts 10:05 and 10:40
					// merge; 10:40 and 11:05 do not, and the later one is marked valid.
					if (nextSample.sameState(lastSample) && Math.abs(calOne.getTimeInMillis() - calTwo.getTimeInMillis()) < 60 * 60 * 1000
							&& calOne.get(Calendar.HOUR_OF_DAY) == calTwo.get(Calendar.HOUR_OF_DAY)) {
						// The earlier sample absorbs the later one, which is removed, so a chain
						// of merges collapses into the earliest sample.
						nextSample.mergeFrom(lastSample);
						if (trapped > scan + 1)
						{
							overallTraffic.remove(scan + 1);
						}
					}
					else {
						lastSample.isValid = true;
					}
				}

				if (nextSample.isValid)
				{
					break;
				}

				// Swapping the calendars keeps calOne on the start time of the new lastSample
				// without creating a new Calendar.
				Calendar swap = calOne;
				calOne = calTwo;
				calTwo = swap;
				lastSample = nextSample;
			}
		}
	}

	@Override
	public void setEnabled(boolean detailed)
	{
		this.detailed = detailed;
	}

	@Override
	public TrafficCounter queryUsage(Calendar currentDate)
	{
		// Reads the UID 1 entry directly, without the lock and without distributing.
		return traces.get(1).getDayTotals(currentDate);
	}

	@Override
	public long getTxBytes()
	{
		return wifiRx;
	}

	@Override
	public long getRxBytes()
	{
		return wifiTx;
	}

	public void setMobileActive(boolean active)
	{
		// The flag setters take effect on the next updateTraces call.
		this.mobileActive = active;
	}

	public void setWifiActive(boolean active)
	{
		this.wifiActive = active;
	}

	public void setMobileTraceEnabled(boolean mobileTraceEnabled)
	{
		this.mobileTraceEnabled = mobileTraceEnabled;
	}

	public void setWifiTraceEnabled(boolean wifiTraceEnabled)
	{
		this.wifiTraceEnabled = wifiTraceEnabled;
	}

	private void registerListener()
	{
		TMCoreMediator.getInstance().getListenerHub().addPackageListener(this);
	}

	public void unregisterListener()
	{
		TMCoreMediator.getInstance().getListenerHub().removePackageListener(this);
	}

	@Override
	public void stop()
	{
		unregisterListener();
	}

	@Override
	public void onPackageAdded(Intent aIntent)
	{}

	@Override
	public void onPackageRemoved(Intent aIntent)
	{
		try

		{
			// Package removals are ignored unless per-app cleanup was enabled by the feature flags
			// at construction.
			if (!perAppEnabled) {
				return;
			}

			// Without a UID extra there is no entry to move.
			if (!aIntent.hasExtra(Intent.EXTRA_UID)) {
				return;
			}

			int uid = aIntent.getIntExtra(Intent.EXTRA_UID, -1);
			if (uid < 10000) {
				return; // not an application UID
			}

			// Gather package traffic in a new -random- slot
			registerRandomUid(uid);
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	private void registerRandomUid(int aUid)
	{
		try {
			lock.lock();
			// Checked again under the lock before any entry is changed.
			if (!perAppEnabled) {
				return;
			}

			// Gives a key from 100000 to 199999, which removeUnassignedUids always keeps.
			int random = 100000 + (int) (Math.random() * 100000);
			for (UidTraceEntries entry : traces.values()) {
				if (entry.getUid() == aUid) {
					entry.setUid(random);
					entry.tethered = true;
					// The loop breaks right after the table changes, so the values iterator is not
					// advanced again.
					traces.remove(aUid);
					traces.put(random, entry);
					// Records the old-to-new UID mapping in the data store.
					TMCoreMediator.getDataStore().assignUid(aUid, random);
					// Rebuilds the view lists under the held reentrant lock so they show the moved
					// entry.
					reset();
					break;
				}
			}
		}
		catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		finally {
			lock.unlock();
		}
	}
}
