/*
 * Transaction counters that AppPrefs reads and writes under the tx.* keys.
 */
package com.tm.prefs;

public class TransactionStats {
    public int transactionCount = 0;
    public int failedCount = 0;
    public int successCount = 0;
    public int droppedCount = 0;

    TransactionStats(){}
}
