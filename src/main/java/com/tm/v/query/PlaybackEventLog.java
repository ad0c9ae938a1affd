/*
 * Collects timestamped playback events and renders them as one nested-brace log string. Each event
 * is keyed by its code and has two parallel lists, one of time offsets and one of string
 * parameters, kept the same length by recordEvent. appendLog writes a version and start and end
 * time header, then one block per event type that has entries, in enum declaration order. Times
 * are offsets from a reference time, and the end time is 0 until setEndTime is called.
 */
package com.tm.v.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.SparseArray;

import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackEventLog {

  /**
   * Formatted into the dtS header; it does not affect event offsets.
   */
  private final long startTime;
  /**
   * Base for every event offset computed by timeOffset.
   */
  private final long referenceTime;
  private long endTime;
  private static final int VERSION = 1;

  public enum PlaybackEvent {
    /**
     * The code keys the two SparseArrays, and the label prefixes the event's block in the log
     * string.
     */
    OnInit(0, "ini"),
    OnPrepared(1, "pre"),
    OnVideoStarted(2, "sta"),
    OnCompletion(3, "com"),
    OnInfo(4, "inf"),
    OnError(5, "err"),
    OnTimeOut(6, "tim"),
    OnVideoSizeChanged(7, "siz"),
    OnCanceled(8, "can");

    private final int code;
    private final String label;
    PlaybackEvent(final int code, final String label) {
      this.code = code;
      this.label = label;
    }
    final int getCode() { return code; }
  }

  @VisibleForTesting
  SparseArray<List<List<String>>> eventParams;
  @VisibleForTesting
  SparseArray<List<Long>> eventTimes;

  public PlaybackEventLog(final long startTime, final long referenceTime) {
    this.startTime = startTime;
    this.referenceTime = referenceTime;
    this.endTime = 0;
    eventParams = new SparseArray<>();
    eventTimes = new SparseArray<>();
  }

  public void logEvent(@NonNull final PlaybackEvent event) {
    recordEvent(event, SystemStats.getElapsedRealtime(), null);
  }

  public void logEventWithParams(@NonNull final PlaybackEvent event, @NonNull final int[] params) {
    logEventWithParamsAt(event, params, SystemStats.getElapsedRealtime());
  }

  @VisibleForTesting
  void logEventWithParamsAt(@NonNull final PlaybackEvent event, @NonNull final int[] params,
      final long time) {
    ArrayList<String> paramsList = new ArrayList<>();
    // Each int is boxed and written as a decimal string, e.g. {5, 7} becomes ["5", "7"].
    for(Integer value: params) { paramsList.add(Integer.toString(value)); }
    recordEvent(event, time, paramsList);
  }

  private void recordEvent(@NonNull final PlaybackEvent event, final long time,
      @Nullable final ArrayList<String> params) {
    // If either map is null, the event is dropped silently.
    if(null == eventTimes || null == eventParams) { return; }
    List<Long> ts = eventTimes.get(event.getCode());
    if(null == ts) { ts = new ArrayList<>(); }
    // Time and parameters are appended together so the two lists stay the same length;
    // joinEventParams depends on this when it indexes times by the parameter position.
    ts.add(timeOffset(time));
    eventTimes.put(event.code, ts);

    List<List<String>> ps = eventParams.get(event.getCode());
    if(null == ps) { ps = new ArrayList<>(); }
    if(null == params) { ps.add(new ArrayList<String>()); } else { ps.add(params); }
    eventParams.put(event.code, ps);
  }

  /**
   * The absolute difference, so events before the reference time also give positive offsets, e.g.
   * reference 1000 with time 880 or 1120 both give 120.
   */
  private long timeOffset(final long time) { return Math.abs(referenceTime - time); }

  public void setEndTime(final long endTime) { this.endTime = endTime; }

  public String toLogString() {
    final StringBuilder sb = new StringBuilder(512);
    appendLog(sb);
    return sb.toString();
  }

  @VisibleForTesting
  void appendLog(@NonNull final StringBuilder sb) {
    // Example output: v{1}dtS{...}dtE{...}ini{x{d{120}}}err{x{d{300}v{5|7}}}.
    sb.append("v{").append(VERSION).append("}");
    sb.append("dtS{").append(DateUtils.formatTimeWithOffset(startTime)).append("}");
    sb.append("dtE{").append(DateUtils.formatTimeWithOffset(endTime)).append("}");
    for(PlaybackEvent event:PlaybackEvent.values()) {
      appendEvent(sb, event, eventTimes.get(event.getCode()), eventParams.get(event.getCode()));
    }
  }

  @VisibleForTesting
  void appendEvent(final StringBuilder sb, final PlaybackEvent event, final List<Long> timeArray,
      final List<List<String>> paramArray) {
    // Event types never logged produce no block at all.
    if(null == timeArray || timeArray.isEmpty()) {
      return;
    }
    sb.append(event.label).append("{")
        .append(joinEventParams(timeArray, paramArray, "|"))
        .append("}");
  }

  @VisibleForTesting
  static String joinEventParams(final List<Long> times, final List<List<String>> params,
      @NonNull final String delimiter) {
    final StringBuilder sb = new StringBuilder();
    // Returns an empty string for null or empty params, even when times has entries.
    if(null == params || params.isEmpty()) {
      return sb.toString();
    }
    final int n = params.size();
    for(int i = 0; i < n; i++) {
      appendTimedParams(times.get(i), params.get(i), sb, delimiter);
    }
    return sb.toString();
  }

  @NonNull
  private static String appendTimedParams(@NonNull final Long time,
      @Nullable final List<String> params, @NonNull final StringBuilder sb,
      @NonNull final String delimiter) {
    // Writes one occurrence as x{d{offset}}, adding v{...} only when it has parameters.
    sb.append("x{");
    sb.append("d{").append(time).append("}");
    if(!(null == params || params.isEmpty())) {
      sb.append("v{");
      appendJoined(sb, params, delimiter);
      sb.append("}");
    }
    sb.append("}");
    return sb.toString();
  }

  @VisibleForTesting
  static void appendJoined(final StringBuilder sb, final List<String> params,
      @NonNull final String delimiter) {
    if(null == params || params.isEmpty()) return;
    final int n = params.size();
    for(int i = 0; i < n; i++) {
      sb.append(params.get(i));
      // The delimiter goes between values only, so ["5","7"] with "|" gives 5|7.
      if(i < n - 1) {
        sb.append(delimiter);
      }
    }
  }

}
