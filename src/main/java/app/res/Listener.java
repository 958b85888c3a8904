/*
 * Callback pair for a show event and a hide event.
 */
package app.res;

public interface Listener {
  void onShow();

  void onHide();
}
