package com.tm.monitor;

import com.ixvoza.netperform.HostTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the worker puts into the next upload: crash records, error statistics, states; each once.
 */
public class UploadTraceTest extends HostTestBase {

    @Test
    public void crashesAndErrorsGoIntoTheNextTraceOnce() throws Exception {
        startedSdk();
        TMCoreMediator.getWorker().appendTrace(new StringBuilder());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        new CrashHandler(null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        TMCoreMediator.reportError(new IllegalArgumentException("first"));
        TMCoreMediator.reportThrowable(new AssertionError("second"));

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.contains("Exception_UC{exuc{ver{1}"));
        assertTrue(text, text.contains("{\"exception_obfuscated\":{\"v\":4,\"e\":{"));
        assertEquals(text, 2, text.split("\"loc\":").length - 1);

        StringBuilder next = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(next);
        assertFalse(next.toString().contains("Exception_UC"));
        assertFalse(next.toString().contains("exception_obfuscated"));
    }
}
