/*
 * Parses a UPnP reply for its server header, model, error code and description, WAN access type,
 * upstream and downstream maximum bitrates and physical link status. Each value is the trimmed
 * text between a start marker and an end marker, and each field keeps its default when its marker
 * is absent. Any marker found makes the parse count as successful.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

import com.tm.monitor.TMCoreMediator;

public class UpnpQueryResult extends QueryResult
{
	private String accessType = "";
	private String linkStatus = "";
	private String serverHeader = "";
	private int errorCode = -1;
	private String errorDescription = "";
	@SuppressWarnings("FieldCanBeLocal")
	private boolean hasErrorCode = errorCode != -1;
	
	public UpnpQueryResult(WifiInfo wifiInfo)
	{
		super(wifiInfo);
		queryType = QueryType.UPNP_QUERY;
	}
	
	@Override
	public boolean parseResponse(String responseString)
	{
		// The raw reply is kept even when parsing fails.
		response = responseString;
		
		try
		{
			if (responseString != null && responseString.length() > 0)
			{
				boolean success = false;
				String token1 = "SERVER:";
				String token2 = "CONNECTION";
				int tokenId = responseString.indexOf(token1);
				// If token1 is absent, tokenId is -1 and this search starts at 0; the tokenId >= 0
				// check below prevents extracting in that case.
				int id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					serverHeader = responseString.substring(tokenId + token1.length(), id2).trim();
				
				token1 = "UPnP/1.0";
				token2 = "CONNECTION";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					deviceModel = responseString.substring(tokenId + token1.length(), id2).trim();
				
				token1 = "<errorCode>";
				token2 = "</errorCode>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
				{
					// A non-numeric code throws, which skips every later field and returns false;
					// fields set before the throw are kept.
					errorCode = Integer.parseInt(responseString.substring(tokenId + token1.length(), id2).trim());
					// A parsed negative code leaves hasErrorCode false.
					hasErrorCode = errorCode >= 0;
				}
				
				token1 = "<errorDescription>";
				token2 = "</errorDescription>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					errorDescription = responseString.substring(tokenId + token1.length(), id2).trim();
				
				token1 = "<NewWANAccessType>";
				token2 = "</NewWANAccessType>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					accessType = responseString.substring(tokenId + token1.length(), id2).trim();
				
				token1 = "<NewLayer1UpstreamMaxBitRate>";
				token2 = "</NewLayer1UpstreamMaxBitRate>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
						uplinkBitrate = Long.parseLong(responseString.substring(tokenId + token1.length(), id2).trim());
				
				token1 = "<NewLayer1DownstreamMaxBitRate>";
				token2 = "</NewLayer1DownstreamMaxBitRate>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					downlinkBitrate = Long.parseLong(responseString.substring(tokenId + token1.length(), id2).trim());

				token1 = "<NewPhysicalLinkStatus>";
				token2 = "</NewPhysicalLinkStatus>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);

				success |= tokenId >= 0;

				if (id2 > tokenId && tokenId >= 0)
					linkStatus = responseString.substring(tokenId + token1.length(), id2).trim();

				// True if any one of the seven markers was present, whether or not its value was
				// extracted.
				return success;
			} else
				return false;
		} catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
		
		return false;
	}

}
