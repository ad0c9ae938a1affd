/*
 * Parsed push flags; the false default means an absent or rejected payload requests no upload.
 */
package com.tm.push;

class PushOptions {
    boolean uploadMeasurements = false;
}
