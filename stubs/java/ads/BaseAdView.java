// Stand-in for the Google Mobile Ads SDK's BaseAdView, the base of the project's ads.BannerAdView
// (the SDK's AdView). No network: loadAd posts to the main looper a solid box of the asked size
// with the word "Ad" and reports onAdLoaded.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

public abstract class BaseAdView extends FrameLayout {
    /** Stands in for the SDK's internal ad-view client that BannerAdView and the tasks call. */
    public final class Client {
        AdSize adSize;
        AdListener listener;
        boolean destroyed;

        public AdSize h() {
            return adSize;
        }

        public void k() {
            destroyed = true;
            removeAllViews();
        }

        /** A placeholder has nothing to pause or resume. */
        public void n() {
        }

        public void o() {
        }
    }

    public final Client a = new Client();

    public BaseAdView(Context context, int adViewType) {
        super(context);
    }

    /** No ad server is reached, so the unit is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        a.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        a.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(this::showPlaceholder);
    }

    private void showPlaceholder() {
        if (a.destroyed) return;
        float density = getResources().getDisplayMetrics().density;
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(box, new LayoutParams(Math.round(a.adSize.getWidth() * density), Math.round(a.adSize.getHeight() * density)));
        if (a.listener != null) a.listener.onAdLoaded();
    }

    public void destroy() {
        new DestroyTask(this).run();
    }

    public void pause() {
        new PauseTask(this).run();
    }

    public void resume() {
        new ResumeTask(this).run();
    }
}
