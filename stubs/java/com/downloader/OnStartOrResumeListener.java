// Stand-in for PRDownloader's OnStartOrResumeListener (not served here): callback PRDownloader delivers on the main thread.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
