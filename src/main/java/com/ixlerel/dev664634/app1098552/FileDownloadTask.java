package com.ixlerel.dev664634.app1098552;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection, on the calling thread.
 */
public class FileDownloadTask {

    /**
     * Learns the size of a download and follows its progress. setTotalBytes is called first, then
     * getBufferSize, then onProgress after each filled buffer is written.
     */
    public interface DownloadListener {
        /**
         * Number of bytes read and written at a time, between two onProgress calls.
         */
        int getBufferSize();

        /**
         * The response's content length, 0 when the server does not tell it.
         */
        void setTotalBytes(long bytes);

        /**
         * @param progressedBytes Bytes written so far.
         * @return True to stop the download (it was cancelled).
         */
        boolean onProgress(long progressedBytes);
    }

    /**
     * Downloads fromUri into toFile, replacing it. A response that is not 2xx, or whose content
     * type is one of unacceptableMimeTypes, is refused with an IOException.
     * @param fromUri The URL to download.
     * @param toFile The file to write, not a folder.
     * @param acceptHeader Value for the HTTP Accept header, or null for none.
     * @param unacceptableMimeTypes MIME types that count as an error, or null.
     * @param listener Receives the size and the progress, and can cancel.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                throw new IOException(responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // Parameters such as "; charset=utf-8" are not part of the MIME type.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }

            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(toFile);
                boolean complete = false;
                try {
                    long progressedBytes = 0;
                    boolean cancelled = false;
                    int count;
                    while (!cancelled && (count = fill(in, buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progressedBytes += count;
                        cancelled = listener.onProgress(progressedBytes);
                    }
                    complete = !cancelled;
                } finally {
                    out.close();
                    // A cancelled or failed download leaves no partial file.
                    if (!complete) {
                        toFile.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int read = in.read(buffer, count, buffer.length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }
}
