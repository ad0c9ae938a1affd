package com.tm.config;

/**
 * USER_ONLY record with no fields beyond the base record.
 */
public class UserOnlyPersonalizationRecord extends PersonalizationRecord
{
	public UserOnlyPersonalizationRecord()
	{
		type = PersonalizationType.USER_ONLY;
	}

	@Override
	protected final void appendDetails(StringBuilder builder)
	{
		// user-only records add no further details
	}
}
