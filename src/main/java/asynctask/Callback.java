package asynctask;

/** What TaskRunner reports once its task has finished. */
interface Callback {
    void onComplete();

    void onSuccess(Object result);

    void onFailure(Exception ex);
}
