package com.tm.feedback;

/**
 * Listener for incidents
 */

public interface IncidentListener
{
	/**
	 * @param incident {@link Incident}
	 */
	void onIncident(Incident incident);
}
