// Stand-in for PRDownloader's Status (not served here): state of a download id (UNKNOWN if never started).
package com.downloader;

public enum Status { RUNNING, COMPLETED, CANCELLED, FAILED, UNKNOWN }
