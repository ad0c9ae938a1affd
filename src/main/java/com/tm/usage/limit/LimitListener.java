/*
 * Callback pair for a usage limit reaching its warning or full threshold.
 */
package com.tm.usage.limit;

public interface LimitListener
{
    void onLimitReached(UsageLimit name);
    void onWarningReached(UsageLimit name);
}
