/*
 * Singleton that resolves paths under the app's external files directory, including a csv
 * subfolder that ensureCsvDirectory creates on demand, and reports whether external storage is
 * mounted.
 */
package app.auth;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

final class StorageDirectories {

    private static final StorageDirectories instance = new StorageDirectories();

    private StorageDirectories() {}

    private void ensureDirectory(File dir) throws IOException {
        // An existing directory passes without calling mkdirs; otherwise a failed creation
        // surfaces as an IOException instead of a false return.
        if (!dir.exists() && !dir.mkdirs())
            throw new IOException("Could not create directory: " + dir);
    }

    private File externalFilesDir(Context ctx) {
        // Passing null asks for the root of the app-specific external files area rather than a
        // typed subfolder.
        return ctx.getExternalFilesDir(null);
    }

    public static StorageDirectories getInstance() {
        return instance;
    }

    File fileIn(Context ctx, String fileName) {
        File base = externalFilesDir(ctx);
        return new File(base, fileName);
    }

    File csvDirectory(Context ctx) {
        File base = externalFilesDir(ctx);
        return new File(base, "csv");
    }

    File ensureCsvDirectory(Context ctx) throws IOException {
        File dir = csvDirectory(ctx);
        ensureDirectory(dir);
        return dir;
    }

    boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
