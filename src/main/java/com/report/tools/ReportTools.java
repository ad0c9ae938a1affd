package com.report.tools;

import android.location.Location;
import android.telephony.CellLocation;

import com.tm.cell.CellState;
import com.tm.device.NetworkOperatorInfo;
import com.tm.netstate.SystemStats;
import com.tm.signal.SignalStrength2;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils;

import java.util.Date;

/**
 * Builds the brace-format text blocks that go in front of a report's content.
 */
public class ReportTools {

    /**
     * Header of a new report: hdr{v{1}dt{time#offset}ut{uptime s}}. The time is written with
     * DateUtils.formatTimeWithOffset; a null date gives dt{null}.
     *
     * @param withUptime adds ut{}, the device uptime in seconds read through SystemStats. Pass
     *                   false where the platform services may not be usable (MessageEncoder's
     *                   exception payload).
     */
    public static String buildHeader(boolean withUptime, Date date) {
        return buildBlock("hdr", withUptime, date);
    }

    /**
     * Header put in front of a stored report each time it is resent, in the same layout as
     * buildHeader: rsd{v{1}dt{time#offset}ut{uptime s}}. The stored content still starts with the
     * hdr{} block of its first attempt, so the server gets both the creation and the resend time.
     */
    public static String buildResendHeader(boolean withUptime, Date date) {
        return buildBlock("rsd", withUptime, date);
    }

    /**
     * The environment of a measurement event: event{dt{now}ts{measurement time}rosig{...}loc{...}}.
     */
    public static void appendTimedReport(StringBuilder sb, String event, long ts, SignalStrength2 signal, Location location) {
        sb.append(event).append("{");
        sb.append("dt{").append(DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis())).append("}");
        appendReport(sb, ts, signal, location);
        sb.append("}");
    }

    /**
     * ts{measurement time}, the signal (rosig{...}) and the location
     * (loc{latitude#longitude#accuracy m#age s}) where they are known.
     */
    public static void appendReport(StringBuilder sb, long ts, SignalStrength2 signal, Location location) {
        sb.append("ts{").append(DateUtils.formatTimeWithOffset(ts)).append("}");
        if (signal != null) {
            sb.append(signal.toLogString());
        }
        if (location != null) {
            sb.append("loc{").append(location.getLatitude()).append('#').append(location.getLongitude())
                    .append('#').append(location.getAccuracy()).append('#')
                    .append((SystemStats.getCurrentTimeMillis() - location.getTime()) / 1000L).append("}");
        }
    }

    private static String buildBlock(String tag, boolean withUptime, Date date) {
        final StringBuilder sb = new StringBuilder();
        sb.append(tag).append("{");
        sb.append("v{1}");
        sb.append("dt{").append(DateUtils.formatDate(date)).append("}");
        if (withUptime) {
            // Integer division truncates, so 90500 ms becomes 90.
            sb.append("ut{").append(SystemStats.getUptimeMillis() / 1000L).append("}");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A text value inside a block: its braces become parentheses, so they cannot end the block.
     */
    public static String escapeBraces(String text) {
        return text == null ? "" : text.replace("{", "(").replace("}", ")");
    }

    /**
     * A field of a '|'- or '#'-separated list: the separators are replaced as well as the braces.
     */
    public static String escapeDelimiters(String text) {
        return escapeBraces(text).replace("|", "/").replace("#", "/");
    }

    /**
     * The cell's area and id ("lac#cid"), or its CRC-64 hash when hashed.
     */
    public static String describeCellLocation(CellLocation location, boolean hashed) {
        final String text = CellState.fromLocation(location, new NetworkOperatorInfo()).toString();
        return hashed ? CodecUtils.hashString(text, 1) : text;
    }
}
