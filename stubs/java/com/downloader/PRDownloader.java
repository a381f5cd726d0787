// Stand-in for the PRDownloader library (not served here): downloads a URL with HttpURLConnection
// on a worker thread into dirPath/fileName (via a temporary ".part" file renamed on completion),
// delivering start, progress, cancel, completion or error on the main thread. Pausing is not
// offered, so the pause listener is accepted but never called.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PRDownloader {
    private static final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    private static volatile PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();

    /**
     * Does nothing in this stub, which works without it; in PRDownloader, initialize sets up the
     * library and must run before any download.
     */
    public static void initialize(Context context) { }

    /**
     * The context is ignored here; only the config is kept.
     */
    public static void initialize(Context context, PRDownloaderConfig cfg) { if (cfg != null) config = cfg; }

    public static RequestBuilder download(String url, String dirPath, String fileName) {
        return new RequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        Request r = requests.get(downloadId);
        return r == null ? Status.UNKNOWN : r.status;
    }

    public static void cancel(int downloadId) {
        Request r = requests.get(downloadId);
        if (r != null) r.cancel(true);
    }

    public static class RequestBuilder {
        private final String url, dirPath, fileName;

        RequestBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Request build() { return new Request(url, dirPath, fileName); }
    }

    public static class Request {
        // The same url/dir/file always gets the same id, so a stored id still finds its download.
        private final int id;
        private final String url;
        private final File dir, target, part;
        private OnStartOrResumeListener onStart;
        private OnPauseListener onPause;
        private OnCancelListener onCancel;
        private OnProgressListener onProgress;
        private OnDownloadListener onDone;
        private volatile Status status = Status.UNKNOWN;
        private volatile boolean cancelled;

        Request(String url, String dirPath, String fileName) {
            this.url = url;
            id = (url + '\n' + dirPath + '\n' + fileName).hashCode() & 0x7fffffff;
            dir = new File(dirPath);
            target = new File(dir, fileName);
            part = new File(dir, fileName + "." + System.nanoTime() + ".part");
        }

        public Request setOnStartOrResumeListener(OnStartOrResumeListener l) { onStart = l; return this; }
        public Request setOnPauseListener(OnPauseListener l) { onPause = l; return this; }
        public Request setOnCancelListener(OnCancelListener l) { onCancel = l; return this; }
        public Request setOnProgressListener(OnProgressListener l) { onProgress = l; return this; }

        /** Starts the download and returns its id; the start callback runs after this returns. */
        public int start(OnDownloadListener listener) {
            onDone = listener;
            status = Status.RUNNING;
            Request previous = requests.put(id, this);
            if (previous != null) previous.cancel(false); // the same download restarted: drop the old one quietly
            post(() -> { if (onStart != null) onStart.onStartOrResume(); });
            new Thread(this::run, "PRDownloader-" + id).start();
            return id;
        }

        synchronized void cancel(boolean notify) {
            if (cancelled || status != Status.RUNNING) return;
            cancelled = true;
            status = Status.CANCELLED;
            part.delete();
            if (notify) new Handler(Looper.getMainLooper()).post(() -> { if (onCancel != null) onCancel.onCancel(); });
        }

        // Runs r on the main thread unless the download has been cancelled by then.
        private void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> { if (!cancelled) r.run(); });
        }

        private void run() {
            HttpURLConnection c = null;
            try {
                PRDownloaderConfig cfg = config;
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(cfg.connectTimeout);
                c.setReadTimeout(cfg.readTimeout);
                int code = c.getResponseCode();
                if (code >= 400) {
                    Error e = new Error(code, readText(c.getErrorStream(), "HTTP " + code), null);
                    fail(e);
                    return;
                }
                long total = c.getContentLengthLong(), done = 0, lastPct = -1;
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[16 * 1024];
                    for (int n; !cancelled && (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        long pct = total > 0 ? done * 100 / total : -1;
                        if (pct != lastPct) { // at most ~100 progress callbacks; none if the size is unknown
                            lastPct = pct;
                            Progress p = new Progress(done, total);
                            post(() -> { if (onProgress != null) onProgress.onProgress(p); });
                        }
                    }
                }
                synchronized (this) { // a cancel either wins before the rename or comes too late
                    if (cancelled) { part.delete(); return; }
                    if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) throw new IOException("Cannot write " + target);
                    status = Status.COMPLETED;
                }
                post(() -> { if (onDone != null) onDone.onDownloadComplete(); });
            } catch (IOException | RuntimeException e) {
                part.delete();
                fail(new Error(0, null, e));
            } finally {
                if (c != null) c.disconnect();
            }
        }

        private void fail(Error e) {
            if (cancelled) return;
            status = Status.FAILED;
            post(() -> { if (onDone != null) onDone.onError(e); });
        }
    }

    private static String readText(InputStream in, String fallback) {
        if (in == null) return fallback;
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) != -1; ) b.write(buf, 0, n);
            String text = b.toString("UTF-8").trim();
            try { text = new JSONObject(text).optString("error", text); } catch (Exception ignored) { } // the store's {"error": ...}
            return text.isEmpty() ? fallback : text;
        } catch (IOException e) {
            return fallback;
        }
    }
}
