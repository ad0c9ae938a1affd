/*
 * Fans events out to six kinds of listener held in static lists, so every EventDispatcher instance
 * shares the same registrations. Each notify or dispatch method locks its list and calls one
 * callback on every listener, in registration order, on the caller's thread. The lock is held for
 * the whole loop, so one slow listener delays the others and blocks any thread that also locks
 * that list. addCallback is the only registration method here; getTraceListeners hands out the
 * live trace list.
 */
package com.tm.monitor;

import com.tm.background.RateListener;
import com.tm.listener.RoamingListener;
import com.tm.feedback.Incident;
import com.tm.feedback.IncidentListener;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.usage.UsageHistory.DailyUsage;
import com.tm.roaming.RoamingDetector;
import com.tm.callrecord.stats.HistogramLoader.DailyBucket;
import com.tm.usage.limit.LimitListener;
import com.tm.usage.limit.UsageLimit;

import java.util.ArrayList;

public class EventDispatcher {

	/**
	 * Static, so listeners registered through any instance are seen by all instances.
	 */
	private static final ArrayList<MetricListener> traceListeners = new ArrayList<>();
	private static final ArrayList<RoamingListener> networkListeners = new ArrayList<>();
	private static final ArrayList<LimitListener> batteryListeners = new ArrayList<>();
	private static final ArrayList<RateListener> usageListeners = new ArrayList<>();
	private static final ArrayList<StatsListener> callbackListeners = new ArrayList<>();
	private static final ArrayList<IncidentListener> eventListeners = new ArrayList<>();

	/**
	 * Returns the live list, not a copy; the dispatch methods lock on this same object, so callers
	 * changing it can lock on it as well and stay clear of a dispatch in progress.
	 */
	public ArrayList<MetricListener> getTraceListeners() {
		return traceListeners;
	}

	/**
	 * contains uses equals, so registering the same callback twice still gives it one call per
	 * event.
	 */
	public void addCallback(StatsListener callback) {
		synchronized (callbackListeners) {
			if (!callbackListeners.contains(callback)) {
				callbackListeners.add(callback);
			}
		}
	}

	/**
	 * Every StatsListener gets onChanged with the single level; notifyRange uses the two-argument
	 * overload of the same callback.
	 */
	public void notifyLevel(int level) {
		synchronized (callbackListeners) {
			if (!callbackListeners.isEmpty()) {
				for (StatsListener callback : callbackListeners) {
					callback.onChanged(level);
				}
			}
		}
	}

	public void notifyRange(int rangeStart, int rangeEnd) {
		synchronized (callbackListeners) {
			if (!callbackListeners.isEmpty()) {
				for (StatsListener callback : callbackListeners) {
					callback.onChanged(rangeStart, rangeEnd);
				}
			}
		}
	}

	/**
	 * notifyStart forwards to onDownlinkRate and notifyStop to onUplinkRate, each with the byte
	 * count unchanged.
	 */
	public void notifyStart(long bytes) {
		synchronized (usageListeners) {
			if (!usageListeners.isEmpty()) {
				for (RateListener listener : usageListeners) {
					listener.onDownlinkRate(bytes);
				}
			}
		}
	}

	public void notifyStop(long bytes) {
		synchronized (usageListeners) {
			if (!usageListeners.isEmpty()) {
				for (RateListener listener : usageListeners) {
					listener.onUplinkRate(bytes);
				}
			}
		}
	}

	/**
	 * dispatchRecord, dispatchEvent and dispatchSample share traceListeners and differ only in
	 * which MetricListener callback they call.
	 */
	public void dispatchRecord(long freeVolatileBytes, DailyBucket byteCounter) {
		synchronized (traceListeners) {
			if (!traceListeners.isEmpty()) {
				for (MetricListener traceListener : traceListeners) {
					traceListener.onSampleReceived(freeVolatileBytes, byteCounter);
				}
			}
		}
	}
	
	public void dispatchEvent(long blockedRequests, DailyUsage model) {
		synchronized (traceListeners) {
			if (!traceListeners.isEmpty()) {
				for (MetricListener traceListener : traceListeners) {
					traceListener.onEventReceived(blockedRequests, model);
				}
			}
		}
	}
	
	public void dispatchSample(long latestSampleMillis, DataUsageRepository.UsageSummary averageBattery) {
		synchronized (traceListeners) {
			if (!traceListeners.isEmpty()) {
				for (MetricListener traceListener : traceListeners) {
					traceListener.onMetricUpdate(latestSampleMillis, averageBattery);
				}
			}
		}
	}

	/**
	 * notifyState calls onLimitReached and notifyTraceEnd calls onWarningReached, both on the
	 * limit listeners in batteryListeners.
	 */
	public void notifyState(UsageLimit usageLimit) {
		synchronized (batteryListeners) {
			if (!batteryListeners.isEmpty()) {
				for (LimitListener listener : batteryListeners) {
					listener.onLimitReached(usageLimit);
				}
			}
		}
	}

	public void notifyTraceEnd(UsageLimit usageLimit) {
		synchronized (batteryListeners) {
			if (!batteryListeners.isEmpty()) {
				for (LimitListener listener : batteryListeners) {
					listener.onWarningReached(usageLimit);
				}
			}
		}
	}

	/**
	 * Roaming state changes go to networkListeners; incidents go to eventListeners in
	 * notifyIncident below.
	 */
	public void notifyNetwork(RoamingDetector.RoamingState state) {
		synchronized (networkListeners) {
			if (!networkListeners.isEmpty()) {
				for (RoamingListener listener : networkListeners) {
					listener.onRoamingStateChanged(state);
				}
			}
		}
	}

	public void notifyIncident(Incident appEvent) {
		synchronized (eventListeners) {
			if (!eventListeners.isEmpty()) {
				for (IncidentListener listener : eventListeners) {
					listener.onIncident(appEvent);
				}
			}
		}
	}
}
