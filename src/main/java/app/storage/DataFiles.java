package app.storage;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files in the app's private storage.
 */
public class DataFiles {

    public File getFile(String name, Context context) {
        return context.getFileStreamPath(name);
    }

    public boolean exists(String name, Context context) {
        return getFile(name, context).exists();
    }

    public boolean hasLength(String name, long length, Context context) {
        return getFile(name, context).length() == length;
    }

    public boolean delete(String name, Context context) {
        return context.deleteFile(name);
    }

    public byte[] read(String name, Context context) throws IOException {
        final File file = getFile(name, context);
        final byte[] bytes = new byte[(int) file.length()];
        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
