/*
 * Keeps the last 120 signal samples, at least one second apart, in a ring buffer and serializes a
 * thinned selection of up to 30 as text, oldest first. addCell writes at index and advances it.
 * selectIndices walks backwards from index and uses wrapped to know whether slots after index hold
 * older samples.
 */
package com.tm.stats;

import com.tm.signal.SignalStrength2;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class CellHistory {

    /**
     * Grows through add until it holds MAX_CELLS entries; after that, slots are only replaced
     * through set.
     */
    protected List<CellSample> cells;

    /**
     * Next slot to write, always 0..MAX_CELLS-1; the newest sample sits just before it.
     */
    private int index;

    private class CellSample {

        private long timestamp;

        private SignalStrength2 cell;

        private int signalLevel;

        public CellSample(long timestamp, SignalStrength2 cell, int level) {
            this.timestamp = timestamp;
            this.cell = cell;
            this.signalLevel = level;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public SignalStrength2 getCell() {
            return cell;
        }
    }

    /**
     * Size of the ring buffer of cell samples.
     */
    private final int MAX_CELLS = 120;

    private final int MAX_SELECTED = 30;

    /**
     * True once every slot has been written, so the list is full and readers may wrap past slot 0.
     */
    private boolean wrapped;

    public CellHistory() {
        cells = new ArrayList<CellSample>(MAX_CELLS);
        index = 0;
        wrapped = false;
    }

    public void addCell(SignalStrength2 signal) {
        if (signal == null)
            return;

        long ts = signal.getTimestamp();
        int signalLevel = signal.getNetworkType();
        if (cells == null)
            return;

        // Drops a sample less than 1000 ms newer than the newest stored one. The previous slot is
        // taken modulo the size, so after wrapping, index 0 looks at slot 119. The guard skips the
        // check while the list is still empty.
        if ((index > 0 || wrapped) && ts - cells.get((index + MAX_CELLS - 1) % MAX_CELLS).getTimestamp() < 1000L)
            return;

        CellSample sample = new CellSample(ts, signal, signalLevel);
        // Before the first wrap, index equals size, so add appends; afterwards set overwrites the
        // oldest sample.
        if (index < cells.size())
            cells.set(index, sample);
        else
            cells.add(index, sample);
        index++;
        if (index == MAX_CELLS) {
            index = 0;
            wrapped = true;
        }
    }

    public String serialize() {
        ArrayList<Integer> selected = selectIndices();
        StringBuilder sb = new StringBuilder();
        final String VERSION = "v{1}";
        sb.append(VERSION);
        // selected lists the newest first, so walking it from the end writes the oldest selected
        // sample first.
        for (int i = selected.size(); i > 0; i--)
            appendCell(sb, cells.get(selected.get(i-1)));
        return sb.toString();
    }

    private ArrayList<Integer> selectIndices()
    {
        ArrayList<Integer> selectedIndices = new ArrayList<Integer>(MAX_SELECTED);
        Long lastStored = 0L;

        // Walks back from the newest sample, wrapping once if the buffer is full. The write
        // position itself stays where it is.
        int pos = index;
        for (int i = 0; i < MAX_CELLS; ++i) {
            // Stepping below slot 0 continues at slot 119 only when the buffer is full; otherwise
            // no older samples exist.
            if (pos <= 0) {
                if (wrapped)
                    pos = MAX_CELLS;
                else
                    break;
            }
            pos--;

            // Always keep the 10 newest samples, older ones at least 5 seconds apart.
            if (i < 10) {
                selectedIndices.add(pos);
                lastStored = cells.get(pos).getTimestamp();
            } else {
                long ltest = cells.get(pos).getTimestamp();
                // Example: if the last kept sample has timestamp 100000, one at 96000 is skipped
                // (4000 ms) and one at 95000 is kept and becomes the new reference.
                if (lastStored - ltest >= 5000L) {
                    selectedIndices.add(pos);
                    lastStored = cells.get(pos).getTimestamp();
                }
            }

            // Stops at 30 samples even if older ones remain.
            if (selectedIndices.size() == MAX_SELECTED)
                break;
        }

        return selectedIndices;
    }

    private void appendCell(StringBuilder sb, CellSample sample)
    {
        final SignalStrength2 signal = sample.getCell();
        if (signal != null) {
            // Each sample becomes i{time}nwop{operator}, followed by the signal's own log string.
            sb.append("i{").append(DateUtils.formatTimeWithOffset(sample.getTimestamp())).append("}");
            sb.append("nwop{").append(sample.getCell().getCellLocation().getOperator()).append("}");
            sb.append(signal.toLogString());
        }
    }
}
