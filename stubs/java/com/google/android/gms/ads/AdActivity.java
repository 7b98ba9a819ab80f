// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdActivity, the full-screen
// activity that shows an interstitial: a solid screen with the word "Ad" that closes on Back or a tap.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public final class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView screen = new TextView(this);
        screen.setText("Ad");
        screen.setTextSize(32);
        screen.setGravity(Gravity.CENTER);
        screen.setTextColor(Color.DKGRAY);
        screen.setBackgroundColor(Color.LTGRAY);
        screen.setOnClickListener(v -> finish());
        setContentView(screen);
    }
}
