package com.tm.callrecord;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.callrecord.phonenumber.PhoneNumberClassifier.Locality;
import com.tm.monitor.callrecord.phonenumber.PhoneNumberClassifier.NumberType;
import com.tm.monitor.callrecord.phonenumber.PhoneNumberInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The platform call log as the call tracker reads it: rows by start time, their numbers
 * classified for the SIM's country.
 */
public class CallLogTrackerTest extends HostTestBase {

    private static final long T0 = 1_700_000_000_000L;

    /**
     * The device's call log: a German mobile (outgoing), a Berlin fixed line (incoming), a French
     * mobile (missed) and an unknown number.
     */
    private void deviceCallLog(String simCountry) {
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        addCall(app, T0, 65, CallLog.Calls.OUTGOING_TYPE, "0151 23456789");
        addCall(app, T0 + 600_000L, 30, CallLog.Calls.INCOMING_TYPE, "+49 30 1234567");
        addCall(app, T0 + 1_200_000L, 0, CallLog.Calls.MISSED_TYPE, "+33 6 12 34 56 78");
        addCall(app, T0 + 1_800_000L, 0, CallLog.Calls.MISSED_TYPE, "12");
    }

    static void addCall(Context context, long date, int durationSeconds, int type, String number) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, durationSeconds);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.NUMBER, number);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private CallLogTracker classifiedLog() throws Exception {
        final CallLogTracker tracker = new CallLogTracker();
        tracker.loadCallLog(true);
        // The numbers are classified off the calling thread, not necessarily in order.
        await(() -> tracker.getEntries().size() == 4
                && tracker.getEntries().values().stream().allMatch(entry -> entry.getNumberInfo() != null));
        return tracker;
    }

    private static void assertInfo(Locality locality, NumberType type, String location, PhoneNumberInfo info) {
        assertEquals(locality, info.getLocality());
        assertEquals(type, info.getNumberType());
        assertEquals(location, info.getLocation());
    }

    @Test
    public void theNumbersOfTheCallLogAreClassifiedForTheSimsCountry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        activeSdk();
        deviceCallLog("de");

        TreeMap<Long, CallLogEntry> entries = classifiedLog().getEntries();
        assertInfo(Locality.NATIONAL, NumberType.MOBILE, "", entries.get(T0).getNumberInfo());
        assertInfo(Locality.NATIONAL, NumberType.FIXED_LINE, "+49-30", entries.get(T0 + 600_000L).getNumberInfo());
        assertInfo(Locality.INTERNATIONAL, NumberType.MOBILE, "", entries.get(T0 + 1_200_000L).getNumberInfo());
        assertInfo(Locality.UNKNOWN, NumberType.UNKNOWN, "", entries.get(T0 + 1_800_000L).getNumberInfo());
        assertEquals(65, entries.get(T0).getDuration());
        assertEquals(CallLog.Calls.MISSED_TYPE, entries.get(T0 + 1_200_000L).getCallType());
    }

    @Test
    public void withoutTheCallLogPermissionNothingIsRead() throws Exception {
        activeSdk();
        deviceCallLog("de");
        CallLogTracker tracker = new CallLogTracker();
        tracker.loadCallLog(true);
        assertTrue(tracker.getEntries().isEmpty());
    }

    @Test
    public void aCallIsMatchedToTheRowThatLastedThroughIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        activeSdk();
        deviceCallLog("de");
        CallLogTracker tracker = new CallLogTracker();
        tracker.loadCallLog(false);

        // Answered 5 s after it rang, the row lasts 30 s.
        assertSame(tracker.getEntries().get(T0 + 600_000L), tracker.findEntryForTime(T0 + 605_000L, T0 + 635_000L));
        assertNull(tracker.findEntryForTime(T0 + 633_000L, T0 + 640_000L));

        StringBuilder trace = new StringBuilder();
        tracker.appendTo(trace, T0 + 600_000L);
        assertEquals(2, trace.toString().split("CL\\{").length - 1);
        StringBuilder next = new StringBuilder();
        tracker.appendTo(next, null);
        assertEquals("", next.toString());
    }
}
