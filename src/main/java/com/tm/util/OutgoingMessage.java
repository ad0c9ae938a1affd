/*
 * Holds a tag and header text. send() marks it persistent and hands it to the mediator's message
 * buffer, and serialize() writes it as the tag followed by the Base64 header in braces.
 */
package com.tm.util;

import android.util.Base64;

import com.tm.monitor.TMCoreMediator;

public class OutgoingMessage {

	public String tag= "";
	public String header = "";
	public SendMode sendMode = SendMode.ONLY_ONCE;
	public Persistence persistence = Persistence.NON_PERSISTENT;
	
	public enum SendMode {
		ONLY_ONCE, TO_EACH_MESSAGE
	}
	public enum Persistence {
		NON_PERSISTENT, PERSISTENT
	}

	public void send() throws Exception {
		persistence = Persistence.PERSISTENT;
		// If no buffer exists, the message is dropped but stays marked persistent.
		PersistentMessageBuffer infoBuffer = TMCoreMediator.getInstance().getMessageBuffer();
		if (infoBuffer != null) {
			infoBuffer.addEntry(this);
		}
	}
	
	/**
	 * Counts the characters of tag and header, not the serialized length.
	 */
	public int size() {
		return tag.length()+header.length();
	}
	
	public String serialize() {
		return tag + "{"+ Base64.encodeToString(header.getBytes(), Base64.NO_WRAP)+"}";
	}
}
