/*
 * Turns CallRecord2 entries into CdrRecord statistics, where each record holds a counter or a
 * summed duration plus a timestamp. statsForRange picks the path by SDK version. buildStats emits
 * separate records for each call and for each intermediate history entry through statsForCall,
 * while buildGroupedStats accumulates a set of 24 records per calendar day. In both paths the
 * PlaceType states SPENT_OUT, HOME, WORK and ROAMING choose the first CdrRecord constructor
 * argument. filterValid runs last, so only records with a positive value and a positive timestamp
 * are returned.
 */
package com.tm.callrecord.stats;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.callrecord.CallLogEntry;
import com.tm.callrecord.CallRecord2;
import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.monitor.CdrRecord;
import com.tm.platform.ServiceRegistry;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds {@link CdrRecord} statistics from call log entries.
 */
class CallStatsBuilder {

    /**
     * Delegates by SDK version. At 16 or higher the two long arguments are ignored; below 16 they
     * become the exclusive from and to bounds of buildGroupedStats, so a record is counted only if
     * its in-call start lies strictly between them.
     */
    CdrRecord[] statsForRange(CallRecord2[] callRecord, long bytesSent, long bytesRecv) {
        CdrRecord[] callStats;
        if (ServiceRegistry.getSdkVersion() >= 16) {
            callStats = buildStats(callRecord);
        } else {
            callStats = buildGroupedStats(callRecord, bytesSent, bytesRecv);
        }
        return callStats;
    }

    /**
     * Builds statistics directly from the provided call log entries (API 16+).
     *
     * @param callRec Call log records
     * @return Array of all call statistics
     */
    @VisibleForTesting
    CdrRecord[] buildStats(CallRecord2[] callRec) {
        // Records are collected in input order; each call can add up to two records for itself
        // plus more for its history entries.
        List<CdrRecord> callRecordList = new ArrayList<CdrRecord>();
        for (CallRecord2 cre : callRec) {
            if (cre != null) {
                PlaceType state = cre.getState();
                CallLogEntry cle = cre.getCellRecord();
                long startTime;
                int duration;
                int type;
                // Without a CallLogEntry the values come from the CallRecord2 itself; with one,
                // the entry's timestamp, duration and type take precedence.
                if (cle == null) {
                    startTime = cre.getStartTime();
                    duration = cre.getDuration();
                    type = cre.getCallStage();
                } else {
                    startTime = cle.getTimestamp();
                    duration = cle.getDuration();

                    type = cle.getCallType();
                    // A call type above 7 is replaced by the record's call stage; for example type
                    // 9 with call stage 2 reaches statsForCall as type 2.
                    if (type > 7) {
                        type = cre.getCallStage();
                    }
                }
                // A call with zero or negative duration or start time produces nothing for its
                // main entry, but its history is still examined below.
                if (duration > 0 && startTime > 0) {
                    callRecordList.addAll(statsForCall(startTime, duration, type, state));
                }

                TreeMap<Long, CallLogEntry> history = cre.getCellHistory();
                // More than two entries are required so that at least one remains after the first
                // and last are dropped; with three entries, only the middle one is counted. The
                // isEmpty test is already covered by size > 2.
                if (history != null && !history.isEmpty() && history.size() > 2) {

                    // Skip the first and the last entry
                    history.pollFirstEntry();
                    // pollFirstEntry and pollLastEntry remove the entries from the map returned by
                    // getCellHistory, so a later pass over the same map sees it without them.
                    history.pollLastEntry();
                    for (Map.Entry<Long, CallLogEntry> entry : history.entrySet()) {
                        CallLogEntry historicCallLogEntry = entry.getValue();
                        if (historicCallLogEntry != null && historicCallLogEntry.getDuration() > 0 
                                && historicCallLogEntry.getTimestamp() > 0) {
                            // History entries pass their call type straight through without the
                            // above-7 fallback, and they use the state of the enclosing record.
                            callRecordList.addAll(statsForCall(historicCallLogEntry.getTimestamp(), 
                                    historicCallLogEntry.getDuration(), historicCallLogEntry.getCallType(), cre.getState()));
                        }
                    }
                }
            }
        }
        // An empty input, or one made only of nulls, yields a zero-length array rather than null.
        CdrRecord[] callRecords = new CdrRecord[callRecordList.size()];
        callRecordList.toArray(callRecords);
        return callRecords;
    }

    /**
     * The state selects the codes (SPENT_OUT 0/1/2, HOME 5/6/7, WORK 8/9/10, ROAMING 11/12/13) and
     * the type selects which records are made. Type 1 and type 2 each give a count record and a
     * duration record, with second constructor argument 1 and 0 respectively; type 3 gives only a
     * record on the third code with argument 1. Any other type or state, null included, yields an
     * empty list. Example: HOME, type 2, duration 45, start 5000 gives CdrRecord(5, 0) incremented
     * once and CdrRecord(6, 0) valued 45, both stamped 5000.
     */
    List<CdrRecord> statsForCall(long startTime, int duration, int type, PlaceType state) {

        ArrayList<CdrRecord> statsForCall = new ArrayList<>();
        CdrRecord cdrCalls = null;
        CdrRecord cdrDuration = null;
        CdrRecord cdrRedials = null;
        try {
            if (state == PlaceType.SPENT_OUT) {
                if (type == 1) {
                    cdrCalls = new CdrRecord(0, 1);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(1, 1);
                    // The duration record's value is overwritten, not added to, so each returned
                    // record describes exactly one call.
                    cdrDuration.value = duration;
                } else if (type == 2) {
                    cdrCalls = new CdrRecord(0, 0);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(1, 0);
                    cdrDuration.value = duration;
                } else if (type == 3) {
                    cdrRedials = new CdrRecord(2, 1);
                    cdrRedials.value++;
                }
            } else if (state == PlaceType.HOME) {
                if (type == 1) {
                    cdrCalls = new CdrRecord(5, 1);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(6, 1);
                    cdrDuration.value = duration;
                } else if (type == 2) {
                    cdrCalls = new CdrRecord(5, 0);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(6, 0);
                    cdrDuration.value = duration;
                } else if (type == 3) {
                    cdrRedials = new CdrRecord(7, 1);
                    cdrRedials.value++;
                }
            } else if (state == PlaceType.WORK) {
                if (type == 1) {
                    cdrCalls = new CdrRecord(8, 1);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(9, 1);
                    cdrDuration.value = duration;
                } else if (type == 2) {
                    cdrCalls = new CdrRecord(8, 0);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(9, 0);
                    cdrDuration.value = duration;
                } else if (type == 3) {
                    cdrRedials = new CdrRecord(10, 1);
                    cdrRedials.value++;
                }
            } else if (state == PlaceType.ROAMING) {
                if (type == 1) {
                    cdrCalls = new CdrRecord(11, 1);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(12, 1);
                    cdrDuration.value = duration;
                } else if (type == 2) {
                    cdrCalls = new CdrRecord(11, 0);
                    cdrCalls.value++;
                    cdrDuration = new CdrRecord(12, 0);
                    cdrDuration.value = duration;
                } else if (type == 3) {
                    cdrRedials = new CdrRecord(13, 1);
                    cdrRedials.value++;
                }
            }

            // Records are added in the order count, duration, redial; only those created above are
            // stamped with the call's start time.
            if (cdrCalls != null) {
                cdrCalls.setTimestamp(startTime);
                statsForCall.add(cdrCalls);
            }

            if (cdrDuration != null) {
                cdrDuration.setTimestamp(startTime);
                statsForCall.add(cdrDuration);
            }

            if (cdrRedials != null) {
                cdrRedials.setTimestamp(startTime);
                statsForCall.add(cdrRedials);
            }
        } catch (Exception e) {
        }
        // Any exception above ends building early, and the records already added are still
        // filtered and returned. filterValid also drops a duration record whose duration was zero
        // or negative.
        return filterValid(statsForCall);
    }

    /**
     * Builds per-day statistics from call records (fallback below API 16).
     *
     * @param callRecord Call log records
     * @param from       From time stamp
     * @param to         To time stamp
     * @return All call stats or an empty stats array
     */
    @VisibleForTesting
    CdrRecord[] buildGroupedStats(CallRecord2[] callRecord, long from, long to) {
        CdrRecord[] stats = new CdrRecord[0];

        // An empty input returns the empty array before any records are created.
        if (callRecord.length == 0) {
            return stats;
        }

        // statList holds every record set ever created, in creation order; each record is mutated
        // in place through the local variables after it has been added.
        ArrayList<CdrRecord> statList = new ArrayList<>();

        // Twelve records with second argument 1 and twelve with 0, each group giving count,
        // duration and redial codes for SPENT_OUT, HOME, WORK and ROAMING.
        CdrRecord cdrSpentOutCallCount = new CdrRecord(0, 1);
        CdrRecord cdrSpentOutCallDuration = new CdrRecord(1, 1);
        CdrRecord cdrSpentOutCallRedial = new CdrRecord(2, 1);
        CdrRecord cdrHomeCallCount = new CdrRecord(5, 1);
        CdrRecord cdrHomeCallDuration = new CdrRecord(6, 1);
        CdrRecord cdrHomeCallRedial = new CdrRecord(7, 1);
        CdrRecord cdrWorkCallCount = new CdrRecord(8, 1);
        CdrRecord cdrWorkCallDuration = new CdrRecord(9, 1);
        CdrRecord cdrWorkCallRedial = new CdrRecord(10, 1);
        CdrRecord cdrRoamingCallCount = new CdrRecord(11, 1);
        CdrRecord cdrRoamingCallDuration = new CdrRecord(12, 1);
        CdrRecord cdrRoamingCallRedial = new CdrRecord(13, 1);
        // for the in call only
        CdrRecord cdrSpentOutInCallCount = new CdrRecord(0, 0);
        CdrRecord cdrSpentOutInCallDuration = new CdrRecord(1, 0);
        CdrRecord cdrSpentOutInCallRedial = new CdrRecord(2, 0);
        CdrRecord cdrHomeInCallCount = new CdrRecord(5, 0);
        CdrRecord cdrHomeInCallDuration = new CdrRecord(6, 0);
        CdrRecord cdrHomeInCallRedial = new CdrRecord(7, 0);
        CdrRecord cdrWorkInCallCount = new CdrRecord(8, 0);
        CdrRecord cdrWorkInCallDuration = new CdrRecord(9, 0);
        CdrRecord cdrWorkInCallRedial = new CdrRecord(10, 0);
        CdrRecord cdrRoamingInCallCount = new CdrRecord(11, 0);
        CdrRecord cdrRoamingInCallDuration = new CdrRecord(12, 0);
        CdrRecord cdrRoamingInCallRedial = new CdrRecord(13, 0);

        statList.add(cdrSpentOutCallCount);
        statList.add(cdrSpentOutCallDuration);
        statList.add(cdrSpentOutCallRedial);
        statList.add(cdrHomeCallCount);
        statList.add(cdrHomeCallDuration);
        statList.add(cdrHomeCallRedial);
        statList.add(cdrWorkCallCount);
        statList.add(cdrWorkCallDuration);
        statList.add(cdrWorkCallRedial);
        statList.add(cdrRoamingCallCount);
        statList.add(cdrRoamingCallDuration);
        statList.add(cdrRoamingCallRedial);

        // In Call Only
        statList.add(cdrSpentOutInCallCount);
        statList.add(cdrSpentOutInCallDuration);
        statList.add(cdrSpentOutInCallRedial);
        statList.add(cdrHomeInCallCount);
        statList.add(cdrHomeInCallDuration);
        statList.add(cdrHomeInCallRedial);
        statList.add(cdrWorkInCallCount);
        statList.add(cdrWorkInCallDuration);
        statList.add(cdrWorkInCallRedial);
        statList.add(cdrRoamingInCallCount);
        statList.add(cdrRoamingInCallDuration);
        statList.add(cdrRoamingInCallRedial);


        // currentDay starts at 0, so the first in-window record whose day start is nonzero opens a
        // new set, and the initial 24 records receive no updates. They are returned only if their
        // state after construction already passes filterValid.
        long currentDay = 0;

        for (CallRecord2 cre : callRecord) {
            if (cre == null) {
                continue;
            }
            long btsFirst = cre.getInCallStart();
            // Both bounds are exclusive: with from 1000 and to 2000, in-call starts of 1000 or
            // 2000 are skipped while 1500 is counted.
            if (from < btsFirst && btsFirst < to) {

                long day = DateUtils.startOfDay(btsFirst);

                // Only a change from the previous in-window record's day opens a new set. With
                // days A, B, A the third record gets a fresh set for A, so one set per day results
                // only when records arrive in day order. Null or out-of-window records leave
                // currentDay unchanged.
                if (currentDay != day) {
                    currentDay = day;
                    // new day: start fresh records
                    cdrSpentOutCallCount = new CdrRecord(0, 1);
                    cdrSpentOutCallDuration = new CdrRecord(1, 1);
                    cdrSpentOutCallRedial = new CdrRecord(2, 1);
                    cdrHomeCallCount = new CdrRecord(5, 1);
                    cdrHomeCallDuration = new CdrRecord(6, 1);
                    cdrHomeCallRedial = new CdrRecord(7, 1);
                    cdrWorkCallCount = new CdrRecord(8, 1);
                    cdrWorkCallDuration = new CdrRecord(9, 1);
                    cdrWorkCallRedial = new CdrRecord(10, 1);
                    cdrRoamingCallCount = new CdrRecord(11, 1);
                    cdrRoamingCallDuration = new CdrRecord(12, 1);
                    cdrRoamingCallRedial = new CdrRecord(13, 1);

                    // for the in call only
                    cdrSpentOutInCallCount = new CdrRecord(0, 0);
                    cdrSpentOutInCallDuration = new CdrRecord(1, 0);
                    cdrSpentOutInCallRedial = new CdrRecord(2, 0);
                    cdrHomeInCallCount = new CdrRecord(5, 0);
                    cdrHomeInCallDuration = new CdrRecord(6, 0);
                    cdrHomeInCallRedial = new CdrRecord(7, 0);
                    cdrWorkInCallCount = new CdrRecord(8, 0);
                    cdrWorkInCallDuration = new CdrRecord(9, 0);
                    cdrWorkInCallRedial = new CdrRecord(10, 0);
                    cdrRoamingInCallCount = new CdrRecord(11, 0);
                    cdrRoamingInCallDuration = new CdrRecord(12, 0);
                    cdrRoamingInCallRedial = new CdrRecord(13, 0);

                    statList.add(cdrSpentOutCallCount);
                    statList.add(cdrSpentOutCallDuration);
                    statList.add(cdrSpentOutCallRedial);
                    statList.add(cdrHomeCallCount);
                    statList.add(cdrHomeCallDuration);
                    statList.add(cdrHomeCallRedial);
                    statList.add(cdrWorkCallCount);
                    statList.add(cdrWorkCallDuration);
                    statList.add(cdrWorkCallRedial);
                    statList.add(cdrRoamingCallCount);
                    statList.add(cdrRoamingCallDuration);
                    statList.add(cdrRoamingCallRedial);

                    // In Call Only
                    statList.add(cdrSpentOutInCallCount);
                    statList.add(cdrSpentOutInCallDuration);
                    statList.add(cdrSpentOutInCallRedial);
                    statList.add(cdrHomeInCallCount);
                    statList.add(cdrHomeInCallDuration);
                    statList.add(cdrHomeInCallRedial);
                    statList.add(cdrWorkInCallCount);
                    statList.add(cdrWorkInCallDuration);
                    statList.add(cdrWorkInCallRedial);
                    statList.add(cdrRoamingInCallCount);
                    statList.add(cdrRoamingInCallDuration);
                    statList.add(cdrRoamingInCallRedial);
                }

                // getCellTries is used as the duration and getDuration serves only when it is
                // exactly 0. A negative value is kept, and the record is then not counted because
                // every branch needs duration > 0.
                int duration = cre.getCellTries();
                if (duration == 0) {
                    duration = cre.getDuration();
                }

                // The redial counter of the chosen family is incremented when isRoaming is true
                // for the record.
                boolean redial = cre.isRoaming();

                // At most one branch runs per record. Within each state the hasPreCall test comes
                // before isInCallOnly, so a record with both flags is counted only in the family
                // with second argument 1. A record with neither flag, with a non-positive duration
                // or with another state adds nothing.
                if (cre.hasPreCall() && duration > 0 && cre.getState() == PlaceType.SPENT_OUT) {
                    cdrSpentOutCallCount.value++;
                    cdrSpentOutCallDuration.value += duration;
                    if (redial) {
                        cdrSpentOutCallRedial.value++;
                    }
                    // All three records of the family take the latest counted start time,
                    // including a redial record that was not incremented; filterValid still drops
                    // it while its value is not positive.
                    cdrSpentOutCallCount.timestamp = btsFirst;
                    cdrSpentOutCallDuration.timestamp = btsFirst;
                    cdrSpentOutCallRedial.timestamp = btsFirst;
                } else if (cre.isInCallOnly() && duration > 0 &&
                        cre.getState() == PlaceType.SPENT_OUT) {
                    cdrSpentOutInCallCount.value++;
                    cdrSpentOutInCallDuration.value += duration;
                    if (redial) {
                        cdrSpentOutInCallRedial.value++;
                    }
                    cdrSpentOutInCallCount.timestamp = btsFirst;
                    cdrSpentOutInCallDuration.timestamp = btsFirst;
                    cdrSpentOutInCallRedial.timestamp = btsFirst;
                } else if (cre.hasPreCall() && duration > 0 && cre.getState() == PlaceType.HOME) {
                    cdrHomeCallCount.value++;
                    cdrHomeCallDuration.value += duration;
                    if (redial) {
                        cdrHomeCallRedial.value++;
                    }
                    cdrHomeCallCount.timestamp = btsFirst;
                    cdrHomeCallDuration.timestamp = btsFirst;
                    cdrHomeCallRedial.timestamp = btsFirst;
                } else if (cre.isInCallOnly() && duration > 0 && cre.getState() == PlaceType.HOME) {
                    cdrHomeInCallCount.value++;
                    cdrHomeInCallDuration.value += duration;
                    if (redial) {
                        cdrHomeInCallRedial.value++;
                    }
                    cdrHomeInCallCount.timestamp = btsFirst;
                    cdrHomeInCallDuration.timestamp = btsFirst;
                    cdrHomeInCallRedial.timestamp = btsFirst;
                } else if (cre.hasPreCall() && duration > 0 && cre.getState() == PlaceType.WORK) {
                    cdrWorkCallCount.value++;
                    cdrWorkCallDuration.value += duration;
                    if (redial) {
                        cdrWorkCallRedial.value++;
                    }
                    cdrWorkCallCount.timestamp = btsFirst;
                    cdrWorkCallDuration.timestamp = btsFirst;
                    cdrWorkCallRedial.timestamp = btsFirst;
                } else if (cre.isInCallOnly() && duration > 0 && cre.getState() == PlaceType.WORK) {
                    cdrWorkInCallCount.value++;
                    cdrWorkInCallDuration.value += duration;
                    if (redial) {
                        cdrWorkInCallRedial.value++;
                    }
                    cdrWorkInCallCount.timestamp = btsFirst;
                    cdrWorkInCallDuration.timestamp = btsFirst;
                    cdrWorkInCallRedial.timestamp = btsFirst;
                } else if (cre.hasPreCall() && duration > 0 && cre.getState() == PlaceType.ROAMING) {
                    cdrRoamingCallCount.value++;
                    cdrRoamingCallDuration.value += duration;
                    if (redial) {
                        cdrRoamingCallRedial.value++;
                    }
                    cdrRoamingCallCount.timestamp = btsFirst;
                    cdrRoamingCallDuration.timestamp = btsFirst;
                    cdrRoamingCallRedial.timestamp = btsFirst;
                } else if (cre.isInCallOnly() && duration > 0 &&
                        cre.getState() == PlaceType.ROAMING) {
                    cdrRoamingInCallCount.value++;
                    cdrRoamingInCallDuration.value += duration;
                    if (redial) {
                        cdrRoamingInCallRedial.value++;
                    }
                    cdrRoamingInCallCount.timestamp = btsFirst;
                    cdrRoamingInCallDuration.timestamp = btsFirst;
                    cdrRoamingInCallRedial.timestamp = btsFirst;
                }
            }
        }

        return filterValid(statList).toArray(new CdrRecord[0]);
    }

    /**
     * Builds a new list in the original order containing only records with value > 0 and timestamp
     * > 0, leaving the input list unchanged; an empty input gives an empty list.
     */
    @NonNull
    private ArrayList<CdrRecord> filterValid(ArrayList<CdrRecord> statList) {
        ArrayList<CdrRecord> validStats = new ArrayList<>();
        for (CdrRecord cdrRecord : statList) {
            if (cdrRecord.value > 0 && cdrRecord.timestamp > 0) {
                validStats.add(cdrRecord);
            }
        }
        return validStats;
    }
}
