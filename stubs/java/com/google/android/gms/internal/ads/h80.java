// Stand-in for the Google Mobile Ads SDK's internal exception reporter (minified h80): it logs.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class h80 {
    private static final h80 instance = new h80();

    public static h80 c(Context context) {
        return instance;
    }

    public void a(Throwable error, String where) {
        Log.w("Ads", where, error);
    }
}
