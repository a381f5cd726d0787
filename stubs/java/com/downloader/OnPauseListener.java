// Stand-in for PRDownloader's OnPauseListener (not served here): callback PRDownloader delivers on the main thread.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
