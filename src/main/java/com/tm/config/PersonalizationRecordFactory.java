/*
 * Builds the record subclass that matches the "t" type ordinal of a stored JSON object and fills
 * it through fromJson. It returns null for null input, for a missing key, or for a type with no
 * subclass, such as NONE.
 */
package com.tm.config;

import android.support.annotation.Nullable;

import com.tm.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationRecordFactory
{
	@Nullable
	public static PersonalizationRecord create(JSONObject jObject)
	{
		if (jObject == null || !jObject.has("t"))
			return null;

		int type = 0;
		try
		{
			// If "t" is unreadable, the error is logged and type stays 0, the ordinal of NONE, so
			// null is returned.
			type = jObject.getInt("t");
		}
		catch (JSONException e)
		{
			Logger.logErrorMessage(PersonalizationRecordFactory.class.getSimpleName(), e.getMessage());
		}

		PersonalizationRecord personalizationRecord = null;

		if (type == PersonalizationRecord.PersonalizationType.USER_ONLY.ordinal())
			personalizationRecord = new UserOnlyPersonalizationRecord();
		else if (type == PersonalizationRecord.PersonalizationType.GROUP.ordinal())
			personalizationRecord = new GroupPersonalizationRecord();

		if (personalizationRecord != null)
		{
			// fromJson reads "t" again and overwrites the type the constructor set with the same
			// value.
			personalizationRecord.fromJson(jObject);
			return personalizationRecord;
		}
		else
			return null;
	}
}
