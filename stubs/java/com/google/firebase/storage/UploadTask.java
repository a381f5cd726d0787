// Stand-in for Firebase Storage's UploadTask (no Firebase here): reads the Uri's bytes and PUTs
// them to the store's blob endpoint on a worker thread, reporting progress on the main thread;
// success/failure go through a served gms Task (TaskCompletionSource) this class forwards to.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    /**
     * Carries only the reference and byte counts, whereas Firebase's snapshot also offers metadata
     * and the owning task.
     */
    public static class TaskSnapshot {
        private final StorageReference ref;
        private final long transferred, total;

        TaskSnapshot(StorageReference ref, long transferred, long total) {
            this.ref = ref;
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() { return transferred; }
        public long getTotalByteCount() { return total; }
        public StorageReference getStorage() { return ref; }
    }

    private final StorageReference ref;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();

    UploadTask(StorageReference ref, Uri uri) {
        this.ref = ref;
        new Thread(() -> upload(uri), "UploadTask").start();
    }

    private void upload(Uri uri) {
        try {
            // The whole file is read into memory before the PUT starts, whereas Firebase streams
            // the upload in chunks.
            byte[] data = FirebaseStorage.read(uri);
            HttpURLConnection c = FirebaseStorage.open(ref, "PUT");
            String type = FirebaseStorage.contentType(uri);
            if (type != null) c.setRequestProperty("Content-Type", type);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(data.length);
            progress(0, data.length);
            try (OutputStream out = c.getOutputStream()) {
                for (int off = 0, lastPct = 0; off < data.length; ) {
                    int n = Math.min(64 * 1024, data.length - off);
                    out.write(data, off, n);
                    off += n;
                    int pct = (int) (off * 100L / data.length);
                    if (pct != lastPct) { lastPct = pct; progress(off, data.length); }
                }
            }
            FirebaseStorage.finish(c);
            // Queued on the main thread after the progress callbacks above.
            source.setResult(new TaskSnapshot(ref, data.length, data.length));
        } catch (Exception e) {
            // Failures reach listeners as the raw exception (an IOException, for example), not
            // wrapped in a StorageException as Firebase does.
            source.setException(e);
        }
    }

    private void progress(long sent, long total) {
        TaskSnapshot s = new TaskSnapshot(ref, sent, total);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(s);
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> l) { progressListeners.add(l); return this; }
    /** Uploads here cannot be paused, so this listener is never called. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> l) { return this; }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(l); return this; }
    @Override public UploadTask addOnCompleteListener(Executor e, OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public UploadTask addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public Exception getException() { return task.getException(); }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }
    /**
     * Always false in this stub: it has no cancel(), and the source is only ever given a result or
     * an exception, whereas Firebase's UploadTask can be cancelled.
     */
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
}
