package com.tm.traffic.trace;

import com.tm.netstate.SystemStats;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The instance of this class holds the application traffic data for a
 * time range between its start and end time.
 */
public class TrafficSample {
	/**
	 * Set only by the full constructor and carried over by copy(); samples made by the timestamp
	 * constructor keep it false.
	 */
	boolean initialized = false;
	
	/**
	 * Field-by-field copy; all fields are primitives, so the copy shares no state with this
	 * instance.
	 */
	public TrafficSample copy() {
		TrafficSample result = new TrafficSample();
		result.rxBytes = rxBytes;
		result.txBytes = txBytes;
		result.isForeground = isForeground;
		result.isMobile = isMobile;
		result.isTracked = isTracked;
		result.isValid = isValid;
		result.roaming = roaming;
		result.rxPreScale = rxPreScale;
		result.txPreScale = txPreScale;
		result.startTime = startTime;
		result.endTime = endTime;
		result.baseRx = baseRx;
		result.baseTx = baseTx;
		result.sessions = sessions;
		result.durationMs = durationMs;		
		result.initialized = initialized;
		return result;
	}
	
	/**
	 * Initialize the instance of the class with the data
	 * 
	 * @param netStartTime
	 *            - beginning time of the measurement
	 * @param netEndTime
	 *            - ending time of the measurement
	 * @param rx
	 *            - received bytes
	 * @param rxBase
	 *            - base value of the received bytes
	 * @param tx
	 *            - transmitted bytes
	 * @param txBase
	 *            - base value of the transmitted bytes
	 * @param dataType The type of data (0..7, see {@link #getStateCode()})
	 * @param sessionTime
	 *            - session duration
	 */
	public TrafficSample(long netStartTime, long netEndTime, long rx, long rxBase, long tx, long txBase,
			int dataType, long sessionTime, int sessions, boolean roaming) {

		// Set start/end time
		startTime = netStartTime;
		endTime = netEndTime;

		// Set received/transmitted values
		txBytes = tx;
		rxBytes = rx;

		baseRx = rxBase;
		baseTx = txBase;

		durationMs = sessionTime;
		this.sessions = sessions;
		this.roaming = roaming;

		// No scaling applied yet
		rxPreScale = 0;
		txPreScale = 0;

		// Mark this instance as holding traffic
		isValid = true;

		// Setup the traffic type flags
		switch (dataType) {
			// The type code packs three flags: 4 for tracked, 2 for mobile and 1 for background.
			// Example: 6 is tracked mobile foreground, 3 is untracked mobile background.
			// getStateCode inverts this mapping.
			case 0:
				isMobile = false;
				isForeground = true;
				isTracked = false;
				break;
			case 1:
				isMobile = false;
				isForeground = false;
				isTracked = false;
				break;
			case 2:
				isMobile = true;
				isForeground = true;
				isTracked = false;
				break;
			case 3:
				isMobile = true;
				isForeground = false;
				isTracked = false;
				break;
			case 4:
				isMobile = false;
				isForeground = true;
				isTracked = true;
				break;
			case 5:
				isMobile = false;
				isForeground = false;
				isTracked = true;
				break;
			case 6:
				isMobile = true;
				isForeground = true;
				isTracked = true;
				break;
			case 7:
				isMobile = true;
				isForeground = false;
				isTracked = true;
				break;
		// Such codes then read back as 6 from getStateCode, not as the code passed in.
		default: // unknown types count as tracked mobile foreground traffic
			isMobile = true;
			isForeground = true;
			isTracked = true;
			break;
		}

		this.initialized = true;

	}

	/**
	 * Obtain the traffic type in the unified form
	 * @return The type code (0..7) built from the mobile, foreground and tracked flags
	 */
	public int getStateCode() {
		int dataType = 0;
		if (isMobile && isForeground && !isTracked) {
			dataType = 2;
		} else if (isMobile && !isForeground && !isTracked) {
			dataType = 3;			
		} else if (!isMobile && isForeground && !isTracked) {
			dataType = 0;			
		} else if (!isMobile && !isForeground && !isTracked) {
			dataType = 1;
		} else if (isMobile && isForeground && isTracked) {
			dataType = 6;
		} else if (isMobile && !isForeground && isTracked) {
			dataType = 7;
		} else if (!isMobile && isForeground && isTracked) {
			dataType = 4;
		} else if (!isMobile && !isForeground && isTracked) {
			dataType = 5;
		} else {
			dataType = 0;
		}
		return dataType;
	}

	/**
	 * Creates the new object with the specified flags
	 * 
	 * @param timeStamp
	 *            - absolute time when the instance is created
	 */

	public TrafficSample(long timeStamp, long rx, long tx, boolean mobile, boolean foreground) {
		// Marker sample: rx and tx become the base values, traffic stays 0 and isValid stays
		// false, so hasTraffic is false until traffic is merged in.
		endTime = timeStamp;
		startTime = timeStamp;
		txBytes = 0;
		rxBytes = 0;
		baseRx = rx;
		baseTx = tx;
		isMobile = mobile;
		isTracked = false;
		isForeground = foreground;
		isValid = false;
		durationMs = 0;
		sessions = 0;
		roaming = false;
	}

	/**
	 * The default constructor
	 */
	private TrafficSample() {
	}

	/**
	 * This method compares two traffic samples using both their RX and TX
	 * values as discriminator
	 * 
	 * @param compared
	 *            - traffic sample instance this instance to be compared against
	 * @return The flag which is either negative (current instance is smaller),
	 *         zero (equal), or positive (current instance is greater)
	 */

	int compareByTotal(TrafficSample compared) {
		// Compares through the clamped getters, so negative stored counts rank as 0.
		long thisValue = getRxBytes() + getTxBytes();
		long thatValue = compared.getRxBytes() + compared.getTxBytes();
		if (thisValue > thatValue) {
			return 1;
		} else if (thisValue == thatValue) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * This method compares two traffic samples using the RX value as
	 * discriminator
	 * 
	 * @param compared
	 *            - traffic sample instance this instance to be compared against
	 * @return The flag which is either negative (current instance is smaller),
	 *         zero (equal), or positive (current instance is greater)
	 */
	int compareByRx(TrafficSample compared) {
		long thisValue = getRxBytes();
		long thatValue = compared.getRxBytes();
		if (thisValue > thatValue) {
			return 1;
		} else if (thisValue == thatValue) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * This method compares two traffic samples using the TX value as
	 * discriminator
	 * 
	 * @param compared
	 *            - traffic sample instance this instance to be compared against
	 * @return The flag which is either negative (current instance is smaller),
	 *         zero (equal), or positive (current instance is greater)
	 */
	int compareByTx(TrafficSample compared) {
		long thisValue = getTxBytes();
		long thatValue = compared.getTxBytes();
		if (thisValue > thatValue) {
			return 1;
		} else if (thisValue == thatValue) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Obtain the received traffic value, recorded for this traffic sample
	 * instance
	 * 
	 * @return The received bytes value
	 */
	long getRxBytes() {
		// Negative stored values read as 0 here, while hasTraffic and mergeFrom use the raw
		// fields.
		return rxBytes > 0 ? rxBytes : 0;
	}

	/**
	 * Obtain the transmitted traffic value, recorded for this traffic sample
	 * instance
	 * 
	 * @return The transmitted bytes
	 */
	long getTxBytes() {
		return txBytes > 0 ? txBytes : 0;
	}

	/**
	 * Difference between the incoming traffic before and after scaling
	 * 
	 * @return The differential incoming traffic value.
	 */
	long getRxDelta() {
		// Bytes removed by scaling. Example: rxBytes 1000 scaled by 4 becomes 250, so the delta is
		// 750. Untracked or unscaled samples report 0.
		return (isTracked && rxPreScale > 0) ? (rxPreScale - rxBytes) : 0;
	}

	/**
	 * Difference between the outgoing traffic before and after scaling
	 * 
	 * @return The differential outgoing traffic value.
	 */
	long getTxDelta() {
		return (isTracked && txPreScale > 0) ? (txPreScale - txBytes) : 0;
	}

	/**
	 * This method returns true in case there is some traffic recorded by this
	 * instance
	 * 
	 * @return The flag which is true, when there is some traffic data recorded
	 *         by this instance
	 */
	boolean hasTraffic() {
		// Negative values count as no traffic here, unlike TrafficSnapshot.hasTraffic.
		return txBytes > 0 || rxBytes > 0;
	}

	/**
	 * Sets the supplied calendar to the start time of this sample
	 * 
	 * @param calendar
	 *            The object which will be returned with the start time set
	 * @return The modified instance passed to the method
	 */

	GregorianCalendar startOfDay(GregorianCalendar calendar) {
		// Assign the date time = to the sample
		calendar.setTimeInMillis(startTime);
		// Only the instant is set; the time of day is not cleared.
		return calendar;
	}

	/**
	 * Get the billing cycle for the supplied day range and date time calendar
	 * instance
	 * 
	 * @param cycleStart
	 *            - day of the month the billing cycle stars with
	 * @param calendar
	 *            The object which will be returned with the sample start time
	 *            set, moved back one month if it lies before the cycle start day
	 * @return The modified instance passed to the method
	 */
	GregorianCalendar startOfCycle(int cycleStart, GregorianCalendar calendar) {
		// Assign the date time = to the sample
		calendar.setTimeInMillis(startTime);
		// Days before the cycle start day belong to the cycle that began the month before.
		// Example: with cycle start 15, day 10 moves back one month; day 20 is kept.
		if (calendar.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			calendar.add(Calendar.MONTH, -1);
		}
		return calendar;
	}

	/**
	 * The method checks whether the sample start time is within the current cycle
	 * 
	 * @param cycleStart
	 *            - day of the month the billing cycle stars with
	 * @param now
	 *            - set to the current date time
	 * @param calendar2
	 *            - set to the sample start time
	 * @return True, if both times are from the same billing cycle
	 */
	boolean sameCycle(int cycleStart, Calendar now, Calendar calendar2) {
		// Assign the current date time and supplied time
		now.setTimeInMillis(SystemStats.getCurrentTimeMillis());
		// Both supplied calendars are overwritten: now with the current time, calendar2 with the
		// sample start.
		calendar2.setTimeInMillis(startTime);
		// Check for the billing cycle offset
		if (now.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			now.add(Calendar.MONTH, -1);
		}
		if (calendar2.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			// The year is compared too, so the same month in different years never matches.
			calendar2.add(Calendar.MONTH, -1);
		}
		// Return the result
		return calendar2.get(Calendar.MONTH) == now.get(Calendar.MONTH) && calendar2.get(Calendar.YEAR) == now.get(Calendar.YEAR);
	}

	/**
	 * @return Pre-scaling incoming traffic value
	 */
	public long getRxPreScale() {
		return rxPreScale;
	}

	/**
	 * @return Pre-scaling outgoing traffic value
	 */
	public long getTxPreScale() {
		return txPreScale;
	}

	/**
	 * @return The tracked flag of this traffic sample
	 */
	public boolean isTrackedFlag() {
		return isTracked;
	}

	/**
	 * Sets the tracked flag of this traffic sample
	 * @param tracked - the new tracked flag
	 */
	public void setTracked(boolean tracked) {
		isTracked = tracked;
	}

	/**
	 * Scales the incoming traffic down by the supplied factor when it is
	 * greater than 1; the previous value is kept as pre-scaling value
	 * 
	 * @param scale
	 *            - scaling coefficient to be applied to the incoming traffic value
	 */
	public void scaleRx(double scale) {
		// Scales of 1 or less, and NaN, leave the values unchanged.
		if (scale > 1) {
			rxPreScale = rxBytes;
			// The long is divided as a double and truncated back. Example: 1001 / 4 stores 250. A
			// second scaling overwrites rxPreScale with the already scaled value.
			rxBytes /= scale;
		}
	}

	/**
	 * Scales the outgoing traffic down by the supplied factor when it is
	 * greater than 1, an infinite factor clears it; the previous value is
	 * kept as pre-scaling value
	 * 
	 * @param scale
	 *            - scaling coefficient to be applied to the outgoing traffic value
	 */
	public void scaleTx(double scale) {
		if (scale == Double.POSITIVE_INFINITY) {
			txPreScale = txBytes;
			txBytes = 0;
		} else if (scale > 1) {
			txPreScale = txBytes;
			txBytes /= scale;
		}
	}

	/**
	 * @return true when the traffic of this instance is foreground traffic,
	 *         otherwise background
	 */
	public boolean isForegroundFlag() {
		return isForeground;
	}

	/**
	 * This method checks whether the instance has the same state as another
	 * 
	 * @param traffic
	 *            - the compared traffic sample instance
	 * @return true, when the foreground and mobile flags coincide for the current
	 *         and compared instances
	 */
	public boolean sameState(TrafficSample traffic) {
		// The tracked flag is ignored.
		return isForeground == traffic.isForeground && isMobile == traffic.isMobile;
	}

	/**
	 * This method merges the supplied instance properties into the current instance 
	 * @param traffic - traffic addition
	 */
	public void mergeFrom(TrafficSample traffic) {
		long previousEnd = endTime;
		// Move the end time of the combined ones
		endTime = traffic.endTime;
		// Accumulate the values
		rxBytes += traffic.rxBytes;
		txBytes += traffic.txBytes;
		rxPreScale += traffic.rxPreScale;
		txPreScale += traffic.txPreScale;
		// Byte counts, pre-scale values and durations add up; base values, roaming and endTime
		// take the incoming sample's.
		baseRx = traffic.baseRx;
		baseTx = traffic.baseTx;
		durationMs += traffic.durationMs;
		roaming = traffic.roaming;

		// Check if there was some overlap
		if (previousEnd == traffic.startTime && traffic.sessions > 0) {
			sessions += traffic.sessions - 1;
		} else if (previousEnd != traffic.startTime) {
			sessions += traffic.sessions;
		}
	}

	/**
	 * Start time of this traffic sample
	 */
	long startTime;

	/**
	 * End time of this traffic sample
	 */
	long endTime;

	/**
	 * The incoming traffic value
	 */
	long rxBytes;

	/**
	 * The outgoing traffic value
	 */
	long txBytes;

	/**
	 * Incoming traffic value before scaling
	 */
	long rxPreScale;

	/**
	 * Outgoing traffic value before scaling
	 */
	long txPreScale;

	/**
	 * 1st level instance state (either mobile or Wi-Fi)
	 */
	boolean isMobile;

	/**
	 * Internal 2nd level instance state (either foreground or background)
	 */
	boolean isForeground;

	/**
	 * Tracked flag of this traffic sample
	 */
	boolean isTracked;

	/**
	 * The base incoming traffic value
	 */
	long baseRx;

	/**
	 * The base outgoing traffic value
	 */
	long baseTx;

	/**
	 * Roaming state
	 */
	boolean roaming;

	/**
	 * This flag is raised only when the instance holds some traffic (otherwise
	 * it is a new sample marker)
	 */
	boolean isValid;

	/**
	 * Session duration
	 */
	long durationMs;

	/**
	 * Session count
	 */
	int sessions;

}
