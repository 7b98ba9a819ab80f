// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdLoader: with no network, a
// native ad load hands over a placeholder ad with short plain texts, posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener listener;

    AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(new PlaceholderAd()));
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }

    /** Texts only; no icon, media, price, store or rating. */
    private static final class PlaceholderAd extends NativeAd {
        public String getHeadline() { return "Ad"; }
        public String getBody() { return "A placeholder ad."; }
        public String getCallToAction() { return "Open"; }
        public String getAdvertiser() { return "Advertiser"; }
        public String getPrice() { return null; }
        public String getStore() { return null; }
        public Double getStarRating() { return null; }
        public NativeAd.Image getIcon() { return null; }
        public MediaContent getMediaContent() { return null; }
    }
}
