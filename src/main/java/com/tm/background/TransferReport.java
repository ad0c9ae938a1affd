/*
 * Turns one finished TransferAnalyzer into a single text record and adds it as metadata under the
 * tracker's label, when TrafficMonitor.canMonitor() allows it. The record is an "e{...}" block of
 * "|"-separated fields: start time, span, totals, rates and network fields from the first sample,
 * best-app fields or placeholders, then peak rates, followed by cell, Wi-Fi and flag blocks.
 */
package com.tm.background;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.report.tools.ReportTools;
import com.tm.util.DateUtils;
import com.tm.util.RunningProcessInfo;
import com.tm.util.TrafficTypes;
import com.tm.wifi.WifiCollector;

class TransferReport {

    private String label;
    private TransferAnalyzer analyzer;

    TransferReport(TransferAnalyzer analyzer, String label) {
        this.label = label;
        this.analyzer = analyzer;
    }

    void report() {
        if (!TrafficMonitor.canMonitor()) {
            return;
        }
        StringBuilder report = new StringBuilder();
        appendReport(report);
        TMCoreMediator.getInstance().addMetadata(this.label, report.toString());
    }

    private void appendReport(StringBuilder report) {
        if (analyzer.firstSample == null || analyzer.lastSample == null) {
            return;
        }

        report.append("e{");
        report.append(DateUtils.formatTimeWithOffset(analyzer.firstSample.timestamp));
        report.append("|").append(analyzer.lastSample.timestamp - analyzer.firstSample.timestamp);
        report.append("|").append(String.valueOf(analyzer.rxDurationSec));
        report.append("|").append(String.valueOf(analyzer.txDurationSec));
        report.append("|").append(String.valueOf(analyzer.rxRate));
        report.append("|").append(String.valueOf(analyzer.txRate));
        report.append("|").append(analyzer.firstSample.networkInfo);
        report.append("|").append(analyzer.firstSample.cellLabel);
        if (analyzer.firstSample.roaming) {
            report.append("|1");
        } else {
            report.append("|0");
        }
        report.append("|").append(analyzer.firstSample.networkType);
        report.append("|").append(analyzer.firstSample.dataConnected ? "1" : "0");
        // Without a dominant app, fixed placeholders keep the field count the same: "Unknown",
        // importance -1 and four zeros.
        if (analyzer.hasBestApp()) {
            int code = analyzer.getBestApp().uid;
            // The uid is turned into a name through the package registry and TrafficTypes before
            // it is escaped into the record.
            report.append("|").append(ReportTools.escapeDelimiters(
                    TrafficTypes.getTypeName(
                            ServiceRegistry.getPackages().getNameForUid2(
                                    code), code)));

            report.append("|").append(
                    RunningProcessInfo.mapImportance(
                            analyzer.getBestApp().importance));
            report.append("|").append(analyzer.appRxDurationSec);
            report.append("|").append(analyzer.appTxDurationSec);
            report.append("|").append(analyzer.appRxRate);
            report.append("|").append(analyzer.appTxRate);
        } else {
            report.append("|").append("Unknown");
            report.append("|").append(-1);
            report.append("|").append(0);
            report.append("|").append(0);
            report.append("|").append(0);
            report.append("|").append(0);
        }

        // Drains peakRates from highest to lowest, leaving the set empty; rates of 0 or less are
        // skipped, so between zero and five trailing fields appear.
        while (true) {
            if (analyzer.peakRates == null || analyzer.peakRates.isEmpty()) break;
            Integer I = analyzer.peakRates.pollLast();
            if (I == null) break;
            if (I > 0) report.append("|").append(I);
        }
        report.append("}");

        if (analyzer.firstSample.cellInfo != null) {
            // Written only when the difference is nonzero, divided by 1000.
            long s = analyzer.firstSample.timestamp - analyzer.firstSample.wifiLinkSpeed;
            if (s != 0) {
                report.append("sigt{").append(s/1000L).append("}");
            }
            report.append(analyzer.firstSample.cellInfo);
        }

        WifiCollector wc = WifiCollector.getInstance();

        // The scan summary and Wi-Fi state are added only when a collector instance exists.
        if (wc != null) {
            report.append(wc.getScanSummary());
            report.append("ws{").append(wc.getWifiState()).append("}");
        }
        // Example tail: "aud{3}dis{0}state{5}hsa{1}" for an analyzer with audioTag 3,
        // disconnectCode 0 and a best app.
        report.append("aud{").append(analyzer.audioTag).append("}");
        report.append("dis{").append(analyzer.disconnectCode).append("}");
        report.append("state{").append(analyzer.callState).append("}");
        report.append("hsa{").append(analyzer.hasBestApp() ? "1" : "0").append("}");
    }
}
