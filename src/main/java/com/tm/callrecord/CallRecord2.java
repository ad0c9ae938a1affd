/*
 * Collects one call's records as the call moves through the pre-call, in-call and post-call
 * phases, and serializes them into brace-delimited text. Each phase setter stamps its record's
 * start with a wall-clock time derived from the elapsed-realtime clock. It then closes the
 * previous record with the new record's start values, so adjacent phases share a boundary. The
 * constructor snapshots roaming and operator data, a RIL description and any pending call ticket.
 * Cell samples, timed events, cell log entries and redial data are added during the call, and
 * appendSummary and appendDetails read all of it at the end.
 */
package com.tm.callrecord;

import android.support.annotation.NonNull;

import com.tm.autotest.CallTicket;
import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.monitor.TMCoreMediator;
import com.tm.callrecord.CallTracker.CallPhase;
import com.tm.ril.cache.ProviderDataReader;
import com.tm.ril.cache.AvailabilityChecker;
import com.tm.ril.cache.RilEventBatch;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.cell.identity.CellIdentity;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.DateUtils;
import com.tm.util.Logger;
import com.tm.y.grouping.CellIdentityKey;
import com.tm.y.grouping.GroupKey;
import com.tm.y.grouping.GroupType;
import com.tm.y.grouping.Grouper;
import com.tm.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the pre-call, in-call and post-call records of a single call together with
 * its network context and serializes them.
 */
public class CallRecord2
{
	/**
	 * Wall-clock time and elapsed-realtime reading taken together in the constructor;
	 * toAdjustedTime uses this pair to turn later elapsed readings into wall-clock times.
	 */
	private long						tabsTime;
	private long						refTime;
	private NumberRecord				preCall;
	private SignalRecord				inCall;
	private ThroughputRecord			postCall;

	private CallLogEntry				cellRecord;
	private TreeMap<Long, CallLogEntry>	cellHistory;
	private RilEventBatch cellIdentity;
	/**
	 * Rounded seconds since the previous call to a matching number, or -1 when no redial was
	 * detected; it is serialized only when redialType is 1.
	 */
	private int							redialIndex;
	/**
	 * 0 when the numbers could not be compared, 1 when they match and 2 when they differ, as
	 * returned by matchDigits.
	 */
	private int							redialType;
	/**
	 * computeCauseCode sets the base and adds flags on this builder each time it runs.
	 */
	private CauseCodeBuilder			causeCodes;
	private CallPhase					phase;
	private String						debugDump;

	/**
	 * These network fields stay null when there is no voice subscription at construction, and
	 * buildNetworkInfo then leaves them out.
	 */
	private Boolean						roamingFlag;
	private String						networkOperator;
	private String						networkCountryCode;
	private String						simOperator;
	private String						simCountryCode;

	private String voiceFallback = null;

	// Information about call tracing
	private CallTicket				callTrace = null;

	private PlaceType callState = PlaceType.SPENT_OUT;

	/**
	 * Events are keyed by timestamp, so they serialize in time order, and a second event with the
	 * same timestamp replaces the first.
	 */
	private TreeMap<Long, String> ostEvents = new TreeMap<>();

	// accumulators for histograms
	private final List<CellIdentity> cellSamples = new ArrayList<>(100);

	/**
	 * The wall-clock and elapsed-time pair is captured here, so every later phase time is measured
	 * against the moment this record was created.
	 */
	public CallRecord2(PlaceType state)
	{
		callState = state;
		tabsTime = SystemStats.getCurrentTimeMillis();
		refTime = SystemStats.getElapsedRealtime();
		preCall = null;
		inCall = null;
		postCall = null;
		causeCodes = new CauseCodeBuilder();
		cellRecord = null;
		cellIdentity = null;
		redialIndex = -1;
		redialType = 0;
		phase = CallPhase.UNKNOWN;
		debugDump = null;
		// Without a voice subscription, the roaming and operator fields keep their null defaults.
		TelephonyProvider sub = ServiceRegistry.getVoiceSubscription();
		if (sub != null) {
			roamingFlag = NetworkHelper.isRoamingIn(sub);
			networkOperator = sub.getNetworkOperator2();
			networkCountryCode = sub.getNetworkCountryIso();
			simOperator = sub.getSimOperator();
			simCountryCode = sub.getSimCountryIso();
		}

		if (voiceFallback == null) {
			voiceFallback = ProviderDataReader.describeRilInfo(TMCoreMediator.getContext());
		}

		// Attaches any stored call ticket to this record and then saves null as the ticket.
		callTrace = CallTicket.loadTicket();
		CallTicket.saveTicket(null);

		cellHistory = null;
	}

	/**
	 * Adds a cell sample for the cell network type histogram.
	 *
	 * @param record the new sample value.
	 */
	public void addSample(@NonNull CellIdentity record) {
		cellSamples.add(record);
	}

	public PlaceType getState() { return callState; }

	NumberRecord getPreCall()
	{
		return preCall;
	}

	public void setPreCall(NumberRecord preCall)
	{
		this.preCall = preCall;

		// The argument must not be null; its start is the current elapsed time mapped to
		// wall-clock time by toAdjustedTime.
		this.preCall.setStartTime(toAdjustedTime(SystemStats.getElapsedRealtime()));
	}

	SignalRecord getInCall()
	{
		return inCall;
	}

	public void setInCall(SignalRecord inCall)
	{
		this.inCall = inCall;

		this.inCall.setStartTime(toAdjustedTime(SystemStats.getElapsedRealtime()));

		// Closes the pre-call record with this record's start time, byte counts, Wi-Fi info and
		// signal.
		if (preCall != null)
			copyFrom(preCall, this.inCall);
	}

	ThroughputRecord getPostCall()
	{
		return postCall;
	}

	public void setPostCall(ThroughputRecord postCall)
	{
		this.postCall = postCall;

		final long t = toAdjustedTime(SystemStats.getElapsedRealtime());

		this.postCall.setStartTime(t);

		// Closes whichever earlier record exists; copyFrom returns at once if preCall is also
		// null.
		if (inCall == null)
			copyFrom(preCall, this.postCall);
		else
			copyFrom(inCall, this.postCall);
	}

	void addEvent(long ts, String info) {
		if (ostEvents == null) {
			ostEvents = new TreeMap<>();
		}
		ostEvents.put(ts, info);
	}

	int getRedialIndex()
	{
		return redialIndex;
	}

	/**
	 * Returns 1 when both pre-call and in-call records exist, 2 for an in-call record without a
	 * pre-call, and 3 whenever there is no in-call record, even if a pre-call exists.
	 */
	public int getCallStage()
	{
		if (inCall == null)
			return 3;
		else if (preCall == null)
			return 2;
		else
			return 1; // regular call flow
	}

	/**
	 * The base is 2 without a pre-call record, else 1. Flag 10 is added when there is no in-call
	 * record, or when the call seems never to have connected. That means no alerting time (-1) in
	 * the RIL batch and a zero cell log duration: each is checked if present, and both must hold
	 * when both are present.
	 */
	private int computeCauseCode()
	{
		if (preCall == null)
			causeCodes.setBase(2);
		else
			causeCodes.setBase(1);

		if (inCall == null)
			causeCodes.addFlag(10);
		else if (cellIdentity != null && cellRecord != null)
		{
			if (cellIdentity.getEarliestAlertingTime() == -1L && cellRecord.getDuration() == 0)
				causeCodes.addFlag(10);
		}
		else if (cellIdentity != null)
		{
			if (cellIdentity.getEarliestAlertingTime() == -1L)
				causeCodes.addFlag(10);
		}
		else if (cellRecord != null)
		{
			if (cellRecord.getDuration() == 0)
				causeCodes.addFlag(10);
		}

		return causeCodes.build();
	}

	public CallLogEntry getCellRecord() { return cellRecord; }

	public void setCellRecord(CallLogEntry cellRecord) { this.cellRecord = cellRecord; }

	public TreeMap<Long, CallLogEntry> getCellHistory() { return cellHistory; }

	void setCellHistory(TreeMap<Long, CallLogEntry> cellHistory) { this.cellHistory = cellHistory; }

	/**
	 * Prefers the hashed number from the cell log entry, then the pre-call number; returns null if
	 * neither record exists.
	 */
	String getMsisdn()
	{
		if (cellRecord != null) {
			return cellRecord.getHashedNumber();
		}

		if (preCall != null) {
			// Fall back to the number of the pre-call record.
			return preCall.getNumber();
		}

		return null;
	}

	long getTabsTime()
	{
		return tabsTime;
	}

	/**
	 * The start is the in-call start when present, otherwise the pre-call start, or -1 when
	 * neither record exists.
	 */
	public long getStartTime()
	{
		if (inCall != null)
			return inCall.getStartTime();
		else if (preCall != null)
			return preCall.getStartTime();
		else
			return -1L;
	}

	/**
	 * The end is the post-call start when present, since that marks where the call ended;
	 * otherwise it is the end of the latest earlier record, or -1.
	 */
	long getEndTime()
	{
		if (postCall != null)
			return postCall.getStartTime();
		else if (inCall != null)
			return inCall.getEndTime();
		else if (preCall != null)
			return preCall.getEndTime();
		else
			return -1L;
	}

	RilEventBatch getCellIdentity() { return cellIdentity; }

	void setCellIdentity(RilEventBatch cellIdentity) { this.cellIdentity = cellIdentity; }

	public CallPhase getPhase() { return phase; }

	public void setPhase(CallPhase phase) { this.phase = phase; }

	void setDebugDump(String debugDump) { this.debugDump = debugDump; }

	/**
	 * Resets redial data when the number is null, the previous timestamp is -1, or the number
	 * equals the literal checked here. Otherwise redialIndex gets the seconds since the last call,
	 * but only when the numbers match: tabsTime 2,500 ms after lastCallTimestamp gives 3.
	 */
	void updateRedial(String msisdn, long lastCallTimestamp)
	{
		if (msisdn == null || lastCallTimestamp == -1L || msisdn.equals("19475306dcfaf8"))
		{
			Logger.logInfo("MS_CALL0", "REDIALING CHECK with msisdn: " + msisdn);
			redialIndex = -1;
			redialType = 0;
		}
		else
		{
			redialType = compareMsisdn(msisdn);
			if (redialType == 1)
				redialIndex = secondsSince(lastCallTimestamp);
			else
				redialIndex = -1;
		}
	}

	/**
	 * Writes the short form; appendCommon reads postCall's start time, so postCall must be set
	 * before this is called.
	 */
	public void appendSummary(StringBuilder sb)
	{
		sb.append("TCRL{");
		sb.append("Tabs{").append(DateUtils.formatTimeWithOffset(tabsTime)).append("}");
		sb.append("Tref{").append(DateUtils.formatTimeWithOffset(refTime)).append("}");
		appendCommon(sb);
		sb.append("}");
	}

	/**
	 * Writes the full form; the current phase decides which record sections appear, see
	 * appendPhaseDetails.
	 */
	public void appendDetails(StringBuilder sb, AvailabilityChecker.State server)
	{
		sb.append("T{");
		sb.append("Tabs{").append(DateUtils.formatTimeWithOffset(tabsTime)).append("}");
		sb.append("Tref{").append(DateUtils.formatTimeWithOffset(refTime)).append("}");
		sb.append("Roa{").append(buildNetworkInfo()).append("}");
		appendCallTrace(sb);
		appendOstEvents(sb);
		appendPhaseDetails(sb, server);
		appendCellHistogram(sb);
		sb.append("}");
	}

	private void appendCommon(StringBuilder sb)
	{
		if (cellRecord != null)
			cellRecord.appendTo(sb);

		if (cellIdentity != null) {
			cellIdentity.appendTo(sb);
		}

		if (redialType == 1)
			sb.append("TR{").append(redialIndex).append("}");

		// Each time the common part is written, the post-call start and this call's number are
		// persisted in preferences.
		AppPrefs.setLastNrHashTimestamp(postCall.getStartTime());
		AppPrefs.setLastNrHash(getMsisdn());
		Logger.logInfo("MS_CALL", "Last MSISDN stored in LocalPreferences: " + (getMsisdn() == null ? "NULL" : getMsisdn()));

		sb.append("CT").append("{").append(computeCauseCode()).append("}");

		if (debugDump != null)
			sb.append("sDebugRLdump{").append(debugDump).append("}");
	}

	/**
	 * Pre, In, RIL description, server code, in-call start and duration appear only in the
	 * POSTCALL phase, and Post only in the CLOSED phase, so one call writes never both groups.
	 */
	private void appendPhaseDetails(StringBuilder sb, AvailabilityChecker.State server)
	{
		boolean transitionedOK = phase == CallPhase.POSTCALL;

		if (transitionedOK)
		{
			if (preCall != null)
			{
				sb.append("Pre{");
				preCall.appendTo(sb);
				sb.append("}");
			}
			if (inCall != null)
			{
				sb.append("In{");
				inCall.appendTo(sb);
				sb.append("}");
			}

			if (voiceFallback != null) {
				sb.append("vfu{").append(voiceFallback).append("}");
			}

			sb.append("ra{").append(server.getCode()).append("}");
			sb.append("tsOFF{").append(DateUtils.formatTimeWithOffset(getInCallStart())).append("}");
			// Duration is written as 0 when there is no in-call record.
			sb.append("du{").append(inCall == null ? 0 : inCall.getDurationSeconds() ).append("}");
		}

		if (phase == CallPhase.CLOSED && postCall != null)
		{
			sb.append("Post{");
			postCall.appendTo(sb);
			sb.append("}");
		}
	}

	/**
	 * Maps an elapsed-realtime reading to wall-clock time: with tabsTime 1,000,000, refTime 5,000
	 * and dref 8,000 the result is 1,003,000.
	 */
	long toAdjustedTime(long dref)
	{
		return tabsTime + (dref - refTime);
	}

	public long getInCallStart()
	{
		if (inCall == null)
			return -1L;
		else
			return inCall.getStartTime();
	}

	/**
	 * Rounded seconds between start and end: a start of 10,000 and an end of 75,400 give 65.
	 */
	public int getDuration()
	{
		return Math.round((getEndTime() - getStartTime()) / 1000F);
	}

	/**
	 * Reports the cell log entry's duration value, or 0 when there is no entry.
	 */
	public int getCellTries()
	{
		if (cellRecord != null)
			return cellRecord.getDuration();

		return 0;
	}

	public boolean isRoaming()
	{
		return false;
	}

	public boolean hasPreCall()
	{
		return preCall != null;
	}

	public boolean isInCallOnly()
	{
		return preCall == null && inCall != null;
	}

	/**
	 * Rounded seconds from the given timestamp to this record's creation time.
	 */
	private int secondsSince(long timestamp)
	{
		return Math.round((getTabsTime() - timestamp) / 1000F);
	}

	/**
	 * Returns 0 if either number is missing, otherwise the matchDigits result.
	 */
	private int compareMsisdn(String oldNumber)
	{
		String newNumber = getMsisdn();

		if (newNumber == null || oldNumber == null)
			return 0;

		return matchDigits(newNumber, oldNumber);
	}

	/**
	 * Equal lengths need an exact match. For unequal lengths, the last (shorter length - 2)
	 * characters are compared, so lengths 10 and 12 compare the last 8 of each. Returns 1 on a
	 * match, 2 on a mismatch, and 0 if the shorter number has fewer than 3 characters.
	 */
	private int matchDigits(String number1, String number2)
	{
		int len1 = number1.length();
		int len2 = number2.length();

		if (len1 != len2)
		{
			int len = len2;

			if (len1 < len2)
				len = len1;

			if (len < 3)
				return 0;

			String sub1 = number1.substring(len1 - (len - 2));
			String sub2 = number2.substring(len2 - (len - 2));

			if (sub1.equals(sub2))
				return 1;
			else
				return 2;
		}
		else
		{
			if (number1.equals(number2))
				return 1;
			else
				return 2;
		}
	}

	/**
	 * Closes cr1 where cr2 begins by copying cr2's start time, rx/tx bytes, Wi-Fi info and signal
	 * into cr1's end fields; does nothing if cr1 is null.
	 */
	private void copyFrom(CallRecord cr1, CallRecord cr2)
	{
		if (cr1 == null)
			return;

		cr1.setEndTime(cr2.getStartTime());
		cr1.setEndRxBytes(cr2.getStartRxBytes());
		cr1.setEndTxBytes(cr2.getStartTxBytes());
		cr1.setWifiEndInfo(cr2.getWifiStartInfo());
		cr1.setEndSignal(cr2.getStartSignal());
	}

	/**
	 * Each field is written only if the constructor read it; roaming is written as 1 or 0.
	 */
	private String buildNetworkInfo()
	{
		StringBuilder sb = new StringBuilder();

		if (roamingFlag != null) {
			sb.append("RoS{").append(roamingFlag ? "1" : "0").append("}");
		}

		if (networkOperator != null) {
			sb.append("NwO{").append(networkOperator).append("}");
		}

		if (networkCountryCode != null) {
			sb.append("NwCC{").append(networkCountryCode).append("}");
		}

		if (simOperator != null) {
			sb.append("SimO{").append(simOperator).append("}");
		}

		if (simCountryCode != null) {
			sb.append("SimCC{").append(simCountryCode).append("}");
		}

		return sb.toString();
	}

	/**
	 * Writes one vost block per event, in ascending timestamp order.
	 */
	private void appendOstEvents(final StringBuilder sb) {
		if (sb == null || ostEvents == null || ostEvents.isEmpty()) {
			return;
		}

		for (Map.Entry<Long, String> e: ostEvents.entrySet()) {
			sb.append("vost").append("{");
			sb.append("t{").append(DateUtils.formatTimeWithOffset(e.getKey())).append("}");
			sb.append("i{").append(e.getValue()).append("}");
			sb.append("}");
		}
	}

	/**
	 * Groups every collected cell sample by CellIdentityKey and writes the grouping as one JSON
	 * object.
	 */
	private void appendCellHistogram(StringBuilder sb) {
		Grouper<CellIdentity> cellNetworkTypeHistogram = new Grouper<CellIdentity>(new Grouper.KeyProvider<CellIdentity>() {
			@Override
			public GroupKey getKey(CellIdentity item) {
				return new CellIdentityKey(item);
			}

			@Override
			public GroupType getType() {
				return GroupType.CELL_NETWORK_TYPE;
			}
		});
		cellNetworkTypeHistogram.addAll(cellSamples);

		sb.append(
				new JsonObject().put("cellNetworkTypeHistogram",
						new JsonObject()
								.put("type", cellNetworkTypeHistogram.getKeyProvider().getType().getValue())
								.put("cells", buildHistogram(cellNetworkTypeHistogram.getGroups())))
						.toString());
	}

	/**
	 * For each non-empty group, puts an entry holding the group's first sample as its
	 * representative, together with the group size.
	 */
	private JsonObject buildHistogram(HashMap<GroupKey, List<CellIdentity>> buckets) {
		JsonObject histogram = new JsonObject();
		for (GroupKey b : buckets.keySet()) {
			if (buckets.get(b).size() > 0) {
				histogram.put("entry", new JsonObject()
						.put("cellIdentity", buckets.get(b).get(0))
						.put("cnt", buckets.get(b).size()));
			}
		}
		return histogram;
	}

	/**
	 * Writes the attached ticket's mode ordinal, task id and init time, tagged with format version
	 * 1; writes nothing when no ticket is attached.
	 */
	private void appendCallTrace(StringBuilder sb) {
		if (callTrace != null) {
			final int traceInfoVersion = 1;
			sb.append("cTr").append("{")
					.append("v{").append(traceInfoVersion).append("}")
					.append("type{").append(callTrace.ticketMode.ordinal()).append("}")
					.append("id{").append(callTrace.taskId).append("}")
					.append("ts{").append(DateUtils.formatTimeWithOffset(callTrace.taskInitTime)).append("}")
					.append("}");
		}
	}
}
