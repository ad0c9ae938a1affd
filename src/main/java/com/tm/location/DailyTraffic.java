/*
 * Keeps running traffic totals per day for one place type, keyed by Calendar.DAY_OF_YEAR with no
 * year, so the same day number in two years shares one entry. addTraffic folds deltas into the
 * live map, and pruneOldDays keeps about the last 60 days. As a DataCollector, isReady prunes the
 * map and takes a deep-copy snapshot into pendingDaily. process writes that snapshot through the
 * DataHelper, and release drops it.
 */
package com.tm.location;

import android.support.annotation.NonNull;

import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.telemetry.TrafficCounter;
import com.tm.netstate.SystemStats;
import com.tm.util.DailyStats;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class DailyTraffic implements DataCollector {
	
	private final PlaceType placeType;
	
	private TreeMap<Integer, TrafficCounter> dailyTraffic;
	private final Calendar calendar;
	private TreeMap<Integer, TrafficCounter> pendingDaily;
	
	DailyTraffic(PlaceType place) {
		calendar = new GregorianCalendar();
		dailyTraffic = new TreeMap<Integer, TrafficCounter>();
		pendingDaily = new TreeMap<Integer, TrafficCounter>();
		this.placeType = place;
	}
	
	public void addTraffic(long timestamp, TrafficCounter delta) {
		calendar.setTimeInMillis(timestamp);
		// The key is the day number only, so 5 January of any year lands on key 5.
		Integer day = calendar.get(Calendar.DAY_OF_YEAR);
		TrafficCounter exisiting = dailyTraffic.get(day);
		if (exisiting == null) {
			// Each new day gets its own fresh counter, so the map never holds the caller's delta
			// object as a value.
			exisiting = new TrafficCounter();
			exisiting.add(delta);
			dailyTraffic.put(day, exisiting);
		} else {
			exisiting.add(delta);	
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers can fill or change it directly.
	 */
	public TreeMap<Integer, TrafficCounter> getDailyMap() {
		return dailyTraffic;
	}
	
	public void clearDaily() {
		dailyTraffic.clear();
	}
	
	/**
	 * Keeps keys from 60 days back up to 29 days ahead. For today = day 100: upto = 40 and from =
	 * 130, so keys below 40 and keys from 130 on are removed. Across a year start, for today = day
	 * 20 in a 365-day year: upto = 325 and from = 50, so the else branch removes 50..324 and keeps
	 * 1..49 and 325 onward.
	 */
	public void pruneOldDays() {
		final long currentUTC = SystemStats.getCurrentTimeMillis();
		calendar.setTimeInMillis(currentUTC);
		calendar.add(Calendar.DAY_OF_YEAR, -60);
		int upto= calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		int from= calendar.get(Calendar.DAY_OF_YEAR);
		Set<Integer> toPrune = new HashSet<Integer>();
		if ((upto > 0) && (from > upto)) {
			// headMap excludes upto and tailMap includes from, so upto itself survives and from is
			// pruned.
			toPrune.addAll(dailyTraffic.headMap(upto).keySet());
			toPrune.addAll(dailyTraffic.tailMap(from).keySet());	
		} else {
			toPrune.addAll(dailyTraffic.subMap(from, upto).keySet());
		}
		for (Integer item: toPrune) {
			dailyTraffic.remove(item);
		}
	}
	
	public TreeMap<Long, TrafficCounter> getTrafficRange(long from, long upto) {
		return DailyStats.fillDailyBuckets(dailyTraffic, from, upto);
	}
	
	@Override
	public String getName() {
		return "RO.LocationTraffic";
	}

	@Override
	public boolean isReady() {
		// Prunes first so the snapshot never carries expired days, then copies each counter via
		// copyFrom. Later addTraffic calls therefore do not change what process stores. It always
		// reports ready.
		pruneOldDays();
		
		pendingDaily.clear();
		for (Integer key: dailyTraffic.keySet()) {
			TrafficCounter vl = new TrafficCounter();
			vl.copyFrom(dailyTraffic.get(key));
			pendingDaily.put(key, vl);
		}
		
		return true;
	}

	@Override
	public void process(@NonNull DataHelper dataSource) {
		dataSource.storeTrafficByType(pendingDaily, placeType);
	}
		
	@Override
	public void release() {
		pendingDaily.clear();
	}

}
