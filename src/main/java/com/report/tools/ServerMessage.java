/*
 * Describes one outgoing report: its text, the server endpoint it goes to, and whether it is
 * stored for a later retry if sending fails. Setters return this so calls can be chained.
 * TransmitTask reads and rewrites the package-private fields directly while sending, and it sets
 * content to null once the task has finished.
 */
package com.report.tools;

import android.support.annotation.Nullable;

public class ServerMessage {

	public enum MessageType {
		UNKNOWN( -1 ),
		DAILY( 1 ),
		SPEEDTEST( 2 ),
		AUTOSPEEDTEST( 3 ),
		INCIDENTS( 4 ),
		DEBUG( 5 ),
		APP_UPDATE( 6 ),
		OPT_IN( 7 ),
		OPT_OUT( 8 ),
		HEART_BEAT_ON( 9 ),
		HEART_BEAT_ACTIVE( 10 ),
		HEART_BEAT_OFF( 11 ),
		ANONYMISATION_ON( 12 ),
		ANONYMISATION_OFF( 13 ),
		TAG_SERVICE_REQUEST(14),
		ANONYMISATION_UPDATE(15);
		
        private int code = -1;
        
        private MessageType ( int val ){
            code = val;
        }
        
        public int getCode(){
            return code;
        }
        
        /**
         * Maps a stored numeric code back to its constant. Any code outside 1 to 15, including -1,
         * gives UNKNOWN.
         */
        public static MessageType fromCode( int code ){
        	switch ( code ) {
        		case 1	: 	return DAILY;
        		case 2	: 	return SPEEDTEST;
        		case 3	: 	return AUTOSPEEDTEST;
        		case 4	: 	return INCIDENTS;
        		case 5	: 	return DEBUG;
        		case 6	: 	return APP_UPDATE;
        		case 7	: 	return OPT_IN;
        		case 8	: 	return OPT_OUT;
        		case 9	: 	return HEART_BEAT_ON;
        		case 10	: 	return HEART_BEAT_ACTIVE;
        		case 11	: 	return HEART_BEAT_OFF;
        		case 12	: 	return ANONYMISATION_ON;
        		case 13	: 	return ANONYMISATION_OFF;
        		case 14	: 	return TAG_SERVICE_REQUEST;
        		case 15	: 	return ANONYMISATION_UPDATE;
        		default	: 	return UNKNOWN;
        	}
        }
    }

	/**
	 * When true and transaction stats exist, a timestamp header is put in front of content and
	 * prefix is ignored.
	 */
	boolean prefixTimestamp = true;
	
	String prefix = "";

	/**
	 * A null content tells TransmitTask to send only the messages stored earlier.
	 */
	String content = "";
	
	/**
	 * Type 102 may be sent even when mobile data use is not allowed. Type 103 gets no built header
	 * and leaves the transaction stats unchanged.
	 */
	int type = 101;

	/**
	 * Passed to ServerClient.getServerUrls, where 0 selects the two default hosts in an order that
	 * depends on the time.
	 */
	int endpoint = 0;
	
	MessageType messageType = MessageType.DAILY;
	
	boolean skipSend = false;
	
	/**
	 * If true, a message that was not sent is encoded and stored for resending, as long as fewer
	 * than 30 are already stored.
	 */
	boolean storeOnFail = true;

	/**
	 * TransmitTask clears this after the first transmit attempt, so the listener is notified for
	 * that attempt only.
	 */
	@Nullable
	TransmitListener listener;
	
	/**
	 * Connect timeout in milliseconds; 0 keeps the connection's default.
	 */
	int timeout = 0;
	
	private String tag = null;
	
	private boolean optedIn = false;
	
	/**
	 * Set for messages loaded from the store and used to update or delete that row.
	 */
	int rowId = 0;
	
	long timestamp = 0;
	
	/**
	 * Filled by TransmitTask: the upper bytes hold the build and transaction numbers, and the low
	 * byte holds the attempt count.
	 */
	int header = 0;
	
	public ServerMessage() {
		this(null);
	}

	public ServerMessage(@Nullable TransmitListener listener) {
		this.listener = listener;
	}

	public ServerMessage markSpeedTest() {
		this.type = 102;
		this.messageType = MessageType.SPEEDTEST;
		return this;
	}

	public ServerMessage markIncidents() {
		this.endpoint = 26200;
		this.messageType = MessageType.INCIDENTS;
		return this;
	}

	public ServerMessage markDebug() {
		messageType = MessageType.DEBUG;
		return this;
	}
	
	/**
	 * Unlike markIncidents, this also sets type 102, which lets the report go out when mobile data
	 * use is not allowed.
	 */
	public ServerMessage markIncidentsReport() {
		this.type = 102;
		this.endpoint = 26200;
		this.messageType = MessageType.INCIDENTS;
		return this;
	}
	
	public ServerMessage markOptIn() {
		this.messageType = MessageType.OPT_IN;
		this.type = 102;
		this.optedIn = true;
		return this;
	}
	
	public ServerMessage markOptOut() {
		this.messageType = MessageType.OPT_OUT;
		this.type = 102;
		this.optedIn = true;
		return this;
	}
	
	public ServerMessage setPrefixTimestamp( boolean prefixTimestamp ){
		this.prefixTimestamp = prefixTimestamp;
		return this;
	}

	public ServerMessage setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public ServerMessage setContent(String content) {
		this.content = content;
		return this;
	}

	public ServerMessage setType(int type) {
		this.type = type;
		return this;
	}

	public ServerMessage setEndpoint(int endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	public ServerMessage setMessageType( MessageType messageType ) {
		this.messageType = messageType;
		return this;
	}

	public ServerMessage setSkipSend(boolean skipSend) {
		this.skipSend = skipSend;
		return this;
	}

	public ServerMessage setStoreOnFail(boolean storeOnFail) {
		this.storeOnFail = storeOnFail;
		return this;
	}

	public ServerMessage setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public ServerMessage setTag( String tag ){
		this.tag = tag;
		return this;
	}
	
	public ServerMessage setOptedIn( boolean optedIn ){
		this.optedIn = optedIn;
		return this;
	}
	
	public ServerMessage setRowId( int rowId ){
		this.rowId = rowId;
		return this;
	}
	
	public ServerMessage setTimestamp( long timestamp ){
		this.timestamp = timestamp;
		return this;
	}
	
	public ServerMessage setHeader( int header ){
		this.header = header;
		return this;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public int getEndpoint() {
		return endpoint;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getHeader() {
		return header;
	}
	
	public String getTag(){
		return tag;
	}
	
	public boolean isOptedIn(){
		return optedIn;
	}
}
