/*
 * Task result for a data transfer, holding an average, a best-50 and a headline throughput set by
 * the test. A value of zero or below counts as absent: getThroughput then returns null and
 * toString prints N/A.
 */
package com.ixvoza.netperform.speedtest.result;

public class DataTransferResult extends TaskResult {
    private double throughputAverage;
    private double throughputBest50;
    private double throughput;

    public Double getThroughput() {
        return throughput > 0 ? throughput : null;
    }

    public void setThroughputAverage(double throughputAverage) {
        this.throughputAverage = throughputAverage;
    }

    public void setThroughputBest50(double throughputBest50) {
        this.throughputBest50 = throughputBest50;
    }

    public void setThroughput(double throughput) {
        this.throughput = throughput;
    }

    @Override
    public String toString() {
        // Output lists only the average and best-50 figures, e.g. "Throughput [KBits]: 850.0,
        // Throughput best 50 [KBits]: N/A".
        StringBuilder sb = new StringBuilder("DataTransferResult: ");

        sb.append("Throughput [KBits]: ");
        if (throughputAverage > 0) {
            sb.append(throughputAverage);
        } else {
            sb.append("N/A");
        }

        sb.append(", ").append("Throughput best 50 [KBits]: ");
        if (throughputBest50 > 0) {
            sb.append(throughputBest50);
        } else {
            sb.append("N/A");
        }

        return sb.toString();
    }
}
