// Stand-in for PRDownloader's config (not served here): connect/read timeouts for HttpURLConnection.
package com.downloader;

/**
 * Keeps only the two timeouts; PRDownloader's builder also sets a user agent and database use.
 */
public class PRDownloaderConfig {
    final int readTimeout, connectTimeout;

    private PRDownloaderConfig(Builder b) {
        readTimeout = b.readTimeout;
        connectTimeout = b.connectTimeout;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private int readTimeout = 20_000, connectTimeout = 20_000;

        public Builder setReadTimeout(int ms) { readTimeout = ms; return this; }
        public Builder setConnectTimeout(int ms) { connectTimeout = ms; return this; }
        public PRDownloaderConfig build() { return new PRDownloaderConfig(this); }
    }
}
