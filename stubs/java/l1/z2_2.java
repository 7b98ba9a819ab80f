// Stand-in for the Google Mobile Ads SDK's internal error record (minified l1.z2_2) that
// ads.AdError.toResponseError builds.
package l1;

import android.os.IBinder;

public final class z2_2 {
    public final int code;
    public final String message;
    public final String domain;
    public final z2_2 cause;
    public final IBinder responseInfo;

    public z2_2(int code, String message, String domain, z2_2 cause, IBinder responseInfo) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
        this.responseInfo = responseInfo;
    }
}
