/*
 * Picks the collector by platform level: SDK N or newer gets an AppDataRecorder wrapping a
 * DataTrace, older devices get a plain DataTrace.
 */
package com.tm.traffic.trace;

import android.content.Context;
import android.os.Build;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;

public class AppDataCollectorFactory {
    public static AppDataCollector create(Context context) {
        return ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N  ? new AppDataRecorder(context, TMCoreMediator.getDataStore()) : new DataTrace();
    }
}
