/*
 * Turns the device's SMS log into usage records. collectNewSms splits the time since the last
 * check into day ranges, and collectRange counts sent, received and failed messages in each range
 * through SmsReader. It stores those records in the DataHelper and reports them as metadata tagged
 * "sms". The lastCheck timestamp is the shared state: it is read from AppPrefs when the object is
 * built and written back after each collection, so a range is not counted twice. getRecords reads
 * the stored records back.
 */
package com.tm.usage;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.location.LocationTrafficMediator;
import com.tm.monitor.CdrRecord;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.telemetry.CellInfoCollector;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SmsUsageCollector implements TraceSource {
	private final DataHelper usageStore;
	private final SmsReader smsReader;

	@Nullable
	private final LocationTrafficMediator planInfo;

	/**
	 * Upper bound of the last range already collected; collectNewSms starts from it and moves it
	 * to the current time.
	 */
	@VisibleForTesting
	long lastCheck = AppPrefs.getLastSmsTimestamp(SystemStats.getCurrentTimeMillis());

	public SmsUsageCollector(DataHelper usageStore, LocationTrafficMediator planInfo) {
		this(usageStore, planInfo, new SmsReader());
	}

	@VisibleForTesting
	SmsUsageCollector(DataHelper usageStore, @Nullable LocationTrafficMediator planInfo, SmsReader smsReader) {
		this.usageStore = usageStore;
		this.planInfo = planInfo;
		this.smsReader = smsReader;
	}

	/**
	 * Check for SMS sent and received since the last monitoring check was done
	 *
	 * @return Number of new SMS found since last check, or -1 if SMS records may not be read.
	 */ 
	public int collectNewSms() {

		// Determine if this device has access to SMS records
		if (!TMCoreMediator.getPermissionChecker().canReadSms()) {
			return -1;
		}

		int totalSms = 0;
		final long now = SystemStats.getCurrentTimeMillis();
		final long today = DateUtils.startOfDay(now);

		// When the last check was on an earlier day, each past day gets its own range that ends at
		// a startOfDay boundary; e.g. a last check on day D at 15:00 and now at D+2 10:00 gives [D
		// 15:00, D+1), then [D+1, D+2), then the final range [D+2, now).
		if (today > lastCheck) {
			long previousCheckpoint = lastCheck;

			for (long nextCheckpoint = DateUtils.startOfDay(previousCheckpoint + TimeUnit.DAYS.toMillis(1));
				 nextCheckpoint <= today; nextCheckpoint += TimeUnit.DAYS.toMillis(1)) {

				// Past ranges pass false, so their stored records take the type mapped from
				// SPENT_OUT instead of the current place.
				totalSms += collectRange(previousCheckpoint, nextCheckpoint, false);

				previousCheckpoint = nextCheckpoint;
			}

			lastCheck = today;
		}

		// Only this last range, which ends now, is tagged with the current place from planInfo.
		totalSms += collectRange(lastCheck, now, true);

		lastCheck = now;

		// Store the time of this check so we can avoid reporting this same range of SMS in the future
		AppPrefs.setLastSmsTimestamp(lastCheck);

		return totalSms;
	}

	/**
	 * Only positive counts make records, which skips zeros and the -1 SmsReader returns without
	 * permission. Each count gets two records: the stored one carries the place-based type from
	 * toSmsType, and the reported one always carries type 3. errorCodes holds code/count pairs,
	 * e.g. {7, 2} yields one type-4 record with direction 7 and value 2, added to both lists. The
	 * return value counts sent and received messages only, not errors.
	 */
	private int collectRange(final long start, final long end, boolean useCurrentPlace) {
		final int sentCount = smsReader.countSent(start, end);
		final int recvCount = smsReader.countReceived(start, end);
		final int[] errorCodes = smsReader.queryErrorCodes(start, end);
		LocationTrafficMediator.PlaceType type = useCurrentPlace ? currentPlanType() : LocationTrafficMediator.PlaceType.SPENT_OUT;

		List<CdrRecord> newRecords = new ArrayList<>();
		final List<CdrRecord> cdrs = new ArrayList<>();

		if (sentCount > 0) {
			final CdrRecord sent = buildRecord(type, start, 0, sentCount);
			cdrs.add(sent);
			newRecords.add(new CdrRecord(start, 3, 0, sentCount));
		}
		if (recvCount > 0) {
			final CdrRecord recv = buildRecord(type, start, 1, recvCount);
			cdrs.add(recv);
			newRecords.add(new CdrRecord(start, 3, 1, recvCount));
		}

		if (errorCodes.length > 0) {
			for (int index = 0; index < errorCodes.length; index = index + 2) {
				int errorCode = errorCodes[index];
				int errorCount = errorCodes[index + 1];
				if (errorCount > 0) {
					CdrRecord error = new CdrRecord(start, 4, errorCode, errorCount);
					cdrs.add(error);
					newRecords.add(error);
				}
			}
		}

		storeRecords(cdrs.toArray(new CdrRecord[0]));
		reportRecords(newRecords);

		return sentCount + recvCount;
	}

	private LocationTrafficMediator.PlaceType currentPlanType() {
		LocationTrafficMediator.PlaceType type;
		// With no planInfo the place falls back to SPENT_OUT, which toSmsType maps to 3.
		if (planInfo != null) {
			type = planInfo.getPlace();
		} else {
			type = LocationTrafficMediator.PlaceType.SPENT_OUT;
		}
		return type;
	}

	private static CdrRecord buildRecord(LocationTrafficMediator.PlaceType type, long start, int direction, int smsCount) {
		int smsType = toSmsType(type);
		return new CdrRecord(start, smsType, direction, smsCount);
	}

	/**
	 * HOME, WORK and ROAMING map to 14, 15 and 16; every other place maps to 3, the same type the
	 * reported records use.
	 */
	private static int toSmsType(LocationTrafficMediator.PlaceType type) {
		int smsType;
		switch (type) {
			case HOME:
				smsType = 14;
				break;
			case WORK:
				smsType = 15;
				break;
			case ROAMING:
				smsType = 16;
				break;
			default:
				smsType = 3;
				break;
		}
		return smsType;
	}

	// Enter the CDRs into the usage store
	private void storeRecords(CdrRecord[] cdrs) {
		usageStore.updateCdrs(cdrs);
	}

	// Add the CDRs to the collected metadata
	private void reportRecords(List<CdrRecord> cdrs) {
		// An empty list adds no metadata entry at all.
		if (cdrs.size() == 0) {
			return;
		}

		TelephonyProvider provider = ServiceRegistry.getTelephony();
		String networkOperator = provider.getNetworkOperator2();
		final int networkType = provider.getNetworkType();
		CellState radioState = getDeviceInfo();

		// Each record becomes e{time#type#direction#value#operator#networkType}, with "|" and the
		// radio state inserted before the closing brace when a state is known. Entries are joined
		// with no separator and share the one operator, network type and radio state read above.
		StringBuilder builder = new StringBuilder();
		for (final CdrRecord cdr : cdrs) {
			builder.append("e{");
			builder.append(DateUtils.formatTimeWithOffset(cdr.timestamp));
			builder.append("#");
			builder.append(cdr.type);
			builder.append("#");
			builder.append(cdr.direction);
			builder.append("#");
			builder.append(cdr.value);
			builder.append("#");
			builder.append(networkOperator != null ? networkOperator : "");
			builder.append("#");
			builder.append(networkType);

			if (radioState != null) {
				builder.append("|");
				builder.append(radioState.toString());
			}

			builder.append("}");
		}

		TMCoreMediator.getInstance().addMetadata(getTraceTag(), builder.toString());
	}

	@Nullable
	private CellState getDeviceInfo() {

		CellState radioState = null;

		// Radio state is gathered only when the cell-data flag is set; otherwise this returns null
		// and the metadata omits it. A cell record of the SMS service type is used only when
		// exactly one exists; zero or several fall back to a fresh radio snapshot from the
		// telephony provider.
		if (TMCoreMediator.getFeatureFlags().isCellData()) {
			final Monitor worker = TMCoreMediator.getWorker();
			if (worker != null) {
				CellInfoCollector infoCollector = worker.getSignalCollector();

				if (infoCollector != null) {
					final List<CellRecord> smsCells = infoCollector.getCellsOfType(CellRecord.ServiceType.SMS);
					final int smsCellCount = smsCells.size();

					if (smsCellCount == 1) {
						CellRecord record = smsCells.get(0);
						radioState = record.getCellState();
					}
				}
			}

			if (radioState == null) {
				TelephonyProvider provider = ServiceRegistry.getTelephony();
				radioState = TMCoreMediator.getRadioSnapshot(provider);
			}
		}

		return radioState;
	}

	@Override
	public String getTraceTag() {
		return "sms";
	}

	@Override
	public String getTraceVersion() {
		return "v{4}";
	}

	@Override
	public TraceSource.TraceBuilder getBuilder() {
		return null;
	}

	@WorkerThread
	public CdrRecord[] getRecords() {
		return usageStore.loadSmsCdrs();
	}

}
