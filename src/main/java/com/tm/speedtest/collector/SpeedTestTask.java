/*
 * Base for runnable speed-test units that can be asked to stop.
 */
package com.tm.speedtest.collector;

public abstract class SpeedTestTask implements Runnable
{
    public abstract void stop();
}
