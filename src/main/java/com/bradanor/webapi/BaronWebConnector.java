package com.bradanor.webapi;

import com.sybemex.forecastsdk.utils.Util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's connection to the Baron web hosts: it holds the hosts, the app's keystore key and open
 * secret, the User-Agent and the auth store that gives the current access key pair. The keystore
 * host hands out new key pairs (requestNewAuth); requests are signed with HMAC-SHA256 of the
 * keystore open secret.
 */
public abstract class BaronWebConnector {

    /** Gives the access key pair that requests to the host are made with (null when none). */
    public interface AuthStore {
        Auth getAuth();
    }

    /** An access key and its secret. */
    public static class Auth {
        public final String key;
        public final String secret;

        public Auth(String key, String secret) {
            this.key = key;
            this.secret = secret;
        }
    }

    /**
     * Not final: setAuthStore may replace it, and getAuth gives null while none is set.
     */
    private AuthStore authStore;
    public final String host;
    public final String alertHost;
    public final String mobileHost;
    public final String keystoreHost;
    public final String ugcHost;
    private final String openSecret;
    public final String userAgent;
    private final String privateAccessKey;

    public BaronWebConnector(AuthStore authStore, String host, String alertHost, String mobileHost, String keystoreHost,
                             String ugcHost, String keystoreKey, String openSecret, String userAgent, String privateAccessKey) {
        this.authStore = authStore;
        this.host = host;
        this.alertHost = alertHost;
        this.mobileHost = mobileHost;
        this.keystoreHost = keystoreHost;
        this.ugcHost = ugcHost;
        this.openSecret = openSecret;
        this.userAgent = userAgent;
        this.privateAccessKey = privateAccessKey;
    }

    /**
     * The text form of the signature comes from the subclass's encoder.
     */
    protected abstract String base64(byte[] data);

    public void setAuthStore(AuthStore authStore) {
        this.authStore = authStore;
    }

    public Auth getAuth() {
        return authStore == null ? null : authStore.getAuth();
    }

    /** The secret of the private access key: that key signed with the keystore open secret. */
    public String getPrivateAccessKeySecret() {
        return sign(privateAccessKey);
    }

    /**
     * HMAC-SHA256 keyed with the UTF-8 bytes of the open secret; any failure, a null secret
     * included, becomes an unchecked IllegalStateException.
     */
    protected String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(openSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the keystore host for a new access key pair for the given app key and API host.
     * Blocking; throws IOException when the keystore can't be reached or refuses.
     */
    public Auth requestNewAuth(String appKey, String forHost) throws IOException {
        // Seconds, not milliseconds; the signature covers "app:host:ts", so all three must match
        // what the body sends.
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        // The signature is URL-encoded because base64 may hold +, / and =, which would break form
        // encoding.
        String body = "app=" + URLEncoder.encode(appKey, "UTF-8") + "&host=" + URLEncoder.encode(forHost, "UTF-8")
                + "&ts=" + ts + "&sig=" + URLEncoder.encode(sign(appKey + ":" + forHost + ":" + ts), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(Util.serverUrl("https://" + keystoreHost + "/keystore/v1/keys")).openConnection();
        try {
            // Method and headers go before getOutputStream; HttpURLConnection refuses request
            // properties once connected.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // This is where the request is actually sent and the status read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("keystore: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            return new Auth(json.getString("access_key"), json.getString("secret"));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            // Disconnects on every path, failures included.
            connection.disconnect();
        }
    }

    /**
     * Sends a photo (its bytes and MIME type) with its caption to the UGC host and returns the id
     * the host stored it under. Blocking; throws IOException when the host can't be reached or
     * refuses.
     */
    public String uploadContent(byte[] photo, String mimeType, String caption) throws IOException {
        // The caption travels in the query string, encoded; the body is the raw photo under its
        // own MIME type.
        HttpURLConnection connection = (HttpURLConnection) new URL(Util.serverUrl("https://" + ugcHost + "/ugc/v1/upload?caption="
                + URLEncoder.encode(caption, "UTF-8"))).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", mimeType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(photo);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("ugc: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            }
            // A reply without an id throws JSONException, which ends up as IOException below.
            return new JSONObject(data.toString("UTF-8")).getString("id");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
