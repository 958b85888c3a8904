/*
 * Loading the class builds a Logger; creating an instance reads the context's package name.
 */
package splitinstall;

import android.content.Context;

import util.Logger;

public final class SplitInstallInfoProvider {
  static {
    new Logger("SplitInstallInfoProvider");
  }

  SplitInstallInfoProvider(Context context) {
    context.getPackageName();
  }

}
