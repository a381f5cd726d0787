// Stand-in for Firebase Storage's OnProgressListener (no Firebase here): upload progress, on the main thread.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
