/*
 * Supplies a single int value on request through getValue.
 */
package com.tm.system.api;

public interface IntProvider {

    int getValue();
}
