/*
 * Holds one automatic test sequence: global flags, a start time and duration window, an optional
 * geographic bounding area and the ordered task list. The config is persisted in app preferences
 * as Base64 of a JSON object: save encodes it, and load decodes and parses it, while the JSON
 * constructor parses directly. Parsing appends tasks through addTask and does not clear the list,
 * so parsing into a config that already holds tasks adds to them. The derived end time and total
 * duration feed the controller's run checks and state, and the nested builder fills and returns
 * one instance.
 */
package com.tm.autotest;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.location.GeoBounds;
import com.tm.netstate.SystemStats;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.util.DateUtils;

public class AutoTestConfig {

    // Global parameters
    public boolean queuedExecution = false;
    /**
     * When set, the controller holds one full wakelock for the whole sequence instead of per task.
     */
    boolean acquireWakelock = false;

    // The task list
    public List<AutoTask> tasks = new ArrayList<>();

    boolean loggingEnabled = false;

    // Manager parameters
    long configId = -1L;
    /**
     * Start time compared against wall-clock milliseconds; -1 when missing from parsed JSON.
     */
    long startTimestamp = 0;
    /**
     * Minutes, since getEndTimestamp multiplies it by 60000; -1 when missing from parsed JSON.
     */
    long duration = 0;
    boolean autoStart;

    // Bounding area if any
    GeoBounds.Bounds boundingArea = null;

    /**
     * Fixed value reported only by toString and describe, never persisted.
     */
    private final int configVersion = 4;
    /**
     * Set to the creation time and replaced only by a positive stored value, so a reloaded config
     * keeps its first creation time.
     */
    private long configInitTs = 0; // configuration initialization timestamp

    public AutoTestConfig() {
        configInitTs = SystemStats.getCurrentTimeMillis();
        // Created here so parseJson can chain setters on it without a null check.
        boundingArea = new GeoBounds.Bounds();
    }

    public AutoTestConfig(JSONObject jsonCfg) {
        // Runs first so configInitTs and boundingArea exist before parsing overwrites them.
        this();
        try {
            parseJson(jsonCfg);
        } catch(JSONException e) {
            // A parse error is reported and swallowed, leaving whatever fields and tasks were set
            // before the failing key.
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Clears only the task list, id and queued flag; start, duration, bounding area and the other
     * flags keep their values.
     */
    public void reset() {
        if (tasks != null && !tasks.isEmpty()) {
            tasks.clear();
        }
        configId = -1;
        queuedExecution = false;
    }

    public void addTask(AutoTask task) {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        tasks.add(task);
    }

    public void save() {
        AppPrefs.setAutotestCfg(encode());
    }

    public boolean load() {
        boolean success = false;

        String encodedJsonCfg = AppPrefs.getAutotestCfg();
        // A missing or empty stored value returns false without touching any field.
        if (encodedJsonCfg != null && encodedJsonCfg.length() > 0) {
            success = decodeAndParse(encodedJsonCfg);
        }

        return success;
    }

    private boolean decodeAndParse(String encodedJsonCfg) {
        boolean decodeSuccess = true;

        try {
            // NO_WRAP mirrors encode, and the bytes become a String in the platform default
            // charset, as encode produced them.
            String decodedSettingsJSON = new String(Base64.decode(encodedJsonCfg, Base64.NO_WRAP));
            JSONObject settings = new JSONObject(decodedSettingsJSON);

            parseJson(settings);
        } catch (Exception e) {
            decodeSuccess = false;
            TMCoreMediator.reportError(e);
        }
        return decodeSuccess;
    }

    private void parseJson(JSONObject jsonCfg) throws JSONException {
        // Manager parameters
        configId = jsonCfg.optLong("core.auto.cfg.id");
        startTimestamp = jsonCfg.optLong("core.auto.cfg.start", -1);
        duration = jsonCfg.optLong("core.auto.cfg.dur", -1);
        // Any positive integer enables autostart, e.g. 2 counts as true.
        autoStart = jsonCfg.optInt("core.auto.cfg.autostart", 0) > 0;
        // Only a positive stored value replaces the construction time.
        if (jsonCfg.optLong("core.auto.cfg.intitts", -1) > 0) {
            configInitTs = jsonCfg.optLong("core.auto.cfg.intitts", -1);
        }

        // Bounding box
        boundingArea.
                withCenterLat(jsonCfg.optDouble("core.auto.cfg.bound.latcenter", -1d)).
                withCenterLon(jsonCfg.optDouble("core.auto.cfg.bound.loncenter", -1d)).
                withRadiusLat(jsonCfg.optDouble("core.auto.cfg.bound.latradius", -1d)).
                withRadiusLon(jsonCfg.optDouble("core.auto.cfg.bound.lonradius", -1d));

        // Global sequence parameters
        queuedExecution = jsonCfg.optInt("core.auto.cfg.seq.queued", 0) == 1;
        acquireWakelock = jsonCfg.optInt("core.auto.cfg.seq.wl", 0) == 1;
        loggingEnabled = jsonCfg.optInt("core.auto.cfg.log", 0) == 1;

        // Global sequence task settings
        JSONObject globalSTCfg = jsonCfg.optJSONObject("core.auto.cfg.global.st");
        JSONObject globalCallCfg = jsonCfg.optJSONObject("core.auto.cfg.global.call");
        JSONObject globalDataCfg = jsonCfg.optJSONObject("core.auto.cfg.global.data");
        jsonCfg.optJSONObject("core.auto.cfg.global.st");

        // Task list
        if (jsonCfg.has("core.auto.cfg.seq.tasks")) {
            // getJSONArray and getJSONObject throw on a wrong type, which stops the loop; tasks
            // added before that point stay in the list.
            JSONArray taskConfigSet = jsonCfg.getJSONArray("core.auto.cfg.seq.tasks");
            int numConfigs = taskConfigSet.length();
            for (int i = 0; i < numConfigs; ++i) {
                JSONObject taskCfg = taskConfigSet.getJSONObject(i);
                AutoTask task = new AutoTask(taskCfg, globalSTCfg, globalCallCfg, globalDataCfg);
                addTask(task);
            }
        }
    }

    /**
     * Returns the empty string on any failure, so save then stores a value that load treats as
     * nothing stored.
     */
    private String encode() {
        String encodedJsonCfg = "";

        try {
            JSONObject jsonCfg = new JSONObject();

            // Manager parameters
            jsonCfg.put("core.auto.cfg.id", configId);
            jsonCfg.put("core.auto.cfg.start", startTimestamp);
            jsonCfg.put("core.auto.cfg.dur", duration);
            jsonCfg.put("core.auto.cfg.autostart", autoStart ? 1 : 0);
            jsonCfg.put("core.auto.cfg.intitts", configInitTs);

            // Bounding box
            if (boundingArea != null && boundingArea.isValid()) {
                jsonCfg.put("core.auto.cfg.bound.latcenter", boundingArea.centerLat);
                jsonCfg.put("core.auto.cfg.bound.loncenter", boundingArea.centerLon);
                jsonCfg.put("core.auto.cfg.bound.latradius", boundingArea.radiusLat);
                jsonCfg.put("core.auto.cfg.bound.lonradius", boundingArea.radiusLon);
            }

            // Global sequence parameters
            jsonCfg.put("core.auto.cfg.seq.queued", queuedExecution ? "1" : "0");
            jsonCfg.put("core.auto.cfg.seq.wl", acquireWakelock ? "1" : "0");
            jsonCfg.put("core.auto.cfg.log", loggingEnabled ? "1" : "0");

            // Task list
            if (tasks != null && !tasks.isEmpty()) {
                JSONArray taskConfigSet = new JSONArray();

                for (AutoTask task : tasks) {
                    JSONObject taskCfg = task.toJson();
                    // Tasks whose toJson returns null are left out of the saved list.
                    if (taskCfg != null) {
                        taskConfigSet.put(taskCfg);
                    }
                }

                jsonCfg.put("core.auto.cfg.seq.tasks", taskConfigSet);
            }

            encodedJsonCfg = Base64.encodeToString(jsonCfg.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return encodedJsonCfg;
    }

    /**
     * The shared validity test used by describe here and by the controller's location check.
     */
    boolean hasBoundingArea() {
        return boundingArea != null && boundingArea.isValid();
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder("AutoTestConfig{");
        s.append("queuedTaskExecution=").append(queuedExecution);
        s.append(", acquireFullWakelockForSequence=").append(acquireWakelock);
        s.append(", tasks=").append(tasks);
        s.append(", loggingEnabled=").append(loggingEnabled);
        s.append(", configId='").append(configId).append('\'');
        s.append(", startTimestamp=").append(startTimestamp);
        s.append(", duration=").append(duration);
        s.append(", autoStartTasks=").append(autoStart);
        s.append(", boundingArea=").append(boundingArea);
        s.append(", configVersion=").append(configVersion);
        s.append(", configId=").append(configId);
        s.append(", configInitTs=").append(configInitTs);
        s.append('}');
        return s.toString();
    }

    String describe() {
        final StringBuilder sb = new StringBuilder();
        sb.append("v{").append(configVersion).append("}");
        sb.append("cits{").append(DateUtils.formatDate(new Date(configInitTs))).append("}");
        sb.append("qe{").append(queuedExecution ? "1" : "0").append("}");
        sb.append("wl{").append(acquireWakelock ? "1" : "0").append("}");
        sb.append("log{").append(loggingEnabled ? "1" : "0").append("}");
        sb.append("id{").append(configId).append("}");
        sb.append("sts{").append(DateUtils.formatDate(new Date(startTimestamp))).append("}");
        sb.append("dur{").append(duration).append("}");
        sb.append("as{").append(autoStart ? "1" : "0").append("}");
        if (hasBoundingArea()) {
            sb.append(boundingArea.describe());
        }

        if (tasks != null && !tasks.isEmpty()) {
            for (int i = 0; i < tasks.size(); ++i) {
                sb.append("t").append(i).append("{");
                tasks.get(i).appendTo(sb);
                sb.append("}");
            }
        }

        return sb.toString();
    }

    /**
     * Example: start 1,000,000 and duration 30 give 1,000,000 + 30 × 60,000 = 2,800,000.
     */
    long getEndTimestamp() {
        return startTimestamp + duration * 60000L;
    }

    /**
     * Each task counts as the larger of getDuration and timeout seconds times 1000, plus
     * executePeriod; queued execution sums these and parallel execution keeps the largest.
     * Example: two tasks with executePeriod 5000, timeout 10 and getDuration 8000 each count 5000
     * + 10000, giving 30000 queued or 15000 parallel. Returns 0 for an empty list.
     */
    long getTotalDuration() {
        long maxDuration = 0;
        if (tasks != null && !tasks.isEmpty()) {
            for (AutoTask task : tasks) {
                long timeout = Math.max(task.getDuration(), task.timeout * 1000L);
                if (queuedExecution) {
                    maxDuration += timeout + task.executePeriod;
                } else {
                    maxDuration = Math.max(maxDuration, task.executePeriod + timeout);
                }
            }
        }
        return maxDuration;
    }

    /**
     * Enable building of AutoTestConfig objects from custom struct
     */
    public static class AutoTestConfigBuilder {
        /**
         * The instance handed out by build, so later setter calls still change it.
         */
        AutoTestConfig config;

        /**
         * Unlike the plain constructor, this enables queued execution and the sequence wakelock by
         * default.
         */
        public AutoTestConfigBuilder() {
            config = new AutoTestConfig();
            config.queuedExecution = true;
            config.acquireWakelock = true;
        }

        /**
         * Flags come only from the parsed JSON, so queued and wakelock stay off unless the JSON
         * sets them to 1.
         */
        public AutoTestConfigBuilder(JSONObject jsonCfg) {
            config = new AutoTestConfig(jsonCfg);
        }

        public AutoTestConfigBuilder setConfigId(long configId) {
            config.configId = configId;
            return this;
        }

        public AutoTestConfigBuilder setStartTime(long startTime) {
            config.startTimestamp = startTime;
            return this;
        }

        public AutoTestConfigBuilder setDuration(long duration) {
            config.duration = duration;
            return this;
        }

        public AutoTestConfigBuilder setAutoStart(boolean autoStart) {
            config.autoStart = autoStart;
            return this;
        }

        public AutoTestConfigBuilder setLatCenter(double latCenter) {
            // Both constructors create the area, so the null check only matters if the field was
            // cleared.
            if (config.boundingArea != null) {
                config.boundingArea.centerLat = latCenter;
            }
            return this;
        }

        public AutoTestConfigBuilder setLonCenter(double lonCenter) {
            if (config.boundingArea != null) {
                config.boundingArea.centerLon = lonCenter;
            }
            return this;
        }

        public AutoTestConfigBuilder setLatRadius(double latRadius) {
            if (config.boundingArea != null) {
                config.boundingArea.radiusLat = latRadius;
            }
            return this;
        }

        public AutoTestConfigBuilder setLonRadius(double lonRadius) {
            if (config.boundingArea != null) {
                config.boundingArea.radiusLon = lonRadius;
            }
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy.
         */
        public AutoTestConfig build() {
            return config;
        }
    }
}
