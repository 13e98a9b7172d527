/*
 * Wraps a URLConnection as an HttpURLConnection and forwards every call to it unchanged, except
 * connect(). connect() first logs an error and the calling thread's stack when SafeDK runs without
 * a server URL, so network use in offline mode shows up in the log. The constructor casts its
 * argument, so a non-HTTP connection fails there with ClassCastException. As HttpURLConnection
 * requires, setters such as setRequestMethod, setDoOutput and setRequestProperty must run before
 * the connection is made.
 */
package com.safedk.android.a;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection {
    private static final String TAG = HttpConnection.class.getSimpleName();
    /**
     * Set once by the constructor; every method delegates to it.
     */
    private HttpURLConnection connection;

    public HttpConnection(URLConnection con) {
        this.connection = (HttpURLConnection) con;
    }

    public OutputStream getOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    /**
     * Milliseconds; zero waits without limit, as HttpURLConnection defines.
     */
    public void setConnectTimeout(int timeout) {
        this.connection.setConnectTimeout(timeout);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        this.connection.setRequestMethod(method);
    }

    public void setRequestProperty(String field, String newValue) {
        this.connection.setRequestProperty(field, newValue);
    }

    public void setUseCaches(boolean useCaches) {
        this.connection.setUseCaches(useCaches);
    }

    /**
     * Connects implicitly when not yet connected, without the offline-mode log that connect()
     * writes.
     */
    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    public String getHeaderField(String name) {
        return this.connection.getHeaderField(name);
    }

    /**
     * Milliseconds per read; zero waits without limit.
     */
    public void setReadTimeout(int timeout) {
        this.connection.setReadTimeout(timeout);
    }

    public void setDoOutput(boolean newValue) {
        this.connection.setDoOutput(newValue);
    }

    public URL getURL() {
        return this.connection.getURL();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.connection.setInstanceFollowRedirects(followRedirects);
    }

    public void disconnect() {
        this.connection.disconnect();
    }

    public void setDoInput(boolean newValue) {
        this.connection.setDoInput(newValue);
    }

    /**
     * Throws for error statuses; read the body through getErrorStream() instead.
     */
    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    // Connects, logging a warning first when SafeDK is in offline mode.
    public void connect() throws IOException {
        // Needs SafeDK.start() to have run: before it, getInstance() returns null and this line
        // throws NullPointerException.
        if (SafeDK.getInstance().isOfflineMode()) {
            Logger.e(TAG, "SafeDK network activity in offline mode ");
            // Logs the current stack so the caller that went online can be found.
            Logger.printStackTrace();
        }
        // Connects even in offline mode; the check above only logs.
        this.connection.connect();
    }

    /**
     * Null when no error occurred or the server sent no error body.
     */
    public InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }
}
