/*
 * Keeps per-task tallies of attempts, successes and failures in preferences. Each recorded outcome
 * registers the task id in a pipe-separated id list, stores the task type, increments one counter
 * keyed by prefix plus id, and commits. clear walks that id list to delete every key.
 */
package com.tm.autotest;

import java.util.ArrayList;
import java.util.List;

import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

public class TaskCounters{
	public enum Outcome{
		ATTEMPT, SUCCESS, FAIL
	}
	
	private PrefsEditor storage;
	private String keySetKey = "KEY_CNT_KEYSET";
	private String typeKeyPrefix = "CNT_TYPE_";
	private String successKeyPrefix = "CNT_SUCCESS_";
	private String attemptKeyPrefix = "CNT_ATTEMPT_";
	private String failKeyPrefix = "CNT_FAIL_";
	
	TaskCounters(){
		this.storage = new PrefsEditor();
	}
	
	void recordOutcome(AutoTask task, Outcome result){
		if(task == null)
			return;
		
		registerId(task.taskId);
		String ids = String.valueOf(task.taskId);
		
		storage.putInt(typeKeyPrefix + ids, task.getType().getValue());
		
		if (result == Outcome.SUCCESS) {
			// Reads go through AppPrefs while writes go through the PrefsEditor, e.g. a SUCCESS
			// for id 7 reads CNT_SUCCESS_7 as 2 and writes 3.
			int cnt = AppPrefs.getInt(successKeyPrefix+ids, 0);
			cnt++;
			storage.putInt(successKeyPrefix+ids, cnt);
		}
		
		if (result == Outcome.ATTEMPT) {
			int cnt = AppPrefs.getInt(attemptKeyPrefix+ids, 0);
			cnt++;
			storage.putInt(attemptKeyPrefix+ids, cnt);
		}
		
		if (result == Outcome.FAIL) {
			int cnt = AppPrefs.getInt(failKeyPrefix+ids, 0);
			cnt++;
			storage.putInt(failKeyPrefix+ids, cnt);
		}
		
		storage.commit();
	}
	
	void clear(){
		List<Long> ids = loadIds();
		// When no ids are stored, nothing is removed, not even the id list key.
		if(ids != null && !ids.isEmpty()){
			for(long id : ids){
				storage.removeKey(typeKeyPrefix + id);
				storage.removeKey(successKeyPrefix + id);
				storage.removeKey(attemptKeyPrefix + id);
				storage.removeKey(failKeyPrefix + id);
			}
			storage.removeKey(keySetKey);
			storage.commit();
		}
		
	}
	
	private void registerId(long id){
		List<Long> ids = loadIds();
		// Each id is stored once; a repeated outcome for the same task leaves the list untouched.
		if(!ids.contains(id)){
			ids.add(id);
			saveIds(ids);
		}
	}
	
	private List<Long> loadIds(){
		String keys = AppPrefs.getString(keySetKey, "");
		List<Long> result = new ArrayList<Long>();
		if(keys.length()>0){
			// A string without a pipe is a single id, e.g. "42", while "42|7" yields 42 and 7;
			// entries that fail to parse are reported and skipped.
			if(keys.contains("|")){
				for(String key: keys.split("\\|"))
					try{
						result.add(Long.valueOf(key));
					} catch (NumberFormatException e) {
						TMCoreMediator.reportError(e);
					}
			}else{
				try{
					result.add(Long.valueOf(keys));
				} catch (NumberFormatException e){
					TMCoreMediator.reportError(e);
				}
			}
		}
		return result;
	}
	
	private void saveIds(List<Long> ids){
		// An empty list writes nothing, so the previously stored id string remains.
		if(ids == null || ids.isEmpty())
			return;
		
		String output = "";
		for(int i = 0 ;i<ids.size(); i++){
			if(i == 0)
				output = String.valueOf(ids.get(i));
			else
				output += "|"+String.valueOf(ids.get(i));
		}
		storage.putString(keySetKey, output);
		storage.commit();
	}
}
