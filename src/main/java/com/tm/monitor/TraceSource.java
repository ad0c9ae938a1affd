/*
 * Contract for trace producers: a summary builder, a tag and a version string.
 */
package com.tm.monitor;

public interface TraceSource
{
	public interface TraceBuilder
	{
		StringBuilder buildSummary();

	}

	public TraceBuilder getBuilder();

	public String getTraceTag();

	public String getTraceVersion();
}
