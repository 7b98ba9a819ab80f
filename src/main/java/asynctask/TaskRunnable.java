package asynctask;

/** Runs a task on the runner's executor and reports its outcome to the runner. */
final class TaskRunnable implements Runnable {
    private final TaskRunner runner;
    private final Task task;

    TaskRunnable(TaskRunner runner, Task task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            runner.succeed(task.call());
        } catch (Exception ex) {
            runner.fail(ex);
        }
        runner.complete();
    }
}
