/*
 * Keeps an in-memory list of personalization records and persists it to AppPrefs as a scrambled,
 * Base64-encoded JSON array. replaceRecord first removes any record of the same type, so records
 * added through it are unique per type. Each change, whether an add, update, state switch or
 * remote command, sends an asynchronous server message whose type follows the record's state. When
 * sending starts, notifyListener clears pending data, drops records that were switched off,
 * persists the list and calls the listener. load restores the list from storage; until it runs,
 * the list is empty.
 */
package com.tm.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.config.PersonalizationRecord.PersonalizationState;
import com.tm.config.PersonalizationRecord.PersonalizationType;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;
import com.tm.util.CodecUtils;
import com.tm.util.Logger;
import com.tm.util.SdkInitializer.LogHelper;
import com.tm.util.SdkInitializer.LogHelper.LogCategory;
import com.ixvoza.netperform.NetPerformStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class PersonalizationManager
{
	/**
	 * Insertion order matters: appendState uses the list position as each entry's index.
	 */
	private final List<PersonalizationRecord> records = new ArrayList<>();

	@Nullable
	public PersonalizationRecord findRecord(PersonalizationType type)
	{
		// The first match in list order is returned.
		for (PersonalizationRecord r : records)
			if (r.type == type)
			{
				return r;
			}
		return null;
	}

	public void addRecordIfAbsent(@NonNull PersonalizationRecord r, @NonNull NetPerformStateListener listener)
	{
		// An existing record of the same type is kept, and nothing is persisted or sent.
		if (!this.hasRecord(r.type))
			this.replaceRecord(r, listener);
	}

	public void replaceRecord(@NonNull PersonalizationRecord r, @NonNull NetPerformStateListener listener)
	{
		// Removing first keeps one record per type. The list is persisted before sending, so the
		// record is stored even if the send fails.
		removeByType(r.type);
		records.add(r);
		persist();
		transmit(r, listener);
	}

	public boolean updateRecord(PersonalizationRecord r, @Nullable NetPerformStateListener listener)
	{
		// Matching uses equals, which compares type and timestamp. A record of the same type with
		// a different timestamp is not updated and yields false.
		if (r == null || !this.hasRecord(r.type) || records.isEmpty())
			return false;
		for (PersonalizationRecord record : records)
		{
			if (record.equals(r))
			{
				r.state = PersonalizationState.UPDATED;
				transmit(r, listener);
				return true;
			}
		}
		return false;
	}

	public void setManualState(PersonalizationType type, boolean reset, NetPerformStateListener listener)
	{
		applyState(type, PersonalizationState.OFF_MANUAL, reset, listener);
	}

	private void applyState(PersonalizationType type, PersonalizationState state, boolean reset, NetPerformStateListener netPerformStateListener)
	{
		// When no record of the type exists, nothing changes and nothing is sent.
		PersonalizationRecord r = findRecord(type);
		if (r != null)
		{
			// Changes apply to the stored record at once. Removal of switched-off records waits
			// until notifyListener runs when sending starts.
			r.state = state;
			r.reset = reset;
			transmit(r, netPerformStateListener);
		}
	}

	private void removeByType(PersonalizationType type)
	{
		final Iterator<PersonalizationRecord> iterator = records.iterator();
		while (iterator.hasNext())
		{
			PersonalizationRecord r = iterator.next();
			if (r.type == type)
			{
				iterator.remove();
			}
		}
	}

	private void persist()
	{
		try
		{
			// The whole list is rewritten each time.
			JSONArray jArray = new JSONArray();
			for (PersonalizationRecord record : records)
				jArray.put(record.toJson());

			// stored scrambled and Base64 encoded
			final byte[] bytes = jArray.toString().getBytes();
			// The same call with the same key is applied to the decoded bytes in load.
			CodecUtils.xorCrcTable(bytes, 0, bytes.length, -8526607216885045059L);
			AppPrefs.setAnonModes(Base64.encodeToString(bytes, Base64.NO_WRAP));
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	public void load()
	{
		try
		{
			String s = AppPrefs.getAnonModes();
			// Missing or empty stored data leaves the current list as it is.
			if (s == null || s.length() == 0)
				return;

			final byte[] dec = Base64.decode(s.getBytes(), Base64.NO_WRAP);
			CodecUtils.xorCrcTable(dec, 0, dec.length, -8526607216885045059L);

			String json = new String(dec);
			JSONArray jsonArray = new JSONArray(json);
			// A failure before this point leaves the list unchanged. Entries the factory cannot
			// build, such as an unknown type, are skipped.
			records.clear();
			if (jsonArray.length() > 0)
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					PersonalizationRecord rec = PersonalizationRecordFactory.create(jsonArray.getJSONObject(i));
					if (rec != null)
						records.add(rec);
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	public boolean hasRecord(PersonalizationType type)
	{
		return findRecord(type) != null;
	}

	public void appendState(StringBuilder buffer)
	{
		// Example output: "dAM{e0{...}e1{...}}". With no records it is "dAM{state{0}}", where 0 is
		// the ordinal of OFF_MANUAL.
		buffer.append("dAM{");

		if (!records.isEmpty())
		{
			for (int i = 0; i < records.size(); i++)
				buffer.append("e").append(i).append(records.get(i).toLogString());
		}
		else
		{
			buffer.append("state{").append(PersonalizationState.OFF_MANUAL.ordinal()).append("}");
		}
		buffer.append("}");
	}

	/**
	 * The posted content is the worker's trace, not the record itself; the record's state is
	 * carried only in the message type. Record side effects run in onSend, when sending starts,
	 * and do not wait for onSuccess.
	 */
	private void transmit(PersonalizationRecord r, @Nullable final NetPerformStateListener listener)
	{
		final PersonalizationRecord record = r;
		TransmitListener transmitListener = new TransmitListener()
		{
			@Override
			public void onSend(@NonNull TransmitResult result)
			{
				Logger.logForClass(PersonalizationManager.class, "onTransmissionStart");
				notifyListener(listener, record);
			}

			@Override
			public void onFailure(@NonNull TransmitResult result)
			{
				Logger.logForClass(PersonalizationManager.class, "onTransmissionFailed");
			}

			@Override
			public void onSuccess(@NonNull TransmitResult result)
			{
				Logger.logForClass(PersonalizationManager.class, "onTransmissionSuccess");
			}

			@Override
			public void onConfigReceived(long taskDefId)
			{
				Logger.logForClass(PersonalizationManager.class, "onConfigReceived");
			}

			@Override
			public void onTaskDefReceived(long taskDefId)
			{
				Logger.logForClass(PersonalizationManager.class, "onTaskDefReceived");
			}
		};

		// When no worker exists, the message is sent with empty content.
		StringBuilder postBuffer = new StringBuilder(50000);
		Monitor worker = TMCoreMediator.getWorker();
		if (worker != null)
			worker.appendTrace(postBuffer);
		ServerClient.sendAsync(new ServerMessage(transmitListener).setMessageType(anonymisationFor(record.state)).setContent(postBuffer.toString()).setStoreOnFail(true).setType(102));
	}

	private void notifyListener(@Nullable NetPerformStateListener listener, PersonalizationRecord record)
	{
		if (record.pendingData != null && record.pendingData.length() > 0)
		{
			record.pendingData = "";
		}

		// Switched-off records are removed from the list. When reset is set, the random ids in
		// AppPrefs are reset as well.
		if (record.state == PersonalizationState.OFF_REMOTE || record.state == PersonalizationState.OFF_MANUAL)
		{
			if (record.reset)
			{
				AppPrefs.resetRandomIds();
			}
			removeByType(record.type);
		}

		// Persisting after removal keeps the stored list in step with memory.
		persist();

		if (listener != null)
		{
			switch (record.state)
			{
				case OFF_MANUAL:
				case OFF_REMOTE:
					LogHelper.log(LogCategory.LIFECYCLE, "Personalization disabled");
					listener.onPersonalizedStopped();
					break;
				case ON:
					LogHelper.log(LogCategory.LIFECYCLE, "Personalization enabled");
					listener.onPersonalizedStarted();
					break;
				case UPDATED:
					LogHelper.log(LogCategory.LIFECYCLE, "Personalization updated");
					listener.onPersonalizationUpdated();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The message type is the inverse of the personalization state: an off state requests
	 * ANONYMISATION_ON, and ON requests ANONYMISATION_OFF.
	 */
	private ServerMessage.MessageType anonymisationFor(@NonNull PersonalizationState state)
	{
		ServerMessage.MessageType res;
		switch (state)
		{
			case OFF_MANUAL:
			case OFF_REMOTE:
				res = ServerMessage.MessageType.ANONYMISATION_ON;
				break;
			case ON:
				res = ServerMessage.MessageType.ANONYMISATION_OFF;
				break;
			case UPDATED:
				res = ServerMessage.MessageType.ANONYMISATION_UPDATE;
				break;
			default:
				res = ServerMessage.MessageType.ANONYMISATION_OFF;
				break;
		}
		return res;
	}

	// remote commands that switch user-only personalization off, the second one with reset
	public static boolean isToggleCommand(long id)
	{
		return id == 1992022801 || id == 1992022802;
	}

	public void handleCommand(long id)
	{
		// Other ids are ignored. No listener is passed, so only the send, the removal and the
		// persist take place, and only when a USER_ONLY record exists.
		if (id == 1992022801)
			applyState(PersonalizationType.USER_ONLY, PersonalizationState.OFF_REMOTE, false, null);
		else if (id == 1992022802)
			applyState(PersonalizationType.USER_ONLY, PersonalizationState.OFF_REMOTE, true, null);
	}

}
