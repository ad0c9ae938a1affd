package com.tm.usage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tm.monitor.TMCoreMediator;

class SmsReader {

	private static final Uri smsUri = Uri.parse("content://sms");
	/**
	 * Decided lazily on the first error query, then kept for the life of the process.
	 */
	private static Boolean hasErrorColumn = null;

	private static int countSms(long start, long end, int type) {

		// Determine whether the device has access to SMS records
		if (!TMCoreMediator.getPermissionChecker().canReadSms()) {
			return -1;
		}

		int count = 0;

		try {
			ContentResolver cr = TMCoreMediator.getContext().getContentResolver();

			// Query the SMS database, but do not return the actual message text, just the length of the messages
			String where = "type = " + type + " AND date >= " + start + " AND " +
					"date < " + end;
			Cursor cursor = cr.query(smsUri, new String[]{"ifnull(length(body), 0)"}, where, null, null);

			// If the device does not support SMS in general or the query fails, return 0
			if (cursor == null) {
				return 0;
			}

			count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {

				do {
					// If the SMS exceeds the length of one message, it will counted more than once
					int lengthSum = cursor.getInt(0);
					// Each row counts once, plus one per extra started 160-char segment. Example
					// lengths: 160 gives 1, 161 gives 2, 321 gives 3.
					lengthSum -= 160;

					if (lengthSum > 0) {
						count += lengthSum / 160;

						if (lengthSum % 160 > 0) {
							count++;
						}
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}

		return count;
	}

	int countSent(long start, long end) {
		return countSms(start, end, 2);
	}

	int countReceived(long start, long end) {
		return countSms(start, end, 1);
	}

	// Get array of error codes and error code frequencies of sent SMS messages that could not be delivered
	int[] queryErrorCodes(long start, long end) {

		// Determine whether the device has access to SMS records
		if (!TMCoreMediator.getPermissionChecker().canReadSms()) {
			return new int[0];
		}

		int[] errors = new int[0];

		try {
			ContentResolver cr = TMCoreMediator.getContext().getContentResolver();

			String errorCode = "error_code";
			String errorCount = "COUNT(*)";

			String[] columns = {errorCode, errorCount};

			// The unbalanced parentheses rely on the provider wrapping the selection in
			// parentheses. The result is (type = 5) AND (date range) GROUP BY (error_code), which
			// gives one row per error code. Type 5 is the failed-message type.
			String errorWhere = "type = 5)" +
					" AND (date >= " + start + " AND date < " +
					end + ") GROUP BY (" + errorCode;

			// Not all SMS database providers return the error_code column
			if (hasErrorColumn == null) {
				// Get any record so we can determine if any or all of the columns we want are present
				Cursor testCursor = cr.query(smsUri, null, null, null, null);

				// If the SMS feature is not supported by the service provider, or the query fails,
				// we will not attempt it again
				if (testCursor == null) {
					hasErrorColumn = false;
					return errors;
				}

				String[] columnNames = testCursor.getColumnNames();
				testCursor.close();

				// If the SMS database returned column headers, we check to see if it returned the
				// columns we will request, otherwise we will not attempt it again
				if (columnNames == null) {
					hasErrorColumn = false;
				} else {
					int matchingColumnCount = 0;
					for (String column : columnNames) {
						if (column != null &&
								(column.equals("type") ||
										column.equals("date") ||
										column.equals(errorCode))) {
							matchingColumnCount++;
						}
					}

					// If we specifically found the columns we are looking for, we will see if our
					// query on the database succeeds.  If we did not find all the columns,
					// declare that the database does not support the error_code column
					if (matchingColumnCount >= 3) {
						hasErrorColumn = true;
					} else {
						hasErrorColumn = false;
					}
				}
			}

			Cursor cursor = null;
			if (hasErrorColumn) {
				cursor = cr.query(smsUri, columns, errorWhere, null, null);
			}

			// If the query was not run or failed, return empty
			if (cursor == null) {
				return errors;
			}

			int errorTypes = cursor.getCount();

			if (errorTypes > 0 && cursor.moveToFirst()) {

				// Two ints per group, code then count, which collectRange reads back in pairs.
				errors = new int[errorTypes * 2];
				int index = 0;
				do {
					// Error code columnIndex
					errors[index] = cursor.getInt(0);
					// Error code frequency columnIndex
					errors[index + 1] = cursor.getInt(1);

					index += 2;
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}

		return errors;
	}
}
