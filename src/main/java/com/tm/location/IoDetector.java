/*
 * Runs a ten-second indoor/outdoor sampling window on a handler bound to the computation
 * executor's looper. triggerDetection posts message 1, which clears the samples, registers
 * proximity and light sensors and a cell-info listener, and schedules message 2 with the same
 * requester id. During the window, each sensor or signal callback appends a SensorSample of the
 * current readings to a list guarded by lock. Message 2 unregisters everything, copies the
 * samples, reduces them to a comma-separated summary, and sends it as an io{v{1}det{...}} report
 * to the Handler registered under that id.
 */
package com.tm.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.tm.listener.CellInfoListener;
import com.tm.listener.ListenerHub;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.platform.ServiceRegistry;
import com.tm.signal.SignalStrength2;
import com.tm.system.api.NetworkProvider;
import com.tm.system.api.SensorProvider;
import com.tm.system.api.TelephonyProvider;
import com.tm.thread.ThreadPools;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class IoDetector implements SensorEventListener, Handler.Callback, CellInfoListener {

	/**
	 * Value snapshot of the readings at one moment; the copy constructor lets copySamples detach
	 * entries from the shared list.
	 */
	private class SensorSample {
		
		private long timestamp;
		private int proxValue;
		private int lightValue;
		private int signalLevel;
		private int networkType;
		private int cellState;
		
		public SensorSample(long ts, int proxValue, int lightValue, int signalLevel, int networkType, int cellState) {
			this.timestamp = ts;
			this.proxValue = proxValue;
			this.lightValue = lightValue;
			this.signalLevel = signalLevel;
			this.networkType = networkType;
			this.cellState = cellState;
		}

		public SensorSample(SensorSample sample) {
			this.timestamp = sample.getTimestamp();
			this.proxValue = sample.getProxValue();
			this.lightValue = sample.getLightValue();
			this.signalLevel = sample.getSignalLevel();
			this.networkType = sample.getNetworkType();
			this.cellState = sample.getCellState();
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		public int getProxValue() {
			return proxValue;
		}
		
		public int getLightValue() {
			return lightValue;
		}

		public int getSignalLevel() {
			return signalLevel;
		}

		public int getNetworkType() {
			return networkType;
		}

		public int getCellState() {
			return cellState;
		}

		public String toString() {
			return DateUtils.formatDateTime(timestamp) + " | " + proxValue + " | " + lightValue + " | " + signalLevel + "" +
					" | " + networkType + " | " + cellState;
		}
	}

	private enum SensorType {
		UNKNOWN(-1), PROX(0x00), LIGHT(0x01), GYRO(0x02), ACC(0x03), ROT(0x04), MAGN(0x05), SIG(0x06), WIFI(0x07), BtnLoc(0x8), BtnMob(0x9);
		private final int code;
		
		SensorType(int code) {
			this.code = code;
		}
	}

	/**
	 * Filled by recordSample from callbacks and cleared or copied on the handler thread, so every
	 * access goes through lock.
	 */
	private List<SensorSample> samples = new ArrayList<SensorSample>(10);

	private final Object lock = new Object();
	
	int proxValue = 0;
	int proxMaxRange = 0;
	int lightValue = 0;
	int lightMaxRange = 0;
	private long lastProxTimestamp;
	private long lastLightTimestamp;
	// The minimum time in nanosec between accepted sensor changes.
	private long minIntervalNs = 200 * 1000000l;
	private int proxEvents;
	private int lightEvents;
	private long ioCount;

	/**
	 * Written into the value and max-range fields when the device lacks that sensor.
	 */
	private final int UNAVAILABLE_VALUE = -9999;
	
	private Context context;

	private Handler handler;
	private final String separator = ",";

	Sensor proxSensor;
	Sensor lightSensor;
	
	TelephonyProvider deviceInfo;
	NetworkProvider connectivity;
	
	private int networkType = -1;
	/**
	 * Holds the last dBm value from onSignalStrengthChanged; 99 stays until the first update.
	 */
	private int signalLevel = 99;
	// Guards against re-entrant signal strength updates.
	boolean signalLocked = false;

	/**
	 * Both maps are keyed by the same id: the Handler gets the report, and listenerWhats holds the
	 * what code used for its message.
	 */
	ConcurrentHashMap<String,Handler> listeners;
	ConcurrentHashMap<String,Integer> listenerWhats;
	
	public IoDetector(Context context) {
		this.context = context;
		this.handler = new Handler(ThreadPools.getComputationExecutor().getHandler().getLooper(), this);
		this.listeners = new ConcurrentHashMap<String, Handler>();
		this.listenerWhats = new ConcurrentHashMap<String, Integer>();
		this.connectivity = ServiceRegistry.getConnectivity();
		this.deviceInfo = ServiceRegistry.getTelephony();
	}
	
	public void addListener(String id, Handler l, int what) {
		if (id != null && l != null) {
			listeners.put(id, l);
			listenerWhats.put(id, what);
			Logger.logInfo("IODetector", "added listener: " + id);
		}	
	}
	
	/**
	 * The requester id travels in msg.obj from message 1 to message 2, which uses it to choose the
	 * reply Handler.
	 */
	public void triggerDetection(String who) {
		Message m = handler.obtainMessage(1);
		m.obj = who;
		handler.sendMessage(m);
		Logger.logInfo("IODetector", who + " triggered IO detection");
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			SensorType type = SensorType.UNKNOWN;
			// SensorEvent timestamps are in nanoseconds, so a reading of the same type is taken
			// only after more than 200 ms since the last one taken.
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && (event.timestamp - lastProxTimestamp) > minIntervalNs) {
				proxValue = (int)event.values[0];
				lastProxTimestamp = event.timestamp;
				type = SensorType.PROX;
				proxEvents++;
			} else if (event.sensor.getType() == Sensor.TYPE_LIGHT && (event.timestamp - lastLightTimestamp) > minIntervalNs) {
				lightValue = (int)event.values[0];
				lastLightTimestamp = event.timestamp;
				type = SensorType.LIGHT;
				lightEvents++;
			}
			
			// Runs for every callback, so a throttled event still adds a sample that repeats the
			// previous readings.
			recordSample();
			
		} catch (Exception ex) {
			TMCoreMediator.reportError(ex);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Produces "io{v{1}det{...}}", or "io{v{1}}" when detString is null; an empty summary gives
	 * "det{}".
	 */
	private StringBuilder buildReport(String detString) {
		StringBuilder result = new StringBuilder();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		DecimalFormat df = (DecimalFormat) nf;
		df.applyPattern("##.###");
		
		result.append("io{");
		result.append("v{1}");
		
		if (detString != null) result.append("det{").append(detString).append("}");

		result.append("}");
		
		return result;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try {
			SensorProvider sensorManager = ServiceRegistry.getSensors();
			ListenerHub lh = TMCoreMediator.getInstance().getListenerHub();

			switch (msg.what) {
			
			// Resets the counters and samples before registering, so nothing from an earlier
			// window leaks into this one. It then schedules the end of the window 10000 ms later.
			case 1:
				ioCount = 0;
				synchronized (lock) {
					if (samples == null){
						samples = new ArrayList<SensorSample>(10);
					}
					samples.clear();
				}

				registerSensors(sensorManager);
				
				lh.addCellInfoListener(this);
				Message m = handler.obtainMessage(2);
				m.obj = msg.obj;
				handler.sendMessageDelayed(m, 10000L);
				break;
				
			// Unregistering first stops new samples before the copy is taken.
			case 2:
				sensorManager.unregisterListener(this);
				lh.removeCellInfoListener(this);
				
				ArrayList<SensorSample> snapshot = copySamples();
				final String sensorString = buildSummary(snapshot);
				
				final StringBuilder result = buildReport(sensorString);
				
				String listenerId = (String) msg.obj;
				Handler l = listeners.get(listenerId);
				// If no Handler is registered under the id, the report is dropped. A null id makes
				// ConcurrentHashMap.get throw, and the catch reports that.
				if (l != null) {
					Message m1 = l.obtainMessage(listenerWhats.get(listenerId));
					m1.obj = result;
					l.sendMessage(m1);
				}
				break;
			}
			
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		return false;
	}

	@Override
	public void onCellLocationChanged(CellState location) {}

	@Override
	public void onSignalStrengthChanged(SignalStrength2 signal) {
		try {
			
			if (signal==null) return;
			
	        if (signalLocked) {
	        	Logger.logInfo("IODetector", "onSignalStrengthsChanged already locked");
	        	return;
	        }
	        // The finally block clears the flag, so an exception cannot leave later updates
	        // blocked.
	        signalLocked = true;
			
			signalLevel = signal.getDbm();

			NetworkInfo activeNi = connectivity.getActiveNetworkInfo();
			// Stays -1 when there is no active network; otherwise it holds the ConnectivityManager
			// type constant.
			networkType = (activeNi == null)? -1 : activeNi.getType();
										
			recordSample();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
			Logger.logInfo("IODetector", "onSignalStrengthChanged listener exception");
		} finally {
			signalLocked = false;
		}
	}
	
	@Override
	public void onCellInfoChanged(CellRecord record) {}
	
	
	private void registerSensors(SensorProvider sensorManager) {
		proxSensor = sensorManager.getSensor(Sensor.TYPE_PROXIMITY);
		if (proxSensor == null) {
			proxValue = UNAVAILABLE_VALUE;
			proxMaxRange = UNAVAILABLE_VALUE;
		}
		else {
			sensorManager.registerListener2(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
			lastProxTimestamp = 0;
			// Until the first accepted event, the proximity value reads as the sensor's maximum
			// range.
			proxValue = (int)proxSensor.getMaximumRange();
			proxMaxRange = (int)proxSensor.getMaximumRange();
		}
		
		lightSensor = sensorManager.getSensor(Sensor.TYPE_LIGHT);
		if (lightSensor == null) {
			lightValue = UNAVAILABLE_VALUE;
			lightMaxRange = UNAVAILABLE_VALUE;
		}
		else {
			sensorManager.registerListener2(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			lastLightTimestamp = 0;
			lightMaxRange = (int)lightSensor.getMaximumRange();
		}
	}

	
	private void recordSample() {
		long ts = SystemStats.getCurrentTimeMillis();
		// The cellState slot is filled with the display state taken from battery info.
		int cellState = getSignalStrength();
		SensorSample sample = new SensorSample(ts, proxValue, lightValue, signalLevel, networkType, cellState);
		synchronized (lock) {
			samples.add(sample);
		}
	}

	private String buildSummary(List<SensorSample> samples) {

		if (samples==null) return "";
		if (samples.size() < 1) return "";
		
		SensorSample sample = samples.get(0);
		
		long previousTs = sample.getTimestamp();
		int previousProx = sample.getProxValue();
		int previousLight = sample.getLightValue();
		double proxMax = proxMaxRange;
		int previousSignal = sample.getSignalLevel();
		int previousNetwork = sample.getNetworkType();
		int previousCellState = sample.getCellState();
		
		int[] stats = new int[] { 0, 0 ,0, 0, 0, 0, 0 };
		
		int duration = 0;
		
		// Each interval between consecutive samples is charged with the earlier sample's values;
		// the last sample serves only as an end point. Example: prox 5 at t=0, prox 0 at t=1000,
		// last sample at t=3000 gives stats[1] = 1000*5 + 2000*0 = 5000 and stats[5] = 3000.
		for (int i = 1; i < samples.size(); i++) {
			sample = samples.get(i);
			duration = (int) (sample.getTimestamp() - previousTs);
			// stats[0] and stats[4] count per interval, not per millisecond: the number of
			// intervals that started on Wi-Fi and the sum of display states. All sums are int, so
			// totals past Integer.MAX_VALUE wrap.
			stats[0] += ((previousNetwork==ConnectivityManager.TYPE_WIFI)? 1 : 0);
			stats[1] += duration * previousProx;
			stats[2] += duration * previousLight;
			stats[3] += duration * previousSignal;
			stats[4] += previousCellState;
			stats[5] += duration;
			
			previousTs = sample.getTimestamp();
			previousProx = sample.getProxValue();
			previousLight = sample.getLightValue();
			previousSignal = sample.getSignalLevel();
			previousNetwork = sample.getNetworkType();
			previousCellState = sample.getCellState();
		}
		
		// With a single sample the loop never runs, so every field is 0 except the proximity
		// maximum range.
		stats[6] = (int) proxMax;
		
		String valuesString = String.format("%d", stats[0]) + separator
			+ String.format("%d", stats[1]) + separator
			+ String.format("%d", stats[2]) + separator 
			+ String.format("%d", stats[3]) + separator
			+ String.format("%d", stats[4]) + separator
			+ String.format("%d", stats[5]) + separator
			+ String.format("%d", stats[6]);
		// ioCount ends up as the total sampled duration in milliseconds.
		ioCount = stats[5];
		
		return valuesString;
	}

	/**
	 * Copies under lock so the summary works on a stable list while callbacks may still add. A
	 * null return becomes "" in buildSummary.
	 */
	private ArrayList<SensorSample> copySamples() {
		if (samples==null) return null;

		ArrayList<SensorSample>copy = null;
		synchronized (lock) {
			copy = new ArrayList<SensorSample>(samples.size());
			for(SensorSample item: samples) {
				SensorSample copyItem = new SensorSample(item);
				copy.add(copyItem);
			}
		}
		return copy;
	}
	
	/**
	 * Returns the display state code from battery info, not a radio value.
	 */
	private int getSignalStrength() {
		return TMCoreMediator.getInstance().getBatteryInfo().getDisplayState();
	}

}
