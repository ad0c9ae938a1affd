/*
 * Sends heartbeat messages for one HeartBeatState and updates that state from the server's answer.
 * Each send sets the message type and a payload prefix built from the state, then hands the
 * message to ServerClient asynchronously. The callbacks record success, persist the state and
 * store a code that HeartBeatManager.checkActivation later acts on.
 */
package com.tm.heartbeat;

import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;
import com.tm.util.Logger;

class HeartBeatSender implements TransmitListener {

    private ServerMessage requestBuilder;
    private HeartBeatState manager;

    HeartBeatSender(HeartBeatState stateManager) {
        this.manager = stateManager;
        // The message is built once per sender: marked as debug, with no timestamp prefix and an
        // empty body. Only the type and prefix change per send.
        this.requestBuilder = (new ServerMessage(this)).markDebug().setPrefixTimestamp(false).setContent("");
    }

    void sendActiveHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send heartbeat");
        this.requestBuilder.setMessageType(ServerMessage.MessageType.HEART_BEAT_ACTIVE).setPrefix(this.manager.toPayload());
        ServerClient.sendAsync(this.requestBuilder);
    }

    void sendInitialHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send initial heartbeat");
        this.requestBuilder.setMessageType(ServerMessage.MessageType.HEART_BEAT_ON).setPrefix(this.manager.toPayload());
        ServerClient.sendAsync(this.requestBuilder);
    }

    void sendDeactivationHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send deactivation heartbeat");
        this.requestBuilder.setMessageType(ServerMessage.MessageType.HEART_BEAT_OFF).setPrefix(this.manager.toPayload());
        ServerClient.sendAsync(this.requestBuilder);
    }

    @Override
    public void onSend(@NonNull TransmitResult transmitResult) {

    }

    @Override
    public void onFailure(@NonNull TransmitResult transmitResult) {

    }

    @Override
    public void onSuccess(@NonNull TransmitResult transmitResult) {
        // The state object is the one HeartBeatManager passed in, so this timestamp feeds its
        // three-day check directly.
        this.manager.lastTransmissionTs = SystemStats.getCurrentTimeMillis();
        if (transmitResult.hasResponse()) {
            this.manager.lastTransmissionResponse = transmitResult.getResponse().toString();
        }
        HeartBeatStorage.savePrefs(this.manager);
        // A reply without a config entry while in ACTIVE_MODE stores code 0 and clears the flag,
        // which checkActivation then turns into a deactivation.
        if (transmitResult.hasResponse() && !transmitResult.getResponse().has("config") && this.manager.state == HeartBeatManager.HeartBeatMode.ACTIVE_MODE) {
            HeartBeatManager.applyCodeState(false, 0L);
            TMCoreMediator.getStateController().resume();
        }
    }

    @Override
    public void onConfigReceived(long configResponse) {
        Logger.logInfo("RO.HeartBeat", "HeartBeat: onConfigResponse - " + configResponse);
        // Only the test code is acted on. It is stored with the flag cleared, which leads
        // checkActivation to deactivate in any mode.
        if (HeartBeatManager.isTestCode(configResponse)) {
            HeartBeatManager.applyCodeState(false, configResponse);
            TMCoreMediator.getStateController().resume();
        }
    }

    @Override
    public void onTaskDefReceived(long taskDefResponse) {
        Logger.logInfo("RO.HeartBeat", "HeartBeat: onTaskDefResponse - " + taskDefResponse);
    }
}
