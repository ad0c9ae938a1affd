/*
 * Base for router query results: holds the model, the raw response, the uplink and downlink
 * bitrates, and the query type that subclasses fill in parseResponse. toString reports all of them
 * together with the WifiInfo.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

public class QueryResult
{
	String deviceModel = "";
	public String response = "";
	long uplinkBitrate = 0;
	long downlinkBitrate = 0;
	/**
	 * Set by each subclass constructor; remains null on a plain QueryResult.
	 */
	QueryType queryType;
	private WifiInfo wifiInfo = null;

	public static enum QueryType
	{
		UPNP_QUERY, HTTP_QUERY
	}

	QueryResult(WifiInfo wifiInfo)
	{
		this.wifiInfo = wifiInfo;
	}

	@SuppressWarnings("unused")
	public boolean parseResponse(String responseString)
	{
		// The base version parses nothing and reports failure.
		return false;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("STIADQueryResult{");
		sb.append("deviceModel='").append(deviceModel).append('\'');
		sb.append(", response='").append(response).append('\'');
		sb.append(", uplinkBitrate=").append(uplinkBitrate);
		sb.append(", downlinkBitrate=").append(downlinkBitrate);
		sb.append(", queryType=").append(queryType);
		sb.append(", wifiInfo=").append(wifiInfo);
		sb.append('}');
		return sb.toString();
	}
}
