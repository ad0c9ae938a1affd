/*
 * Callbacks that fire for each host attempt, for the final outcome, and for config or taskdef
 * values in a reply.
 */
package com.report.tools;

import android.support.annotation.NonNull;

public interface TransmitListener {
	
	void onSend( @NonNull TransmitResult result );

	void onFailure( @NonNull TransmitResult result );
	
	void onSuccess( @NonNull TransmitResult result );
	
	void onConfigReceived( long config );
	
	void onTaskDefReceived( long tdef );

}
