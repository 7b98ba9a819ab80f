/*
 * Both callbacks do nothing unless a subclass overrides them.
 */
package ads;

public abstract class ResultCallback {

    public void onSuccess(Object result) {
    }

    public void onFailure(AdRequestError error) {
    }
}
