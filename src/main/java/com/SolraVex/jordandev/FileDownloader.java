/*
 * Handles one download per intent on the IntentService worker thread. It checks the overwrite
 * rule, opens an HttpURLConnection, checks the status code and MIME type, streams the body into a
 * sibling ".part" file through copy, which posts throttled PROGRESS broadcasts, then swaps the
 * part file into place and announces DOWNLOADED. Every failure, runtime ones included, lands in
 * one catch that deletes the part file and sends ERROR. All broadcasts go through the
 * LocalBroadcastManager set in onCreate, and newBroadcast gives them the same identifying extras.
 */
package com.SolraVex.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with a GET that sends ACCEPT_HEADER. Reports DOWNLOADING as it
 * starts, PROGRESS as bytes arrive and DOWNLOADED, with every extra it was started with, once the
 * file is whole. ERROR when the answer is not 2xx, its MIME type is unacceptable, or reading or
 * writing fails; no partial file is left.
 */
public class FileDownloader extends IntentService {

    /**
     * Least time between two PROGRESS broadcasts, so a fast download does not send one per buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onHandleIntent uses it for its very first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        String cacheFileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        // Sent before any check, so even a request that fails at once reports DOWNLOADING and then
        // ERROR.
        broadcastManager.sendBroadcast(newBroadcast("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING", from, toPath, cacheFileName));

        File target = new File(toPath);
        // Data goes to the part file first, so the target path only ever holds a finished
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing target fails the request before any network traffic.
            if (target.exists() && !intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }
            // A URL that does not give an HttpURLConnection makes this cast throw
            // ClassCastException, which the RuntimeException catch below handles.
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 200 to 299 becomes an error.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null) {
                // Parameters are cut and case is folded before matching: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the list must hold lower-case types. A missing
                // Content-Type or list skips the check.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + from);
                }
            }
            // getContentLength is -1 when the length is unknown; max turns that into 0, a total
            // that copy never reaches, so only the timer triggers PROGRESS.
            copy(connection.getInputStream(), part, Math.max(0, connection.getContentLength()), from, toPath, cacheFileName);
            // The old target is removed only now that the new data is complete; if delete or
            // rename fails, the catch removes the part file.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            Intent downloaded = new Intent("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, so DOWNLOADED carries whatever the caller put in,
            // not only the identifying extras.
            downloaded.putExtras(intent);
            broadcastManager.sendBroadcast(downloaded);
        }
        catch (IOException | RuntimeException e) {
            // Deleting a part file that was never created just returns false.
            part.delete();
            // ERROR omits TO_PATH, and an exception without a message gives the string "null".
            Intent error = newBroadcast("com.example.audioplayer.FileDownloader.broadcast.ERROR", from, null, cacheFileName);
            error.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcastManager.sendBroadcast(error);
        }
        finally {
            if (connection != null) {
                // Runs after success and failure alike.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies all of in into part, closes both streams even on failure, and reports bytes done
     * against total along the way.
     */
    private void copy(InputStream in, File part, long total, String from, String toPath, String cacheFileName) throws IOException {
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            for (int count; (count = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first buffer always reports; after that one
                // every 250 ms, plus one when done reaches a known total. Example with total 20000
                // and full 8192-byte reads: reports at 8192, maybe not at 16384, and surely at
                // 20000.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = now;
                    Intent progress = newBroadcast("com.example.audioplayer.FileDownloader.broadcast.PROGRESS", from, toPath, cacheFileName);
                    progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
        }
        finally {
            out.close();
            in.close();
        }
    }

    /**
     * TO_PATH is left out when null, which is how ERROR drops it; FROM_URI and the cache file name
     * are always put, even as null.
     */
    private static Intent newBroadcast(String action, String from, String toPath, String cacheFileName) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", from);
        if (toPath != null) {
            broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        }
        broadcast.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        return broadcast;
    }
}
