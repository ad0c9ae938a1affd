/*
 * Holds one user-reported network incident: its ticket id, time, position, alarm id, state and
 * radio context. The constructor builds the ticket id from a stored random id, a '#' and the
 * current time in milliseconds. It then records the cell location description, service state and
 * cell label from the running monitor. IncidentManager later matches incidents by alarm id, state
 * and position.
 */
package com.tm.feedback;

import android.telephony.ServiceState;

import com.report.tools.ReportTools;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;

public class Incident
{
	private String ticketId = "";
	private long timestamp = 0;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Stays -1 until set; IncidentManager resolves only incidents whose alarm id equals the fired
	 * alarm.
	 */
	private int alarmId = -1;
	/**
	 * 0 marks an incident that IncidentManager can still resolve; it sets 1 before sending the
	 * ticket.
	 */
	private int state = 0;
	private String networkName = "";
	private String radioTech = "";
	private String region = "";
	private Integer serviceState = null;
	private String hashedIdentity = "";
	private CharSequence operatorName = "";

	public Incident()
	{
		ticketId = AppPrefs.getRandomId2() + "#" + SystemStats.getCurrentTimeMillis();
		initialize();
	}

	public String getTicketId()
	{
		return ticketId;
	}

	public void setTicketId(String ticketId)
	{
		this.ticketId = ticketId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public int getAlarmId()
	{
		return alarmId;
	}

	public void setAlarmId(int alarmId)
	{
		this.alarmId = alarmId;
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public void setNetworkName(String networkName)
	{
		this.networkName = networkName;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getRadioTech()
	{
		return radioTech;
	}

	public void setRadioTech(String radioTech)
	{
		this.radioTech = radioTech;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	/**
	 * Initialize some fields from {@link TMCoreMediator}
	 */
	private void initialize()
	{
		readHashedIdentity();
		readServiceState();
		readOperatorName();
	}

	/**
	 * Leaves serviceState null when no monitor is running or the monitor has no service state.
	 */
	private void readServiceState()
	{
		Monitor worker = TMCoreMediator.getWorker();
		if(worker != null)
		{
			ServiceState state = worker.getServiceState();
			if(state != null)
			{
				serviceState = state.getState();
			}
		}
	}

	private void readOperatorName()
	{
		Monitor worker = TMCoreMediator.getWorker();
		// The empty-string default is replaced by null when no monitor is running.
		operatorName = worker != null ? worker.getCurrentCellLabel() : null;
	}

	private void readHashedIdentity()
	{
		try
		{
			// Any exception while reading the cell location is reported and leaves the empty
			// default in place.
			hashedIdentity = ReportTools.describeCellLocation((TMCoreMediator.getRadioSnapshot(ServiceRegistry.getTelephony()).getLocation()), true);
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}
}
