/*
 * Answers whether updates are asset-only, reading from a map cache whose default entry is filled
 * in on each read while the loaded flag is still false.
 */
package app.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AssetUpdateSettings {
  private final Map<String, Object> cache;
  private final AtomicBoolean loaded;
  
  private final synchronized void loadDefaults() {
    this.cache.put("assetOnlyUpdates", false);
  }
  
  /**
   * Shares one lock with loadDefaults, so the check and the put happen together; any stored value
   * that is not a Boolean reads as false.
   */
  public final synchronized boolean isAssetOnlyUpdates(String context) {
    if (!this.loaded.get())
      loadDefaults(); 
    Object value = this.cache.get("assetOnlyUpdates");
    return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : false;
  }
  
  public AssetUpdateSettings() {
    this.cache = new HashMap<>();
    this.loaded = new AtomicBoolean(false);
  }
}
