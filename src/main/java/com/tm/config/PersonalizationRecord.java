/*
 * Base record of one personalization setting: a type, a creation timestamp, a state, a reset flag
 * and three y flags. It is written to compact JSON and to a brace-delimited log string. Enum
 * ordinals are the stored form, so reordering or inserting enum constants changes how saved data
 * and logs are read back. Subclasses set the type in their constructor and add their own details
 * through appendDetails or by overriding toJson and fromJson.
 */
package com.tm.config;

import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationRecord
{
	public enum PersonalizationType
	{
		NONE,
		USER_ONLY,
		GROUP
	}

	public enum PersonalizationState
	{
		OFF_MANUAL,
		OFF_REMOTE,
		ON,
		UPDATED
	}

	public PersonalizationType type = PersonalizationType.NONE;

	/**
	 * Set at construction and replaced by fromJson. Together with the type, it forms the record's
	 * identity.
	 */
	private long timestamp = 0;

	public PersonalizationState state = PersonalizationState.OFF_MANUAL;

	/**
	 * Package-private because PersonalizationManager sets it, and notifyListener uses it to reset
	 * random ids.
	 */
	boolean reset = false;
	public boolean y2Enabled = false;

	public boolean y1Enabled = false;

	public boolean y3Enabled = false;

	public String pendingData = "";

	private String tsKey = "ts";

	private String y1Key = "y1";

	private String y2Key = "y2";

	private String y3Key = "y3";

	private String stateKey = "s";

	private String resKey = "res";

	PersonalizationRecord()
	{
		timestamp = SystemStats.getCurrentTimeMillis();
	}

	@Override
	public boolean equals(@NonNull Object obj)
	{
		// Two records of the same type created in the same millisecond compare equal. hashCode
		// uses the same two fields, so the two methods stay consistent.
		return obj instanceof PersonalizationRecord && ((PersonalizationRecord) obj).timestamp == this.timestamp && ((PersonalizationRecord) obj).type == this.type;
	}

	@Override
	public int hashCode()
	{
		int result = type.hashCode();
		result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			// The factory reads this "t" key to choose the subclass.
			obj.put("t", type.ordinal());
			obj.put(tsKey, timestamp);
			obj.put(stateKey, state.ordinal());
			// Flags are written only when set. fromJson leaves a flag at its default false when
			// the key is absent.
			if (reset)
				obj.put(resKey, 1);
			if (y2Enabled)
				obj.put(y2Key, 1);
			if (y1Enabled)
				obj.put(y1Key, 1);
			if (y3Enabled)
				obj.put(y3Key, 1);
		}
		catch (JSONException e)
		{
			TMCoreMediator.reportError(e);
		}
		return obj;
	}

	void fromJson(JSONObject obj)
	{
		// Keys are read one by one, so a failing read stops the rest while earlier fields stay
		// set.
		try
		{
			if (obj.has("t"))
				this.type = PersonalizationType.values()[obj.getInt("t")];
			if (obj.has(tsKey))
				this.timestamp = obj.getLong(tsKey);
			if (obj.has(y2Key))
				this.y2Enabled = obj.getInt(y2Key) == 1;
			if (obj.has(y1Key))
				this.y1Enabled = obj.getInt(y1Key) == 1;
			if (obj.has(y3Key))
				this.y3Enabled = obj.getInt(y3Key) == 1;
			if (obj.has(stateKey))
				this.state = PersonalizationState.values()[obj.getInt(stateKey)];
			if (obj.has(resKey))
				reset = obj.getInt(resKey) == 1;
		}
		catch (JSONException e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	protected abstract void appendDetails(StringBuilder builder);

	final String toLogString()
	{
		StringBuilder builder = new StringBuilder(1024);
		// Example: {v{3}acTs{...}type{1}y1En{0}y2En{0}y3En{0}state{2}res{0}}. Subclass details are
		// inserted just before the closing brace.
		builder.append("{").append("v{").append(3).append("}").append("acTs{").append(DateUtils.formatDate(new Date(timestamp))).append("}").append("type{").append(type.ordinal()).append("}")
				.append("y1En{").append(y1Enabled ? 1 : 0).append("}").append("y2En{").append(y2Enabled ? 1 : 0).append("}").append("y3En{").append(y3Enabled ? 1 : 0).append("}").append("state{").append(state.ordinal()).append("}")
				.append("res{").append(reset ? 1 : 0).append("}");
		appendDetails(builder);

		builder.append("}");
		return builder.toString();
	}
}
