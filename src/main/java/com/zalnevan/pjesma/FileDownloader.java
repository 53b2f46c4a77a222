/*
 * An IntentService that downloads one URL at a time to a file path, writing to a ".part" file
 * first and renaming it only once the download is complete. Each request's progress is reported by
 * local broadcasts named DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Cancel
 * requests act right away in onStartCommand, on the main thread, by marking the URI in a shared
 * concurrent set. The worker thread checks that set before connecting, after each read and after
 * the stream closes. The cancel intent itself is queued like any other request and clears the mark
 * when its turn comes.
 */
package com.zalnevan.pjesma;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * when complete. Each step is broadcast locally with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent names only the URI. It goes through both onStartCommand and onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.sampledev.pjesma.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.sampledev.pjesma.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.sampledev.pjesma.extra.";
    /**
     * PROGRESS broadcasts are spaced by at least this many bytes (64 KiB), so a large file does
     * not flood receivers.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * URIs cancelled while queued or downloading. A cancel acts in onStartCommand; its own intent
     * comes through onHandleIntent after every request queued before it, and clears the mark.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the request is queued, so the mark is
        // visible to a download already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (from != null) {
                cancelledUris.add(from);
            }
        }
        // The super call queues every intent, including cancels, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // Reaching this point means every request queued before the cancel has been handled, so
        // the mark has no more work to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(from);
            return;
        }
        String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Example: TO_PATH "/c/audio_cache/x.mp3" downloads into "/c/audio_cache/x.mp3.part". A
        // partly written file never sits at the target path.
        File temporary = new File(to + ".part");
        try {
            // A request cancelled while it was still queued never opens a connection.
            if (cancelledUris.contains(from)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                // The Accept header is sent only when the request sets one.
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int responseCode = connection.getResponseCode();
                // Any response other than 200, for example 206 or 404, ends the request with an
                // ERROR broadcast and no file.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    broadcastError(intent, "HTTP " + responseCode + " " + from);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are stripped before the comparison. For example, "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    broadcastError(intent, "Unacceptable type " + type + " " + from);
                    return;
                }
                // DOWNLOADING is sent only after the status and type checks have passed.
                broadcast(intent, "DOWNLOADING");
                // getContentLengthLong gives -1 when the server does not state a length, and that
                // value is passed on unchanged as TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                long reportedBytes = 0;
                // Creates the audio_cache directory when it is missing, so the FileOutputStream
                // can open the file.
                temporary.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // The check runs before the write, so a cancelled download stops after the
                        // chunk it last wrote.
                        if (cancelledUris.contains(from)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // With full 8192-byte reads, a report goes out after every eighth read: at
                        // 65536 bytes, 131072 bytes, and so on. Shorter reads move the report to
                        // the first total at least 65536 bytes past the last one.
                        if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                            reportedBytes = progressBytes;
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked after the streams are closed, so the partial file can be deleted and the
            // request reported as CANCELLED rather than renamed.
            if (cancelledUris.contains(from)) {
                temporary.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            File target = new File(to);
            // An older file at the target is removed first, so the rename can put the new file in
            // its place.
            target.delete();
            // A failed rename goes to the catch below, which deletes the partial file and
            // broadcasts ERROR.
            if (!temporary.renameTo(target)) {
                throw new IOException("Unable to rename " + temporary + " to " + target);
            }
            Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
            // Unlike the other broadcasts, DOWNLOADED carries every extra of the request, not just
            // the three shared ones.
            downloaded.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any I/O failure, whether connecting, reading or writing, leaves no partial file
            // behind.
            temporary.delete();
            broadcastError(intent, e.toString());
        }
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME copied from the request,
     * so receivers can match it to a request and a cache map.
     */
    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are long extras, and TOTAL_BYTES is -1 when the length is
     * unknown.
     */
    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE holds either an HTTP status line, a rejected type or the exception's text.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
