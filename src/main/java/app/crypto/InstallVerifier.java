package app.crypto;

import android.content.Context;

/**
 * Whether this install is genuine: the package manager names the Play store as its installer.
 */
public final class InstallVerifier {
  public static final InstallVerifier INSTANCE = new InstallVerifier();

  private static final String STORE_PACKAGE = "com.android.vending";

  private Context context;

  private InstallVerifier() {
  }

  public void verify(Context context) {
    this.context = context.getApplicationContext();
  }

  public boolean isVerified() {
    final String installer =
            context.getPackageManager().getInstallerPackageName(context.getPackageName());
    return STORE_PACKAGE.equals(installer);
  }
}
