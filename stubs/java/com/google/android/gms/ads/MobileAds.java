// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds (no network).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** The placeholder ads need no setup. */
    public static void initialize(Context context) {
    }

    /** Test devices only matter to a real ad server, which the stand-in does not reach. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
