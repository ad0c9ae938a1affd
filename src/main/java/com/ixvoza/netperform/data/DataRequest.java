package com.ixvoza.netperform.data;

/**
 * A DataRequest is a handle to an asynchronous operation.<br/>
 * See {@link #cancelRequest()} for details.
 */
public interface DataRequest {

    /**
     * Cancels the request.
     * @return true if request was cancelled.
     */
    boolean cancelRequest();
}
