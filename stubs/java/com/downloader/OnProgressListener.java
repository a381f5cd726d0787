// Stand-in for PRDownloader's OnProgressListener (not served here): callback PRDownloader delivers on the main thread.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
