/*
 * Stand-in for the weather service's key store: access keys with their secrets (the forecast
 * keys of stubs/server/sdk/places.json, i.e. the app's privateAccessKey with the secret that
 * BaronWebConnector derives from the open secret, and shared keys it issues to apps that show
 * their open secret), purged keys, and the HMAC-SHA1 request signatures made with them.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkKeys {

    static final Map<String, String> secrets = new ConcurrentHashMap<>();
    static final Set<String> purged = ConcurrentHashMap.newKeySet();
    static JsonObject data;

    /** Reads the data file and forgets issued keys. */
    static synchronized JsonObject load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/sdk/places.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        secrets.clear();
        purged.clear();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("forecast_keys").entrySet()) {
            secrets.put(e.getKey(), e.getValue().getAsString());
        }
        return data;
    }

    /** Adds a key pair issued elsewhere (e.g. by the app's key store stand-in). */
    public static void add(String key, String secret) {
        secrets.put(key, secret);
    }

    /** Makes a key unusable: calls with it get error 800103. */
    public static void purge(String key) {
        purged.add(key);
    }

    static String[] issue() {
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(key, secret);
        return new String[]{key, secret};
    }

    static boolean appSecretOk(String appKey, String openSecret) {
        JsonElement secret = data.getAsJsonObject("apps").get(appKey);
        return secret != null && secret.getAsString().equals(openSecret);
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when ts is within five minutes and sig is the HMAC of the text with the key's secret. */
    static boolean signed(String key, String text, Map<String, String> query) {
        String secret = secrets.get(key);
        String ts = query.get("ts");
        String sig = query.get("sig");
        if (secret == null || ts == null || sig == null
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 300) {
            return false;
        }
        return hmac(secret, text.replace("{ts}", ts)).equals(sig.replace('+', '-').replace('/', '_'));
    }
}
