/*
 * Small stream and file helpers: copying a byte stream, reading a whole stream into a String, and
 * writing a String to a file while reporting success. The close overloads tolerate null and
 * swallow close errors, so they can sit in finally blocks.
 */
package com.obmetro.kl.tools.vpn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;

public class IOUtils {

    private static final String TAG = "IOUtils";
    /**
     * 2 << 14 = 32768, the buffer length.
     */
    private static final int BUFFER_SIZE = 2 << 14;

    /**
     * Copies in 32768-byte chunks until read returns -1, writing only the bytes each read filled,
     * then flushes once. Neither stream is closed, so the caller still owns both.
     */
    public static void copy(InputStream source, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = source.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }

    public static String readString(InputStream source) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // The reader is not closed, so the source stream stays open for the caller to close.
        Reader reader = new InputStreamReader(source);
        char[] buffer = new char[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = reader.read(buffer)) != -1) {
            // Decoded with the platform default charset; a character split between reads stays whole.
            stringBuilder.append(buffer, 0, bytesRead);
        }
        return stringBuilder.toString();
    }

    public static boolean writeString(String path, String content) {
        FileWriter fw = null;
        // Becomes true only after the whole write succeeds, and false again if the close that
        // flushes it fails.
        boolean result = false;
        try {
            // FileWriter replaces any existing content at path and encodes with the platform
            // default charset.
            fw = new FileWriter(path);
            fw.write(content);
            result = true;
        } catch (IOException e) {
            // An open or write failure is logged and leaves result false; the finally block still
            // closes the writer if it was opened.
            VayLog.e(TAG, "writeString", e);
        }
        finally {
            if (fw != null) {
            try {
                fw.close();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            }

        }

        return result;
    }

    /**
     * 安全关闭InputStream的方法
     *
     */
    public static void close(InputStream is) {
        // A null stream is ignored and a failing close is dropped, so callers learn nothing of a
        // close error.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 安全关闭OutputStream的方法
     *
     */
    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 安全地关闭Writer的方法
     *
     */
    public static void close(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 安全地关闭Reader的方法
     *
     */
    public static void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Null-tolerant, like the close helpers.
     */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
