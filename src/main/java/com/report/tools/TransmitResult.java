/*
 * Holds the outcome of sending one message: the host last tried, the error text, and the parsed
 * JSON reply on success. TransmitTask reuses one instance across hosts, so host is overwritten on
 * each attempt.
 */
package com.report.tools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class TransmitResult {
	
	@NonNull
	private String host;
	
	@NonNull
	private String error;
	
	@Nullable
	private JSONObject response;
	
	/**
	 * Starts with an empty host and error, so the non-null getters hold before any attempt.
	 */
	TransmitResult() {
		this("", "");
	}
	
	public TransmitResult( @NonNull String host, @NonNull String error ) {
		this.host = host;
		this.error = error;
	}
	
	public void setHost( @NonNull String host ) {
		this.host = host;
	}
	
	public void setError( @NonNull String error ) {
		this.error = error;
	}
	
	public void setResponse( @Nullable JSONObject response ) {
		this.response = response;
	}
	
	@NonNull
	public String getHost() {
		return host;
	}
 
	@NonNull
	public String getError() {
		return error;
	}

	@Nullable
	public JSONObject getResponse() {
		return response;
	}
	
	public boolean hasResponse() {
		return response != null;
	}
}
