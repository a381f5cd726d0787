// Stand-in for Firebase Storage's StorageReference (no Firebase here): a path under the store's
// blob endpoint (see FirebaseStorage) with upload, download-URL lookup and delete.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class StorageReference {
    final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) {
        String p = pathString.replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
        return new StorageReference(path.isEmpty() ? p : p.isEmpty() ? path : path + "/" + p);
    }

    public String getPath() { return "/" + path; }

    /** Uploads the Uri's bytes (read on the worker thread) with PUT. */
    public UploadTask putFile(Uri uri) { return new UploadTask(this, uri); }

    /** The object's URL, once a HEAD request shows the object exists. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.call(this, "HEAD", Uri.parse(FirebaseStorage.BASE_URL + Uri.encode(path, "/")));
    }

    public Task<Void> delete() { return FirebaseStorage.<Void>call(this, "DELETE", null); }

    @Override
    public String toString() { return FirebaseStorage.BASE_URL + path; }
}
