// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MediaContent (type only).
package com.google.android.gms.ads;

public interface MediaContent {
}
