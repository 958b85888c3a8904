/*
 * Holds the single SettingsFactory, built once when this class is first initialized.
 */
package app.settings;

final class SettingsHolder {
  private static final SettingsFactory INSTANCE = new SettingsFactory();
  
  static final SettingsFactory getInstance() {
    return INSTANCE;
  }
}
