// Stand-in for PRDownloader's Error (not served here): an HTTP error reply (server error, with the
// reply's error text as message) or an I/O failure (connection error, with the exception).
package com.downloader;

public class Error {
    private final int responseCode;
    private final String serverErrorMessage;
    private final Exception connectionException;

    Error(int responseCode, String serverErrorMessage, Exception connectionException) {
        this.responseCode = responseCode;
        this.serverErrorMessage = serverErrorMessage;
        this.connectionException = connectionException;
    }

    public boolean isServerError() { return connectionException == null; }
    public boolean isConnectionError() { return connectionException != null; }
    public String getServerErrorMessage() { return serverErrorMessage; }
    public Exception getConnectionException() { return connectionException; }
    public int getResponseCode() { return responseCode; }

    @Override
    public String toString() {
        return isServerError() ? "Server error " + responseCode + ": " + serverErrorMessage : "Connection error: " + connectionException;
    }
}
