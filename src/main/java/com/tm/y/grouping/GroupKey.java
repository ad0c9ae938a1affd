/*
 * Marker type for Grouper map keys; each key must also be able to write itself to JSON.
 */
package com.tm.y.grouping;

import com.tm.json.JsonWritable;

public interface GroupKey extends JsonWritable {
}
