/*
 * Implements Marker and keeps the Context given at construction in a private field.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;

import com.tm.system.api.Marker;

public class ContextHolder implements Marker {

	private Context context;

	@TargetApi(21)
	ContextHolder(Context context) {
		this.context = context;
	}
}
