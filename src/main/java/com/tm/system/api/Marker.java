/*
 * Empty interface with no methods, usable only as a type tag.
 */
package com.tm.system.api;

public interface Marker {
}
