/*
 * Keeps today's scheduled tasks in memory and decides which of them are current and next for a
 * given time and position. refresh() loads the day's tasks from the data store, then refresh(ts,
 * lat, lon) scans them into currentTask and nextTask. getCurrentTask and getNextTask later check
 * those two fields against a time. loadTasksJson and storeTask write tasks into the data store,
 * storeRecord deletes them, and appendTasks writes the tasks active now into a report string.
 */
package com.tm.scheduler2;

import android.location.Location;

import com.tm.location.GeoBounds;
import com.tm.monitor.EngineEvent;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScheduler {
	/**
	 * Set only by refresh(ts, lat, lon); null when no task matched in the last scan.
	 */
	public Task currentTask = null;
	public Task nextTask = null;
	/**
	 * Start of the day of the last refresh(); also the cutoff for pruning older stored tasks.
	 */
	public long windowStart;

	final ArrayList<Task> tasks;

	public TaskScheduler() {
		tasks = new ArrayList<>();
	}

	public void clearTasks() {
		if (tasks != null)
			tasks.clear();
	}

	/**
	 * Returns the non-null tasks whose half-open range [startTime, endTime) contains ts, so a task
	 * ending exactly at ts is excluded; an empty list, never null, when nothing matches.
	 */
	public List<Task> getTasksAt(long ts) {
		List<Task> list = new ArrayList<>();

		if (!tasks.isEmpty()){
			for (Task t : tasks) {
				if (t != null) {
					if (t.startTime <= ts && ts < t.endTime) {
						list.add(t);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Returns the stored task only while ts still lies in its range, so a task chosen by an
	 * earlier refresh stops being returned once it ends, even before the next refresh.
	 */
	public Task getCurrentTask(long ts) {
		if (currentTask != null) {
			if (currentTask.startTime <= ts && ts < currentTask.endTime)
				return currentTask;
		}

		return null;
	}

	public Task getNextTask(long ts) {
		if (nextTask != null) {
			if (nextTask.startTime <= ts && ts < nextTask.endTime)
				return nextTask;
		}

		return null;
	}

	public void refresh() {
		long ts = SystemStats.getCurrentTimeMillis();
		windowStart = DateUtils.startOfDay(ts);
		// One day later: 86,400,000 ms is 24 hours.
		long windowEnd  = windowStart + 86400000L;
		Task[] list = TMCoreMediator.getDataStore().getTasksInRange(windowStart, windowEnd);

		// A null or empty result leaves the previously loaded tasks in place instead of clearing
		// them.
		if (list != null && list.length > 0) {
			tasks.clear();
			Collections.addAll(tasks, list);
		}

		Location loc = TMCoreMediator.getLastLocation();
		if (loc != null) {
			refresh(ts, loc.getLatitude(), loc.getLongitude());
		} else {
			refresh(ts, null, null);
		}

        // Pruning runs after the scan, so it only affects what later loads read from the store.
        TMCoreMediator.getDataStore().pruneTasksBefore(windowStart);
	}

	public static void storeRecord(DeleteTask rec) {
		if (rec != null) {
			String taskUrl = rec.deleteType;
			String name = rec.deleteName;
			String id = rec.deleteId;
			long start = rec.deleteStart;
			long end = rec.deleteEnd;
			int done = rec.deleteState;

			TMCoreMediator.getDataStore().deleteTasks(taskUrl, name, id, start, end, done);
		}
	}

	/**
	 * Each element is handled in its own try, so one malformed entry is reported and skipped while
	 * the rest are still stored. Missing fields default to an empty string or 0, and the end is
	 * start plus dur_min minutes: start_long 1,000,000 and dur_min 30 give 1,000,000 + 1,800,000 =
	 * 2,800,000.
	 */
	public static void loadTasksJson(JSONArray list) {
		try {
			for (int i = 0, e=list.length(); i < e; i++) {

				try {
					JSONObject json = list.getJSONObject(i);

					String type = json.has("type") ? json.getString("type") : "";
					// Entries of type notification are never stored as tasks.
					if ("notification".equals(type))
						continue;

					String name = json.has("name") ? json.getString("name") : "";
					String id = json.has("id") ? json.getString("id") : "";

					long start = json.has("start_long") ? json.getLong("start_long") : 0L ;
					long dur = json.has("dur_min") ? json.getLong("dur_min") : 0L ;

					TMCoreMediator.getDataStore().insertTask(type, name, id, start, start + (dur*60000L), json.toString());

				} catch (Exception ex) {
					TMCoreMediator.reportError(ex);
				}
			}
		} catch (Exception ex) {
			TMCoreMediator.reportError(ex);
		}
	}

	/**
	 * Without a position, tasks that have a location never match, while tasks without one match on
	 * time alone; here the range includes endTime, unlike getTasksAt. Matches go into locals and
	 * are copied to the fields only at the end, so a scan with no match clears both fields.
	 */
	public void refresh(long ts, Double lat, Double lon) {
		Task nextTmpTask = null;
		Task currentTmpTask = null;

		if (tasks == null)
			return;

        for (int i = 0, e=tasks.size(); i < e; i++) {
	        Task task  = tasks.get(i);
            if (task != null) {
                if (task.hasLocation && task.startTime <= ts && ts <= task.endTime && (lat != null && lon != null)) {
		            GeoBounds.Bounds bounds = new GeoBounds.Bounds()
					            .withCenterLat(task.centerLat).withCenterLon(task.centerLon)
					            .withRadiusLat(task.radiusLat).withRadiusLon(task.radiusLon);

					if (GeoBounds.isWithin(lat, lon, bounds)) {
                        // ratType m fills only the current slot, w only the next slot, and any
                        // other value both; a later task in the list overwrites an earlier match.
                        if ("m".equals(task.ratType)) {
	                        currentTmpTask = task;
                        } else if ("w".equals(task.ratType)) {
	                        nextTmpTask = task;

                        } else {
	                        currentTmpTask = task;
	                        nextTmpTask = task;
                        }
                    }


                } else if (!task.hasLocation && task.startTime <= ts && ts <= task.endTime) {

                    if ("m".equals(task.ratType)) {
	                    currentTmpTask = task;
                    } else if ("w".equals(task.ratType)) {
	                    nextTmpTask = task;

                    } else {
	                    currentTmpTask = task;
	                    nextTmpTask = task;
                    }
                }

                // stop the current task if needed
		        if (currentTmpTask != null && currentTmpTask.url.equals("autotest_task")) {

			        AutoStartTask ast = new AutoStartTask(currentTmpTask.json);

			        if (TMCoreMediator.getWorker() != null && TMCoreMediator.getWorker().getRequestQueue() != null) {
				        if (ast.autoConfig != null) {
					        TMCoreMediator.getWorker().getRequestQueue().updateTaskIfNewer(ast.autoConfig);
				        }
			        }
                }

                //start scheduler for event_task
		        if ("event_task".equals(task.url)) {
			        // Only rules whose type string equals the ordinal of TIME_EVENT, written as a
			        // decimal string, register a time event observer.
			        if(task.hasTaskRule && task.rule != null && task.rule.type.equals(String.valueOf(EngineEvent.EventType.TIME_EVENT.ordinal()))){
                        Logger.logInfo("TMEventEngine" ,"update scheduler");

                        EngineEvent event = new EngineEvent(EngineEvent.EventType.TIME_EVENT);
                        TMCoreMediator.getInstance().addEventObserver(event);
			        }
		        }
            }
        }

		currentTask = currentTmpTask;
		nextTask = nextTmpTask;
    }

    public void storeTask(Task t) {
        TMCoreMediator.getDataStore().insertTask(t.url, t.name, t.id, t.startTime, t.endTime, t.json.toString(), t.getState());
    }

	/**
	 * Output has the form runTasks{v{2}e0{id|state}e1{id|state}}, and nothing is appended when no
	 * task is active now. Errors are reported rather than thrown, so sb may be left partly
	 * written.
	 */
	public void appendTasks(StringBuilder sb) {
		try {
			long ts = SystemStats.getCurrentTimeMillis();
			List<Task> active = getTasksAt(ts);

			if (active != null && !active.isEmpty()) {
				Task task;
				sb.append("runTasks{");
				sb.append("v{2}");
				for (int i = 0, e=active.size(); i < e; i++) {
					task = active.get(i);
					if (task != null)
						sb.append("e").append(i).append("{").append(task.getId()).append("|").append(String.valueOf(task.getState())).append("}");
				}
				sb.append("}");
			}

		} catch (Exception ex) {
			TMCoreMediator.reportError(ex);
		}
	}
}
