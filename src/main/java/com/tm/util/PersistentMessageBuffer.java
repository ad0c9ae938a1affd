package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.tm.config.FeatureFlags;
import com.tm.monitor.TMCoreMediator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects outgoing messages and appends them to a single message.<br>
 * Messages can be added using {@link #addEntry(OutgoingMessage)} and obtained by {@link #appendTo(StringBuilder)}.<br>
 * Obtaining messages removes all entries that are not marked to be sent with each message.
 */
public class PersistentMessageBuffer
{

    /************* PersistentMessageStorage constants **************/
    private static final String meta = "ro_extmeta.dat";

    /**
     * Inclusive upper bound on the summed size() of the entries held in memory. checkCapacity
     * throws when an addition would go above it.
     */
    private static final int MAX_STORAGE_SIZE = 20000; // 20k

    /**
     * Read and changed only while holding lock. retainPerMessageEntries swaps in a new list rather
     * than clearing this one in place.
     */
    @NonNull
    List<OutgoingMessage> entries = new ArrayList<>();

    /**
     * Invariant: equals the sum of size() over entries. Every add or remove updates both together.
     */
    @VisibleForTesting
    int totalSize = 0;

    @VisibleForTesting
    boolean enabled = false;

    private Context context = TMCoreMediator.getContext();
    /**
     * Static, so all instances share this monitor, just as they share the storage file name meta.
     */
    private static final     Object  lock    = new Object();

    public PersistentMessageBuffer()
    {
        FeatureFlags flags = TMCoreMediator.getFeatureFlags();
        if (null != flags)
            enabled = flags.isExtData();
        // Loading runs on its own thread, so persisted entries can appear in the list after the
        // constructor has returned.
        loadPersisted();
    }

    /**
     * Checks if an existing entry with the same key is available. <br>
     * Adds entry if possible. <br>
     * Persists entry if possible.
     *
     * @param e entry
     * @throws Exception when storage limit is reached, see #checkCapacity
     */
    void addEntry(OutgoingMessage e) throws Exception
    {
        // A disabled buffer drops entries silently. Missing feature flags leave it disabled.
        if (!enabled)
            return;

        synchronized (lock) {
            // A matching tag replaces the old entry instead of adding a second one with the same
            // key.
            OutgoingMessage existingMessage = findByKey(e.tag);
            if (null != existingMessage)
                replaceEntry(e, existingMessage); // may throw
            else if (checkCapacity(e.size())) {
                insert(e);
                // Only a newly added entry is appended to storage here. A replacement goes through
                // rewriteStorage instead.
                if (e.persistence == OutgoingMessage.Persistence.PERSISTENT)
                    persistEntry(e);
            }
        }
    }

    /**
     * Safe insert of entry <br>
     *
     * @param e entry to insert
     */
    private void insert(OutgoingMessage e)
    {
        synchronized (lock) {
            entries.add(e);
            totalSize += e.size();
        }
    }

    /**
     * Safe remove of Entry.
     *
     * @param e entry to be removed
     */
    private void removeEntry(OutgoingMessage e)
    {
        synchronized (lock) {
            OutgoingMessage found = findByKey(e.tag);
            if (null != found) {
                entries.remove(found);
                totalSize -= found.size();
            }
        }
    }

    /**
     * Replace the entry {@code replaceMe} with {@code withThis} <br> Leaves {@code replaceMe} untouched if size limit is exceeded <br> Rewrites storage if change succeeded
     *
     * @param withThis  new entry
     * @param replaceMe entry to be replaced
     * @throws Exception when storage reaches its limit. See {@link #checkCapacity(int)}
     */
    private void replaceEntry(OutgoingMessage withThis, OutgoingMessage replaceMe) throws Exception
    {
        // Only growth is counted, and a shrinking replacement checks 0. Example: totalSize 19900,
        // old 300, new 450 gives 150; 20050 exceeds the limit, so it throws and the old entry
        // stays.
        boolean storeable = checkCapacity(Math.max(withThis.size() - replaceMe.size(), 0));
        if (storeable)
            synchronized (lock) {
                // Remove comes before insert so totalSize never counts both. The nested
                // synchronized blocks work because Java monitors are reentrant.
                removeEntry(replaceMe);
                insert(withThis);
                // Storage is rebuilt from the list so the replaced entry's record does not remain.
                rewriteStorage();
            }
    }

    /**
     * Checks if the given value fits into the buffer.
     *
     * @param toAdd in Bytes
     * @return true if {@code toAdd + totalSize <= }{@link #MAX_STORAGE_SIZE}
     * @throws Exception when maximum capacity is reached.
     */
    private boolean checkCapacity(int toAdd) throws Exception
    {
        // The limit is inclusive: with totalSize 19990, adding 10 passes and adding 11 throws.
        if (toAdd + totalSize > MAX_STORAGE_SIZE)
            throw new Exception("Maximum sharepoint capacity reached.");

        return true;
    }

    /**
     * Gets the serialized buffer content and appends it to the given message builder. <br> Clears the buffer content from memory as soon as the content was serialized.
     *
     * @param messageBuilder builder the serialized buffer <b>MPSH{v{1}...}</b> is appended to,
     *                       containing the entries in the form given via {@link OutgoingMessage#serialize()}
     */
    public void appendTo(StringBuilder messageBuilder)
    {
        synchronized (lock) {
            // A null builder returns before serializing, so the buffer is left as it was.
            if (null == messageBuilder)
                return;

            // Serializing and trimming happen under one lock, so no entry added in between is
            // cleared without being sent.
            String serialized = serialize();
            if (!TextUtils.isEmpty(serialized))
                messageBuilder.append(serialized);

            retainPerMessageEntries();
        }
    }

    /**
     * Expects lock to be held; appendTo calls it from inside its synchronized block.
     */
    @VisibleForTesting
    void retainPerMessageEntries()
    {
        if (entries.isEmpty())
            return;

        List<OutgoingMessage> toRetain = new ArrayList<>();
        int totalBufferSize = 0;

        for (OutgoingMessage entry : entries) {
            if (entry.sendMode == OutgoingMessage.SendMode.TO_EACH_MESSAGE) {
                toRetain.add(entry);
                totalBufferSize += entry.size();
            }
        }

        // Storage is wiped even when nothing is kept, and it is rewritten only from the retained
        // entries.
        deleteStorage();
        entries.clear();
        totalSize = 0;

        if (!toRetain.isEmpty()) {
            entries = toRetain;
            totalSize = totalBufferSize;
            rewriteStorage();
        }
    }

    /**
     * Serializes the buffer and its entries into a string.<br> Buffer format looks like this <b>MPSH{v{1}<entry>[X]}</b> where X<=n is the number of entries in the buffer.
     *
     * @return string serialization
     */
    private String serialize()
    {
        // An empty buffer yields "", which appendTo skips. With two entries the result is
        // "MPSH{v{1}" + first + second + "}".
        if (!entries.isEmpty()) {
            StringBuilder messageContainer = new StringBuilder();
            /* header has format MPSH{v{1} */
            messageContainer.append("MPSH{").append("v{1}");
            for (OutgoingMessage entry : entries) {
                messageContainer.append(entry.serialize());
            }
            messageContainer.append("}");
            return messageContainer.toString();
        }
        return "";
    }

    /**
     * Wipes storage and writes current entries to storage if they are marked to be persisted.
     */
    private void rewriteStorage()
    {
        deleteStorage();
        for (OutgoingMessage entry : entries) {
            if (entry.persistence == OutgoingMessage.Persistence.PERSISTENT)
                persistEntry(entry);
        }
    }

    /**
     * Persists an entry as its tag together with its send mode and header.
     *
     * @param element entry to persist
     */
    private void persistEntry(OutgoingMessage element)
    {
        byte[] key = element.tag.getBytes();
        byte[] headerBytes = element.header.getBytes();
        // Stores the enum ordinal, which loadPersisted reads back by position. Reordering SendMode
        // constants changes what stored records mean.
        byte sendModeValue = (byte) element.sendMode.ordinal();

        // Payload layout: byte 0 is the send mode and the rest is the header in the platform
        // default charset. Example: header "ab" gives 3 bytes.
        byte[] payload = new byte[headerBytes.length + 1];
        payload[0] = sendModeValue;
        System.arraycopy(headerBytes, 0, payload, 1, headerBytes.length);

        // Only tag, send mode and header are stored. If encoding returns null, nothing is written.
        byte[] encodedTuple = MessageFileStore.encodeRecord(key, payload);
        if (null != encodedTuple)
            MessageFileStore.writeFile(encodedTuple, meta);
    }

    /**
     * Initiates the retrieval of persisted entries.
     */
    private void loadPersisted()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    byte[] fileContent = MessageFileStore.readFileOrNull(meta);
                    if (null != fileContent && fileContent.length > 0) {
                        HashMap<String, ByteArrayOutputStream> readEntries = MessageFileStore.decodeRecords(fileContent);

                        if (null != readEntries) {
                            for (Map.Entry<String, ByteArrayOutputStream> tuple : readEntries.entrySet()) {
                                // Each record is parsed on its own. An empty payload or a send
                                // mode outside SendMode.values() throws, is reported, and only
                                // that record is skipped.
                                try {
                                    OutgoingMessage entry = new OutgoingMessage();
                                    // Everything read back from the file is marked persistent.
                                    entry.persistence = OutgoingMessage.Persistence.PERSISTENT;
                                    entry.tag = tuple.getKey();
                                    byte[] payload = tuple.getValue().toByteArray();
                                    // load the send mode
                                    byte sendModeValue = payload[0];
                                    entry.sendMode = OutgoingMessage.SendMode.values()[sendModeValue];
                                    // load the actual message content
                                    byte[] messageContentBytes = new byte[payload.length - 1];
                                    System.arraycopy(payload, 1, messageContentBytes, 0, messageContentBytes.length);
                                    entry.header = new String(messageContentBytes);
                                    // Loaded entries enter the list without checkCapacity. A tag
                                    // already present in the list is kept and the loaded one skipped.
                                    synchronized (lock) {
                                        if (null == findByKey(entry.tag)) {
                                            entries.add(entry);
                                            totalSize += entry.size();
                                        }
                                    }
                                } catch (Exception e) {
                                    TMCoreMediator.reportError(e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    TMCoreMediator.reportError(e);
                }
            }
        }).start();
    }

    @VisibleForTesting
    void deleteStorage()
    {
        context.deleteFile(meta);
    }

    /**
     * Finds an entry by key.
     *
     * @param key to look up
     * @return Entry if found. Null otherwise.
     */
    @Nullable
    private OutgoingMessage findByKey(String key)
    {
        synchronized (lock) {
            for (OutgoingMessage e : entries) {
                // The first entry with an equal tag wins. Every stored tag must be non-null here.
                if (e.tag.equals(key))
                    return e;
            }
            return null;
        }
    }
}
