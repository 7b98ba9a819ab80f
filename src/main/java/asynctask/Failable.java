/*
 * One-method hook that receives the exception a failed piece of work threw.
 */
package asynctask;

interface Failable {
    void fail(Exception ex);
}
