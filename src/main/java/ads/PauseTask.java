/*
 * Runnable that calls a.n() on the given view; an IllegalStateException is not rethrown but passed
 * to h80.c(context).a, tagged "BaseAdView.pause".
 */
package ads;

import com.google.android.gms.internal.ads.h80;

public final class PauseTask implements Runnable {
    public final BaseAdView adView;

    public PauseTask(BaseAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        BaseAdView baseAdView = this.adView;
        try {
            baseAdView.a.n();
        } catch (IllegalStateException e) {
            h80.c(baseAdView.getContext()).a(e, "BaseAdView.pause");
        }
    }
}
