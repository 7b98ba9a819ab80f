/*
 * Every callback has an empty body, so a subclass overrides only the ad events it needs.
 */
package ads;

public abstract class AdListener {
    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(AdRequestError adRequestError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdSwipeGesture() {
    }
}
