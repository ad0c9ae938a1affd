/*
 * Sends one message on its own thread and resends messages that were stored after earlier
 * failures. run holds a static lock around the send work, so only one task transmits at a time.
 * Under that lock it builds the header, prefixes the content, tries the live send, resends stored
 * messages after a success, and stores the message if it was not sent. transmitMessage posts the
 * payload to each server URL in turn until a reply is accepted, then updates the transaction stats
 * and notifies listeners. The stats are loaded from preferences and saved back inside the same
 * lock.
 */
package com.report.tools;

import android.support.annotation.NonNull;

import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.VersionChecker;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.TransactionStats;
import com.tm.util.CodecUtils;
import com.tm.util.DataHelper;
import com.tm.util.Logger;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

class TransmitTask implements Runnable {

	private static final Object sendLock = new Object();

	private ServerMessage message;

	TransmitTask(@NonNull ServerMessage message) {
		this.message = message;
	}
	
	private void clearMessageContent(){
	    message.content=null;
	}
	
	@Override
	public void run() {
		boolean messageSent = false;
		final DataHelper dataHelper = TMCoreMediator.getDataStore();
		final int buildNumber = TMCoreMediator.getAppBuildNumber();
		synchronized ( sendLock ) {
			try {
				final TransactionStats lastTxStats = AppPrefs.getTransactionStats();

				try {

					// A null content means this task only flushes stored messages.
					if (null == message.content) {
					    
					    sendStoredMessages(lastTxStats);
					}
					else {
					    
						final Date timestamp = SystemStats.getCurrentDate();
						
						// Type 103 keeps whatever header was set on the message.
						if ( message.type != 103 ){
							
							// header layout: build number in the top byte, transaction counter in bits 8-23
							if ( (buildNumber > 0) && (buildNumber <= 255) ) {
								message.header = buildNumber;
							}
							else {
								// A build number outside 1 to 255 does not fit the top byte, so
								// 255 is used instead.
								message.header = 255;
							}
							
							// Example: build 42 gives 0x2A000000. A build of 128 or more sets the
							// sign bit, so the header is negative as an int, but the masks still
							// read each field.
							message.header = message.header << 24;
							
							if (lastTxStats != null) {
								// A counter of 0x1234 turns 0x2A000000 into 0x2A123400. The
								// counter is then advanced and wrapped, so 65535 is followed by 0.
								message.header |= ((lastTxStats.transactionCount & 0xffff) << 8);
								++lastTxStats.transactionCount;
								lastTxStats.transactionCount &= 0xffff;
							}
						}
						
						if ( lastTxStats != null ) {
							if ( message.prefixTimestamp ) {
								// Content is rewritten in place, so a stored message already
								// carries this header when it is resent.
								message.content = ReportTools.buildHeader(true, timestamp) + message.content;
							}
							else if ( (message.prefix != null) && (message.prefix.length() > 0) ) {
								message.content = message.prefix + message.content;
							}
						}
						
						// The send is skipped when asked, or when mobile data may not be used,
						// unless the type is 102.
						boolean noTransmit = message.skipSend || ((!NetworkHelper.canUseMobileData()) && (message.type != 102));
						
						boolean dumpMessage = message.storeOnFail;
						
						if (!noTransmit) {
						    
						    // This live send becomes attempt 1, so a message stored after it fails
						    // resumes counting from 1.
						    message.header = message.header + 1;
							boolean sendSuccess = transmitMessage(message, timestamp, lastTxStats, false);
							
							if (sendSuccess) {
								messageSent = true;
								dumpMessage = false;
								// Stored messages are retried only after a live send has just been
								// accepted.
								sendStoredMessages( lastTxStats );
							}
						}
						
						Logger.logDebug("RO.ServerHelper","messages stored in db: " + dataHelper.countTxMessages());
						
						if ( dumpMessage ) {
						    
							Logger.logDebug("RO.ServerHelper","transmission skipped or failed => dump message to db for later transmission");
							
							purgeOutdated( lastTxStats );

							// Past 30 stored messages, the current one is dropped and counted as
							// dropped.
							if ( dataHelper.countTxMessages() < 30 ){
							    
								message.timestamp = timestamp.getTime();
								
								message.content = MessageEncoder.encodeMessage(message.content);
								
								dataHelper.insertTxMessage(message);

								Logger.logDebug("RO.ServerHelper","  => messages in db: " + dataHelper.countTxMessages());
							}
							else {
								Logger.logDebug("RO.ServerHelper","  => max messages in db (drop current): " + dataHelper.countTxMessages());
								
								if ( lastTxStats != null ) {
									lastTxStats.droppedCount += 1;
								}
							}
						}
					}
				}
				catch( Exception e ) {
					TMCoreMediator.reportError(e);
				}

				if (lastTxStats != null) {
					Logger.logDebug("RO.ServerHelper",
							"store prefs: " + lastTxStats.successCount + ", " + lastTxStats.failedCount + ", " + lastTxStats.droppedCount );
				}
				
				// Counters changed by transmitMessage and sendStoredMessages are saved even when
				// sending threw.
				AppPrefs.saveTransactionAndProfile(lastTxStats, TMCoreMediator.getSessionStats());
			}
			catch( Exception e ) {
				TMCoreMediator.reportError(e);
			}
		}

	    // Content is cleared after the lock is released and the stats are saved. afterTransmit
	    // reads only endpoint and messageType.
	    clearMessageContent();
		afterTransmit(messageSent);
	}
	
	private void afterTransmit(final boolean messageSent) {
		
		// Incident reports to endpoint 26200 feed the monitor: an unsent one raises the daily
		// count, and a sent one requests a trace.
		if( (26200 == message.endpoint) && (ServerMessage.MessageType.INCIDENTS == message.messageType) ) {
			final Monitor monitor = TMCoreMediator.getWorker();
			if (monitor != null) {
			    
				if (!messageSent) {     
					monitor.incrementDailyCount();
				}
				else {
					monitor.requestSendTrace();
				}
			}
		}

		// This runs only after the send succeeded.
		if ( messageSent && (VersionChecker.getUpgradeType() == VersionChecker.UpgradeType.UPDATED) ) {
			// The new version code becomes the app build number, so later headers carry it in
			// their top byte.
			final int versionCode= TMCoreMediator.getConfig().getVersionCode();
            AppPrefs.setLastVersionCode(versionCode);
            TMCoreMediator.setAppBuildNumber(versionCode); 
			Logger.logInfo("RO.ServerHelper.Version", "version code changed: message sent, updated version code");
		}
	}

	private static void purgeOutdated( TransactionStats stats ) {
		final DataHelper dataStore = TMCoreMediator.getDataStore();
		if (dataStore.countTxMessages()>0){
			// This is 30 days in milliseconds. The l suffix makes the product a long, because
			// 2,592,000,000 exceeds the int range.
			final int deletedCount = dataStore.deleteOldTxMessages(30 * 24 * 60 * 60 * 1000l);
			if ( deletedCount > 0 ) {
				if ( stats != null ) {
					stats.droppedCount += deletedCount;
				}
			}
			if ( deletedCount!=0 ) {
				Logger.logDebug("RO.ServerHelper","deleted " + deletedCount + " outdated messages from re-transmission database.");
			}
		}			
	}
	
	private void sendStoredMessages( TransactionStats stats ) {
		try {
			final DataHelper dataHelper = TMCoreMediator.getDataStore();
			Logger.logDebug("RO.ServerHelper","sent messages stored in db: " + dataHelper.countTxMessages());
			int count = 0;
			
			purgeOutdated( stats );
			
			int maxMessages = 30;
			// Each call makes at most 30 loop passes and at most 20 sends on Wi-Fi, or 5
			// otherwise.
			int maxTransactions = NetworkHelper.isWifiConnected() ? 20 : 5;
			int lastRowId = -1;
			ServerMessage msg = null;
			boolean stopPopLoop = false;

			while( !stopPopLoop && (count < maxMessages) && (maxTransactions > 0) && (dataHelper.countTxMessages() > 0)) {
				++count;
				msg = new ServerMessage();
				if ( dataHelper.loadTxMessage( msg ) ) {
					// If the row just handled is loaded again, the store still returns it, so the
					// loop stops instead of resending it.
					if ( (count > 1) && (lastRowId == msg.rowId) ) {
						stopPopLoop = true;
						break;
					}
					
					lastRowId = msg.rowId;
					
					// the low byte of the header counts transmission attempts
					int txCounter = (msg.header & 0xff) + 1;
					
					// txCounter is the number of this try, and the low byte rises with it but
					// stays at 255 once full. Example: a message stored after a failed live send
					// has low byte 1, so this is try 2.
					if ( txCounter < 256 ) {
						msg.header += 1;
					}
					
					--maxTransactions;

					msg.content = MessageEncoder.decodeMessage(msg.content);
					msg.timeout = 0;
				
					// Any failed resend ends the loop and leaves later rows for the next run.
					if ( transmitMessage( msg, SystemStats.getCurrentDate(), stats, true) ){
						if ( !dataHelper.deleteTxMessage( msg.rowId ) ) {
							stopPopLoop = true;
						}
					}
					else {
						// On the third try the row is deleted; otherwise its new attempt count is
						// saved. transmitMessage counts it as dropped by the same low-byte test.
						if ( txCounter >= 3 ) {
							dataHelper.deleteTxMessage( msg.rowId );
							stopPopLoop = true;
						}
						else {
							dataHelper.updateTxAttempts( msg.rowId, msg.header );
							stopPopLoop = true;
						}
					}
				}
				else {
					Logger.logWarning("RO.ServerHelper", "tx stored messages: did not get message from db");
					stopPopLoop = true;
				}
			}
		}
		catch( Exception e ) {
			TMCoreMediator.reportError(e);
		}
	}
	
	private boolean transmitMessage(final ServerMessage msg, final Date timestamp, TransactionStats lastTxStats, final boolean txDbSendMode ) {
		boolean result = false;
		try {
			final String [] urls = ServerClient.getServerUrls(msg.endpoint);
			
			final boolean encoding = true;
			// Only type 103 turns these off: it gets no resend header, leaves the stats untouched,
			// and buildPayload gets false for both stream and plain.
			boolean streamMessage = msg.type != 103;  
			boolean plain = msg.type != 103;
			boolean txCountable = msg.type != 103;
			
			final String rawDataText = (msg.content == null) ? "null" :msg.content;

			String sendDataText = rawDataText;
			
			if ( streamMessage & txDbSendMode ) {
				sendDataText = ReportTools.buildResendHeader(true, timestamp) + sendDataText;
			}
			
			// The payload is built once and posted unchanged to each host.
			final String postData = MessageEncoder.buildPayload(sendDataText, encoding, plain, streamMessage, lastTxStats, msg.header, msg.messageType );
			Logger.logVerbose("RO.ServerHelper","=> L-plain=" + ((msg.content==null)?"null":msg.content.length()) + ", L-enc=" + postData.length() + " (characters)");
			
			if(ServerMessage.MessageType.DAILY == msg.messageType) {
				AppPrefs.setDailyMsgPacked(SystemStats.getCurrentTimeMillis());
			}
			
			TransmitResult infoToNotify=new TransmitResult();
			for (String url:urls){
				try{
					infoToNotify.setHost(url);
					notifySend( msg.listener, infoToNotify);
					Logger.logInfo("RO.ServerHelper","TransmitThread: Send message (" + msg.type + ") to host: " + url);
					byte[] resultText = null;
					String error="";
					try{
						// An IOException is kept as the error text and the next host is tried.
						// Other exceptions, such as a reply that is not valid JSON, are caught per
						// host below.
						resultText = ServerClient.post(url+"PostPlain", postData, msg.timeout);
					}catch (IOException e) {
						error=e.getMessage();
						TMCoreMediator.reportError(e);
					}
					
					String srvResultText = CodecUtils.unescapeJson(resultText!=null?new String(resultText):"");
					JSONObject jsonResponse = srvResultText!=null && srvResultText.length()>0?new JSONObject(srvResultText):null;
					
					int status = -1;
					int length = -1;
					if (null != jsonResponse) {
						status  = jsonResponse.optInt("status", -1);
						length = jsonResponse.optInt("length", -1);
					}
	
					// A reply is accepted only with status 10 or 100, no I/O error, and a length
					// of 0 or more. A missing length reads as -1 and fails.
					result = ((status == 10) || (100 == status)) && (error.length()==0) && (length>-1);
					if (!result){
						infoToNotify.setError(error);
					}
					else {
						infoToNotify.setResponse(jsonResponse);
						notifySuccess(msg.listener,infoToNotify);
						applyServerCommands(msg, jsonResponse);					
						// The first host that accepts ends the loop, so the second URL is only a
						// fallback.
						break;
					}
				} catch (Exception e) {
					Logger.logErrorMessage("RO.ServerHelper", "Exception in sendSingleMessage()"+e.getMessage());
					TMCoreMediator.reportError(e);
					infoToNotify.setError("caught " + e.getClass().getSimpleName() + " exception");
				}
			}
			// A failure is told once, with the last host's error, after every host was tried.
			if (!result) {
				notifyFailure(msg.listener, infoToNotify);
			}
			
			if( (lastTxStats != null) && txCountable ) {
				
				if ( result ) {
					if ( streamMessage ) {
						// A successful stream message resets the counters to one success with no
						// failures or drops, while other types only add a success.
						lastTxStats.successCount = 1;
						lastTxStats.failedCount = 0;
						lastTxStats.droppedCount = 0;
					}
					else {
						++lastTxStats.successCount;
					}
				}
				else {
					++lastTxStats.failedCount;
					
					// A failure on the third or later try counts as dropped, matching the row that
					// sendStoredMessages deletes.
					if ( (msg.header & 0xff) >= 3 ) {
						++lastTxStats.droppedCount;
					}
				}
			}
		}
		catch( Exception e ) {
			TMCoreMediator.reportError(e);
		}
		
		synchronized (listenerLock) {
			// Only the first transmitMessage call on this message reaches its own listener.
			msg.listener = null;
		}
		return result;
	}

	private void applyServerCommands(ServerMessage msg,	JSONObject resultObject) {
		if (resultObject != null) {
			// config and taskdef are parsed separately, so a bad value in one does not stop the
			// other.
			if (resultObject.has("config")) {
				try {
					long config = resultObject.getLong("config");
					notifyConfig(msg.listener, config);
				} catch (Exception e) {
					TMCoreMediator.reportError(e);
				} 
			}
			if (resultObject.has("taskdef")) {
				try {
					long taskDef = resultObject.getLong("taskdef");
					notifyTaskDef(msg.listener, taskDef);
				} catch (Exception e) {
					TMCoreMediator.reportError(e);
				}
			}
		}
	}

	/**
	 * Guards the listener callbacks and the clearing of a message's listener, and each callback
	 * runs while the lock is held.
	 */
	private static final Object listenerLock = new Object();
	
	/**
	 * Each notify method calls the message's listener first and then every global listener, all
	 * under listenerLock.
	 */
	private void notifySend( final TransmitListener ml, final TransmitResult result ) {
		synchronized ( listenerLock ) {
			if ( ml != null ) {
				ml.onSend(result);
			}
			
			if ( !ServerClient.listeners.isEmpty() ) {
				for ( TransmitListener l : ServerClient.listeners )
					l.onSend( result );
			}
		}
	}

	private void notifySuccess(  final TransmitListener ml, final TransmitResult result ) {
		synchronized ( listenerLock ) {
			if ( ml != null ) {
				
				ml.onSuccess( result );
			}
			
			if ( !ServerClient.listeners.isEmpty() ) {
				
				for ( TransmitListener l : ServerClient.listeners )
					l.onSuccess( result );
			}
		}
	}
		
	private void notifyConfig(  final TransmitListener ml, final long cfg  ) {
		synchronized ( listenerLock ) {
			if ( ml != null ) {
				ml.onConfigReceived( cfg );
			}
			
			if ( !ServerClient.listeners.isEmpty() ) {
				for ( TransmitListener l : ServerClient.listeners )
					l.onConfigReceived( cfg );
			}
		}
	}

	private void notifyTaskDef(  final TransmitListener ml, final long tDef  ) {
		synchronized ( listenerLock ) {
			if ( ml != null ) {
				ml.onTaskDefReceived(tDef);
			}
			
			if ( !ServerClient.listeners.isEmpty() ) {
				for ( TransmitListener l : ServerClient.listeners )
					l.onTaskDefReceived(tDef);
			}
		}
	}

	private void notifyFailure(  final TransmitListener ml, final TransmitResult result  ) {
		synchronized ( listenerLock ) {
			if ( ml != null ) {
				ml.onFailure(result);
			}

			if ( !ServerClient.listeners.isEmpty() ) {
				for ( TransmitListener l : ServerClient.listeners )
					l.onFailure(result);
			}
		}
	}			
}
