// Stand-in for the Google Mobile Ads SDK's LoadAdError as the project's ads package names it (the
// error given to ads.AdListener.onAdFailedToLoad).
package ads;

public class AdRequestError extends AdError {
    public AdRequestError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
