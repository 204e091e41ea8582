/*
 * Runs HTTP downloads asked for by start intents on one background thread, in arrival order,
 * writing each to its TO_PATH and reporting through local broadcasts. onStartCommand keeps each
 * request as a Download in a map keyed by url and queues it. The worker's run() and a CANCEL
 * intent race for the started flag, and whichever side ends a download calls close(). close() uses
 * the closed flag to send one final broadcast, then on the main thread drops the map entry and
 * stops the service with the latest start id once the map is empty.
 */
package com.solroRix.wandrabywg;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time in arrival order. It broadcasts
 * DOWNLOADING, PROGRESS and then exactly one of DOWNLOADED, CANCELLED or ERROR, each with the
 * request's AUDIO_CACHE_FILENAME. A response whose Content-Type is among UNACCEPTABLE_MIME_TYPES is
 * refused. The CANCEL action acts at once; a partial file is deleted.
 */
public class FileDownloader extends Service {

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Downloads that are queued or running, keyed by FROM_URI. A second request for the same url
     * replaces the entry, so a CANCEL then reaches only the newer one.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued Downloads run one after another.
     */
    private ExecutorService executor;
    /**
     * Latest start id. stopSelf(lastStartId) stops the service only if no later start command has
     * arrived since.
     */
    private int lastStartId;

    private final class Download implements Runnable {
        final Intent request;
        final String url;
        final String path;
        // claimed by the worker when it starts, or by a cancel that comes first
        final AtomicBoolean started = new AtomicBoolean();
        /**
         * Claimed by the first close() call, so one closing broadcast goes out even when the
         * worker and a cancel both try to end the download.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        volatile boolean cancelled;
        /**
         * Stored once the connection is open so that onStartCommand can disconnect it on a cancel.
         */
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            url = request.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
            path = request.getStringExtra("com.solroRix.wandrabywg.extra.TO_PATH");
        }

        @Override
        public void run() {
            // A cancel that claimed the flag first has already sent CANCELLED, so the queued run
            // does nothing.
            if (!started.compareAndSet(false, true))
                return;
            Intent downloading = reply("DOWNLOADING");
            downloading.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
            send(downloading);
            File file = new File(path);
            boolean complete = false;
            String errorMessage = null;
            try {
                // Without OVERWRITE, an existing file ends the request as ERROR before any
                // connection is made.
                if (!request.getBooleanExtra("com.solroRix.wandrabywg.extra.OVERWRITE", false) && file.exists())
                    throw new IOException(file + " exists");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                this.connection = connection;
                try {
                    String accept = request.getStringExtra("com.solroRix.wandrabywg.extra.ACCEPT_HEADER");
                    if (accept != null)
                        connection.setRequestProperty("Accept", accept);
                    int code = connection.getResponseCode();
                    // Any status outside 200–299, such as 304 or 404, ends as ERROR with the code
                    // in the message.
                    if (code < 200 || code > 299)
                        throw new IOException("HTTP " + code + " " + url);
                    String type = connection.getContentType();
                    ArrayList<String> unacceptable = request.getStringArrayListExtra(
                            "com.solroRix.wandrabywg.extra.UNACCEPTABLE_MIME_TYPES");
                    if (type != null && unacceptable != null) {
                        // Parameters are cut and case is ignored, so "Text/HTML; charset=utf-8" is
                        // compared as "text/html".
                        String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                        for (String bad : unacceptable) {
                            if (mimeType.equals(bad.toLowerCase(Locale.US)))
                                throw new IOException("Unacceptable type " + mimeType + " " + url);
                        }
                    }
                    // getContentLength gives -1 when the length is unknown; that is reported as a
                    // total of 0.
                    long total = Math.max(connection.getContentLength(), 0);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[16384];
                        long bytes = 0;
                        // Starting at 0 makes the first chunk always send a progress broadcast.
                        // Later chunks send one at most every 500 ms.
                        long lastProgress = 0;
                        int count;
                        // cancelled is checked before each read. A read blocked on the network
                        // ends only when a cancel disconnects the connection, which surfaces here
                        // as an IOException.
                        while (!cancelled && (count = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            long now = System.currentTimeMillis();
                            if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                                lastProgress = now;
                                sendProgress(bytes, total);
                            }
                        }
                        // One more progress broadcast with the full byte count follows a complete
                        // download, because the throttle may have skipped the last chunks.
                        complete = !cancelled;
                        if (complete)
                            sendProgress(bytes, total);
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
            // A cancelled, failed or refused download leaves no partial file behind.
            if (!complete)
                file.delete();
            // cancelled is checked before complete, so an IOException caused by a cancel's
            // disconnect is reported as CANCELLED, not ERROR.
            if (cancelled)
                close("CANCELLED", null);
            else if (complete)
                close("DOWNLOADED", null);
            else
                close("ERROR", errorMessage);
        }

        private void sendProgress(long bytes, long total) {
            Intent progress = reply("PROGRESS");
            progress.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
            progress.putExtra("com.solroRix.wandrabywg.extra.PROGRESS_BYTES", bytes);
            progress.putExtra("com.solroRix.wandrabywg.extra.TOTAL_BYTES", total);
            send(progress);
        }

        private Intent reply(String what) {
            Intent intent = new Intent("com.solroRix.wandrabywg.FileDownloader.broadcast." + what);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", url);
            intent.putExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        /**
         * Sends the closing reply once only, whichever thread gets here first.
         */
        void close(String what, String errorMessage) {
            if (!closed.compareAndSet(false, true))
                return;
            Intent intent = reply(what);
            if ("DOWNLOADED".equals(what)) {
                // DOWNLOADED also carries every extra of the original request, so the receiver
                // gets back whatever it sent.
                intent.putExtras(request);
                intent.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
            }
            if (errorMessage != null)
                intent.putExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE", errorMessage);
            send(intent);
            // Map cleanup and stopSelf run on the main thread, in order with onStartCommand, which
            // also runs there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The entry is removed only if it is still this download, so a newer request
                    // for the same url stays in the map.
                    if (downloads.get(url) == Download.this)
                        downloads.remove(url);
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            });
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else, including cancels and null intents, so that close() stops
        // the service only against the newest start.
        lastStartId = startId;
        if (intent == null)
            return START_NOT_STICKY;
        if ("com.solroRix.wandrabywg.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
            Download download = url != null ? downloads.get(url) : null;
            if (download == null) {
                // Nothing is running for it, yet the cache may still hold it as queued or
                // downloading: the reply lets the cache settle it.
                new Download(intent).close("CANCELLED", null);
                return START_NOT_STICKY;
            }
            download.cancelled = true;
            // Winning the flag here means the queued run() will return at once, so this side sends
            // the CANCELLED reply.
            if (download.started.compareAndSet(false, true)) {
                download.close("CANCELLED", null);
            } else {
                // A blocked read ends when the connection is closed, off the main thread.
                final HttpURLConnection connection = download.connection;
                if (connection != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connection.disconnect();
                        }
                    }).start();
                }
            }
            return START_NOT_STICKY;
        }
        Download download = new Download(intent);
        // The map entry is put before queuing, so a CANCEL that arrives before the worker starts
        // finds the download.
        downloads.put(download.url, download);
        executor.execute(download);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Setting the flag ends a running copy loop. shutdownNow then interrupts the worker and
        // drops queued downloads without running them.
        for (Download download : downloads.values())
            download.cancelled = true;
        executor.shutdownNow();
        super.onDestroy();
    }
}
