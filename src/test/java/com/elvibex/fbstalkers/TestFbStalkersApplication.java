/*
 * Subclasses the app so Robolectric tests start with network permissions, touch mode and a custom
 * https handler, all set before the app's own onCreate runs. The handler is a JVM-wide
 * URLStreamHandlerFactory that wraps each JDK https connection in GetWithoutChunks. The wrapper
 * only records a chunked streaming request and passes it on when a request body is opened.
 * installHttpsHandler guards itself with a system property, because the factory can be set only
 * once per JVM while the application is created again for each test.
 */
package com.elvibex.fbstalkers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
  * The app as Robolectric runs it (picked up by name). Before the app starts it grants the
  * manifest's permissions, puts the device in touch mode and gives https a connection that leaves chunked streaming off for a GET:
  * the Facebook SDK sets that mode on every request, which Android's connection ignores for a GET
  * and the JDK's refuses.
  */
public class TestFbStalkersApplication extends FbStalkersApplication {

    @Override
    public void onCreate() {
        // The permissions are granted before super.onCreate, so they are in place when the app's
        // startup code runs.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // As on a phone: lists keep no selection, so new rows do not scroll them.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The handler is installed before super.onCreate, so any https request made during startup
        // already goes through the wrapper.
        installHttpsHandler();
        super.onCreate();
    }

    /** Once per JVM, as java.net.URL allows. */
    private static synchronized void installHttpsHandler() {
        // A system property is shared by the whole JVM, so the check holds across application
        // instances. URL.setURLStreamHandlerFactory throws an Error if it is called a second time.
        if (System.getProperty("fbstalkers.https") != null) {
            return;
        }
        final URL jdkHttps;
        try {
            // A URL made before the factory keeps the JDK's handler, and hands it to URLs built on it.
            jdkHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            // The literal URL is well formed, so this is not expected; it is rethrown unchecked
            // because the method declares no exceptions.
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null makes URL fall back to its built-in handler, so http, file and
                // other protocols are left alone.
                if (!protocol.equals("https")) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Building the URL on jdkHttps with a spec of the same protocol reuses
                        // jdkHttps's JDK handler, so openConnection returns the JDK's connection
                        // instead of calling back into this factory.
                        return new GetWithoutChunks((HttpsURLConnection) new URL(jdkHttps, url.toString()).openConnection());
                    }
                };
            }
        });
        // The flag is set only after the factory call has succeeded.
        System.setProperty("fbstalkers.https", "installed");
    }

    /** Hands everything to the JDK's connection, and the chunk length only when a body is written. */
    private static class GetWithoutChunks extends HttpsURLConnection {

        /**
         * The JDK connection that does all the real work; every forwarded call reads or changes
         * its state.
         */
        private final HttpsURLConnection mConnection;
        /**
         * -1 means chunked streaming was never requested, so nothing is passed on.
         */
        private int mChunkLength = -1;

        GetWithoutChunks(HttpsURLConnection connection) {
            // The superclass constructor needs a URL, so the wrapper takes the wrapped
            // connection's URL.
            super(connection.getURL());
            mConnection = connection;
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            // Only stores the length. For example, a GET that calls setChunkedStreamingMode(4096)
            // just keeps 4096, and since a GET opens no output stream, the JDK connection never
            // sees the mode.
            mChunkLength = chunkLength;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // The mode is applied just before the JDK connection's getOutputStream, because that
            // call connects, and chunked mode must be set before connecting.
            if (mChunkLength != -1) {
                mConnection.setChunkedStreamingMode(mChunkLength);
            }
            return mConnection.getOutputStream();
        }

        /**
         * Each method below forwards unchanged to the JDK connection, so requests, headers and
         * responses are all handled there.
         */
        @Override public void connect() throws IOException { mConnection.connect(); }
        @Override public void disconnect() { mConnection.disconnect(); }
        @Override public boolean usingProxy() { return mConnection.usingProxy(); }
        @Override public String getCipherSuite() { return mConnection.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return mConnection.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return mConnection.getServerCertificates(); }
        @Override public URL getURL() { return mConnection.getURL(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { mConnection.setRequestMethod(method); }
        @Override public String getRequestMethod() { return mConnection.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { mConnection.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { mConnection.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return mConnection.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return mConnection.getRequestProperties(); }
        @Override public void setDoOutput(boolean doOutput) { mConnection.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return mConnection.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { mConnection.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { mConnection.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { mConnection.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { mConnection.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { mConnection.setInstanceFollowRedirects(follow); }
        @Override public void setFixedLengthStreamingMode(int length) { mConnection.setFixedLengthStreamingMode(length); }
        @Override public int getResponseCode() throws IOException { return mConnection.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return mConnection.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return mConnection.getInputStream(); }
        @Override public InputStream getErrorStream() { return mConnection.getErrorStream(); }
        @Override public String getHeaderField(String name) { return mConnection.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return mConnection.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return mConnection.getHeaderFieldKey(n); }
        @Override public int getHeaderFieldInt(String name, int fallback) { return mConnection.getHeaderFieldInt(name, fallback); }
        @Override public Map<String, List<String>> getHeaderFields() { return mConnection.getHeaderFields(); }
        @Override public String getContentType() { return mConnection.getContentType(); }
        @Override public int getContentLength() { return mConnection.getContentLength(); }
    }
}
