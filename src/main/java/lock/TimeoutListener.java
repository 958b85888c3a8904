/*
 * A single-method listener that is told when a timeout has passed.
 */
package lock;

public interface TimeoutListener {
    void onTimeout();
}
