// Stand-in for au Market's licence library, which can't be had here. Behind the real one sits a
// licence server, so this one always refuses: every licence request is answered with -4 (auth error).
package com.lanretix.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(
            int responseCode, String licenseResult, String timestamp, Map<String, Object> dic);
    }

    // 0: bound
    public int bind(Context context) {
        return 0;
    }

    public void unbind() {
    }

    // Keeps no cache
    public void clearCache(Context context) {
    }

    // The answer arrives asynchronously, on the main looper
    public void authorizeLicense(
        String packageName, final IALMLClientCallback callback, long cacheSec, String seed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizeLicenseResult(-4, null, null, new HashMap<String, Object>());
            }
        });
    }
}
