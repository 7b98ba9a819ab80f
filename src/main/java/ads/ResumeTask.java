/*
 * Runnable that calls a.o() on the given view; an IllegalStateException is not rethrown but passed
 * to h80.c(context).a, tagged "BaseAdView.resume".
 */
package ads;

import com.google.android.gms.internal.ads.h80;

public final class ResumeTask implements Runnable {
    public final BaseAdView adView;

    public ResumeTask(BaseAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        BaseAdView baseAdView = this.adView;
        try {
            baseAdView.a.o();
        } catch (IllegalStateException e) {
            h80.c(baseAdView.getContext()).a(e, "BaseAdView.resume");
        }
    }
}
