/*
 * Holds weight and mean pairs for coverage, data, voice and signal quality, taken from the "qos"
 * array of a feedback response. parseFeedback fills the fields from a live response, save writes
 * that array Base64-encoded to a private file, and load reads the file back through the same
 * parser. The fields stay null until a matching entry has been parsed.
 */
package com.tm.feedback;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;
import com.tm.util.MessageFileStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityScores
{
	@VisibleForTesting
	double[] coverage = null;
	@VisibleForTesting
	double[] data = null;
	@VisibleForTesting
	double[] voice = null;
	@VisibleForTesting
	double[] signal = null;
	
	public void load(Context context)
	{
		try
		{
			final byte[] file = MessageFileStore.readFileFromContext(context, "ro_fbk_qos.dat");
			
			// With no saved file, all scores stay null.
			if(file == null)
			{
				return;
			}
			
			final String qosString = new String(Base64.decode(file, Base64.NO_WRAP));
			
			JSONArray jsonArray = new JSONArray(qosString);
			
			parseScores(jsonArray);
		}
		catch(Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}
	
	public void save(JSONObject response, Context context)
	{
		try
		{
			MessageFileStore.writeFileWithMode(context, Base64.encodeToString(response.getJSONArray("qos")
				.toString().getBytes(), Base64.NO_WRAP).getBytes(), "ro_fbk_qos.dat", Context.MODE_PRIVATE);
		}
		catch(Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}
	
	public boolean parseFeedback(JSONObject json)
	{
		boolean result = false;
		try
		{
			if(json.has("qos"))
			{
				result = parseScores(json.getJSONArray("qos"));
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportError(e);
		}
		return result;
	}
	
	private boolean parseScores(JSONArray json) throws JSONException
	{
		final String COVERAGE = "cov";
		final String DATA = "data";
		final String VOICE = "voice";
		final String SIGNAL = "sig";
		
		final String TYPE_KEY = "t";
		final String MEAN_KEY = "m";
		final String WEIGHT_KEY = "w";
		
		// Returns false for an absent or empty array, so parseFeedback reports that nothing was
		// parsed.
		if(json == null || json.length() == 0)
		{
			return false;
		}
		
		Logger.logInfo("TMFeedbackQuality", "Parsing JSON::" + json.toString());
		
		for(int i=0; i< json.length(); i++)
		{
			JSONObject obj = json.getJSONObject(i);
			
			// A missing mean or weight counts as 0, unknown types are skipped, and a later entry
			// of the same type replaces an earlier one.
			String type = obj.optString(TYPE_KEY, "");
			Double mean = obj.optDouble(MEAN_KEY, 0);
			Double weight = obj.optDouble(WEIGHT_KEY, 0);
			
			if(type.equals(COVERAGE))
			{
				coverage = new double[2];
				coverage[0] = weight;
				coverage[1] = mean;
				// Coverage keeps the complement of the mean, so a mean of 0.2 is stored as 0.8;
				// each array holds the weight at index 0 and the value at index 1.
				coverage[1] = 1 - coverage[1];
			}
			if(type.equals(SIGNAL))
			{
				signal = new double[2];
				signal[0] = weight;
				signal[1] = mean;
			}
			if(type.equals(DATA))
			{
				data = new double[2];
				data[0] = weight;
				data[1] = mean;
			}
			if(type.equals(VOICE))
			{
				voice = new double[2];
				voice[0] = weight;
				voice[1] = mean;
			}
		}
		return true;
	}
}
