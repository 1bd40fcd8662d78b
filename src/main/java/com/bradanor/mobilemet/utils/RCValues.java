package com.bradanor.mobilemet.utils;

import android.content.Context;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote values that the app reads at start-up. The defaults come from the app's resources
 * (R.array.rcDefaults, "key=value" items). No remote-config service is set up for this app, so a
 * fetch completes at once with the values already held.
 */
public class RCValues {

    public interface RCLoadingCompletionHandler {
        void onComplete();
    }

    private static RCValues instance;

    private final Map<String, String> values = new HashMap<>();

    /**
     * Created on first use; synchronized, so threads calling at once share one instance.
     */
    public static synchronized RCValues getInstance() {
        if (instance == null) {
            instance = new RCValues();
        }
        return instance;
    }

    /**
     * Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". Items without '=', or
     * with it first, are skipped. A later item with the same key wins.
     */
    public void loadDefaults() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        for (String item : context.getResources().getStringArray(com.bradanor.mobilemet.R.array.rcDefaults)) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                values.put(item.substring(0, eq), item.substring(eq + 1));
            }
        }
    }

    /**
     * Completes at once, on the caller's thread; a null handler is allowed.
     */
    public void fetchCloudValues(RCLoadingCompletionHandler handler) {
        if (handler != null) {
            handler.onComplete();
        }
    }

    public String getString(String key) {
        // null for a key that loadDefaults did not load.
        return values.get(key);
    }
}
