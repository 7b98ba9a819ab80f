/*
 * One-method hook that accepts a Task to be run.
 */
package asynctask;

interface Submittable {
    void submit(Task task);
}
