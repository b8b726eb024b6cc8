/*
 * Downloads replace the base class's byte-array flow: success and failure are reported with the
 * target file instead of a body, and on failure the error stream is never read. The file is set by
 * the constructor and the same object reaches both callbacks.
 */
package com.torbenix.ejoysdk.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Streams a 2xx body into file, reporting progress as bytes arrive; any other status goes to
 * onFailure without touching the file.
 */
public abstract class FileHttpResponseHandler extends HttpResponseHandler {

    protected File file;

    public FileHttpResponseHandler(File file) {
        this.file = file;
    }

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, File file);

    /**
     * totalBytes is the content length, or -1 when the server did not send it.
     */
    public void onProgressChanged(long bytesReceived, long totalBytes) {
    }

    @Override
    public void processResponse(HttpURLConnection urlConnection) throws IOException {
        int statusCode = urlConnection.getResponseCode();
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        if (!isSuccess(statusCode)) {
            onFailure(statusCode, headers, file);
            return;
        }
        long totalBytes = urlConnection.getContentLengthLong();
        InputStream input = urlConnection.getInputStream();
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            long received = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                received += count;
                // Progress is reported after each chunk is written, so bytesReceived counts bytes
                // already in the file; a 10000-byte body read in full 4096-byte chunks reports
                // 4096, 8192, then 10000.
                onProgressChanged(received, totalBytes);
            }
        } finally {
            // Both streams close even when a read or write throws; onSuccess is then skipped and
            // the IOException reaches the caller.
            output.close();
            input.close();
        }
        onSuccess(statusCode, headers, file);
    }
}
