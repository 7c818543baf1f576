/*
 * Runs one OkHttp download on whatever thread executes it, streaming the response body into
 * outputFile in chunks of up to 8192 bytes. Results reach the DownloadListener on that same
 * thread. A non-success status or a failed call reaches onRequestFailed. An I/O error while
 * reading or writing reaches onDownloadFailed. Otherwise onDownloadComplete is called after the
 * whole body is written.
 */
package com.elrebex.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class ZipDownloadTask implements Runnable {
    private String url;
    private File outputFile;
    private DownloadListener listener;

    public ZipDownloadTask(String url, File outputFile, DownloadListener listener) {
        this.url = url;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    @Override
    public void run() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // This exception is thrown outside the inner try, so the outer catch reports it
                // through onRequestFailed.
                throw new IOException("Unexpected code" + response);
            }

            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    // Passes 0 as the total and only the size of this chunk, not a running count.
                    // A listener that wants the bytes downloaded so far has to add the values up
                    // itself.
                    listener.onDownloadProgress(url, 0L, bytesRead);
                }

                listener.onDownloadComplete(url, outputFile);

            } catch (IOException e) {
                e.printStackTrace();
                listener.onDownloadFailed(url, e);
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onRequestFailed(url, e);
        }
    }

    /**
     * All callbacks receive the task's URL, so one listener can serve several tasks.
     */
    public interface DownloadListener {
        void onDownloadProgress(String url, long totalBytes, long downloadedBytes);
        void onDownloadComplete(String url, File file);
        void onDownloadFailed(String url, IOException e);
        void onRequestFailed(String url, IOException e);
    }
}
