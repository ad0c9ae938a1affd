/*
 * Singleton that follows WiFi connection changes and scan results and writes them as
 * brace-delimited text records under the "Wifi" metadata tag of the mediator. Each connect or
 * disconnect resets a shared WifiScanState and reports it at once; after a connect it is reported
 * again when the next scan arrives. Sent and received byte deltas come from an optional
 * WifiStatsSource, measured between connect, summary and disconnect. While the mobility flag is on
 * and WiFi is enabled, a session stores histogram samples at most about every 30 seconds. These
 * are flushed as one mobW record once more than 15 minutes have passed since the last save, or
 * when the session ends. buildSummary and getScanSummary produce on-demand text for the current
 * link and the strongest scanned access points.
 */
package com.tm.wifi;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.tm.config.FeatureFlags;
import com.tm.listener.WifiListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.WifiProvider;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Collects the WiFi connection state and scan results and reports them as metadata.
 */

@SuppressLint("UseSparseArrays")
public class WifiCollector implements TraceSource, TraceSource.TraceBuilder, WifiListener {

	/**
	 * Supplies connection info, scan results, the WiFi state and saved networks; it is fetched
	 * once in the constructor.
	 */
	private WifiProvider wifiInfoProvider;
	/**
	 * Created by the first getInstance call; creation also registers the object with the mediator.
	 */
	private static WifiCollector instance = null;
	/**
	 * Set only by getInstance(source) with a non-null source; while it is null, no byte deltas are
	 * recorded.
	 */
	@Nullable
	private WifiStatsSource trafficSource;

	/**
	 * The mobility flag; it decides whether sessions start at construction and in checkWifiState.
	 */
	private boolean enabled = false;
	private boolean trafficEnabled = false;
	/**
	 * When set, every connect also reports accessibility records for scanned and saved networks.
	 */
	private boolean collectConfigs = false;
	/**
	 * True while a sampling session is open; checkWifiState flips it as the WiFi state enters or
	 * leaves enabled.
	 */
	private boolean wifiActive = false;
	/**
	 * Cleared once a zero-score sample is stored, so further zero-score samples are skipped until
	 * a positive score returns; resetSamples sets it back.
	 */
	private boolean hasSignal = true;
	/**
	 * When false, scan summaries pass SSIDs through SsidFilter and accessibility records leave the
	 * SSID out.
	 */
	private boolean includeSsid = false;
	/**
	 * Set by a connect so that the next scan completes the connection record with scan data.
	 */
	private boolean pendingReport;

	private List<ScanResult> scanResults;
	/**
	 * Wall-clock time of scanResults, written into scan summaries.
	 */
	private long scanResultTime;
	private long lastSampleTime;
	private long lastSaveTime;
	/**
	 * Elapsed-clock time of the last scan; it drives the five-minute freshness check.
	 */
	private long scanTime;
	private long connectTime;
	/**
	 * The last CONNECTED or DISCONNECTED state that was acted on; intermediate states never
	 * replace it.
	 */
	private NetworkInfo.State connectionState = NetworkInfo.State.UNKNOWN;
	/**
	 * One shared record that is reset for every transition and read by both reportState and
	 * buildSummary.
	 */
	private WifiScanState wifiStats = new WifiScanState();

	protected List<WifiScanState> history = new ArrayList<>();
	/**
	 * Sample strings keyed by wall-clock milliseconds; flushSamples writes them out and replaces
	 * the map.
	 */
	private HashMap<Long, String> samples = new HashMap<>();

	/**
	 * Byte counter baselines, where 0 means no baseline is held.
	 */
	private long baseBytesTx = 0;
	private long baseBytesRx = 0;
	/**
	 * Counts reportState calls since the last buildSummary; once it reaches 200,
	 * updateConnectionState ignores transitions.
	 */
	protected int reportCount = 0;

	/**
	 * Samples stored since the last reset; recordSample stops once this exceeds 200, so at most
	 * 201 samples are stored per reset.
	 */
	private int sampleCount = 0;
	/**
	 * Non-null only while a session is open, and its presence is what lets processScan take
	 * samples.
	 */
	private WifiRxLevelHistogram recorder = null;

	private WifiCollector() {
		// scanTime is set to now, so the scan results fetched below count as fresh for five
		// minutes.
		scanTime = SystemStats.getElapsedRealtime();
		scanResults = null;

		// Flags and config are read once, so later changes do not affect an instance that already
		// exists.
		FeatureFlags flags = TMCoreMediator.getFeatureFlags();
		includeSsid = flags.isWifiSsid();
		enabled = flags.isWifiMobility();
		trafficEnabled = flags.isTotalWifiData();
		collectConfigs = TMCoreMediator.getConfig().isWifiCap();

		wifiInfoProvider = ServiceRegistry.getWifi();
		scanResults = wifiInfoProvider.getScanResults();
		scanResultTime = SystemStats.getCurrentTimeMillis();

		// A session starts here only when mobility is on and WiFi is already enabled; otherwise
		// checkWifiState starts it later.
		wifiActive = wifiInfoProvider.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
		if (enabled && wifiActive) {
			initSession();
		}

		// Registration comes last, after every field is set, so callbacks see a fully built
		// object.
		TMCoreMediator.getInstance().getListenerHub().addWifiListener(this);
		TMCoreMediator.getInstance().addListener(this);
	}


	/**
	 * Initializes the session specific timing and data structures
	 */
	private void initSession() {
		// Both timers start now, so the first sample is more than 30 seconds away and the first
		// periodic flush more than 15 minutes away.
		lastSampleTime = SystemStats.getElapsedRealtime();
		lastSaveTime = SystemStats.getElapsedRealtime();
		samples = new HashMap<>();
		// The histogram is seeded with the current scan results, which may be null.
		recorder = new WifiRxLevelHistogram(scanResults);
	}

	/**
	 * Ends a session by flushing the data if samples exist
	 */
	private void endSession() {
		// Flushes before dropping the recorder, so the closing session's samples are still
		// written.
		flushSamples();
		recorder = null;
	}

    /**
     * Returns the lazy initialized instance of the WiFi monitor
     */
	public static WifiCollector getInstance(WifiStatsSource source) {
		if (instance == null) {
			instance = new WifiCollector();
		}
		// A null source keeps any source set earlier, so later getInstance calls do not clear it.
		if (source != null) {
			instance.trafficSource = source;
		}
		return instance;
	}

    /**
     * Returns the lazy initialized instance of the WiFi monitor
     */
	public static WifiCollector getInstance() {
		if (instance == null) {
			instance = new WifiCollector();
		}
		return instance;
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo info) {
		// The connection state is tracked even when mobility is off; only opening and closing
		// sessions depends on enabled.
		updateConnectionState(info);
		if (enabled)
			checkWifiState();
	}

	/**
	 * Callback method for scan results
	 */
	@Override
	public void onScanResultsAvailable(List<ScanResult> results) {
		scanResults = results;
		scanTime = SystemStats.getElapsedRealtime();
		scanResultTime = SystemStats.getCurrentTimeMillis();
		processScan();
	}

	/**
	 * Unused callback method
	 */
	@Override
	public void onWifiStateChanged(int newState) { }

	/**
	 * Unused callback method
	 */
	@Override
	public void onRssiChanged(int rssi) { }

	/**
	 * Handles new scan results: completes a pending report for an established connection
	 * and records a signal sample if one is due.
	 */
	private void processScan() {
		// Completes the connect record once with fresh scan data, then clears the flag so later
		// scans do not repeat it.
		if (pendingReport) {
			wifiStats.updateFromScan(scanResults, scanTime, connectTime, includeSsid);
			reportState();
			pendingReport = false;
		}
		if (this.recorder != null) {
			// Sampling is throttled by time since the last sample. For example, with scans every
			// 10 seconds, a sample is taken on the first scan more than 30 seconds later, so about
			// every 40 seconds.
			if (SystemStats.getElapsedRealtime() - lastSampleTime > 30000) {
				recordSample();
			}
		}
	}

	/**
	 * Records a signal strength sample for the mobility trace
	 */
	private void recordSample() {
		if (recorder == null) return;
		// Returning here also skips the flush check below, until resetSamples zeroes the count.
		if (sampleCount > 200) return;

		lastSampleTime = SystemStats.getElapsedRealtime();

		recorder.update(scanResults);

		long score = recorder.getScore();
		// The first zero-score sample is still stored and then stops storage. For example, scores
		// 5, 0, 0, 3 store the 5, the first 0 and the 3.
		if (score > 0 && hasSignal == false) {
			hasSignal = true;
		}

		if (hasSignal) {
			if (score == 0) {
				hasSignal = false;
			}

			if (samples != null)
				samples.put(SystemStats.getCurrentTimeMillis(), recorder.toDataString());

			sampleCount = sampleCount + 1;
		}
		// Save samples every 15 minutes
		if (lastSampleTime - lastSaveTime > 15 * 60 * 1000) {
			// The save check runs only when a sample is taken, not on its own timer.
			lastSaveTime = lastSampleTime;
			flushSamples();
		}
	}

	/**
	 * Flushes samples and resets the sample count.
	 */
	public void resetSamples() {
		// Unlike flushSamples, this also restarts the sample budget and the flush timer, and
		// reopens storage after a zero score.
		flushSamples();
		sampleCount = 0;
		lastSaveTime = SystemStats.getElapsedRealtime();
		hasSignal = true;
	}

	/**
	 * Writes the collected samples as one metadata entry and starts a new sample map
	 */
	private void flushSamples() {
		if (samples != null && samples.size() > 0) {
			long timStamp = SystemStats.getCurrentTimeMillis();
			StringBuilder sb = new StringBuilder();
			// Each entry is e{<hex seconds before the flush><sample data>}; for example a sample
			// 90 seconds old gets offset 5a. Entry order follows HashMap iteration, not time.
			sb.append("mobW{v{1}t{").append(DateUtils.formatTimeWithOffset(timStamp)).append("}");
			for (Long l : samples.keySet()) {
				long offset = (timStamp - l) / 1000;
				String offsetStr = Long.toHexString(offset);
				sb.append("e{").append(offsetStr).append(samples.get(l)).append("}");
			}
			sb.append("}");
			TMCoreMediator.getInstance().addMetadata(this.getTraceTag(), sb.toString());
		}
		// Replaced even when nothing was written, so samples is non-null after any flush.
		samples = new HashMap<>();
	}

	/**
	 * Updates the connection state based on the information provided by the NetworkInfo object
	 * @param info NetworkInfo Android object with connection and state information
	 */
	private void updateConnectionState(NetworkInfo info) {
		try {
			if (info == null)
				return;

			NetworkInfo.State newState = info.getState();

			// Only a change to CONNECTED or DISCONNECTED is handled, and other states leave
			// connectionState alone. So the sequence CONNECTED, CONNECTING, CONNECTED produces no
			// second connect record.
			if (connectionState.ordinal() != newState.ordinal()) {
				if ((newState == NetworkInfo.State.CONNECTED) || (newState == NetworkInfo.State.DISCONNECTED)) {
					// Once the report budget is used up, transitions are dropped and
					// connectionState stays unchanged, so the first change after buildSummary is
					// still detected.
					if (reportCount < 200) {
						// The shared record is reset and stamped before the connect or disconnect
						// handler fills and reports it.
						wifiStats.reset();
						wifiStats.networkState = newState;
						wifiStats.timestamp = SystemStats.getCurrentTimeMillis();
						wifiStats.networkState = info.getState();
						if (newState == NetworkInfo.State.CONNECTED) {
							onWifiConnected();
						} else {
							onWifiDisconnected();
						}
						connectionState = newState;
					}
				}
			}			
		} catch (Exception e) {
			TMCoreMediator.reportError(e);			
		}
	}

	/**
	 * Called when a new WiFi connection has been established
	 */
	private void onWifiConnected() {
		// With connection info available, it reports at once using the current, possibly older,
		// scan, and sets pendingReport to report again after the next scan.
		WifiInfo wifiInfo = wifiInfoProvider.getConnectionInfo();
		connectTime = SystemStats.getElapsedRealtime();

		if (wifiInfo != null) {
			wifiStats.updateFromWifiInfo(wifiInfo, includeSsid);
			wifiStats.updateFromScan(scanResults, scanTime, connectTime, includeSsid);
			reportState();
			pendingReport = true;

			// Capture initial byte counts
			if (trafficSource != null && trafficEnabled) {
				// A baseline is taken only when none is held, so a baseline set by buildSummary is
				// kept.
				if (baseBytesTx == 0) baseBytesTx = trafficSource.getTxBytes();
				if (baseBytesRx == 0) baseBytesRx = trafficSource.getRxBytes();
			}
		}

		// The snapshot carries the timestamp stamped in updateConnectionState.
		if (collectConfigs)
			recordScanSnapshot(wifiStats.timestamp, scanResults, wifiInfoProvider.getConfiguredNetworks());
	}

	/**
	 * Called when a WiFi connection has been disconnected
	 */
	private void onWifiDisconnected() {
		// Capture final byte counts
		if (trafficSource != null && trafficEnabled) {
			// A delta is stored only for a held baseline, which is then cleared; for example
			// baseline 1000 and counter 4500 record 3500 bytes sent.
			if (baseBytesTx > 0) {
				long bytes = trafficSource.getTxBytes() - baseBytesTx;
				wifiStats.setElapsedFirst(bytes);
				baseBytesTx = 0;
			}
			if (baseBytesRx > 0) {
				long bytes = trafficSource.getRxBytes() - baseBytesRx;
				wifiStats.setElapsedSecond(bytes);
				baseBytesRx = 0;
			}
		}
		reportState();
		// Cleared so that a scan arriving after the disconnect does not report the record as a
		// connection.
		pendingReport = false;
	}

	/**
	 * Checks the current WiFi state and calls the appropriate session initializer
	 */
	private void checkWifiState() {
		try {
			// Opens a session when WiFi becomes enabled and closes it, flushing samples, when WiFi
			// leaves that state; exceptions are dropped silently.
			if (wifiActive == false && getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				initSession();
				wifiActive = true;
			} else if (wifiActive && getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				wifiActive = false;
				endSession();
			}
		} catch (Exception e) { }
	}

	/**
	 * Reports accessibility info for the scanned and the configured networks
	 * @param timestamp Actual time
	 * @param results WiFi scan results from the Android OS
	 * @param configuredNetworks Existing configurations for networks
	 */
	private void recordScanSnapshot(long timestamp, List<ScanResult> results, List<WifiConfiguration> configuredNetworks) {
		// Merges scan results and saved networks into one record per key, so a network that is
		// both scanned and saved gets capabilities and configuration together.
		HashMap<String, WifiAccessibilityInfo> accessInfoMap = new HashMap<>();

		if (results != null && results.size() > 0) {
			for (ScanResult sr : results) {
				if (sr != null && sr.SSID != null) {
					// The scan SSID is wrapped in double quotes to match the quoted SSID form that
					// saved configurations use in their keys.
					String SSID = "\""+sr.SSID+"\"";
					String key = buildKey(sr.BSSID, SSID);

					if (!accessInfoMap.containsKey(key)) {

						String ssid = null;

						// The key always uses the SSID, but the record keeps it only when
						// includeSsid is set.
						if (includeSsid)
							ssid = sr.SSID;

						WifiAccessibilityInfo info = new WifiAccessibilityInfo(timestamp, sr.BSSID, ssid);
						accessInfoMap.put(key, info);
					}
					// When several results share a key, the last one's capabilities win.
					accessInfoMap.get(key).setCapabilities(sr.capabilities);
				}
			}
		}

		if (configuredNetworks != null && configuredNetworks.size() > 0) {
			for (WifiConfiguration wificonfig : configuredNetworks) {

				if (wificonfig != null) {
					String key = buildKey(wificonfig.BSSID, wificonfig.SSID);

					if (!accessInfoMap.containsKey(key)) {

						String ssid = null;

						if (includeSsid)
							ssid = wificonfig.SSID;

						WifiAccessibilityInfo info = new WifiAccessibilityInfo(timestamp, wificonfig.BSSID, ssid);
						accessInfoMap.put(key, info);
					}
					accessInfoMap.get(key).setWifiConfiguration(wificonfig);
				}
			}
		}

		if (accessInfoMap.size() > 0)
			reportCollection(accessInfoMap.values());
	}

	/**
	 * Builds a composed key from BSSID and SSID strings, using placeholders for missing values
	 */
	private String buildKey(String bssidStg, String ssdiStg) {
		// A missing or empty part is replaced by a marker; for example ("ab:cd", null) gives
		// ab:cd_noSsid.
		String key = "";

		if (bssidStg == null || bssidStg.length() == 0) {
			key += "noBssid";
		} else {
			key += bssidStg;
		}

		key += "_";

		if (ssdiStg == null || ssdiStg.length() == 0) {
			key += "noSsid";
		} else {
			key += ssdiStg;
		}
		return key;
	}

	@Override
	public String getTraceTag() {
		return "Wifi";
	}

	@Override
	public String getTraceVersion() {
		return "v{4}";
	}

	/**
	 * The connection state codes written into records: 1 connected, 2 disconnected, 3 connecting,
	 * 4 disconnecting, 5 suspended, 6 anything else.
	 */
	private static int stateCode(NetworkInfo.State state) {
		switch (state) {
		case CONNECTED:
			return 1;
		case DISCONNECTED:
			return 2;
		case CONNECTING:
			return 3;
		case DISCONNECTING:
			return 4;
		case SUSPENDED:
			return 5;
		default:
			return 6;
		}
	}

	/**
	 * Always writes the leading separator; when includeSsid is off, the filtered SSID follows it
	 * only if it is non-empty.
	 */
	private void appendSsid(StringBuilder sb, String ssid) {
		if (includeSsid) {
			sb.append("|").append(ssid);
		} else {
			String encSsid = SsidFilter.filterSsid(ssid);
			if (encSsid.length() > 0) {
				sb.append("|").append(encSsid);
			} else {
				sb.append("|");
			}
		}
	}

	/**
	 * Writes the BSSID without colons, for example ab:cd:ef becomes abcdef; null writes nothing.
	 */
	private void appendBssid(StringBuilder sb, String bssid) {
		if (bssid != null) {
			for (int j = 0; j < bssid.length(); j++) {
				// Skip colons
				if (bssid.charAt(j) != ':')
					sb.append(bssid.charAt(j));
			}
		}
	}

	/**
	 * Writes nothing unless a BSSID is set. The e{} fields are BSSID, SSID (a space when null),
	 * time, level, frequency, link speed, state code and the two byte deltas, followed by an
	 * optional f{} block of frequency counts.
	 */
	private void appendWifiStats(StringBuilder sb, WifiScanState state) {
		if (state == null || state.bssid == null)
			return;

		sb.append("e{");
		for (int j = 0; j < state.bssid.length(); j++) {
			char c = state.bssid.charAt(j);
			// Skip colons
			if (c != ':')
				sb.append(c);
		}
		if (state.ssid != null) {
			sb.append("|").append(state.ssid);
		} else {
			sb.append("| ");
		}
		sb.append("|").append(DateUtils.formatTimeWithOffset(state.timestamp));
		sb.append("|").append(state.level);
		sb.append("|").append(state.frequency);
		sb.append("|").append(state.linkSpeed);
		sb.append("|").append(stateCode(state.networkState));
		sb.append("|").append(state.getElapsedFirst());
		sb.append("|").append(state.getElapsedSecond());
		sb.append("}");

		if (state.frequencyCounts != null && state.frequencyCounts.size() > 0) {
			sb.append("f{");
			for (int i=0; i < state.frequencyCounts.size(); i++) {
				sb.append("e{").append(state.frequencyCounts.keyAt(i)).append("|").append(state.frequencyCounts.valueAt(i)).append("}");
			}
			sb.append("}");
		}
	}

	@Override
	public StringBuilder buildSummary() {
		// While connected with traffic on, it reports bytes since the last baseline and moves the
		// baseline to now, so consecutive summaries cover separate intervals. For example,
		// baseline 1000 and counter 5000 report 4000 and set the baseline to 5000.
		wifiStats.timestamp = SystemStats.getCurrentTimeMillis();

		// Re-capture initial byte counts
		if (connectionState == NetworkInfo.State.CONNECTED && trafficSource != null && trafficEnabled) {
			if (baseBytesTx > 0) {
				long bytes = trafficSource.getTxBytes() - baseBytesTx;
				wifiStats.setElapsedFirst(bytes);
			}
			baseBytesTx = trafficSource.getTxBytes();
			if (baseBytesRx > 0) {
				long bytes = trafficSource.getRxBytes() - baseBytesRx;
				wifiStats.setElapsedSecond(bytes);
			}
			baseBytesRx = trafficSource.getRxBytes();
		}
		
		StringBuilder sb = new StringBuilder();
		appendWifiStats(sb, wifiStats);
		// The deltas are zeroed after the text is built, so the following reportState and later
		// records do not repeat them.
		wifiStats.setElapsedFirst(0);
		wifiStats.setElapsedSecond(0);
		reportState();
		
		// Reopens the 200-report budget checked by updateConnectionState.
		reportCount = 0;
		
		return sb;
	}

	@Override
	public TraceSource.TraceBuilder getBuilder() {
		return this;
	}

	private void reportState() {
		StringBuilder sb = new StringBuilder();
		appendWifiStats(sb, wifiStats);
		TMCoreMediator.getInstance().addMetadata(this.getTraceTag(), sb.toString());		
		// Feeds the limit checked in updateConnectionState.
		reportCount++;
	}

	private void reportCollection(Collection<WifiAccessibilityInfo> collection) {
		// All records are joined into one metadata entry, and each is also dumped to the log.
		if (collection != null && collection.size() > 0) {
			StringBuilder sb = new StringBuilder();

			for (WifiAccessibilityInfo info : collection) {
				if (info != null) {
					info.dumpTo("RO.Wifi");
					sb.append(info.describe());
				}
			}
			TMCoreMediator.getInstance().addMetadata(this.getTraceTag(), sb.toString());
		}
	}

	public StringBuilder getScanSummary() {
		// Lists the five strongest access points and appends the frequency counts.
		return buildScanSummary(5, true);
	}

	private StringBuilder buildScanSummary(int bssCount, boolean addFrequencies) {
		// Stays empty without a link, so a scanned BSSID is never marked connected in that case.
		String linkBSSID = "";
		int linkSpeed = -1;

		WifiInfo wifiInfo = wifiInfoProvider.getConnectionInfo();

		boolean hasLink = false;
		boolean hasScanResults = false;

		// Check for current connection data
		if (wifiInfo != null && wifiInfo.getBSSID() != null && wifiInfo.getBSSID().length() > 0) {
			hasLink = true;
		}
		// Check for recent scan results
		if (SystemStats.getElapsedRealtime() - this.scanTime < 5 * 60 * 1000) {
			if (scanResults != null && scanResults.size() > 0) {
				hasScanResults = true;
			}
		}

		// Returns null when there is neither a link nor fresh scan results.
		if (!hasLink && !hasScanResults)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append("wi{v{4}");

		// Record current BSSID and speed of the connection
		if (hasLink) {
			linkBSSID = wifiInfo.getBSSID();
			linkSpeed = wifiInfo.getLinkSpeed();
		}
		if (hasScanResults) {
			sb.append("t{").append(DateUtils.formatTimeWithOffset(this.scanResultTime)).append("}");

			boolean linkPrinted = false;

			// Sort scan results into priority queue based on signal strength
			PriorityQueue<ScanResult> orderedQueue = new PriorityQueue<ScanResult>(10, new ScanResultComparator());
			// Fill the priority queue
			SparseIntArray frequencies = new SparseIntArray();
			// The comparator ranks higher levels first, so poll returns the strongest remaining
			// access point.
			for (ScanResult result : scanResults) {
				orderedQueue.add(result);
				// Count the number of APs for the current frequency
				int count = frequencies.get(result.frequency, 0);
				count += 1;
				frequencies.put(result.frequency, count);
			}
			// Extract the bssCount strongest access points
			for (int i=0; i<bssCount && !orderedQueue.isEmpty(); i++) {
				// Writes up to bssCount entries; the connected access point appears as s{} with
				// its link speed, and others appear as w{} with -1.
				boolean connected = false;
				ScanResult item = orderedQueue.poll();
				if (item.BSSID != null && item.BSSID.equals(linkBSSID)) {
					// Access point is connected, print link status instead of scan result
					sb.append("s{");
					linkPrinted = true;
					connected = true;
				} else {
					sb.append("w{");
				}
				appendBssid(sb, item.BSSID);
				appendSsid(sb, item.SSID);
				sb.append("|").append(item.frequency);
				sb.append("|").append(item.level);
				sb.append("|").append(connected ? linkSpeed : -1);
				sb.append("}");
			}
			// Add the current connection if not in the scanResults yet
			if (!linkPrinted) {
				// If the connected access point was not among the strongest, the rest of the queue
				// is searched and it is appended as s{}; this loop also empties the queue.
				ScanResult item;
				while ((item = orderedQueue.poll()) != null) {
					if (item.BSSID != null && item.BSSID.equals(linkBSSID)) {
						sb.append("s{");
						appendBssid(sb, item.BSSID);
						appendSsid(sb, item.SSID);
						sb.append("|").append(item.frequency);
						sb.append("|").append(item.level);
						sb.append("|").append(linkSpeed);
						sb.append("}");
					}
				}
			}

			// Clear all elements left
			orderedQueue.clear();

			// If demanded, record the frequency counts
			if (addFrequencies && frequencies.size() > 0) {
				sb.append("f{");
				for (int i=0; i<frequencies.size();i++) {
					sb.append("e{").append(frequencies.keyAt(i)).append("|").append(frequencies.valueAt(i)).append("}");
				}
				sb.append("}");
			}
		} else if (hasLink && !hasScanResults) {
			// No scan results, but valid connection data
			sb.append("t{").append(DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis())).append("}");
			// Without fresh scans, the record uses the current time, writes -1 in the frequency
			// slot, and takes level and speed from the connection info.
			sb.append("s{");
			appendBssid(sb, wifiInfo.getBSSID());
			appendSsid(sb, wifiInfo.getSSID());
			sb.append("|-1");
			sb.append("|").append(wifiInfo.getRssi());
			sb.append("|").append(wifiInfo.getLinkSpeed());
			sb.append("}");
		}
		sb.append("}");

		return sb;
	}

	/**
	 * Returns the current WiFi state
	 * @return The current WiFi state
	 */
	public int getWifiState() {
		// Reads the WiFi state live from the provider rather than from the cached wifiActive flag.
		return wifiInfoProvider.getWifiState();
	}
}
