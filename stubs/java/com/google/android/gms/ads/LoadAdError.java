// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.LoadAdError; it is the
// project's ads.AdRequestError under the SDK's public name. The stand-in ads never fail.
package com.google.android.gms.ads;

import ads.AdRequestError;

public class LoadAdError extends AdRequestError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
