/*
 * Builds a new AssetUpdateSettings on each create() call, while the factory itself is shared as
 * one instance through SettingsHolder.
 */
package app.settings;

import factory.InstanceFactory;

public final class SettingsFactory implements InstanceFactory {
  @Override
  public final Object create() {
    return new AssetUpdateSettings();
  }
  
  public static final SettingsFactory getInstance() {
    return SettingsHolder.getInstance();
  }
}
