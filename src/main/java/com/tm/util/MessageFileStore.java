package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.report.tools.MessageEncoder;
import com.tm.monitor.TMCoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is responsible for storing and loading messages from the filesystem
 *
 *
 */
public class MessageFileStore {
    /**
     * All static methods delegate to this instance. It is not final, so code in this package can
     * replace it.
     */
    static FileStore fileStore = new FileStore();

    /**
     * Read data from file and delete the file afterwards
     * @return file data or null
     */
    public static byte[] readFile(String fileName) {
        return fileStore.readFile(fileName);
    }

    /**
     * Encode byte array
     * @return byte array with encoded msg at the specific tag or null on error
     */
    public static byte[] encodeRecord(byte[] tag, byte[] msg) {
        return fileStore.encodeRecord(tag, msg);
    }

    /**
     * Decode
     *
     * @param buffer with encrypted messages. Not null.
     * @return decoded messages for each tag (buffer)
     */
    public static HashMap<String, ByteArrayOutputStream> decodeRecords(
            @NonNull byte[] buffer) {
        return fileStore.decodeRecords(buffer);
    }

    /**
     * Append encodedData to file
     */
    public static void writeFile(byte[] encodedData, String filename) {
        fileStore.writeFile(encodedData, filename);
    }

    /**
     * Write encodedData to file
     */
    public static void writeFileWithMode(Context ctx, byte[] encodedData, String filename, int flag) {
        fileStore.writeFileTo(ctx, encodedData, filename, flag);
    }

    /**
     * Read encryptedData from file
     *
     * @return Encrypted byte array or null
     */
    @Nullable public static byte[] readFileOrNull(String fileName) {
        return fileStore.readFileOrNull(fileName);
    }

    /**
     * Read encryptedData from file
     *
     * @return Encrypted byte array or null
     */
    @Nullable public static byte[] readFileFromContext(Context panelContext, String fileName) {
        return fileStore.readFileFrom(panelContext, fileName);
    }

    /**
     * Read all data from stream or return null
     *
     * @param inputStream to read from
     * @return Read data from stream. Or null.
     */
    @Nullable public static byte[] readStream(InputStream inputStream) {
        return fileStore.readStream(inputStream);
    }

    /**
     * Check if file is empty
     *
     * @return true if file is empty (or doesn't exist)
     */
    public static boolean isFileEmpty(String fileName) {
        return fileStore.isFileEmpty(fileName);
    }

    static class FileStore {

        public byte[] readFile(String fileName) {
            Context context = TMCoreMediator.getContext();
            return readFileFromContext(context, fileName);
        }

        /**
         * The file is deleted whether or not the read succeeded, so a failed read also loses the
         * file's content.
         */
        public byte[] readFileFromContext(Context context, String fileName) {
            byte[] result = readFileFrom(context, fileName);
            context.deleteFile(fileName);
            return result;
        }

        public byte[] encodeRecord(byte[] tag, byte[] msg) {
            final int separator = ';';
            // Layout: tag bytes, ';', message bytes. A 3-byte tag and a 5-byte message give 9
            // bytes with ';' at index 3.
            byte[] protMsg = new byte[tag.length + msg.length + 1];

            System.arraycopy(tag, 0, protMsg, 0, tag.length);
            int pos = tag.length;
            protMsg[pos] = separator;
            pos++;
            System.arraycopy(msg, 0, protMsg, pos, msg.length);

            byte[] bufferEncoded;
            try {
                byte[] encrypted = MessageEncoder.encrypt(protMsg, false);
                // NO_WRAP keeps '\n' out of the encoded record, which decodeRecords uses as the
                // record terminator. Any failure gives null.
                bufferEncoded = Base64.encode(encrypted,Base64.NO_WRAP);
            } catch (Exception ex) {
                bufferEncoded = null;
                TMCoreMediator.reportError(ex);
            }
            return bufferEncoded;
        }

        /**
         * Input is one Base64 record per line, as written by writeFileTo.
         */
        public HashMap<String, ByteArrayOutputStream> decodeRecords(@NonNull byte[] buffer) {
            final int newLineFeed = '\n';
            final int separator = ';';

            /*
             * read bytes from buffer, separate them by newLineFeed, decrypt and save them to byte array list
             */
            int startPos = 0;
            // The index of '\n' must be above zero, so a buffer starting with '\n' yields no
            // records.
            int endIndex = buffer.length;

            // get first token that is terminated by newLineFeed
            int newLineFeedIdx = ByteUtils.indexOfByte(buffer, startPos, (byte) newLineFeed);

            ArrayList<byte[]> byteList = new ArrayList<>();

            // while token found
            while (newLineFeedIdx > 0 && startPos < endIndex) {
                // copy bytes from buffer (startPos .. newLineFeedIdx) to new array called temp.
                // The temp array is encoded in BASE64 and needs to be decoded.
                int tempLength = newLineFeedIdx - startPos;
                byte[] temp = new byte[tempLength];
                System.arraycopy(buffer, startPos, temp, 0, tempLength);
                // A line that fails Base64 decoding or decryption is reported and skipped; the
                // other lines are still decoded.
                try {
                    // add the decoded and decrypted bytes
                    byteList.add(MessageEncoder.decrypt(Base64.decode(temp, Base64.NO_WRAP)));
                } catch (Exception ex) {
                    TMCoreMediator.reportError(ex);
                }
                startPos = newLineFeedIdx + 1;
                newLineFeedIdx = ByteUtils.indexOfByte(buffer, startPos, (byte) newLineFeed);
            }

            int separatorIndex;
            String tag;
            byte[] msgBuffer;
            ByteArrayOutputStream out;

            HashMap<String, ByteArrayOutputStream> messages = null;
            // Returns null, not an empty map, when no line decodes.
            if (byteList.isEmpty()) {
                return messages;
            }


            messages = new HashMap<>();

            for (byte[] b : byteList) {
                // get index of separator
                separatorIndex = ByteUtils.indexOfByte(b, 0, (byte) separator);

                // Splits at the first ';', so tags cannot contain ';' but messages can. Records
                // with an empty tag or an empty message are dropped.
                if (separatorIndex > 0 && separatorIndex + 1 < b.length) {
                    // extract tag from b from 0 to separatorIndex
                    tag = new String(b, 0, separatorIndex);

                    // get msg as byte array (remove additional separator)
                    int msgLength = b.length - separatorIndex - 1;
                    msgBuffer = b;

                    // Records with the same tag are concatenated, in file order, into one stream.
                    out = messages.get(tag);

                    if (out == null) {
                        out = new ByteArrayOutputStream();
                        messages.put(tag, out);
                    }

                    try {
                        out.write(msgBuffer, separatorIndex + 1, msgLength);
                    } catch (Exception ex) {
                        TMCoreMediator.reportError(ex);
                    } finally {
                        // Closing a ByteArrayOutputStream has no effect, so later records with the
                        // same tag can still be written to it.
                        CodecUtils.closeQuietly(out);
                    }
                }
            }
            return messages;
        }

        public void writeFile(byte[] encodedData, String filename) {
            writeFileWithMode(encodedData, filename, Context.MODE_APPEND);
        }

        public void writeFileWithMode(byte[] encodedData, String filename, int mode) {
            Context context = TMCoreMediator.getContext();
            writeFileTo(context, encodedData, filename, mode);
        }

        /**
         * Each write ends with '\n', the terminator decodeRecords splits on. MODE_APPEND keeps
         * earlier records. Errors are reported, not thrown.
         */
        public void writeFileTo(Context ctx, byte[] encodedData, String filename, int flag) {
            final int newLineFeed = '\n';
            FileOutputStream out = null;
            try {
                out = ctx.openFileOutput(filename, flag);
                out.write(encodedData);
                out.write(newLineFeed);
                out.flush();
            } catch (Exception ex) {
                TMCoreMediator.reportError(ex);
            } finally {
                CodecUtils.closeQuietly(out);
            }
        }

        @Nullable
        public byte[] readFileOrNull(String fileName) {
            Context context = TMCoreMediator.getContext();
            return readFileFrom(context, fileName);
        }

        @Nullable
        public byte[] readFileFrom(Context context, String fileName) {
            byte[] data = null;

            try {
                // A missing file returns null without opening it. Other failures are reported and
                // also return null.
                File logFileDir = context.getFileStreamPath(fileName);
                if (logFileDir.exists()) {
                    FileInputStream inputStream = context.openFileInput(fileName);
                    // readStream closes the input stream.
                    data = readStream(inputStream);
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
            return data;
        }

        @Nullable
        public byte[] readStream(InputStream inputStream) {
            if (inputStream == null) {
                return null;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            try {
                int read = inputStream.read(buffer);

                // read returns -1 at end of stream, and never 0 with a 1024-byte buffer, so the
                // loop stops only at the end.
                while (read > 0) {
                    outputStream.write(buffer, 0, read);
                    read = inputStream.read(buffer);
                }

                outputStream.flush();

                return outputStream.toByteArray();
            } catch (IOException e) {
                // An I/O error gives null, while an empty stream gives an empty array.
                return null;
            } finally {
                CodecUtils.closeQuietly(inputStream);
                CodecUtils.closeQuietly(outputStream);
            }
        }

        /**
         * Check if file is empty
         *
         * @return true if file is empty (or doesn't exist)
         */
        public boolean isFileEmpty(String fileName) {
            Context context = TMCoreMediator.getContext();
            return isFileEmptyIn(context, fileName);
        }

        public boolean isFileEmptyIn(Context context, String fileName) {
            byte[] data = readFileFrom(context, fileName);
            // Missing, unreadable and empty files all count as empty.
            return data == null || data.length == 0;
        }

    }
}
