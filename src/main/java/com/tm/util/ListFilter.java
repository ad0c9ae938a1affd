/*
 * Returns a new list of the records whose event type is among the given types, keeping input
 * order; a null input list gives an empty list.
 */
package com.tm.util;

import com.tm.usage.facetime.UsageEventRecord;

import java.util.ArrayList;
import java.util.List;

public class ListFilter {

	public static List<UsageEventRecord> filterByType(final List<UsageEventRecord> in, List<UsageEventRecord.EventType> eventTypes) {
		final List<UsageEventRecord> out = new ArrayList<UsageEventRecord>();
		if (in != null) {
			for (UsageEventRecord rec : in) {
				if (eventTypes.contains(rec.getEventType())) {
					out.add(rec);
				}
			}
		}
		return out;
	}

}
