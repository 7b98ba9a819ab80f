package ads;

import android.content.Context;

import e2.n_2;

/**
 * Banner subclass of BaseAdView that adds only getAdSize and passes 0 to the base constructor.
 */
public final class BannerAdView extends BaseAdView {
    public BannerAdView(Context context) {
        super(context, 0);
        n_2.i(context, "Context cannot be null");
    }

    public final AdSize getAdSize() {
        return this.a.h();
    }
}
