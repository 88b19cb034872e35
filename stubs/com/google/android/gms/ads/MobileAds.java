/* Stand-in for Google Mobile Ads, which no registry here serves: no network, no real ads. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    private static int failingLoads = 0;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void initialize(Context context) {
    }

    /** Only a test calls this: the next count loads fail with a LoadAdError. */
    public static void failNextLoads(int count) {
        failingLoads = count;
    }

    /** Answers a load on the main thread after the caller has returned: null for a fill, else the error. */
    public static void answer(final LoadCallback callback) {
        // No network: every load fills unless failNextLoads left a count, and then it fails with
        // code 3.
        final LoadAdError error = failingLoads > 0 ? new LoadAdError(3, "No fill.") : null;
        if (error != null) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAnswer(error);
            }
        });
    }

    public interface LoadCallback {
        void onAnswer(LoadAdError error);
    }
}
