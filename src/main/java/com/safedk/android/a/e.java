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

public class e {
    private static final String a = e.class.getSimpleName();
    private HttpURLConnection b;

    public e(URLConnection con) {
        // Throws ClassCastException for a connection that is not HTTP.
        this.b = (HttpURLConnection) con;
    }

    public OutputStream a() throws IOException {
        return this.b.getOutputStream();
    }

    public void a(int timeout) {
        this.b.setConnectTimeout(timeout);
    }

    public void a(String method) throws ProtocolException {
        this.b.setRequestMethod(method);
    }

    public void a(String field, String newValue) {
        this.b.setRequestProperty(field, newValue);
    }

    public void a(boolean useCaches) {
        this.b.setUseCaches(useCaches);
    }

    /**
     * Connects implicitly when not yet connected, without the offline-mode log that f() writes.
     */
    public int b() throws IOException {
        return this.b.getResponseCode();
    }

    public String b(String name) {
        return this.b.getHeaderField(name);
    }

    public void b(int timeout) {
        this.b.setReadTimeout(timeout);
    }

    /**
     * Must be set before connecting; afterwards it throws IllegalStateException.
     */
    public void b(boolean newValue) {
        this.b.setDoOutput(newValue);
    }

    public URL c() {
        return this.b.getURL();
    }

    public void c(boolean followRedirects) {
        this.b.setInstanceFollowRedirects(followRedirects);
    }

    public void d() {
        this.b.disconnect();
    }

    public void d(boolean newValue) {
        this.b.setDoInput(newValue);
    }

    /**
     * Throws for error statuses; read the body through g() instead.
     */
    public InputStream e() throws IOException {
        return this.b.getInputStream();
    }

    // Connects, logging a warning first when SafeDK is in offline mode.
    public void f() throws IOException {
        if (SafeDK.getInstance().g()) {
            Logger.e(a, "SafeDK network activity in offline mode ");
            Logger.printStackTrace();
        }
        this.b.connect();
    }

    /**
     * Returns null when there is no error response or the connection is not established.
     */
    public InputStream g() {
        return this.b.getErrorStream();
    }
}
