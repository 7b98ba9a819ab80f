/*
 * One-method hook that receives the result of work that succeeded.
 */
package asynctask;

interface Successable {
    void succeed(Object result);
}
