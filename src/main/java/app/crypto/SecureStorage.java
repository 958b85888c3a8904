package app.crypto;

import app.auth.AppPreferences;
import app.utils.DateUtils;

/**
 * The trial: the pro features are available for a number of days after the install.
 */
public final class SecureStorage {
  public static final SecureStorage INSTANCE = new SecureStorage();

  private static final int TRIAL_DAYS = 7;

  private SecureStorage() {
  }

  public boolean isAvailable() {
    return DateUtils.isNewerThanDays(AppPreferences.getInstance().getInstallTime(), TRIAL_DAYS);
  }
}
