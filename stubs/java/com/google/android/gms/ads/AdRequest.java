// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest (carries nothing).
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
