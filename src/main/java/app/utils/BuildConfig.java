package app.utils;

import android.content.Context;
import android.os.Build;

public final class BuildConfig {
  private static final String[] KNOWN_MANUFACTURERS = {
    "Asus",
    "Google",
    "HTC",
    "Huawei",
    "LGE",
    "Motorola",
    "NEC",
    "Panasonic",
    "Philips",
    "Prestigio",
    "Sharp",
    "Sony",
    "Sony Ericsson",
    "TCT (Alcatel)",
    "Toshiba",
    "Vertu",
    "unknown"
  };
  
  public static final boolean isSamsung = ("Samsung".compareToIgnoreCase(Build.MANUFACTURER) == 0);
  public static final boolean isLollipopOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
  public static final boolean isMarshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
  public static final boolean isQOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
  public static final boolean isROrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
  
  public static final boolean isListedManufacturer;
  static {
    // From API 29 on, every manufacturer counts as listed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      isListedManufacturer = true;
    } else {
      boolean isKnown = false;
      int len = KNOWN_MANUFACTURERS.length;
      for (int i = 0; i < len && !isKnown; i++) {
        if (KNOWN_MANUFACTURERS[i].compareToIgnoreCase(Build.MANUFACTURER) == 0) {
          isKnown = true;
        }
      }
      isListedManufacturer = isKnown;
    }
  }
  
  public static final boolean biometricPrompt = isQOrLater;
  public static final boolean hideKeyboardOnBiometric = isROrLater;
  public static final boolean fingerprintSupported = isMarshmallowOrLater;
  public static final boolean fingerprintCancelCodes = isMarshmallowOrLater;
  public static final boolean fallbackSupported = isSamsung;
  public static final boolean useCryptoObject = isListedManufacturer;
  public static final boolean FILE_PROVIDER_ENABLED = isLollipopOrLater;

  public static boolean isCloudBuild(Context context) {
    return context.getPackageName().startsWith("org.elbetra.cloud");
  }
}
