/*
 * Singleton helper that checks the results of a permission request.
 */
package app.utils;

import android.content.pm.PackageManager;

public final class PermissionUtils {
  public static final PermissionUtils INSTANCE = new PermissionUtils();
  
  private PermissionUtils () {

  }
  
  /**
   * Empty results count as not granted, and any entry other than PERMISSION_GRANTED makes the
   * answer false.
   */
  public boolean allGranted(String[] permissions, int[] results){ // All given permissions are granted by user
    boolean result = results.length > 0;
    for (int i=0; i < results.length; i++) {
      if (results[i] != PackageManager.PERMISSION_GRANTED) {
        result = false;
      }
    }
    
    return result;
  }
}
