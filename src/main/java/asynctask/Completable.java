/*
 * One-method hook that signals a piece of work has completed.
 */
package asynctask;

interface Completable {
    void complete();
}
