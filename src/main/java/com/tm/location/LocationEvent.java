/*
 * Holds one location fix with its cell name, service state, optional signal, time anchor and extra
 * text. appendTo writes it as an l{...} record. Coordinates are kept as micro-degrees. Accuracy
 * and speed are truncated shorts, with -1 set aside to mean the fix did not report them.
 */
package com.tm.location;

import android.location.Location;
import android.telephony.ServiceState;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.LocationHelper;
import com.tm.signal.SignalStrength2;
import com.tm.util.DateUtils;

public class LocationEvent {

	protected long timestamp;
	protected int longitudeE6, latitudeE6;
	protected short speed, accuracy;
	protected byte provider;
	protected CharSequence cellName;
	protected long timeAnchor = 0;
	protected int serviceState = -1;
	protected SignalStrength2 signal;
	protected StringBuilder extra;

	public LocationEvent(Location loc, String cellName, ServiceState serviceState, StringBuilder extra) {
		// Degrees times 1e6, truncated toward zero: 13.5 becomes 13500000. Valid coordinates stay
		// within ±180000000 and fit in an int; the clamp handles anything beyond.
		longitudeE6 = toIntClamped(loc.getLongitude() * 1E6);
		latitudeE6 = toIntClamped(loc.getLatitude() * 1E6);
		timestamp = loc.getTime();
		this.extra = extra; 
		if (loc.hasAccuracy()) {
			accuracy = toShortClamped(loc.getAccuracy());
		} else {
			// -1 marks "not reported". toShortClamped never yields -1, so the marker cannot be
			// mistaken for a real value.
			accuracy = -1;
		}
		if (loc.hasSpeed()) {
			speed = toShortClamped(loc.getSpeed());
		} else {
			speed = -1;
		}
		provider = LocationHelper.getProviderType(loc);
		this.cellName = cellName;
		if (serviceState != null)
			this.serviceState = serviceState.getState();
	}
	
	public LocationEvent(Location loc, String cellName, ServiceState serviceState, int signalLevel, SignalStrength2 signal, long anchorTime, StringBuilder extra) {
		this(loc, cellName, serviceState, extra);   
		this.timeAnchor = anchorTime;
		this.signal = signal;
	}
		
	public void appendTo(StringBuilder sb) {
		if (sb == null) return;
		try {
			sb.append("l{");
			sb.append("x{");
			sb.append(Integer.toHexString(longitudeE6));
			sb.append("#");
			sb.append(Integer.toHexString(latitudeE6));
			sb.append("#");
			// Longitude, latitude and the time in milliseconds are written in hex.
			sb.append(Long.toHexString(timestamp));
			sb.append("#");
			sb.append(provider);
	
			// The "#" is kept when accuracy is missing, so speed still sits in the sixth field; a
			// missing speed adds no field at all.
			if (accuracy != -1) {
				sb.append("#");
				sb.append(accuracy);
			} else {
				sb.append("#");
			}
			if (speed != -1) {
				sb.append("#");
				sb.append(speed);
			}
	
			sb.append("}");
			
			
			
			if (cellName != null && cellName.length() > 0) {
				sb.append("c{");
				sb.append(cellName);
				sb.append("}");
			}
			
			if (signal != null) sb.append(signal.toLogString());
		
			// Written as -1 when no ServiceState was given.
			sb.append("s{").append(serviceState).append("}");
	
			if (timeAnchor !=0) {
				sb.append("t{");
				sb.append(DateUtils.formatTimeWithOffset(timeAnchor));
				sb.append("}");
			}
					
			// A one-character extra is not written.
			if (extra != null && extra.length() > 1) {
				sb.append(extra);
			}
		} catch (Exception ex) {
			TMCoreMediator.reportError(ex);
		} finally {
			// Runs even if a step threw, so the outer l{ is always closed.
			sb.append("}");
		}
	}
	
	private static int toIntClamped(double value) {
		return (value >= Integer.MAX_VALUE) ? Integer.MAX_VALUE : (value <= Integer.MIN_VALUE) ? Integer.MIN_VALUE : (int) value;
	}

	private static short toShortClamped(double value) {
		short res = (value >= Short.MAX_VALUE) ? Short.MAX_VALUE : (value <= Short.MIN_VALUE) ? Short.MIN_VALUE : (short) value;
		// A real value of -1, such as an accuracy of -1.4, is shifted to -2 so it cannot collide
		// with the absent marker.
		if (res == -1) res = -2;
		return res; 
	}

}
