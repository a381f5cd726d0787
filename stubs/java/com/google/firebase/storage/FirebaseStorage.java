// Stand-in for Firebase Storage (no Firebase here): objects live on the store's own blob endpoint,
// https://api.example/storage/<reference path> (PUT stores, HEAD/GET reads, DELETE removes),
// reached with HttpURLConnection on worker threads.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FirebaseStorage {
    static final String BASE_URL = "https://api.example/storage/";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }

    static HttpURLConnection open(StorageReference ref, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + Uri.encode(ref.path, "/")).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(30_000);
        c.setReadTimeout(60_000);
        return c;
    }

    /** Reads the reply and disconnects; a non-2xx reply becomes an IOException with the server's error text. */
    static void finish(HttpURLConnection c) throws IOException {
        try {
            int code = c.getResponseCode();
            if (code / 100 == 2) { readAll(c.getInputStream()); return; }
            InputStream err = c.getErrorStream();
            String msg = err == null ? "" : new String(readAll(err), "UTF-8");
            try { msg = new JSONObject(msg).optString("error", msg); } catch (Exception ignored) { }
            if (msg.isEmpty() && code == 404) msg = "No such object"; // HEAD replies carry no body
            throw new IOException("Storage " + c.getRequestMethod() + " failed (HTTP " + code + ")" + (msg.isEmpty() ? "" : ": " + msg));
        } finally {
            c.disconnect();
        }
    }

    /** A bodiless request on a worker thread; the task completes with result on a 2xx reply. */
    static <T> Task<T> call(StorageReference ref, String method, T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                finish(open(ref, method));
                source.setResult(result);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "FirebaseStorage-" + method).start();
        return source.getTask();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = s.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** The real bytes behind a file:// (or bare path) or content:// Uri. */
    static byte[] read(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in = scheme == null || "file".equals(scheme) ? new FileInputStream(uri.getPath())
                : app().getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("Cannot open " + uri);
        return readAll(in);
    }

    static String contentType(Uri uri) {
        try {
            return "content".equals(uri.getScheme()) ? app().getContentResolver().getType(uri)
                    : URLConnection.guessContentTypeFromName(uri.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    // The app never hands Firebase a Context, so the running Application is fetched through the
    // hidden android.app.ActivityThread.currentApplication() by reflection.
    private static Context app() throws IOException {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IOException("No application context to read content:// uris");
    }
}
