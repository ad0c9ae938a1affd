/*
 * Builds location-based feedback queries and fetches the server's JSON answer on a background
 * thread. A request method calls buildQuery, which picks a query builder by RequestType; each
 * builder goes through encodeParams, which writes semicolon-separated key=value pairs and encodes
 * them with a checksum. sendRequest then builds the endpoint URL from the current configuration,
 * issues a POST for NETWORK_QUALITY and a GET for every other type, and reports the parsed JSON or
 * the failure to the callback.
 */
package com.tm.feedback;

import android.support.annotation.NonNull;

import com.report.tools.ServerClient;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;
import com.tm.netstate.LocationHelper;
import com.tm.util.CodecUtils;

import org.json.JSONObject;

public class FeedbackRequester
{
	
	/**
	 * Base callback: onSuccess gets the parsed response, which is an empty object when the server
	 * returned no bytes, and onError follows any exception during the request.
	 */
	public static interface ResponseCallback
	{
		void onSuccess(final JSONObject json);
		
		void onError();
	}
	
	/**
	 * Used instead of onSuccess when sendRequest is given a non-null status code; that code is
	 * passed through as given, not read from the response.
	 */
	public static interface StatusCallback extends ResponseCallback
	{
		void onResponse(int statusCode, JSONObject json);
	}
	
	public static interface QualityListener extends ResponseCallback
	{
		void onScores(QualityScores scores);
	}
	
	public enum RequestType
	{
		SPEEDTEST,
		INCIDENTS,
		INCIDENTS_COMMENTS,
		SPEEDTEST_OTHERS,
		NETWORK_QUALITY
	}
	
	public void requestSpeedtest(ResponseCallback callback, double lat, double lon, final int timeoutMs)
	{
		final String query = buildQuery(lat, lon, RequestType.SPEEDTEST, null, null, null, null);
		// No status code is passed, so the callback's onSuccess receives the result.
		sendRequest(query, RequestType.SPEEDTEST, callback, null, timeoutMs);
	}
	
	/**
	 * INCIDENTS shares the speedtest query (position and country code only); NETWORK_QUALITY has
	 * no case here and falls through to an empty query string.
	 */
	private String buildQuery(final double lat, final double lon, RequestType type, final Integer incidentType, final String provider, final String connectionType, final String networkSubtype)
	{
		switch(type)
		{
			case SPEEDTEST:
			case INCIDENTS:
			{
				return buildSpeedtestQuery(lat, lon);
			}
			
			case INCIDENTS_COMMENTS:
			{
				return buildIncidentsQuery(lat, lon, incidentType, provider);
			}
			
			case SPEEDTEST_OTHERS:
			{
				return buildOthersQuery(lat, lon, connectionType, networkSubtype);
			}
		}
		return "";
	}
	
	private static String buildSpeedtestQuery(final double lat, final double lon)
	{
		return "?" + new String(encodeParams(lat, lon, null, null, null, null));
	}
	
	private static String buildOthersQuery(final double lat, final double lon, final String connectionType, final String networkSubtype)
	{
		return "?" + new String(encodeParams(lat, lon, null, null, connectionType, networkSubtype));
	}
	
	private static String buildIncidentsQuery(final double lat, final double lon, final Integer incidentType, final String provider)
	{
		return "?" + new String(encodeParams(lat, lon, incidentType, provider, null, null));
	}
	
	/**
	 * Example: lat 48.1, lon 11.5, country code DE and provider "Abc" give
	 * "lat=48.1;lon=11.5;cc=DE;pv=abc;" before encoding; null or empty optional values are left
	 * out, and text values are lowercased.
	 */
	private static byte[] encodeParams(final double lat, final double lon, final Integer incidentType, final String provider, final String connectionType, final String networkSubtype)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("lat=").append(lat).append(";");
		builder.append("lon=").append(lon).append(";");
		
		String cc = LocationHelper.getCountryCode();
		// A missing country code, or one that is not two characters long, is replaced by two
		// spaces, so the cc field always holds two characters.
		if(cc == null || cc.length() != 2)
		{
			cc = "  ";
		}
		builder.append("cc=").append(cc).append(";");
		if(incidentType != null)
		{
			builder.append("it=").append(incidentType).append(";");
		}
		if(provider != null && provider.length() > 0)
		{
			builder.append("pv=").append(provider.toLowerCase()).append(";");
		}
		if(connectionType != null && connectionType.length() > 0)
		{
			builder.append("ct=").append(connectionType.toLowerCase()).append(";");
		}
		if(networkSubtype != null && networkSubtype.length() > 0)
		{
			builder.append("ns=").append(networkSubtype.toLowerCase()).append(";");
		}
		return CodecUtils.encodeWithChecksum(builder.toString());
	}
	
	/**
	 * Send request on a new thread
	 *
	 * @param query             query
	 * @param type              type
	 * @param callback          {@link ResponseCallback} callback
	 * @param statusCode        if not null, passed to {@link StatusCallback#onResponse}
	 * @param connectionTimeOut connection timeout
	 */
	private static void sendRequest(final String query, final RequestType type, @NonNull final ResponseCallback callback, final Integer statusCode, final int connectionTimeOut)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject response = new JSONObject();
					TmConfiguration config = TMCoreMediator.getConfig();
					if(config == null)
					{
						// Without a configuration the thread ends here and neither callback method
						// is invoked.
						return;
					}
					String url = null;
					switch(type)
					{
						case SPEEDTEST:
						{
							url = config.getFbkQosUrl() + config.getServiceFeedbackUrl() + "s2";
							break;
						}
						
						case INCIDENTS:
						{
							url = config.getFbkIncidentUrl() + config.getServiceIncidentUrl() + "i2";
							break;
						}
						
						case INCIDENTS_COMMENTS:
						{
							url = config.getFbkIncidentUrl() + config.getServiceIncidentUrl() + "c2";
							break;
						}
						
						case SPEEDTEST_OTHERS:
						{
							url = config.getFbkSpeedOthersUrl() + config.getServiceFeedbackUrl() + "sr2";
							break;
						}
						
						case NETWORK_QUALITY:
						{
							url = config.getFbkAppUrl() + config.getServiceFeedbackUrl() + "a";
							break;
						}
					}
					
					if(url == null)
					{
						return;
					}
					
					byte[] result;
					if(type == RequestType.NETWORK_QUALITY)
					{
						result = ServerClient.post(url, query, connectionTimeOut);
					}
					else
					{
						result = ServerClient.get(url, query, connectionTimeOut);
					}
					
					if(result != null && result.length > 0)
					{
						// Response bytes are unescaped before JSON parsing; a parse failure lands
						// in the catch block and triggers onError.
						String json = CodecUtils.unescapeJson(new String(result));
						response = new JSONObject(json);
					}
					
					// With a status code set, a callback that is not a StatusCallback receives
					// nothing.
					if(statusCode == null)
					{
						callback.onSuccess(response);
					}
					else if(callback instanceof StatusCallback)
					{
						((StatusCallback) callback).onResponse(statusCode, response);
					}
				}
				catch(Exception e)
				{
					TMCoreMediator.reportError(e);
					callback.onError();
				}
			}
		});
		t.start();
	}
}
