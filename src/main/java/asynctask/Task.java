package asynctask;

/** Background work submitted to a TaskRunner. */
interface Task {
    Object call() throws Exception;
}
