/*
 * Runs file downloads one intent at a time on an IntentService worker thread and reports each
 * stage through local broadcasts. onStartCommand runs on the main thread before an intent is
 * queued, so a cancel takes effect at once: it either flags the running download or records its
 * url in cancelledUrls so that download is skipped when its turn comes. onHandleIntent reads the
 * url, destination and options, then downloadFile holds a Wi-Fi lock while FileFetcher writes the
 * file. A ProgressReporter relays progress and the shared cancel flag during the fetch. Every
 * broadcast carries the original intent's extras plus its own fields.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Sent to start the service, this action cancels the download named by EXTRA_FROM_URI, or the
     * current one when that extra is absent; an empty url cancels nothing.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev417767.app825811.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev417767.app825811.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev417767.app825811.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev417767.app825811.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev417767.app825811.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev417767.app825811.extra.TO_PATH";
    /**
     * Optional ordering stamp; 0, the default when absent, turns off the check that ignores
     * cancels older than the current download.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev417767.app825811.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev417767.app825811.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev417767.app825811.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true; when false, an existing destination file is returned untouched and
     * reported as downloaded.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev417767.app825811.extra.OVERWRITE";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev417767.app825811.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev417767.app825811.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev417767.app825811.FileDownloader.broadcast.CANCELLED";

    /**
     * Cancel flag for the download in progress: written from the main thread by onStartCommand and
     * onDestroy, reset by onHandleIntent for each new intent, read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Url and timestamp of the intent being handled, read by onStartCommand to decide whether a
     * cancel targets it.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Urls whose queued download is cancelled when its turn comes.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each fetch; onStartCommand and onDestroy also set its own cancel flag, since
     * the listener, not the service field, is what FileFetcher is given.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        // The name labels the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so a fetch still running gets cancelled
        // back from onProgress after the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy is no download. Every download
        // queued before it has had its turn, so a url it named and that was not queued is dropped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // remove returns true only if a cancel for this url arrived while it was queued, so the
        // flag is also cleared for each new download; one recorded cancel consumes one queued
        // download.
        cancelled = cancelledUrls.remove(downloadUrl);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing url or path ends with an error broadcast only, whether or not a cancel was
        // recorded.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // If a cancel arrives during the fetch, cancelled is true afterward and CANCELLED is sent
        // instead of DOWNLOADED; a null file without a cancel means downloadFile already broadcast
        // an error.
        final File file = cancelled ? null : downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
        } else if (file != null) {
            broadcastDownloaded(downloadUrl, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    boolean ok = true;
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Example: a cancel stamped 100 against a download stamped 200 sets ok to
                    // false, so the url falls through to cancelledUrls; a stamp of 0 on either
                    // side skips the comparison.
                    if (timestamp != 0 && this.timestamp != 0) {
                        if (timestamp < this.timestamp) {
                            // A cancel request older than the current download is ignored
                            ok = false;
                        }
                    }

                    // A null url cancels whatever is running; a matching, non-stale url cancels
                    // the current download; any other non-empty url is remembered for when its
                    // queued download comes up. An empty url does nothing.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && ok)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    } else if (fromUri.length() > 0) {
                        cancelledUrls.add(fromUri);
                    }
                }
            }
        }
        // The cancel intent is queued too, so onHandleIntent can drop its url from cancelledUrls
        // once earlier downloads have run.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(
            final String url,
            final String destPath,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final boolean overwrite,
            final Intent originalIntent) {
        if (url == null || destPath == null) {
            return null;
        }

        File destFile = new File(destPath);
        // A directory destination gets a file name guessed from the url; the
        // IllegalArgumentException is thrown outside the try, so it is not caught here and leaves
        // onHandleIntent.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // Skips the fetch entirely: there are no DOWNLOADING or progress broadcasts, but
        // onHandleIntent still reports DOWNLOADED for this path.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Holding this lock keeps Wi-Fi active for the length of the fetch.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the download proceeds
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(url, destFile.getAbsolutePath(), originalIntent);

            // The listener gets its own copy of the intent for its progress broadcasts.
            progressListener = new ProgressReporter(url, new Intent(originalIntent));
            // A cancel that reached the previous listener, or none, still stops this fetch.
            progressListener.cancelled = cancelled;
            FileFetcher.fetch(url, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Reports the exception message; the method then returns null, so onHandleIntent sends
            // no DOWNLOADED.
            broadcastError(url, e.getMessage(), originalIntent);
        } finally {
            // Runs whether the fetch returned or threw.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    /**
     * Each broadcast helper first copies all extras of the original request and then overwrites
     * the url and its own fields, so a receiver can match an answer to the request it sent.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            answer.putExtras(originalIntent.getExtras());
        }
        answer.putExtra(EXTRA_FROM_URI, fromUri);
        answer.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(answer);
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_CANCELLED);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            answer.putExtras(originalIntent.getExtras());
        }
        answer.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(answer);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_DOWNLOADING);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            answer.putExtras(originalIntent.getExtras());
        }
        answer.putExtra(EXTRA_FROM_URI, fromUri);
        answer.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(answer);
    }

    private void broadcastDownloaded(final String fromUri, final String destPath, final Intent originalIntent) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_DOWNLOADED);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            answer.putExtras(originalIntent.getExtras());
        }
        answer.putExtra(EXTRA_FROM_URI, fromUri);
        answer.putExtra(EXTRA_TO_PATH, destPath);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts and carries the cancel flag for one
     * fetch.
     */
    private final class ProgressReporter implements FileFetcher.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes = 0;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Until setTotalBytes is called, totalBytes is 0, which gives 2 MiB. For 104857600 bytes,
         * 5% is 5242880, so the result is 5 MiB. For 10 MiB, 5% is 524288, which is under the
         * floor, so the result is 2 MiB. A negative total also yields 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled; the return value hands the cancel
            // state back to the fetcher on every call.
            if (!cancelled) {
                Intent answer = new Intent();
                answer.setAction(BROADCAST_PROGRESS);
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    answer.putExtras(originalIntent.getExtras());
                }
                answer.putExtra(EXTRA_FROM_URI, fromUri);
                answer.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                answer.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(answer);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for the PROGRESS broadcasts and for getBufferSize.
            this.totalBytes = totalBytes;
        }
    }
}
