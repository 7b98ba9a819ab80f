package asynctask;

import java.util.concurrent.Executor;

/**
 * Class TaskRunner submit task to executor
 * When its task is running in the background.
 * It provides ability to specify what
 * will happen if task successful or failure.
 */

final class TaskRunner
        implements Submittable, Completable,
        Successable, Failable
{
    /**
     * The executor object. This executor
     * controls the task runner's tasks.
     */
    private final Executor executor;

    /**
     * The listener object, exposed through getListener.
     */
    private final ResultListener listener;

    /**
     * The callback object. This callback specify
     * what to do after task would finish.
     */
    private final Callback callback;

    public TaskRunner(
            Executor executor,
            ResultListener listener,
            Callback callback)
    {
        this.executor = executor;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Static accessors return the references exactly as given to the constructor; nothing here
     * checks them for null.
     */
    static ResultListener getListener(TaskRunner task){
        return task.listener;
    }
    static Callback getCallback(TaskRunner task){
        return task.callback;
    }


    @Override
    public final void submit(Task task){
        // Each submit wraps the task together with this runner, and the executor decides which
        // thread runs it.
        executor.execute(new TaskRunnable(this, task));
    }

    @Override
    public final void complete()
    {
        // callback must not be null; the constructor stores it unchecked, so the first dereference
        // is here or in succeed and fail.
        callback.onComplete();
    }

    @Override
    public final void succeed(Object result){

        callback.onSuccess(result);
    }

    @Override
    public final void fail(Exception ex){

        callback.onFailure(ex);
    }
}
