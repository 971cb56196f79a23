package com.sydeZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL's content into a file, reporting progress to a listener that can stop it.
 */
public final class FileTransfer {

    public interface TransferListener {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * The length of the content, or 0 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MS = 30000;

    private FileTransfer() {
    }

    /**
     * A response other than 2xx, or one whose MIME type is among unacceptableMimeTypes, throws an
     * IOException before anything is written. A transfer stopped by the listener returns normally;
     * the partial file is deleted then, and also after an error.
     */
    public static void transfer(String fromUri, File outputFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection)connection).getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + ((HttpURLConnection)connection).getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptableMimeTypes) {
                    if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long total = 0;
            try {
                String length = connection.getHeaderField("Content-Length");
                total = length != null ? Long.parseLong(length.trim()) : 0;
            } catch (NumberFormatException e) {
            }
            if (listener != null) {
                listener.setTotalBytes(total > 0 ? total : 0);
            }

            File parent = outputFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(outputFile);
                try {
                    long chunk = listener != null ? Math.max(1, listener.getChunkSize()) : Long.MAX_VALUE;
                    long nextReport = chunk;
                    long written = 0;
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        written += n;
                        if (written >= nextReport) {
                            nextReport = written + chunk;
                            if (listener.onProgress(written)) {
                                return;
                            }
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                    if (!complete) {
                        outputFile.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }
}
