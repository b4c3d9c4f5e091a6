package ru.melrano.securepayments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ru.zenlaro.android.restapi.Config;

/**
 * Helpers of the purchase WebView for the secure payment pages: building form requests, reading
 * answers, and adding the page scripts.
 */
public final class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";
    private static final String TLS_V12 = "TLSv1.2";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String DEFAULT_MIME_TYPE = "text/html";
    private static final String JS_INTERFACE = "PurchaseInterface";

    /**
     * Files the WebView loads itself (scripts, styles, images, fonts) on any host.
     */
    private static final Set<String> STATIC_EXTENSIONS = new LinkedHashSet<>(Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "svg", "ico", "webp",
            "woff", "woff2", "ttf", "eot", "otf"));

    private NetworkUtils() {
    }

    //region Requests

    /**
     * Writes the values as an url-encoded form body. The request method must already be set.
     */
    public static void setRequestParams(HttpURLConnection connection, ContentValues values) throws ProtocolException {
        if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", FORM_CONTENT_TYPE);
        }
        setRequestParams(connection, getQuery(values));
    }

    /**
     * Writes an already encoded body. The request method must already be set.
     *
     * @throws ProtocolException also when the body cannot be written (the cause tells why)
     */
    public static void setRequestParams(HttpURLConnection connection, String body) throws ProtocolException {
        byte[] bytes = toUtf8(body == null ? "" : body);

        connection.setDoOutput(true);

        try {
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (IOException e) {
            ProtocolException exception = new ProtocolException("Cannot write request body: " + e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * "key1=value1&amp;key2=value2", keys and values url-encoded; a null value gives "key=".
     */
    public static String getQuery(ContentValues values) {
        StringBuilder query = new StringBuilder();

        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            Object value = entry.getValue();
            query.append(urlEncode(entry.getKey()))
                    .append('=')
                    .append(value == null ? "" : urlEncode(String.valueOf(value)));
        }

        return query.toString();
    }

    /**
     * Makes sure TLS 1.2 is enabled on HTTPS connections (older Android versions support it but
     * leave it off). Other connections are left as they are.
     */
    public static void enableTLSv12(HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }

        try {
            SSLContext sslContext = SSLContext.getInstance(TLS_V12);
            sslContext.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(
                    new Tls12SocketFactory(sslContext.getSocketFactory()));
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "TLSv1.2 not available: " + e.getMessage());
        }
    }

    /**
     * Headers sent with every page the purchase WebView loads.
     */
    public static Map<String, String> getRequestHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", "ru-RU,ru");
        return headers;
    }

    /**
     * False for pages the app has to load itself (the payment pages and the bank's ACS pages, on
     * any outside host); true for the app's own server, for static files and for non-http URLs.
     */
    public static boolean urlShouldBeHandledByWebView(String url) {
        if (url == null) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return true;
        }

        if (isOwnServer(uri)) {
            return true;
        }

        String extension = getExtension(uri);
        return extension != null && STATIC_EXTENSIONS.contains(extension);
    }

    //endregion

    //region Responses

    /**
     * The body stream, or the error stream for an error status (an empty stream when there is
     * none).
     */
    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            InputStream errorStream = connection.getErrorStream();
            return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
        }
        return connection.getInputStream();
    }

    /**
     * Reads the stream to its end and closes it; null gives an empty array.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * True for a text/html content type, or for a body that starts like an HTML page.
     */
    public static boolean isHTML(String contentType, String body) {
        if (contentType != null && contentType.toLowerCase(Locale.US).contains("text/html")) {
            return true;
        }
        if (body != null) {
            String start = body.trim().toLowerCase(Locale.US);
            return start.startsWith("<!doctype html") || start.startsWith("<html");
        }
        return false;
    }

    /**
     * The MIME type of the URL's file extension; "text/html" when unknown.
     */
    public static String getMimeType(String url) {
        String extension = url == null ? null : getExtension(Uri.parse(url));
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = getKnownMimeType(extension);
            }
        }
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    //endregion

    //region Page scripts

    /**
     * Adds the asset's script inline at the end of the page's head.
     */
    public static void appendScriptToHead(Context context, Document document, String assetPath) throws IOException {
        String script = new String(toByteArray(context.getAssets().open(assetPath)), UTF_8);
        Element element = document.head().appendElement("script");
        element.attr("type", "text/javascript");
        element.appendChild(new DataNode(script));
    }

    /**
     * Makes every form report its submission to the app before it is sent:
     * PurchaseInterface.onSubmitForm(form.action, serialize(form)), where serialize comes from
     * scripts/serialize-0.2.min.js. A form without an action posts to its page, so it gets the
     * page path as action.
     */
    public static void registerSubmitForAllForms(String path, Document document) {
        for (Element form : document.select("form")) {
            if (form.attr("action").trim().isEmpty() && path != null) {
                form.attr("action", path);
            }

            String previous = form.attr("onsubmit").trim();
            String report = "if (window." + JS_INTERFACE + ") { " + JS_INTERFACE
                    + ".onSubmitForm(this.action, typeof serialize === 'function' ? serialize(this) : ''); }";
            form.attr("onsubmit", previous.isEmpty() ? report : report + " " + previous);
        }
    }

    /**
     * Runs the asset's script in the page now shown by the WebView. A missing asset is only
     * logged.
     */
    public static void injectScriptFile(Context context, WebView webView, String assetPath) {
        try {
            byte[] script = toByteArray(context.getAssets().open(assetPath));
            String encoded = Base64.encodeToString(script, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {"
                    + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var script = document.createElement('script');"
                    + "script.type = 'text/javascript';"
                    + "script.innerHTML = window.atob('" + encoded + "');"
                    + "parent.appendChild(script);"
                    + "})()");
        } catch (IOException e) {
            Log.w(TAG, "Cannot inject " + assetPath + ": " + e.getMessage());
        }
    }

    //endregion

    /**
     * An e-mail to the given addresses, for a mailto: link of the page.
     */
    public static Intent newEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    private static boolean isOwnServer(Uri uri) {
        Uri server = Uri.parse(Config.getWidgetURL());
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(server.getHost()) && getPort(uri) == getPort(server);
    }

    private static int getPort(Uri uri) {
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return port;
    }

    private static String getExtension(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) {
            return null;
        }
        int dot = segment.lastIndexOf('.');
        return dot >= 0 && dot < segment.length() - 1
                ? segment.substring(dot + 1).toLowerCase(Locale.US)
                : null;
    }

    private static String getKnownMimeType(String extension) {
        switch (extension) {
            case "html":
            case "htm":
            case "do":
                return "text/html";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            default:
                return null;
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    private static byte[] toUtf8(String value) {
        try {
            return value.getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    /**
     * Socket factory that adds TLSv1.2 to the enabled protocols of each socket it creates.
     */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory mDelegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            mDelegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTls12(mDelegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls12(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls12(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(mDelegate.createSocket(address, port, localAddress, localPort));
        }

        private static Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                if (Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12) && enabled.add(TLS_V12)) {
                    sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
                }
            }
            return socket;
        }
    }
}
