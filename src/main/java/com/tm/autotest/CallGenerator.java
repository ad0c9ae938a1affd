/*
 * Runs one automated call test driven by broadcasts. The constructor derives the duration and
 * numbers from the task's CallConfig, builds start and stop PendingIntents and subscribes to call
 * and service state. run2 checks permission and battery, registers the receiver, sets stream
 * volumes and schedules both alarms. The receiver then places the outgoing call only when the
 * phone is idle and in service, answers rings from the configured incoming numbers, and on the
 * stop broadcast hangs up and reports success.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tm.listener.CallStateListener;
import com.tm.listener.ListenerHub;
import com.tm.listener.ServiceStateListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.ConnectionCounter;
import com.tm.util.Logger;

public class CallGenerator implements TaskControl, ServiceStateListener, CallStateListener {

	private Context context;
	private PendingIntent startIntent, stopIntent;
	private long callDurationMs;
	private String[] incomingNumbers;
	private String outgoingNumber;
	/**
	 * Registered in run2; onCallEnded and abortCall unregister it and ignore the
	 * IllegalArgumentException thrown when it is no longer registered.
	 */
	private final CallReceiver receiver = new CallReceiver();
	private IntentFilter filter;
	private TaskListener listener;
	private AutoTask task;
	private CallConfig callConfig;
	private TaskLog taskLog;
	private ServiceState serviceState = new ServiceState();
	/**
	 * Last state reported through onCallStateChanged; handleStartRequest prefers the live
	 * telephony state whenever that is non-zero.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	/*
	 * Ticket of the most recently started outgoing call
	 */
	private static CallTicket currentCall = null;




	final class CallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context cxt, Intent i) {
		    try{
                // A null action becomes an empty string, because a switch on a null String throws;
                // the empty string matches no case.
                String action = i.getAction() != null ? i.getAction() : "";
                Logger.logInfo("RO.CallGenerator", "CallReceiver: " + i.getAction() + " ServiceState: " + serviceState.getState() + " CallState: "+ callState);

                switch (action) {

                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        handleRingingCall(i);
                        break;

                    case "com.tm.qos.Callgenerator.start":
                        handleStartRequest(i);
                        break;

                    // The forced start skips the idle and in-service checks made by
                    // handleStartRequest.
                    case "com.tm.qos.Callgenerator.start.force":
                        startOutgoingCall(outgoingNumber, i);
                        break;

                    case "com.tm.qos.Callgenerator.stop":
                        // Hanging up before onCallEnded lets endCall stamp the end time before the
                        // task is marked SUCCESS.
                        endCall();
                        onCallEnded();
                        Logger.logInfo("RO.CallGenerator", "Ended call");
                        break;

                }
            }catch (Exception e){
		        TMCoreMediator.reportError(e);
            }
		}
	}

	private void handleRingingCall(Intent i) {
		// Only the ringing transition is handled; off-hook and idle changes are ignored here.
		if (i.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			String incomingNumber = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A match answers by broadcasting a headset-hook key release, then arms the stop alarm
			// one call duration from now; every matching entry in the array repeats this.
			for (String number : incomingNumbers) {
				if (incomingNumber.equals(number)) {
					Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
					buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
					context.sendOrderedBroadcast(buttonUp, null);
					ServiceRegistry.getAlarm().setAlarm(AlarmManager.RTC_WAKEUP,
							SystemStats.getCurrentTimeMillis() + callDurationMs, stopIntent);
					Logger.logInfo("RO.CallGenerator", "Accepted incoming call");
				}
			}
		}
	}

	private void handleStartRequest(Intent i) {

		int cs = serviceState.getState();
		int ringing = callState;
		// A non-zero telephony state overrides the tracked one, e.g. tracked idle while telephony
		// reports off-hook counts as busy, so the call is ended and the task aborted.
		int sub = ServiceRegistry.getTelephony().getCallState();
		if (sub > 0){
			ringing = sub;
		}

			// Idle and in service starts the call; idle without service aborts without hanging up;
			// any other call state hangs up first and then aborts.
			if (ringing == TelephonyManager.CALL_STATE_IDLE ) {
				if (cs == ServiceState.STATE_IN_SERVICE) {
					startOutgoingCall(outgoingNumber, i);
				} else {
					abortCall();
				}
			} else {
				endCall();
				abortCall();
			}

	}

	CallGenerator(@NonNull final TaskListener listener, @NonNull AutoTask task, @NonNull TaskLog taskLog) {
        this.context = TMCoreMediator.getContext();
        this.task=task;
        this.listener = listener;
        this.taskLog = taskLog;
        this.callConfig = task.callEvent;
        CallConfig.CallDirection direction = this.callConfig.getDirection();

        // The duration comes from the direction in use, e.g. an MO duration of 90 s gives 90 000
        // ms; every non-MO direction uses the MT duration.
        callDurationMs = ( direction == CallConfig.CallDirection.MO_CALL ? this.callConfig.getMoDuration() : this.callConfig.getMtDuration()) * 1000L;
        this.incomingNumbers = this.callConfig.getMtNumbers();
        this.outgoingNumber = this.callConfig.getMoNumber();

		// Requires task.extraInfo to already be a CallDataConfig, otherwise the cast throws; its
		// tags hold the dialled number or the accepted incoming numbers.
		CallDataConfig extraInfo = (CallDataConfig) task.extraInfo;
		extraInfo.tags = direction==CallConfig.CallDirection.MO_CALL ? new String[]{this.outgoingNumber} : this.incomingNumbers;

		this.filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		this.filter.addAction("com.tm.qos.Callgenerator.start.force");
		this.filter.addAction("com.tm.qos.Callgenerator.start");
		this.filter.addAction("com.tm.qos.Callgenerator.stop");

		// The task id and start timestamp travel as extras so buildCallInfo can rebuild them into
		// the CallTicket when the alarm fires.
		Intent intent = new Intent("com.tm.qos.Callgenerator.start");
		putTaskExtras(intent);
		// Start and stop share a request code but differ in action, so they stay separate
		// PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and
		// FLAG_IMMUTABLE is added from API level M.
		this.startIntent = PendingIntent.getBroadcast(this.context, 0x01, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

		Intent callIntent = new Intent("com.tm.qos.Callgenerator.stop");
		this.stopIntent = PendingIntent.getBroadcast(this.context, 0x01, callIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

		ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		listenerHub.addCallStateListener(this);
		listenerHub.addServiceStateListener(this);

		Logger.logInfo("RO.CallGenerator", "CallGenerator(Context _ctx) called ");
	}

	@Override
	public void run2() {

	    // Failing conditions mark the task RUN_CONDITION_FAILED with the skip reason and abort it
	    // before any receiver or alarm is set up.
	    AutoTestTypes.SkipReason res = checkRunConditions();
	    if(res != AutoTestTypes.SkipReason.PASSED){
	        if(task != null) {
                task.state = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
                task.result = res;
                if(listener != null)
                listener.onTaskAborted(task);
            }
	        return;
        }
	    try {
            // Only senders holding CALL_PHONE can deliver to the receiver; an
            // IllegalArgumentException from registration is ignored and the alarms are still
            // scheduled.
            context.registerReceiver(this.receiver, filter, Manifest.permission.CALL_PHONE, null);
        } catch (IllegalArgumentException ignored) {
        }

        if (startIntent != null) {
			try {
				configureRadio();
				// The stop alarm is set callDurationMs after the start alarm, so the call is hung
				// up on schedule whether or not it connected.
				SystemStats.scheduleAlarm(startIntent, 1);
				SystemStats.scheduleAlarm(stopIntent, callDurationMs + 1);
                if(listener != null)
                    listener.onTaskStarted(task);
            }catch (Exception e){
                TMCoreMediator.reportError(e);
                // A scheduling failure ends as INNER_EXCEPTION and leaves result unchanged.
                task.state = AutoTestTypes.TaskStatus.INNER_EXCEPTION;
                if(listener != null)
                    listener.onTaskAborted(task);
            }

		}
	}


	@Override
	 public void cancel() {
		// Detaches only the state listeners; the receiver and any pending alarms stay in place.
		ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		listenerHub.removeCallStateListener(this);
		listenerHub.removeServiceStateListener(this);
	}

	private void onCallEnded(){
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }

        task.state = AutoTestTypes.TaskStatus.SUCCESS;
        if(listener != null)
            listener.onTaskFinished(task);

        cancel();
    }

	/**
	 * Unlike onCallEnded, this leaves the call and service state listeners attached.
	 */
	private void abortCall(){
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        if(task != null && listener != null){
            task.state = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
            listener.onTaskAborted(task);
        }
    }

	private AutoTestTypes.SkipReason checkRunConditions(){

		if (!SystemStats.hasPermission(Manifest.permission.CALL_PHONE)) {
			return AutoTestTypes.SkipReason.FAILED_PERMISSION_REQUIRED;
		}

		// A limit of -1, which is also used when there is no CallConfig, turns the battery check
		// off.
		int requiredBattery = callConfig != null ? callConfig.getBatteryLimit() : -1;

	    if(requiredBattery == -1) return AutoTestTypes.SkipReason.PASSED;

        BatteryInfo battery = TMCoreMediator.getInstance().getBatteryInfo();

        int ps = battery.getPlugged();
        int bl = battery.getLevel();
        // True when the device is on battery, that is, not powered by AC, USB or wireless.
        boolean plugRequired = ps != BatteryManager.BATTERY_PLUGGED_AC && ps != BatteryManager.BATTERY_PLUGGED_USB && ps != BatteryManager.BATTERY_PLUGGED_WIRELESS;


        // Low battery blocks only unplugged devices, e.g. a limit of 30 with a level of 20 fails
        // when unplugged but passes on USB.
        if (bl < requiredBattery) {
            return plugRequired ? AutoTestTypes.SkipReason.FAILED_REASON_BATTERY_LEVEL : AutoTestTypes.SkipReason.PASSED;
        }

        return AutoTestTypes.SkipReason.PASSED;
    }

	private void configureRadio() {
		ConnectionCounter audio = ServiceRegistry.getAudio();
		boolean isMute = callConfig != null && callConfig.isMute();
		// Each listed stream gets volume 0 when muted and 5 otherwise, with flags 0.
		int[] rats = new int[] {4, 8, 3, 5, 2, 1, 0};

		// 0 when muted, 5 otherwise, for every radio technology
		int cid = isMute ? 0 : 5;

		for(int rat: rats){
			audio.setStreamVolume(rat, cid, 0);

		}
	}

	private void startOutgoingCall(String onumber, Intent intent) {
		// Calls are placed only up to API level 26; above that the task is aborted instead.
		if (ServiceRegistry.getSdkVersion() <= 26) {
			// The ticket is saved and kept in the static currentCall, so getCurrentCall and the
			// end event both refer to this call.
			CallTicket ticketdata = buildCallInfo(intent);
			CallTicket.saveTicket(ticketdata);
			currentCall = ticketdata;
			if(task != null && task.extraInfo != null && task.extraInfo instanceof CallDataConfig){
				CallDataConfig callTicket = (CallDataConfig) task.extraInfo;
				callTicket.startTime2 = SystemStats.getCurrentTimeMillis();
				// Stores in mode the telephony call state at dialling time.
				callTicket.mode = ServiceRegistry.getTelephony().getCallState();
			}
			if(taskLog != null){
				taskLog.logEvent(new CallEvent(CallEvent.CallEventType.APC_INVOKE_CALL_START,SystemStats.getCurrentTimeMillis(),
						currentCall));
			}

            if(listener != null && task != null)
                listener.onTaskProgress(task);

			ServiceRegistry.getTelephony().call(onumber);
			Logger.logInfo("RO.CallGenerator", "Started outgoing call, end in: " + (callDurationMs / 1000) + " sec");
		} else {
		    abortCall();
			Logger.logInfo("RO.CallGenerator", "Not able to start the call due to required SDK version");
		}
	}

	private void endCall() {

		// Uses the same API level 26 limit as startOutgoingCall; endCall also runs from reset on a
		// timeout or cancel.
		if (ServiceRegistry.getSdkVersion() <= 26) {

			if(task != null && task.extraInfo != null && task.extraInfo instanceof CallDataConfig) {
				CallDataConfig callTicket = (CallDataConfig) task.extraInfo;
				callTicket.endTime2 = SystemStats.getCurrentTimeMillis();
				// The call state at hang-up goes into level, alongside the end timestamp.
				callTicket.level = ServiceRegistry.getTelephony().getCallState();
			}

			if(listener != null && task != null)
				listener.onTaskProgress(task);



			if(taskLog != null){
				taskLog.logEvent(new CallEvent(CallEvent.CallEventType.APC_INVOKE_CALL_END,SystemStats.getCurrentTimeMillis(),
						currentCall));
			}
			ServiceRegistry.getTelephony().endCall();
		} else {
		    abortCall();
			Logger.logInfo("RO.CallGenerator", "Not able to end the call due to required SDK version");
		}
	}

	private void putTaskExtras(Intent i) {
		i.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.taskId);
		i.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", task.extraInfo.startTime);
	}
	private CallTicket buildCallInfo(Intent intent){
		CallTicket ci = new CallTicket();
		// Without an intent, the ticket keeps its defaults and AUTOMATIC mode is not set.
		if(intent == null)
			return ci;
		ci.ticketMode = CallTicket.TicketMode.AUTOMATIC;
		// Missing extras default to 0.
		ci.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ? intent
				.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
		ci.taskInitTime = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ? intent
				.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;

		return ci;
	}

	public static CallTicket getCurrentCall(){return currentCall;}

	@Override
	public void reset(){
		endCall();
	}

	@Override
	public void onServiceStateChanged(ServiceState newState) {
		// A null update is replaced by a fresh ServiceState, so handleStartRequest never reads
		// null.
		this.serviceState = newState != null ? newState : new ServiceState();
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		this.callState = state;
	}

}
