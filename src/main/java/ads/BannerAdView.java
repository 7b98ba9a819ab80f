/*
 * Banner view over BaseAdView whose size comes from a.h(); the null check on context runs only
 * after super(context, 0), as Java requires.
 */
package ads;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

public final class BannerAdView extends BaseAdView {
    public BannerAdView(Context context) {
        super(context, 0);
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    public final AdSize getAdSize() {
        return this.a.h();
    }
}
