package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.auth.AppPreferences;
import app.utils.ColorUtils;
import app.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The category icons that search suggestions show, drawn in the category colour and kept as files
 * in the cache, and the periodic clean of that cache.
 */
public final class TelemetryHelper {
    public static final TelemetryHelper INSTANCE = new TelemetryHelper();

    private TelemetryHelper() {
    }

    private static File getIconsDir(Context context) {
        return new File(context.getCacheDir(), "icons");
    }

    private static Bitmap drawIcon(Context context, Uri imageUri, int imageColor) {
        Object source = ImageUtils.resolveResourceId(imageUri, context);
        if (!(source instanceof Integer)) {
            return ImageUtils.loadBitmap(context, imageUri);
        }
        Drawable drawable = ContextCompat.getDrawable(context, (Integer) source).mutate();
        drawable.setColorFilter(ColorUtils.colorOrSecondary(imageColor, context), PorterDuff.Mode.SRC_IN);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @return a file URI of the category icon in its colour, or null if the image can't be read
     */
    public String getIconUri(Context context, String imageUri, int imageColor) {
        File file = new File(getIconsDir(context), Integer.toHexString(String.valueOf(imageUri).hashCode()) + "_" + Integer.toHexString(imageColor) + ".png");
        if (!file.exists()) {
            Bitmap bitmap = drawIcon(context, imageUri == null ? null : Uri.parse(imageUri), imageColor);
            if (bitmap == null) {
                return null;
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            }
            AppPreferences prefs = AppPreferences.getInstance();
            if (prefs.getIconsCacheLastCleanTime() == 0) {
                prefs.setIconsCacheLastCleanTime(System.currentTimeMillis());
            }
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Deletes the cached icons; they are drawn again when next shown.
     */
    public void run(Context context) {
        File[] files = getIconsDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
