// Stand-in for PRDownloader's OnCancelListener (not served here): callback PRDownloader delivers on the main thread.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
