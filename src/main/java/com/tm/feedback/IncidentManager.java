/*
 * Keeps the incidents of the last day, persists them through DataHelper and reports resolved ones
 * to the server. The list is a static field, so all instances share it and each constructor
 * reloads it from the store. resolveAlarm prunes old entries, then for each open incident with the
 * fired alarm id near the last known location it sets the state, stores the list, sends a ticket
 * with the monitor's trace and publishes the incident.
 */
package com.tm.feedback;

import android.location.Location;

import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.util.DataHelper;

import java.util.ArrayList;
import java.util.List;

public class IncidentManager
{
	private static List<Incident> incidents;
	private DataHelper store;

	public IncidentManager(DataHelper store)
	{
		this.store = store;
		loadIncidents();
	}

	private void loadIncidents()
	{
		incidents = new ArrayList<>();
		store.loadFeedbackTickets(incidents);
	}

	public void clearAll()
	{
		incidents.clear();
		store.deleteFeedbackTickets();
	}

	public List<Incident> getRecentIncidents()
	{
		pruneOld();
		return incidents;
	}

	private void pruneOld()
	{
		// 86,400,000 ms is 24 hours; older entries are dropped, and the store is rewritten only
		// when at least one was removed.
		long timeLimit = SystemStats.getCurrentTimeMillis() - 86400000;
		List<Incident> filteredIncidents = new ArrayList<>();

		int size = incidents.size();
		for(Incident i : incidents)
		{
			if(i.getTimestamp() >= timeLimit)
			{
				filteredIncidents.add(i);
			}
		}

		if(size > filteredIncidents.size())
		{
			incidents = filteredIncidents;
			store.storeFeedbackTickets(incidents);
		}
	}

	public void sendTicket(Incident ticket)
	{
		// Storing the whole list first persists the state change made by resolveAlarm before the
		// report is sent.
		store.storeFeedbackTickets(incidents);

		StringBuilder builder = new StringBuilder();
		builder.append("IncidentTicket{");
		builder.append("ticket_id{").append(ticket.getTicketId()).append("}");
		builder.append("resolved{").append(SystemStats.getCurrentTimeMillis()).append("}");
		builder.append("}");
		sendReport(builder);
		builder.setLength(0);
	}

	private void sendReport(StringBuilder sb)
	{
		StringBuilder report = new StringBuilder(50_000);
		Monitor monitor = TMCoreMediator.getWorker();
		if(monitor != null)
		{
			monitor.appendTrace(report);
		}
		report.append(sb);

		ServerClient.sendAsync(new ServerMessage().markIncidentsReport().setContent(report.toString()).setEndpoint(1));
	}

	public void resolveAlarm(int alarmId)
	{
		try
		{
			incidents = getRecentIncidents();
			for(Incident incident : incidents)
			{
				boolean locationBased = this.isNearby(incident);
				if(incident.getAlarmId() == alarmId && incident.getState() == 0)
				{
					if(locationBased)
					{
						incident.setState(1);
						sendTicket(incident);
						IncidentManager.publish(incident);
					}
				}
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	private boolean isNearby(Incident curIncident)
	{
		Location lastLocation = TMCoreMediator.getLastLocation();
		if(lastLocation == null)
		{
			return false;
		}

		double lat2 = lastLocation.getLatitude();
		double lon2 = lastLocation.getLongitude();

		// Coordinates are truncated to whole microdegrees and back before measuring; 180 degrees
		// times a million still fits in an int.
		int lat1 = (int) (1000000 * lat2);
		int lon1 = (int) (1000000 * lon2);

		double incidentLatDouble = curIncident.getLatitude() ;
		double incidentLongDouble = curIncident.getLongitude() ;

		int incidentLat = (int) (1000000 * incidentLatDouble);
		int incidentLong = (int) (1000000 * incidentLongDouble);

		int intCurrentRepairDistance = 1000; // in meters
		float[] result = new float[3];
		Location.distanceBetween(((double) lat1) / 1E6, ((double) lon1) / 1E6, ((double) incidentLat) / 1E6, ((double) incidentLong) / 1E6, result);

		// The distance in meters is truncated, so 999.7 m gives 999 and counts as nearby, while
		// exactly 1000 m does not; without a last location nothing is nearby.
		return (int) result[0] < intCurrentRepairDistance;
	}

	public static void publish(Incident incident)
	{
		TMCoreMediator.getEventDispatcher().notifyIncident(incident);
	}
}
