/*
 * A pair of callbacks that reports a switch between the active and idle states.
 */
package lock;

public interface IdleCallback {
    void onActive();

    void onIdle();
}
