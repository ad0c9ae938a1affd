/*
 * Tracks battery broadcasts, keeps the samples worth keeping in a time-keyed history, uploads each
 * of them as "BAT" metadata and persists the history through the DataCollector cycle. A sample is
 * recorded when the status changes or the level moves by more than 4 since the last recorded
 * sample. Persistence runs in the order isReady (snapshot entries at or after syncCursor), process
 * (store them and, on success, advance and save the cursor and trim old entries), then release
 * (drop the snapshot). The sampling mode and the doze, power-save and optimization states are
 * static, so all instances share them.
 */
package com.tm.monitor.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.listener.BatteryListener;
import com.tm.listener.PowerStateCallback;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.Logger;
import com.tm.util.NetworkFeatures;

import java.util.Set;
import java.util.TreeMap;

public class BatteryTracker implements TraceSource, PowerStateCallback, BatteryListener, DataCollector
{
	private static final String TAG_NAME = "RO.BatteryTrace";
	/**
	 * 35 days in milliseconds, i.e. 3,024,000,000.
	 */
	private static final long PERIOD_35_DAYS = 86400000L * 35L;

	/**
	 * 0 until the first refresh or after clearHistory; refreshSamplingState sets 1 or 2, and the
	 * fast-sampling methods set it directly.
	 */
	private static int samplingMode = 0;
	private static BatteryStates.PowerSaveState powerSaveStateValue = BatteryStates.PowerSaveState.UNKNOWN;
	private static BatteryStates.DozeState dozeStateValue = BatteryStates.DozeState.UNKNOWN;
	private static BatteryStates.OptimizationState optimizationStateValue = BatteryStates.OptimizationState.UNKNOWN;
	/**
	 * Keyed by sample time in milliseconds, so a second sample with the same timestamp replaces
	 * the first.
	 */
	@VisibleForTesting @NonNull TreeMap<Long, BatteryInfo> history = new TreeMap<>();
	private @NonNull TreeMap<Long, BatteryInfo> pendingHistory = new TreeMap<>();
	private BatteryInfo lastInfo = null;
	/**
	 * First history key not yet stored; it is kept in AppPrefs so it survives restarts.
	 */
	private long syncCursor = 0;
	private int lastStatus = -1;
	/**
	 * null until the first sample, so the first broadcast is always recorded.
	 */
	private Integer lastLevel = null;


	public BatteryTracker()
	{
		// History must be restored and the cursor loaded before ensureMonotonicKey, which compares
		// the two.
		this.history = restoreHistory();
		TMCoreMediator.getInstance().getListenerHub().addPowerListener(this);
		TMCoreMediator.getInstance().getListenerHub().addBatteryListener(this);
		this.syncCursor = AppPrefs.getLastDbStoreTransaction();
		ensureMonotonicKey();
	}

	/**
	 * Keeps the sync cursor 1 ms ahead of the newest restored entry
	 * when that entry is not older than the cursor.
	 */
	private void ensureMonotonicKey()
	{
		if (history.isEmpty()) return;
		long maxKey = history.lastKey();
		if (maxKey >= syncCursor)
		{
			// Example: newest key 1,000,000 and cursor 500,000 give a cursor of 1,000,001, so
			// restored entries are left out of the next isReady snapshot.
			syncCursor = maxKey + 1L;
		}
	}

	private static BatteryInfo parseIntent(Intent batteryIntent)
	{
		// A missing intent gives an all-default sample with time -1, and the shared states are not
		// refreshed.
		if(batteryIntent == null)
			return new BatteryInfo();

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		int temperature = batteryIntent
				.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

		String tech = batteryIntent
				.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

		if (tech == null)
		{
			tech = "";
		}

		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);

		int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 1);

		int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
				-1);

		// Overwrites all four shared fields, including values set by startFastSampling or by the
		// state callbacks.
		refreshSamplingState();

		return new BatteryInfo(SystemStats.getCurrentTimeMillis(), level, status, voltage, temperature, tech, health, plugged, scale, samplingMode, dozeStateValue, powerSaveStateValue, optimizationStateValue);
	}

	private static void refreshSamplingState()
	{
		samplingMode = NetworkFeatures.isProviderEnabled() ? 2 : 1;
		powerSaveStateValue = NetworkFeatures.isFeatureEnabledApi21() ? BatteryStates.PowerSaveState.ACTIVE : BatteryStates.PowerSaveState.INACTIVE;
		dozeStateValue = NetworkFeatures.isDozeModeOn() ? BatteryStates.DozeState.ACTIVE : BatteryStates.DozeState.INACTIVE;
		// Inverted on purpose: a whitelisted package means optimization is INACTIVE.
		optimizationStateValue = NetworkFeatures.isPackageWhitelisted() ? BatteryStates.OptimizationState.INACTIVE : BatteryStates.OptimizationState.ACTIVE ;
	}

	@Override
	public void onBatteryChanged(Intent intent)
	{
		if (intent == null)
			return;

		try
		{

			lastInfo = parseIntent(intent);

			// Record on status changes or when the level moved by more
			// than 4 since the last recorded sample.
			boolean send = false;

			int currStatus = lastInfo.getStatus();
			int currLevel = lastInfo.getLevel();

			// lastStatus starts at -1, which matches no Android status value, so the first sample
			// also counts as a status change.
			if (lastStatus != currStatus)
			{
				send = true;
				lastStatus = currStatus;
			}

			if (lastLevel == null)
			{
				send = true;
				lastLevel = currLevel;
			}
			else if (Math.abs(lastLevel - currLevel) > 4)
			{
				send = true;
				lastLevel = currLevel;
			}

			if (send)
			{
				// Stored locally first, then uploaded; both happen only for samples that pass the
				// checks above.
				addHistory(lastInfo);
				uploadInfo(lastInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are reported and not rethrown, so the broadcast path keeps running.
			TMCoreMediator.reportError(e);
		}
	}

	public BatteryInfo getLastInfo()
	{
		// Reads the current state without caching it; lastInfo stays null until a broadcast
		// arrives.
		if (lastInfo == null)
			return readCurrentInfo();
		else
			return lastInfo;
	}

	public static BatteryInfo readCurrentInfo()
	{
		IntentFilter batt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
		// battery intent without subscribing.
		Intent batteryIntent = TMCoreMediator.getContext().registerReceiver(null, batt);
		return parseIntent(batteryIntent);
	}

	@VisibleForTesting
	void addHistory(BatteryInfo info)
	{
		history.put(info.getTime(), info);
	}

	public void startFastSampling()
	{
		samplingMode = 2;
	}

	public void stopFastSampling()
	{
		samplingMode = 1;
	}

	/**
	 * Resets the saved cursor to 0 and empties both maps, so every later sample is included in the
	 * next snapshot.
	 */
	public void clearHistory()
	{
		syncCursor = 0;
		AppPrefs.setLastDbStoreTransaction(syncCursor);
		samplingMode = 0;
		history.clear();
		pendingHistory.clear();
	}

	public TreeMap<Long, BatteryInfo> getHistory(int interval)
	{
		// interval is in days, e.g. 7 keeps entries from now - 604,800,000 ms onwards; the copy
		// shields history from callers.
		long fromTime = SystemStats.getCurrentTimeMillis() - 86400000L * interval;
		TreeMap<Long, BatteryInfo> out = new TreeMap<>();
		out.putAll(history.tailMap(fromTime));
		return out;
	}

	@VisibleForTesting
	void trimHistory(long time)
	{
		// headMap is exclusive, so only keys strictly older than time minus 35 days are removed;
		// they are copied into out first, so history is not changed while its own view is being
		// iterated.
		final long fromTime = time - PERIOD_35_DAYS;
		TreeMap<Long, BatteryInfo> out = new TreeMap<>();
		out.putAll(history.headMap(fromTime));

		if (out.size() > 0)
		{
			Set<Long> toExpire = out.keySet();
			for (long tmp : toExpire)
			{
				history.remove(tmp);
			}

		}
	}

	@Override
	public void onCellInfoChanged(BatteryStates.DozeState value)
	{
		// parseIntent recomputes this field before building each sample, so a value set here is
		// replaced at the next broadcast.
		dozeStateValue = value;

	}

	@Override
	public void onPowerSaveStateChanged(BatteryStates.PowerSaveState value)
	{
		powerSaveStateValue = value;

	}

	@NonNull
	private TreeMap<Long, BatteryInfo> restoreHistory()
	{
		try
		{
			final DataHelper dataStore = TMCoreMediator.getDataStore();
			if (dataStore != null)
			{
				// Any failure or a missing data store falls back to an empty map, so history is
				// never null.
				return dataStore.loadBattery();
			}
		}
		catch (Exception e)
		{
			Logger.reportExceptionDetailed(TAG_NAME, e, "restore from database: BatteryTrace");
		}
		return new TreeMap<>();
	}

	private void uploadInfo(BatteryInfo info)
	{
		if (TMCoreMediator.getInstance() != null && info != null)
		{
			// Produces "v{1}bi{...}" under the tag "BAT".
			StringBuilder output = new StringBuilder(128);
			output.append(getTraceVersion());
			output.append(info.toLogFormat());
			TMCoreMediator.getInstance().addMetadata(getTraceTag(), output.toString());
		}
	}

	/* Data collector methods */
	@Override
	public void process(@NonNull DataHelper dataHelper) throws Exception
	{
		// The cursor moves only when storeBattery reports success; on false the same entries stay
		// after the cursor and are offered again in the next cycle.
		if (dataHelper.storeBattery(pendingHistory, 35))
		{
			flushPending();
		}
	}

	@Override
	public boolean isReady()
	{
		// The snapshot is taken here, so samples added after this call wait for the next cycle; it
		// always reports ready.
		pendingHistory.clear();
		pendingHistory.putAll(history.tailMap(syncCursor));
		return true;
	}

	@Override
	public void release()
	{
		pendingHistory.clear();
	}

	@Override
	public TraceBuilder getBuilder()
	{

		// No summary builder is supplied; callers get null.
		return null;
	}

	@Override
	public String getTraceTag()
	{
		return "BAT";
	}

	@Override
	public String getTraceVersion()
	{
		return "v{1}";
	}

	@Override
	public String getName()
	{
		// The collector name is the same as the trace tag, "BAT".
		return getTraceTag();
	}

	/**
	 * Advance the sync cursor past the newest entry of pendingHistory,
	 * persist it and trim the history relative to it.
	 */
	private void flushPending()
	{
		if (pendingHistory.size() > 0)
		{
			// With pending keys 1,000 and 2,000 the cursor becomes 2,001, so the next snapshot
			// starts after the stored entries; trimming then drops entries more than 35 days older
			// than 2,001.
			syncCursor = pendingHistory.lastKey() + 1;
			AppPrefs.setLastDbStoreTransaction(syncCursor);
			// Drop entries older than the 35-day retention window.
			trimHistory(syncCursor);
		}
	}
}
