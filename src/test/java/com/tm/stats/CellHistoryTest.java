package com.tm.stats;

import com.ixvoza.netperform.HostTestBase;
import com.tm.signal.SignalStrength2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The ring buffer of signal samples kept for a call.
 */
public class CellHistoryTest extends HostTestBase {

    @Test
    public void serializingLeavesTheWritePositionAlone() throws Exception {
        startedSdk();
        CellHistory history = new CellHistory();
        history.addCell(new SignalStrength2());
        // Samples less than a second apart are dropped.
        history.addCell(new SignalStrength2());
        moveClock(1000);
        history.addCell(new SignalStrength2());

        String first = history.serialize();
        assertEquals(2, first.split("i\\{").length - 1);
        assertEquals(first, history.serialize());
        moveClock(1000);
        history.addCell(new SignalStrength2());
        String next = history.serialize();
        assertEquals(3, next.split("i\\{").length - 1);
        assertEquals(first, next.substring(0, first.length()));
    }
}
