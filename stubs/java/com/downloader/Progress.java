// Stand-in for PRDownloader's Progress (not served here): bytes written so far and the total size.
package com.downloader;

public class Progress {
    public long currentBytes, totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() { return "Progress{" + currentBytes + "/" + totalBytes + "}"; }
}
