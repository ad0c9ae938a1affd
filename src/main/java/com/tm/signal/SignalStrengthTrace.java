/*
 * Keeps a process-wide connection-quality score. For each network key (mobile or wifi with LTE or
 * GSM, plus "off") it sums the seconds spent and those seconds weighted by a logistic function of
 * the dBm level. The score is 100 times the weighted sum divided by the total time. The sums start
 * from histograms loaded from the data store for the last 172800000 ms and grow with each
 * process(element) call, which also fills per-key histograms in memory. isReady turns those
 * histograms into SignalEntry rows, which process(DataHelper) stores after deleting rows older
 * than 432000000 ms.
 */
package com.tm.signal;

import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.thread.ThreadPools;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SignalStrengthTrace implements DataCollector {

    private static final String TAG = "RO.SignalStrengthTrace";

    /**
     * Called with the new score after each element that has a known network key is processed.
     */
    public interface ValueListener{
        void onValue(Double value);
    }

    private static SignalStrengthTrace instance;

    @NonNull
    private List<SignalEntry> elements = new ArrayList<>();

    /**
     * Logistic slope and offset per network key, used in sigmoid; "off" has 0 for both.
     */
    private HashMap<String, Double> weights;
    private HashMap<String, Double> offsets;
    /**
     * Weighted seconds and plain seconds per network key; both are rebuilt in computeHistograms.
     */
    private HashMap<String, Double> qoncByState;
    private HashMap<String, Double> timeByState;
    /**
     * Histograms built from processed elements since the last reset or recompute; isReady turns
     * them into rows.
     */
    private HashMap<String, SignalHistogram> histogramsByState;
    /**
     * Histograms loaded from the data store; only recomputeQoNC reads them.
     */
    private HashMap<String, SignalHistogram> restoredHistograms;

    private static ValueListener listener;

    @Override
    public boolean isReady() {
        // Rows are rebuilt from scratch on each call, each stamped with the current time.
        elements.clear();

        Set mapKeys = histogramsByState.keySet();
        if (mapKeys != null) {
            for (Object key : mapKeys) {
                // Codes 1 to 4 stand for the four mobile and wifi keys; "off" and any other key
                // are stored as 0.
                int netType = 0;
                switch ((String)key){
                    case "mobile GSM":
                        netType = 1;
                        break;
                    case "mobile LTE":
                        netType = 2;
                        break;
                    case "wifi GSM":
                        netType = 3;
                        break;
                    case "wifi LTE":
                        netType = 4;
                        break;
                    default:
                        break;
                }

                Set signalKeys = histogramsByState.get(key).counts.keySet();
                if (signalKeys != null) {
                    for (Object levelKey: signalKeys ) {

                        int durationSec = histogramsByState.get(key).counts.get(levelKey);

                        SignalEntry newEntry = new SignalEntry(SystemStats.getCurrentTimeMillis(), netType, (int)levelKey, durationSec);
                        elements.add(newEntry);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void release() {
        elements.clear();
    }

    @Override
    public String getName() {
        return "RO.SignalStrengthTrace";
    }

    public static SignalStrengthTrace getInstance(){
        if(instance == null){
            instance = new SignalStrengthTrace();
        }
        return instance;
    }

    private SignalStrengthTrace(){
        weights = new HashMap<>(5);
        weights.put("mobile GSM", -0.20d);
        weights.put("mobile LTE", -0.17d);
        weights.put("wifi GSM", -0.20d);
        weights.put("wifi LTE", -0.17d);
        weights.put("off", 0d);

        offsets = new HashMap<>(5);
        offsets.put("mobile GSM", -19.0d);
        offsets.put("mobile LTE", -18.0d);
        offsets.put("wifi GSM", -19.0d);
        offsets.put("wifi LTE", -18.0d);
        offsets.put("off", 0d);

        restoredHistograms = new HashMap<>(3);
        histogramsByState = new HashMap<>(3);
        computeHistograms();
        scheduleRefresh();
    }

    /**
     * Runs once, two hours after construction, on the computation executor rather than the
     * caller's thread.
     */
    private void scheduleRefresh(){
        ThreadPools.getComputationExecutor().schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        computeHistograms();
                    }
                },
                2L,
                TimeUnit.HOURS);
    }

    private void computeHistograms() {
        restoredHistograms.clear();
        // Clearing the in-memory histograms here and zeroing both sums below drops everything
        // processed since the last recompute; only restored data survives.
        histogramsByState.clear();

        restoreFrom(TMCoreMediator.getDataStore());

        qoncByState = new HashMap<>(5);
        qoncByState.put("mobile GSM", 0d);
        qoncByState.put("mobile LTE", 0d);
        qoncByState.put("wifi GSM", 0d);
        qoncByState.put("wifi LTE", 0d);
        qoncByState.put("off", 0d);

        timeByState= new HashMap<>(5);
        timeByState.put("mobile GSM", 0d);
        timeByState.put("mobile LTE", 0d);
        timeByState.put("wifi GSM", 0d);
        timeByState.put("wifi LTE", 0d);
        timeByState.put("off", 0d);

        recomputeQoNC();
    }

    private void recomputeQoNC() {
        if (restoredHistograms == null || restoredHistograms.isEmpty()) {
            return;
        }

        Set mapKeys = restoredHistograms.keySet();
        if (mapKeys != null) {
            for (Object key : mapKeys) {
                Logger.logInfo(TAG, "Full histogram on service state: " + key);

                double sumSigLvl = 0;
                double sumTime = 0;
                double omega = weights.get(key);
                double tau = offsets.get(key);

                Set signalKeys = restoredHistograms.get(key).counts.keySet();
                if (signalKeys != null) {
                    for (Object levelKey : signalKeys) {
                        int dur = restoredHistograms.get(key).counts.get(levelKey);
                        sumTime = sumTime + dur;
                        // "off" adds time but no weighted seconds, which lowers the score.
                        sumSigLvl += ((key.equals("off")) ? 0 : dur * sigmoid((int) levelKey, omega, tau));

                        Logger.logInfo(TAG, "SignalLevel " + levelKey + " [dBm] occurs " + dur + " [s].");
                    }
                }

                qoncByState.put((String) key,sumSigLvl);
                timeByState.put((String) key,sumTime);
            }
        }
    }

    void process(SignalHistogramElement element) {
        if (element == null || element.getSignalInfo() == null) return;
        String nwKey = element.getNetworkKey();
        // Elements whose key is not among the five known keys are ignored entirely.
        if (!(weights.containsKey(nwKey) && offsets.containsKey(nwKey)))
            return;
        int durationInS = element.getDurationSeconds();
        int signalLevel = element.getSignalInfo().getDbm();
        double omega = weights.get(element.getNetworkKey());
        double tau = offsets.get(element.getNetworkKey());
        accumulate(nwKey, durationInS, signalLevel, omega, tau);

        SignalHistogram oldHist = histogramsByState.get(nwKey);
        if(oldHist == null) {
            oldHist = new SignalHistogram();
            // Timestamp 0 is passed because only the counts of these histograms are used.
            oldHist.addCount(signalLevel, durationInS, 0);
            histogramsByState.put(nwKey, oldHist);
        } else {
            oldHist.addCount(signalLevel, durationInS, 0);
        }

        if(listener != null){
            double score = getTransmissionScore();
            listener.onValue(score);
        }
    }

    private void accumulate(String nwKey, double durationInS, int signalLevel, double omega, double tau) {
        Double oldQoNC = qoncByState.get(nwKey);
        if (oldQoNC != null && !nwKey.equals("off")) {
            qoncByState.put(nwKey, oldQoNC + durationInS * sigmoid(signalLevel, omega, tau));
        }

        Double oldTime = timeByState.get(nwKey);
        if (oldTime != null) {
            timeByState.put(nwKey,  oldTime + durationInS);
        }
    }

    /**
     * Higher dBm gives values nearer 1: for mobile LTE at -100 dBm the exponent is 17-18=-1 and
     * the result is 1/(1+0.368)=0.731, and at -80 dBm it is 0.988; for GSM at -95 dBm the exponent
     * is 0 and the result is 0.5.
     */
    private double sigmoid(int x, double omega, double tau) {
        return (1 / (1 + 1 * Math.exp(omega * x + tau)));
    }

    /**
     * Example: 600 s of LTE at -100 dBm plus 300 s off give 600*0.731=438.6 over 900 s, a score of
     * about 48.7; scores lie between 0 and 100.
     */
    public Double getTransmissionScore() {

        double score = 0.0;
        Double qonc = 0.0;
        Double time = 0.0;

        Set mapKeys = timeByState.keySet();
        if (mapKeys != null) {
            for (Object key : mapKeys) {
                Logger.logInfo(TAG, "Transmission mode: " + key + "|| QoNC: " + qoncByState.get(key)
                        + "|| Time: " + timeByState.get(key));
                qonc = qonc + qoncByState.get(key);
                time = time + timeByState.get(key);
            }
        }
        if (time > 1.0e-5) {
            score = 100 * qonc / time;
        }
        // -99 marks no usable data: either all recorded time is "off", or there is no time at all,
        // since then both totals are 0.
        if ((time.doubleValue() == timeByState.get("off").doubleValue()) && (qonc == 0)) {
            score = -99;
        }
        return score;
    }


    @Override
    public void process(@NonNull DataHelper dataHelper) throws Exception {
        // Rows exist only after isReady has built them, and deletion of old rows happens only when
        // there is something to store.
        if (elements.size() > 0) {
            clearOldRecords(dataHelper);
            dataHelper.storeSignalStrength(elements);
        }
    }

    private void restoreFrom(DataHelper dataHelper) {
        try {
            long fromTimestamp = SystemStats.getCurrentTimeMillis() - 172800000L;
            dataHelper.loadSignalStrength(restoredHistograms, fromTimestamp);

        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            Logger.reportExceptionDetailed(TAG, ex,
                    "restore from database: SignalStrengthTrace");
        }

    }


    private void clearOldRecords(DataHelper dataHelper) {
        try {
            long toTimestamp = SystemStats.getCurrentTimeMillis() - 432000000L;
            dataHelper.deleteOldSignalStrength(toTimestamp);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            Logger.reportExceptionDetailed(TAG, ex, "clear SignalStrengthTrace database");
        }
    }

    /**
     * Pending rows and in-memory histograms are dropped, but the weighted and plain sums are kept,
     * so the score does not change.
     */
    public void reset() {
        elements.clear();
        if (histogramsByState != null) {
            histogramsByState.clear();
        }
    }
}
