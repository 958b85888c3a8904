package helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.elbetra.ui.ChooseAlgorithmInfoActivity;
import org.elbetra.ui.HomeActivity;
import org.elbetra.ui.ThemedActivity;

public final class AppExitHelper {
    private static final AppExitHelper instance = new AppExitHelper();

    private AppExitHelper() {}

    public static AppExitHelper getInstance() {
        return instance;
    }

    public Class<? extends ThemedActivity> getSetupActivity() {
        return ChooseAlgorithmInfoActivity.class;
    }

    public void exit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    public void restartApp(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void closeApp(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.finish();
    }
}
