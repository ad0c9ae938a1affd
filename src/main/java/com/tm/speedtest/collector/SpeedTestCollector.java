/*
 * Runs a multi-threaded download or upload throughput test and turns per-thread transfer records
 * into speed figures sent to a Handler. startDownload or startUpload resets state, starts a
 * monitor thread and launches one task per thread, handing each task its own SampleBuffer plus the
 * shared host, address and result collections. The monitor loop takes progress values and stop
 * markers from a bounded queue. For each progress value it cuts the buffers into time-slice
 * samples, records a system traffic snapshot and posts progress and speed messages. The run ends
 * on the byte or 10 s limit, after 20 s, on requestStop or when onTaskFinished has counted every
 * task down; appendResults then serialises the samples as a table.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils;
import com.tm.util.Logger;
import com.tm.util.TableBuilder;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *
 * Monitors the performance data of a speed test.
 *
 */
public final class SpeedTestCollector {

    /**
     * updateProgress rewrites all four fields on each call. Before its first call both limits are
     * 0, so isFinished would already report true.
     */
    class Limits {
        int timeLimit = 0;
        int bytesLimit = 0;
        int elapsed = 0;
        int bytes = 0;

        boolean isTimeLimitReached() {
            return elapsed >= timeLimit;
        }

        boolean isBytesLimitReached() {
            return bytes >= bytesLimit;
        }

        boolean isFinished() {
            return isTimeLimitReached() || isBytesLimitReached();
        }
    }

    private String logTag;

    /**
     * In an upload, task i posts to path i % 4. With 6 threads, tasks 4 and 5 reuse the first two
     * paths.
     */
    private static final String[] testFilePaths = {"/testfolder/ds3jhgs7_01.php",
            "/testfolder/ds3jhgs7_02.php",
            "/testfolder/ds3jhgs7_03.php",
            "/testfolder/ds3jhgs7_04.php"};


    private ThroughputCalculationMethod method;
    private final Handler handler;
    /**
     * Set just before the monitor thread starts and cleared when monitorLoop exits. While it is
     * true, startMonitor starts no second monitor.
     */
    private boolean running;
    private boolean downlink;
    private int threadCount = 2;
    private int maxProgress;
    private String testUrl;
    private int testSize;
    /**
     * Upload only: holds the bytes of the interval cut by the previous createSample call, so each
     * upload sample carries the preceding interval's bytes.
     */
    private int prevBytes;
    private int currentSpeed;

    /**
     * startTotal is wall-clock time, used only for the dt stamp in appendResults. startTime is
     * elapsed realtime, used for the 20 s cap in monitorLoop.
     */
    private long startTotal;
    private long startTime;
    /**
     * baseTime is the end of the last interval cut into a sample. firstSampleTime caches the
     * earliest buffer start once it is non-zero.
     */
    private long baseTime;
    private long firstSampleTime;

    /**
     * buffers holds one entry per thread. samples stores at most 150 cut intervals. byteCounts and
     * timeStamps hold system traffic snapshots, and scratchSamples holds the 200 ms windows
     * rebuilt by fillScratchSamples.
     */
    private final SampleBuffer[] buffers;
    private Sample[] samples;
    private int sampleCount;
    private long[] byteCounts;
    private long[] timeStamps;
    private int snapshotCount;
    private int scratchCount;
    private Sample[] scratchSamples;
    /**
     * Wrapped in a synchronized list because both the monitor thread and the tasks it is handed to
     * can add to it.
     */
    private final List<TaskResult2> results;

    private ArrayList<String> hosts;
    private Set<InetAddress> addresses;
    private final SpeedTestTask[] tasks;
    private final Thread[] threads;
    /**
     * Set to threadCount by reset and decremented by onTaskFinished. When it reaches 0, the stop
     * marker is queued.
     */
    private int pendingTasks;
    private int[] errorCodes;
    private String[] errorMessages;
    private final Limits limits = new Limits();

    /**
     * Queued to end monitorLoop, and recognised there with equals, so it is matched by value
     * rather than by identity.
     */
    private static final Integer stopMarker = -999;
    /**
     * Carries progress percentages from updateProgress and the stop marker. updateProgress uses
     * offer, which drops a value when the 100 slots are full, while stop requests use put, which
     * waits for room.
     */
    private final ArrayBlockingQueue<Integer> queue;

    public int getTestSizeMb()
    {
        // Whole mebibytes, rounded down: for example 5,242,880 >> 20 is 5, and 3,000,000 >> 20 is
        // 2.
        return testSize >> 20;
    }

    public int getWindowSize()
    {
        return 10;
    }

    public String getTestUrl()
    {
        return this.testUrl;
    }

    public ArrayList<String> getHosts()
    {
        return this.hosts;
    }

    public Set<InetAddress> getAddresses()
    {
        return this.addresses;
    }

    public List<TaskResult2> getResults()
    {
        return this.results;
    }

    /**
     * threadCount sizes every per-thread array once. At most 150 samples and snapshots are kept
     * per run, and later intervals are dropped by the bounds checks in processSample and
     * addSnapshot.
     */
    public SpeedTestCollector(Handler handler, int threadCount, ThroughputCalculationMethod method, boolean downlink)
    {
        this.handler = handler;
        this.method = method;

        this.threadCount = threadCount;
        this.downlink = downlink;

        this.logTag = this.downlink ? "RO.STCollectorDL" : "RO.STCollectorUL";

        this.buffers = new SampleBuffer[this.threadCount];
        this.tasks = new SpeedTestTask[this.threadCount];
        this.threads = new Thread[this.threadCount];
        this.errorCodes = new int[this.threadCount];
        this.errorMessages = new String[this.threadCount];

        int maxSamples = 150;
        this.byteCounts = new long[maxSamples];
        this.timeStamps = new long[maxSamples];
        this.samples = new Sample[maxSamples];
        this.scratchSamples = new Sample[maxSamples];
        // These Sample objects are pre-built because fillScratchSamples only calls setSample on
        // existing entries and never allocates.
        for (int i = 0; i < this.scratchSamples.length; i++)
            this.scratchSamples[i] = new Sample();

        int capacity = 100;
        this.queue = new ArrayBlockingQueue<Integer>(capacity);
        this.hosts = new ArrayList<String>(this.threadCount);
        this.addresses = new HashSet<InetAddress>(this.threadCount);
        this.results = Collections.synchronizedList(new ArrayList<TaskResult2>(this.threadCount));
    }

    /**
     * reset must come before the tasks are built, because it creates the fresh SampleBuffers
     * handed to them. Every thread is created before any starts.
     */
    public void startDownload(String url, int size)
    {
        this.startTotal = SystemStats.getCurrentTimeMillis();
        this.startTime = SystemStats.getElapsedRealtime();
        this.testUrl = url;

        this.reset();
        this.startMonitor();

        this.testSize = size;
        for (int i = 0; i < this.threadCount; ++i)
        {
            this.tasks[i] = new MultiDownloadTask(this, this.buffers[i], url, this.hosts, this.addresses, this.results);
            this.threads[i] = new Thread(this.tasks[i]);
        }
        for (int i = 0; i < this.threadCount; ++i)
            this.threads[i].start();
    }

    /**
     * testUrl records the base upload path for reporting, while each task posts to one of the four
     * testFilePaths.
     */
    public void startUpload(String url, int size)
    {
        Logger.logInfo(this.logTag, "upload");
        this.startTotal = SystemStats.getCurrentTimeMillis();
        this.startTime = SystemStats.getElapsedRealtime();

        this.reset();
        this.startMonitor();

        this.testSize = size;
        this.testUrl = url + "/testfolder/ds3jhgs7.php";
        for (int i = 0; i < this.threadCount; ++i)
        {
            String targetUrl = url + testFilePaths[i % testFilePaths.length];
            this.tasks[i] = new UploadTask(this, this.buffers[i], targetUrl, this.hosts, this.addresses, this.results);
            this.threads[i] = new Thread(this.tasks[i]);
        }

        for (int i = 0; i < this.threadCount; ++i)
            this.threads[i].start();
    }

    /**
     * put waits while the queue is full, and an exception during that wait is swallowed, so the
     * marker may not be queued.
     */
    public void requestStop()
    {
        try
        {
            this.queue.put(stopMarker);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Called from notifyDone on the monitor thread. It stops each task, interrupts its thread and
     * clears both slots, so a later start builds fresh ones.
     */
    private void cleanUp2()
    {
        Logger.logDebug(this.logTag, "cleanUp()");

        for (int i = 0; i < this.threadCount; ++i)
        {
            if (this.tasks[i] != null)
            {
                Logger.logDebug(this.logTag, "interrupt task " + i);
                this.tasks[i].stop();
                this.tasks[i] = null;
            }
            if (this.threads[i] != null)
            {
                try
                {
                    Logger.logDebug(this.logTag, "interrupt thread " + i);
                    this.threads[i].interrupt();
                    this.threads[i] = null;
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * A positive code is written into every slot still 0, so the first error fills all slots and
     * later errors change nothing. For example, codes 5 then 7 leave every slot at 5. The call
     * that brings pendingTasks to 0 queues the stop marker.
     */
    synchronized void onTaskFinished(int errorCode, String errorMessage)
    {
        if (errorCode > 0)
        {
            for (int i = 0; i < this.threadCount; ++i)
            {
                if (this.errorCodes[i] == 0)
                {
                    this.errorCodes[i] = errorCode;
                    this.errorMessages[i] = errorMessage;
                }
            }
        }

        this.pendingTasks--;
        if (this.pendingTasks <= 0)
        {
            try
            {
                this.queue.put(stopMarker);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Gives every thread a new 2048-entry buffer, clears all snapshot, sample and error state, and
     * empties the queue so no stale marker or progress value from an earlier run is read.
     */
    private void reset()
    {
        for (int i = 0; i < this.threadCount; ++i)
            this.buffers[i] = new SampleBuffer(2048);

        Arrays.fill(this.timeStamps, 0);
        Arrays.fill(this.byteCounts, 0);
        Arrays.fill(this.samples, null);
        Arrays.fill(this.errorCodes, 0);
        Arrays.fill(this.errorMessages, null);
        this.snapshotCount = 0;
        this.sampleCount = 0;
        this.prevBytes = 0;
        this.pendingTasks = this.threadCount;
        this.maxProgress = 0;
        this.baseTime = 0;
        this.firstSampleTime = 0;
        this.queue.clear();
    }

    /**
     * The larger of time progress against 10 s and data progress against testSize, capped at 100.
     * Example: 2500 ms and 3 MB of 10 MB give max(25, 30) = 30. With testSize 0 and bytes above 0,
     * the double division yields infinity, and the cap gives 100.
     */
    private int calcProgress(int elapsed, int bytes)
    {
        int duration = 10000;
        int timeProgress = (int)(100.0 * (elapsed) / duration);
        int dataProgress = (int)(100.0 * (bytes) / this.testSize);
        int progress = Math.max(timeProgress, dataProgress);
        return Math.min(100, Math.min(100, progress));
    }

    /**
     * Refreshes the limits before testing them, so the answer reflects the current buffer totals.
     */
    boolean isFinished()
    {
        this.updateProgress();
        return this.limits.isFinished();
    }

    /**
     * Only a progress value higher than any seen so far is queued, so the monitor sees at most
     * about 101 rising values per run.
     */
    void updateProgress()
    {
        this.limits.bytesLimit = this.testSize;
        this.limits.timeLimit = 10000;

        int elapsed = this.getElapsedTime();
        int bytes = this.getTotalBytes();
        int progress = this.calcProgress(elapsed, bytes);

        if (progress > this.maxProgress)
        {
            this.maxProgress = progress;
            try
            {
                this.queue.offer(progress);
            }
            catch (Exception ex)
            {
            }
        }
        this.limits.bytes = bytes;
        this.limits.elapsed = elapsed;
    }

    /**
     * Sums totalBytes across all buffers. The buffers must exist, which reset guarantees.
     */
    public int getTotalBytes()
    {
        int total = 0;
        for (int i = 0; i < this.threadCount; ++i)
            total += this.buffers[i].totalBytes;
        return total;
    }

    /**
     * Latest end time minus earliest start across the buffers; 0 before any buffer has data.
     */
    private int getElapsedTime()
    {
        return (int)(this.getLastTime() - this.getFirstTime());
    }

    /**
     * Returns the code in the last slot when it is positive, else 0. Because onTaskFinished fills
     * all empty slots at once, this is the first reported error.
     */
    public int getErrorCode()
    {
        int code = 0;
        for (int errorCode : this.errorCodes)
            code = (errorCode > 0) ? errorCode : 0;
        return code;
    }

    /**
     * The last non-null message across the slots, or "" when no task reported one.
     */
    public String getErrorMessage()
    {
        String message = null;
        for (String errorMessage : this.errorMessages)
            message = (null != errorMessage) ? errorMessage : message;
        return (null != message) ? message : "";
    }

    /**
     * Appends a snapshot. Calls after the 150th are ignored.
     */
    void addSnapshot(long timestamp, long bytes)
    {
        if (0 <= this.snapshotCount &&
                this.snapshotCount < this.timeStamps.length)
        {
            this.timeStamps[this.snapshotCount] = timestamp;
            this.byteCounts[this.snapshotCount] = bytes;
            this.snapshotCount++;
        }
    }

    /**
     * Writes only into a slot whose byte count is still 0, so a filled slot is never overwritten.
     * snapshotCount grows to idx + 1, and any skipped slots stay 0.
     */
    void setSnapshot(int idx, long timestamp, long bytes)
    {
        if (0 <= idx && idx < this.byteCounts.length &&
                0 == this.byteCounts[idx])
        {
            this.timeStamps[idx] = timestamp;
            this.byteCounts[idx] = bytes;
            this.snapshotCount = Math.max(this.snapshotCount, idx + 1);
        }
    }

    /**
     * Earliest non-zero buffer start. Once a non-zero value is found, it is cached until reset,
     * even if another buffer later reports an earlier start.
     */
    private long getFirstTime()
    {
        if (0 < this.firstSampleTime)
            return this.firstSampleTime;
        long firstTime = 0;

        for (int i = 0; i < this.threadCount; ++i)
        {
            long bufferTime = this.buffers[i].firstTime;
            if (bufferTime > 0)
                if (firstTime == 0)
                    firstTime = bufferTime;
                else if (bufferTime < firstTime)
                    firstTime = bufferTime;
        }

        this.firstSampleTime = firstTime;
        return firstTime;
    }

    /**
     * Not cached, so it follows the newest end time recorded in any buffer.
     */
    private long getLastTime()
    {
        long lastTime = 0;

        for (int i = 0; i < this.threadCount; ++i)
        {
            long bufferTime = this.buffers[i].lastTime;
            if (bufferTime > 0)
                if (lastTime == 0)
                    lastTime = bufferTime;
                else if (bufferTime > lastTime)
                    lastTime = bufferTime;
        }

        return lastTime;
    }

    /**
     * Cuts the next interval, ending at the largest first end time that lies at least 100 ms past
     * baseTime. Example: baseTime 1000, buffer A ends 1050, 1120, 1300 and buffer B ends 1090,
     * 1250. A gives 1120 and B gives 1250, so maxTime is 1250; entries 1050, 1120, 1090 and 1250
     * are consumed, the duration is 250 ms and baseTime becomes 1250.
     */
    private Sample createSample()
    {
        if (this.baseTime == 0)
            this.baseTime = this.getFirstTime();

        long maxTime = 0;
        for (int threadIdx = 0; threadIdx < this.threadCount; ++threadIdx)
        {
            SampleBuffer buffer = this.buffers[threadIdx];
            long endTime = findFirstTimeAfter(buffer, this.baseTime, 100);
            if (maxTime == 0)
                maxTime = endTime;
            if (endTime > maxTime)
                maxTime = endTime;
        }

        // No buffer has an unconsumed entry far enough past baseTime, so nothing is cut and the
        // caller skips this round.
        if (maxTime <= 0)
            return null;

        int bytes = 0;
        for (int bufferIdx = 0; bufferIdx < this.threadCount; ++bufferIdx)
        {
            SampleBuffer buffer = this.buffers[bufferIdx];
            int bufferCount = buffer.count;

            // Each buffer's cursor moves past the consumed entries, so every record is counted in
            // exactly one sample.
            while (buffer.cursor < bufferCount &&
                    buffer.endTimes[buffer.cursor] <= maxTime)
            {
                bytes += buffer.byteCounts[buffer.cursor];
                buffer.cursor++;
            }
        }

        int duration = (int)(maxTime - this.baseTime);
        Sample sample = new Sample();
        // A download sample carries its own interval's bytes. An upload sample carries the
        // previous interval's bytes, and its first sample has 0 bytes.
        if (this.downlink)
        {
            sample.setSample(duration, bytes);
        }
        else
        {
            sample.setSample(duration, this.prevBytes);
            this.prevBytes = bytes;
        }

        // baseTime advances only on a positive duration.
        if (duration > 0)
            this.baseTime = maxTime;
        return sample;
    }

    /**
     * Uses no minimum duration, unlike the in-test speed in processSample.
     */
    public int getSpeed()
    {
        return speedByMethod(-1);
    }

    /**
     * The two trimmed methods pass minDuration on. Any other method gives the plain average over
     * all samples, without a minimum duration.
     */
    private int speedByMethod(int minDuration)
    {
        int speed;
        switch (this.method)
        {
            case SKIP_BEST10_WORST40:
                speed = trimmedSpeed40(minDuration);
                break;

            case SKIP_BEST10_WORST30:
                speed = trimmedSpeed30(minDuration);
                break;

            default:
                speed = getOverallSpeed();
                break;
        }
        return speed;
    }

    public int getOverallSpeed()
    {
        return averageSpeed(this.samples, 0, this.sampleCount, -1);
    }

    public int getSpeed40()
    {
        return trimmedSpeed40(-1);
    }

    public int getSpeed30()
    {
        return trimmedSpeed30(-1);
    }

    private int trimmedSpeed40(int minDuration)
    {
        return trimmedSpeed(0.1, 0.4, minDuration);
    }

    private int trimmedSpeed30(int minDuration)
    {
        return trimmedSpeed(0.1, 0.3, minDuration);
    }

    /**
     * The range is inclusive and clamped to the array, and null entries are skipped. The summed
     * duration is raised to at least minDuration, and bytes * 8 / ms gives kilobits per second.
     * Example: 400 ms and 50,000 bytes give 1000, but with minDuration 750 they give 533.
     */
    private static int averageSpeed(Sample[] samples, int start, int end, int minDuration)
    {
        int from = Math.max(0, start);
        int to = Math.min(samples.length - 1, end);

        int duration = 0;
        int bytes = 0;
        for (int i = from; i <= to; ++i)
        {
            Sample sample = samples[i];
            if (sample != null)
            {
                duration += sample.durationMs;
                bytes += sample.bytes;
            }
        }
        duration = Math.max(duration, minDuration);

        if (duration > 0)
            return (int)((double)(bytes) * 8 / duration);
        return 0;
    }

    /**
     * With fewer than 10 windows, trimming would cut too coarsely, so the plain average with the
     * same minimum duration is used instead.
     */
    private int trimmedSpeed(double fromRate, double toRate, int minDuration)
    {
        // compute sample speeds
        int totalDuration = this.fillScratchSamples();
        if (this.scratchCount < 10)
            return averageSpeed(this.samples, 0, this.sampleCount, minDuration);

        // sort by max speed
        Sample[] list = new Sample[this.scratchCount];
        System.arraycopy(this.scratchSamples, 0, list, 0, this.scratchCount);
        // The comparator puts the fastest windows first, so skipping from the front drops the best
        // ones.
        Arrays.sort(list, this.sampleComparator);

        // trim and compute speed
        return trimmedAverage(list, totalDuration, fromRate, toRate);
    }

    /**
     * Merges consecutive samples into windows of at least 200 ms that carry some bytes. The last
     * sample closes a window regardless. Example: four 100 ms samples with bytes give windows
     * after the 2nd and 4th samples. Returns the total duration of all samples.
     */
    private int fillScratchSamples()
    {
        int duration = 0;
        int windowDuration = 0;
        int windowBytes = 0;

        this.scratchCount = 0;
        for (int i = 0; i < this.sampleCount; ++i)
        {
            Sample sample = this.samples[i];
            duration += sample.durationMs;
            windowDuration += sample.durationMs;
            windowBytes += sample.bytes;

            // A window with 0 bytes keeps growing past 200 ms until bytes arrive or the samples
            // end.
            boolean timeElapsed = (windowDuration >= 200) && (windowBytes > 0);
            boolean end = (i == sampleCount - 1);

            if (timeElapsed || end)
            {
                this.scratchSamples[scratchCount].setSample(windowDuration, windowBytes);
                this.scratchCount++;
                windowDuration = 0;
                windowBytes = 0;
            }
        }

        return duration;
    }

    /**
     * Skips the fastest windows until fromRate of the total time has passed, then averages the
     * following windows until 1 - fromRate - toRate of the total time is reached. Example: 10,000
     * ms with 0.1 and 0.4 skips 1000 ms, then sums 5000 ms. The window that crosses each threshold
     * falls on the skipped side and on the summed side respectively.
     */
    private static int trimmedAverage(Sample[] list, int totalDuration, double fromRate, double toRate)
    {
        // trim and compute speed
        int minTime = (int)(fromRate * (float) totalDuration);
        int maxTime = (int)((1 - fromRate - toRate) * (float) totalDuration);

        int duration = 0;
        int bytes = 0;
        int elapsed = 0;
        boolean skip = minTime > 0;

        for (Sample sample : list)
            if (skip)
            {
                elapsed += sample.durationMs;
                if (elapsed >= minTime)
                    skip = false;
            }
            else
            {
                duration += sample.durationMs;
                bytes += sample.bytes;
                if (duration >= maxTime)
                    break;
            }

        if (duration > 0)
            return (int)((double)(bytes) * 8 / duration);
        return 0;
    }

    public int getSnapshotSpeed()
    {
        return rangeSpeed(this.samples, this.byteCounts, 0, this.sampleCount);
    }

    /**
     * Like averageSpeed, but the bytes come from system traffic snapshot deltas rather than buffer
     * records. Sample i is paired with snapshots i + 5 and i + 4, and slots not yet written count
     * as 0.
     */
    private static int rangeSpeed(Sample[] samples, long[] snapshots, int start, int end)
    {
        int from = Math.max(0, start);
        int to = Math.min(samples.length - 1, end);

        int duration = 0;
        int bytes = 0;
        for (int i = from; i <= to; ++i)
        {
            Sample sample = samples[i];
            // snapshots are offset by five entries against the samples
            int idx = i + 5;

            if (sample != null && idx > 0 && idx < snapshots.length)
            {
                duration += sample.durationMs;
                bytes += snapshots[idx] - snapshots[idx - 1];
            }
        }

        if (duration > 0)
            return (int)((double)(bytes) * 8 / duration);
        return 0;
    }

    /**
     * Looks only at unconsumed entries, from the cursor on. It returns 0 when none ends at least
     * minTime after time.
     */
    private static long findFirstTimeAfter(SampleBuffer buffer, long time, int minTime)
    {
        int j = buffer.cursor;
        int bufferCount = buffer.count;
        while (j < bufferCount)
        {
            int elapsed = (int)(buffer.endTimes[j] - time);
            if (elapsed >= minTime)
                return buffer.endTimes[j];
            j++;
        }
        return 0;
    }


    /**
     * Orders by descending speed with null entries last. Equal speeds compare as 0, so their order
     * after sorting is not defined here.
     */
    private final Comparator<Sample> sampleComparator = new Comparator<Sample>()
    {
        private int compareSamples(Sample sample1, Sample sample2)
        {
            if (sample1 == null || sample2 == null)
                if (sample1 == null && sample2 == null)
                    return 0;
                else if (sample1 == null)
                    return 1;
                else
                    return -1;

            if (sample2.speed == sample1.speed)
                return 0;
            else
                return (sample1.speed > sample2.speed) ? -1 : 1;
        }

        @Override
        public int compare(Sample o1, Sample o2)
        {
            return this.compareSamples(o1, o2);
        }
    };

    /**
     * Growable per-thread record of transfers, holding start time, end time and bytes per entry.
     * Running totals and first and last times are updated on each add. cursor marks how far
     * createSample has consumed.
     */
    public class SampleBuffer
    {
        long[] startTimes;
        long[] endTimes;
        int[] byteCounts;
        int count;
        int capacity;
        int cursor;
        int totalDuration;
        int totalBytes;
        long firstTime;
        long lastTime;

        SampleBuffer(int count)
        {
            this.capacity = count;
            this.startTimes = new long[this.capacity];
            this.endTimes = new long[this.capacity];
            this.byteCounts = new int[this.capacity];
        }

        /**
         * When full, all three arrays double, for example from 2048 to 4096 entries, and the
         * existing entries are copied over.
         */
        public void add(long startTime, long endTime, int byteCount)
        {
            if (this.count >= this.capacity)
            {
                int size = 2 * this.capacity;

                long[] oldStartTimes = this.startTimes;
                this.startTimes = new long[size];
                System.arraycopy(oldStartTimes, 0, this.startTimes, 0, oldStartTimes.length);

                long[] oldEndTimes = this.endTimes;
                this.endTimes = new long[size];
                System.arraycopy(oldEndTimes, 0, this.endTimes, 0, oldEndTimes.length);

                int[] oldByteCounts = this.byteCounts;
                this.byteCounts = new int[size];
                System.arraycopy(oldByteCounts, 0, this.byteCounts, 0, oldByteCounts.length);

                this.capacity = size;
            }

            this.startTimes[this.count] = startTime;
            this.endTimes[this.count] = endTime;
            this.byteCounts[this.count] = byteCount;

            this.totalBytes += byteCount;
            this.totalDuration += (int)(endTime - startTime);
            // firstTime keeps the first non-zero start time, while lastTime is simply the latest
            // end time added.
            if (this.firstTime == 0)
                this.firstTime = startTime;
            this.lastTime = endTime;
            this.count++;
        }
    }

    /**
     * Speed is bytes * 8 / ms, which is kilobits per second. For example, 125,000 bytes over 250
     * ms gives 4000. A duration of 0 gives 0.
     */
    private class Sample
    {
        private void computeSpeed()
        {
            this.speed = (durationMs > 0) ? (int)((double)(bytes) * 8 / durationMs) : 0;
        }

        void setSample(int duration, int bytes)
        {
            this.durationMs = duration;
            this.bytes = bytes;
            this.computeSpeed();
        }

        private int durationMs;
        private int bytes;
        private int speed;
    }

    /**
     * A poll timeout means no new progress arrived in 1 s. The limits are then rechecked, and the
     * loop ends on a limit or after 20 s of wall time, recording a result. A stop marker ends the
     * loop at once, while other values cut a sample. Exceptions are swallowed, and the loop
     * continues.
     */
    private void monitorLoop()
    {
        Thread thread = Thread.currentThread();
        while (this.running && !thread.isInterrupted())
            try
            {
                Integer progress = this.queue.poll(1000, TimeUnit.MILLISECONDS);
                if (progress == null)
                {
                    int elapsed = (int)(SystemStats.getElapsedRealtime() - this.startTime);
                    this.updateProgress();
                    if (this.limits.isFinished() || elapsed > 20000)
                    {
                        this.results.add(this.buildResult(elapsed, this.limits));
                        this.notifyDone();
                        break;
                    }
                }

                // After a timeout, progress is still null here, so nothing more happens this
                // round. Any value queued by that updateProgress call is handled on the next poll.
                if (!stopMarker.equals(progress))
                {
                    if (progress != null)
                        processSample(progress);
                }
                else
                {
                    this.notifyDone();
                    break;
                }
            }
            catch (Exception ex)
            {
            }
        this.running = false;
    }

    @NonNull
    private TaskResult2 buildResult(int elapsed, Limits limits)
    {
        TaskResult2 result;
        if (limits.isBytesLimitReached())
            result = new TaskResult2(TaskResult2.StopReason.DATA_LIMIT_REACHED)
                    .withExtras(limits.bytes, limits.bytesLimit);
        else
            if (limits.isTimeLimitReached())
                result = new TaskResult2(TaskResult2.StopReason.DURATION_LIMIT_REACHED)
                        .withExtras(limits.elapsed, limits.timeLimit);
            else
                result = new TaskResult2(TaskResult2.StopReason.DURATION_LIMIT_REACHED)
                        .withExtras(elapsed, 20000);
        return result;
    }

    /**
     * Sends 103 or 203 when a task reported an error and 102 or 202 otherwise, choosing the
     * download or upload code. The message carries the latest windowed speed. The tasks and
     * threads are then stopped.
     */
    private void notifyDone()
    {
        Logger.logDebug(this.logTag, "done()");

        int status = this.getErrorCode() > 0
                ? this.downlink ? 103 : 203
                : this.downlink ? 102 : 202;
        this.handler.obtainMessage(status, this.currentSpeed).sendToTarget();

        this.cleanUp2();
    }

    /**
     * Each new sample also records one system traffic snapshot, taken from received bytes for
     * downloads and transmitted bytes for uploads. The handler receives {progress, windowed speed,
     * method speed}.
     */
    private void processSample(int progress)
    {
        Sample sample = this.createSample();
        if (null != sample)
        {
            if (0 <= this.snapshotCount &&
                    this.snapshotCount < this.timeStamps.length)
            {
                this.timeStamps[this.snapshotCount] = SystemStats.getElapsedRealtime();
                if (this.downlink)
                {
                    this.byteCounts[this.snapshotCount] = TrafficStats.getTotalRxBytes();
                }
                else
                {
                    this.byteCounts[this.snapshotCount] = TrafficStats.getTotalTxBytes();
                }
                this.snapshotCount++;
            }
            if (0 <= this.sampleCount && this.sampleCount < this.samples.length)
            {
                this.samples[this.sampleCount] = sample;
                this.sampleCount++;
            }

            // Uploads floor the summed duration at 750 ms, so early short samples cannot inflate
            // the speed.
            int minDuration = this.downlink ? 0 : 750;
            // Averages only the latest samples, starting 15 back from sampleCount and clamped to
            // 0.
            this.currentSpeed = averageSpeed(this.samples, this.sampleCount - 15, this.sampleCount, minDuration);
            int speed = speedByMethod(minDuration);

            int[] data = new int[]{progress, this.currentSpeed, speed};
            int status = this.downlink ? 101 : 201;
            this.handler.obtainMessage(status, data).sendToTarget();
        }
    }

    /**
     * running is set before start, so a second call cannot launch another monitor while this one
     * is alive.
     */
    private void startMonitor()
    {
        if (!this.running)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    monitorLoop();
                }
            });

            this.running = true;
            thread.start();
        }
    }

    /**
     * Writes the thread count, elapsed time and total bytes, then for each buffer its first time,
     * last time, entry count, summed duration and bytes.
     */
    private void appendState(StringBuilder builder)
    {
        builder.append("mul{").append(this.threadCount);
        builder.append("#").append(this.getElapsedTime());
        builder.append("#").append(this.getTotalBytes());
        for (int i = 0; i < this.threadCount; ++i)
        {
            builder.append("|")
                    .append(this.buffers[i].firstTime)
                    .append("#").append(this.buffers[i].lastTime)
                    .append("#").append(this.buffers[i].count)
                    .append("#").append(this.buffers[i].totalDuration)
                    .append("#").append(this.buffers[i].totalBytes);
        }
        builder.append("}");
    }

    /**
     * Writes four base64 columns of equal row count. It starts with four rows of deltas between
     * the first five snapshots, then one row per sample, and for uploads two trailer rows marked
     * -1 and -2 in the API column.
     */
    public void appendResults(StringBuilder builder)
    {
        this.appendState(builder);

        // Only a constant written into the "BUF requested" column, 128 KiB for downloads and 1 KiB
        // for uploads.
        int reqSize = this.downlink ? 128 * 1024 : 1024;

        ByteArrayOutputStream delayBuffer1 = null;
        ByteArrayOutputStream delayBuffer2 = null;
        ByteArrayOutputStream byteBuffer1 = null;
        ByteArrayOutputStream byteBuffer2 = null;
        DataOutputStream delayStream1 = null;
        DataOutputStream delayStream2 = null;
        DataOutputStream byteStream1 = null;
        DataOutputStream byteStream2 = null;

        try
        {
            String tableName = this.downlink ? "TableDL" : "TableUL";
            int overhead = this.downlink ? 0 : 2;
            int columns = 4;
            // Each row writes 2 bytes to the delay column and 4 to each other column, which is how
            // the initial stream sizes are derived.
            int rows = 4 + overhead + this.sampleCount;

            builder.append("dt{").append(DateUtils.formatTimeWithOffset(this.startTotal)).append("}");

            delayBuffer1 = new ByteArrayOutputStream(2 * rows);
            delayBuffer2 = new ByteArrayOutputStream(4 * rows);
            byteBuffer1 = new ByteArrayOutputStream(4 * rows);
            byteBuffer2 = new ByteArrayOutputStream(4 * rows);

            delayStream1 = new DataOutputStream(delayBuffer1);
            delayStream2 = new DataOutputStream(delayBuffer2);
            byteStream1 = new DataOutputStream(byteBuffer1);
            byteStream2 = new DataOutputStream(byteBuffer2);
            for (int i = 1; i < 4 + 1; ++i)
            {
                delayStream1.writeShort((int) (this.timeStamps[i] - this.timeStamps[i - 1]));
                int byteCount = (int) (this.byteCounts[i] - this.byteCounts[i - 1]);
                delayStream2.writeInt(0);
                byteStream1.writeInt(byteCount);
                byteStream2.writeInt(reqSize);
            }

            for (int i = 0; i < this.sampleCount; ++i)
            {
                Sample sample = this.samples[i];
                int byteCount = 0;
                int idx = i + 5;

                // Sample i uses the snapshot delta i + 5 minus i + 4. It writes 0 when that
                // snapshot has not been recorded.
                if (0 < idx && idx < snapshotCount)
                    byteCount = (int)(this.byteCounts[idx] - this.byteCounts[idx - 1]);

                delayStream1.writeShort(sample.durationMs);
                delayStream2.writeInt(sample.bytes);
                byteStream1.writeInt(byteCount);
                byteStream2.writeInt(reqSize);
            }

            if (!this.downlink)
            {
                // A trailer row uses the delta between the last two snapshots only when those lie
                // beyond the per-sample range. Otherwise it writes zeros while keeping the -1 or
                // -2 marker.
                int idx1 = snapshotCount - 2;
                if (idx1 > sampleCount && idx1 > 0)
                {
                    delayStream1.writeShort((int) (this.timeStamps[idx1] - this.timeStamps[idx1 - 1]));
                    delayStream2.writeInt((int) (this.byteCounts[idx1] - this.byteCounts[idx1 - 1]));
                    byteStream1.writeInt(-1);
                    byteStream2.writeInt(reqSize);
                }
                else
                {
                    delayStream1.writeShort(0);
                    delayStream2.writeInt(0);
                    byteStream1.writeInt(-1);
                    byteStream2.writeInt(reqSize);
                }

                int idx2 = snapshotCount - 1;
                if (idx2 > sampleCount && idx2 > 0)
                {
                    delayStream1.writeShort((int) (this.timeStamps[idx2] - this.timeStamps[idx2 - 1]));
                    delayStream2.writeInt((int) (this.byteCounts[idx2] - this.byteCounts[idx2 - 1]));
                    byteStream1.writeInt(-2);
                    byteStream2.writeInt(reqSize);
                }
                else
                {
                    delayStream1.writeShort(0);
                    delayStream2.writeInt(0);
                    byteStream1.writeInt(-2);
                    byteStream2.writeInt(reqSize);
                }
            }

            delayStream1.flush();
            delayStream2.flush();
            byteStream1.flush();
            byteStream2.flush();

            TableBuilder tableBuilder = new TableBuilder(tableName, this.sampleCount, columns, overhead);
            String encoded = Base64.encodeToString(delayBuffer1.toByteArray(), Base64.NO_WRAP);
            tableBuilder.addColumn("Delay", "ms", "ui16", encoded);
            encoded = Base64.encodeToString(delayBuffer2.toByteArray(), Base64.NO_WRAP);
            tableBuilder.addColumn("BUF", "bytes", "i32", encoded);
            encoded = Base64.encodeToString(byteBuffer1.toByteArray(), Base64.NO_WRAP);
            tableBuilder.addColumn("API", "bytes", "i32", encoded);
            encoded = Base64.encodeToString(byteBuffer2.toByteArray(), Base64.NO_WRAP);
            tableBuilder.addColumn("BUF requested", "bytes", "i32", encoded);
            tableBuilder.appendTo(builder);
        }
        catch (Exception ex)
        {
            TMCoreMediator.reportError(ex);
        }
        finally
        {
            CodecUtils.closeQuietly(byteBuffer1);
            CodecUtils.closeQuietly(byteBuffer2);
            CodecUtils.closeQuietly(byteStream1);
            CodecUtils.closeQuietly(byteStream2);
            CodecUtils.closeQuietly(delayBuffer1);
            CodecUtils.closeQuietly(delayBuffer2);
            CodecUtils.closeQuietly(delayStream1);
            CodecUtils.closeQuietly(delayStream2);
        }
    }
}
