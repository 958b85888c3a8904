package base;

import android.app.Application;
import android.content.Context;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.VaultManager;
import app.crypto.CryptoRegistry;
import lock.ActivityMonitor;

public class BaseApplication extends Application
{
   /**************************************************************
    * onCreate
    **************************************************************/
   @Override
   public void onCreate()
   {
      super.onCreate();

      Context context = getApplicationContext();

      AppPreferences.getInstance().init(context);
      AppPreferences.getInstance().recordInstallTime();
      CryptoRegistry.getInstance().setVersion((short) 2);
      VaultManager.getInstance().initialize(context);

      ActivityMonitor.register(this);
      ActivityTracker.getInstance().setListener(() -> ActivityTracker.getInstance().setPendingReviewCheck(false));
      ActivityTracker.getInstance().setForegroundActivity(null);
   }
}
