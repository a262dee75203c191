/*
 * Runs queued download intents on the IntentService worker thread: each one streams the uri into a
 * .part file beside the target, renames it on success, and announces DOWNLOADING, then DOWNLOADED,
 * ERROR or CANCELLED through broadcasts that carry the source uri. onStartCommand runs on the main
 * thread while a download is in progress, so the two share currentUri and cancelled as volatile
 * fields. I/O failures end as ERROR broadcasts with a message.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.Intent;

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
 * Downloads one file per intent, one after the other, and reports each step by broadcast. The
 * CANCEL action is taken in onStartCommand so that it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    /**
     * Only this action is checked; any other action, including none, is treated as a download
     * request.
     */
    private static final String ACTION_CANCEL = "com.fenvevio.ostkokikokicilik.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.fenvevio.ostkokikokicilik.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fenvevio.ostkokikokicilik.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.fenvevio.ostkokikokicilik.extra.AUTOPLAY";

    /** Source of the download in progress, null between downloads. */
    private volatile String currentUri;
    /**
     * Set by onStartCommand on the main thread and read by the copy loop on the worker thread;
     * reset at the start of each download, so an old cancel cannot stop the next one.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL for the running download stops it at the next block read. The intent is still
     * queued (and ignored in onHandleIntent) so the service stops itself as usual afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the running download can be cancelled; a cancel for a uri still waiting in the
            // queue, or sent after its download finished, changes nothing.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        File target = new File(toPath);

        // Without OVERWRITE a file already at the target counts as downloaded.
        if (target.exists() && !intent.getBooleanExtra("com.fenvevio.ostkokikokicilik.extra.OVERWRITE", false)) {
            // No connection is made and no DOWNLOADING broadcast comes before this one.
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Set before the DOWNLOADING broadcast, so a cancel sent in reply to that broadcast finds
        // the uri.
        currentUri = fromUri;
        cancelled = false;

        Intent downloading = newBroadcast("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        // Writing to a separate .part file keeps a half-written file from ever sitting at toPath,
        // where the exists check above would take it as complete.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            // A read that blocks longer than 30 s throws SocketTimeoutException, an IOException,
            // and so ends in an ERROR broadcast.
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 200 counts; other codes, e.g. 206 or 404, end with ERROR and leave no file
            // behind, since temp has not been created yet.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                return;
            }

            // The MIME type without parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.fenvevio.ostkokikokicilik.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Lower-cased with Locale.US so "Audio/MPEG" matches "audio/mpeg"; entries in the
                // refused list must therefore be lower-case and carry no parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(fromUri, "Unacceptable content type " + mimeType + " for " + fromUri);
                    return;
                }
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked between reads, so a cancel takes effect only once the
                // blocked read returns, at most one read timeout later.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                temp.delete();
                sendBroadcast(newBroadcast("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.CANCELLED", fromUri));
                return;
            }
            // A failed rename becomes an IOException, so the catch below deletes the .part file
            // and sends ERROR.
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            temp.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit, so a late cancel for this uri is ignored.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        // Intent filter matching requires every category of the intent to appear in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
