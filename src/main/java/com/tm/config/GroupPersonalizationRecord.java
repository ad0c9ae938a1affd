/*
 * Adds a format id to the base personalization record, kept under the "fmtId" key. It is written
 * to JSON and to the log string only when non-empty. It is read back only when the key is present,
 * so a missing key keeps the empty default.
 */
package com.tm.config;

import android.text.TextUtils;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPersonalizationRecord extends PersonalizationRecord
{
	/**
	 * Empty means no format id; toJson and appendDetails both skip it then.
	 */
	private String formatId = "";

	public GroupPersonalizationRecord()
	{
		type = PersonalizationType.GROUP;
	}

	@Override
	JSONObject toJson()
	{
		JSONObject obj = super.toJson();
		try
		{
			if (!TextUtils.isEmpty(formatId))
				obj.put("fmtId", formatId);
		}
		catch (JSONException e)
		{
			TMCoreMediator.reportError(e);
		}
		return obj;
	}

	@Override
	public void fromJson(JSONObject obj)
	{
		super.fromJson(obj);
		try
		{
			if (obj.has("fmtId"))
				formatId = obj.getString("fmtId");
		}
		catch (JSONException e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	protected final void appendDetails(StringBuilder builder)
	{
		if (builder == null)
			return;
		if (!TextUtils.isEmpty(formatId))
			builder.append("fmtId{").append(formatId).append("}");
	}
}
