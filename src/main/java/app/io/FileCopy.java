package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files.
 */
public final class FileCopy {
    private FileCopy() {
    }

    public static void copy(File src, File dest, boolean append) throws IOException {
        final InputStream in = new FileInputStream(src);
        try {
            final OutputStream out = new FileOutputStream(dest, append);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies to a file beside dest first, then renames it over dest. */
    public static void copyReplacing(File src, File dest) throws IOException {
        final File temp = new File(dest.getPath() + ".tmp");
        copy(src, temp, false);
        if (!temp.renameTo(dest)) {
            temp.delete();
            throw new IOException("Could not replace " + dest);
        }
    }
}
