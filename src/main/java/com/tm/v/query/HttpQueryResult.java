/*
 * Parses an HTTP page body for a hardware version and for upstream and downstream bandwidth
 * entries. Each value is the trimmed text between its label and the next "</p>". The values go
 * into the fields inherited from QueryResult.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

import com.tm.monitor.TMCoreMediator;

public class HttpQueryResult extends QueryResult
{

	public HttpQueryResult(WifiInfo wifiInfo)
	{
		super(wifiInfo);
		queryType = QueryType.HTTP_QUERY;
	}
	
	@Override
	public boolean parseResponse(String responseString)
	{
		// The raw body is kept even when parsing fails.
		response = responseString;
		
		try
		{
			if (responseString != null && responseString.length() > 0)
			{
				boolean success = false;
				String token1 = "IAD.1.EasyBox.1.HardwareVersion:";
				String token2 = "</p>";
				int tokenId = responseString.indexOf(token1);
				int id2 = responseString.indexOf(token2, tokenId);
				
				// success becomes true once any one label is found, even if its value cannot be
				// extracted.
				success |= tokenId >= 0;
				
				// When a label is missing, tokenId is -1 and indexOf from -1 searches from the
				// start, so the tokenId >= 0 test is what prevents a bogus substring.
				if (id2 > tokenId && tokenId >= 0)
					deviceModel = responseString.substring(tokenId + token1.length(), id2).trim();
				
				
				token1 = "IAD.1.DSLBandwidth.1.UpStream:";
				token2 = "</p>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					uplinkBitrate = 1000 * Long.parseLong(responseString.substring(tokenId + token1.length(), id2).trim());
				
					
				token1 = "IAD.1.DSLBandwidth.1.DownStream:";
				token2 = "</p>";
				tokenId = responseString.indexOf(token1);
				id2 = responseString.indexOf(token2, tokenId);
				
				success |= tokenId >= 0;
				
				if (id2 > tokenId && tokenId >= 0)
					downlinkBitrate =1000 *  Long.parseLong(responseString.substring(tokenId + token1.length(), id2).trim());
				
				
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
