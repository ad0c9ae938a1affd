package com.tm.autotest;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitor.TMCoreMediator;

/**
 * Contains all relevant information for a task and is set with the task data.
 */
public class AutoTask {
    public AutomaticConfig speedTest;
    public CallConfig callEvent;
    public DataConfig dataTask;
    AutoTestTypes.TaskType type;
    public long executePeriod;
    long taskId;
    boolean running = false;
    boolean ended = false;
    private int randomSeed = 0;
    AutoTestRunnable runner = null;

    public long timeout = -1;
    public AutoTestTypes.TaskStatus state = AutoTestTypes.TaskStatus.INIT;
    public AutoTestTypes.SkipReason result = AutoTestTypes.SkipReason.PASSED;
    public int batteryLevel = -1;
    public boolean wakeLock = false;
    TestSnapshot extraInfo;

    /**
     * Parses a configuration and creates a configuration object.
     * @param config JSON with end2end task data
     * @param ast JSON with speed test specific data used for default entries
     * @param ce JSON with call test specific data used for default entries
     * @param dtJson JSON with data transmission specific data used for default entries
     */
    public AutoTask(JSONObject config, JSONObject ast, JSONObject ce, JSONObject dtJson) {
        try {
            if(config.has("core.auto.cfg.task.type"))
                type = AutoTestTypes.TaskType.fromValue(config.getInt("core.auto.cfg.task.type"));
            if(config.has("core.auto.cfg.task.id"))
                taskId = config.getLong("core.auto.cfg.task.id");
            else
                taskId = new Random().nextLong();

            if(config.has("core.auto.cfg.task.rnd"))
                this.randomSeed = config.getInt("core.auto.cfg.task.rnd");
            else
                this.randomSeed = (new Random()).nextInt(1000);

            if(config.has("core.auto.cfg.task.exeper"))
                this.executePeriod = config.getLong("core.auto.cfg.task.exeper");
            // Timeout is in seconds (TaskTimeoutTask scales it by 1000); -1 means no timeout.
            if(config.has("core.auto.cfg.task.to")){
                this.timeout = config.getLong("core.auto.cfg.task.to");
            }

            //applying the defaults first, then the task's own data if present
            parseCallTask(config, ce);
            // Each parser checks the type, so at most one of callEvent, speedTest and dataTask is
            // set.
            parseSpeedTestTask(config, ast);
            parseDataTask(config, dtJson);

            if(config.has("core.auto.cfg.task.wl"))
                this.wakeLock = config.optInt("core.auto.cfg.task.wl", 0) == 1;

        } catch (Exception e) {
            // A parse failure is reported and leaves the fields read so far; the object is still
            // built.
            TMCoreMediator.reportError(e);
        }
    }

    private void parseDataTask(JSONObject config, JSONObject dtJson) throws JSONException {
        if(config.has("core.auto.cfg.task.type") && config.getInt("core.auto.cfg.task.type") == AutoTestTypes.TaskType.DATA_TRANSMISSION_TASK.getValue()) {
            dataTask = new DataConfig();

            if (dtJson != null)
                dataTask.readJson(dtJson);

            if (config.has("core.auto.cfg.task.data"))
                dataTask.readJson(config.getJSONObject("core.auto.cfg.task.data"));

        }
    }

    private void parseSpeedTestTask(JSONObject config, JSONObject ast) throws JSONException {
        if(config.has("core.auto.cfg.task.type")&& config.getInt("core.auto.cfg.task.type") == AutoTestTypes.TaskType.AUTOSPEEDTEST.getValue()){
            speedTest= createSpeedTest(config);

            if(ast!=null)
                speedTest.readJson(ast);

            if(config.has("core.auto.cfg.task.st"))
                    speedTest.readJson(config.getJSONObject("core.auto.cfg.task.st"));

            }
    }

    private void parseCallTask(JSONObject config, JSONObject ce) throws JSONException {
        if(config.has("core.auto.cfg.task.type") && config.getInt("core.auto.cfg.task.type") == AutoTestTypes.TaskType.CALLEVENT.getValue()){
            callEvent = new CallConfig();

            if(ce != null)
                callEvent.fromJson(ce);

            if(config.has("core.auto.cfg.task.call"))
                callEvent.fromJson(config.getJSONObject("core.auto.cfg.task.call"));

        }
    }

    private AutomaticConfig createSpeedTest(JSONObject config){
        // With a positive "def", the speed-test definition of the configuration is used when available;
        // otherwise a default AutomaticConfig is used.
        if (config.has("core.auto.cfg.task.def") && config.optInt("core.auto.cfg.task.def") > 0) {

            if(TMCoreMediator.getConfig().getStConfig() != null)
                return new AutomaticConfig(TMCoreMediator.getConfig().getStConfig().toJson());

        }
        return new AutomaticConfig();
    }

    /**
     * Makes the task runnable again: the runner is finished and the flags return to INIT.
     */
    void reset(){
        if(runner!=null)
            runner.finish2();
        state = AutoTestTypes.TaskStatus.INIT;
        ended = false;
        running = false;
    }

    String getName(){
        return "com.tm.autotest."+type.toString()+"."+this.randomSeed;
    }

    /**
     * Creates a JSON object which is used to serialize the object.
     * @return the JSON object
     */
    public JSONObject toJson(){
        JSONObject taskJson = new JSONObject();
        try {
            taskJson.put("core.auto.cfg.task.type", type.ordinal());
            taskJson.put("core.auto.cfg.task.id", taskId);
            taskJson.put("core.auto.cfg.task.rnd", randomSeed);
            taskJson.put("core.auto.cfg.task.exeper", executePeriod);
            taskJson.put("core.auto.cfg.task.to", timeout);
            taskJson.put("core.auto.cfg.task.wl", wakeLock ? 1 : 0);

            if(speedTest != null)
                taskJson.put("core.auto.cfg.task.st", speedTest.toJson());
            if(callEvent != null)
                taskJson.put("core.auto.cfg.task.call", callEvent.toJson());
            if(dataTask != null)
                taskJson.put("core.auto.cfg.task.data", dataTask.writeJson());

        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
        return taskJson;
    }
    /**
     * Writes a compact key{value} form, e.g. id 7, seed 42, period 0, no timeout and no wake lock
     * give "ti{7}rnd{42}ex{0}to{-1}wl{0}" after tt. The return value is the whole buffer,
     * including earlier content.
     */
    String appendTo(StringBuilder buffer){
        buffer.append("tt{").append(this.type.getValue()).append("}").
        append("ti{").append(this.taskId).append("}").
        append("rnd{").append(this.randomSeed).append("}").
        append("ex{").append(this.executePeriod).append("}").
        append("to{").append(this.timeout).append("}").
        append("wl{").append(wakeLock ? "1" : "0").append("}");
        if(this.speedTest != null)
            this.speedTest.appendTo(buffer);
        if(this.callEvent != null)
            this.callEvent.appendDescription(buffer);
        if(this.dataTask != null)
            this.dataTask.appendTo(buffer);
        return buffer.toString();
    }
    public AutoTestTypes.TaskType getType(){
        return type;
    }

    /**
     * Estimates the duration of the task depending on the type.
     * @return a duration in milli-seconds
     */
    public long getDuration(){
        // The default is 60 000 ms. A speed test takes 120 000 ms plus its video timeout as is, e.g. 30
        // 000 gives 150 000. A call takes the direction's duration in seconds times 1000, e.g. 90
        // s gives 90 000.
        long duration = 60 * 1000;
        if (this.type == AutoTestTypes.TaskType.AUTOSPEEDTEST && this.speedTest != null) {
            duration = 60 * 2 * 1000L + speedTest.getVideoTimeout();
        } else if (this.type == AutoTestTypes.TaskType.CALLEVENT && this.callEvent != null) {
            CallConfig.CallDirection direction = this.callEvent.getDirection();

            duration = ( direction == CallConfig.CallDirection.MO_CALL ? this.callEvent.getMoDuration() : this.callEvent.getMtDuration()) * 1000L;
        }

        return duration;
    }
}
