package app.storage;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes files in the app's private storage. An IOException passes undeclared.
 */
public class DataFileWriter {

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    public void write(byte[] bytes, String name, Context context) {
        try {
            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw DataFileWriter.<RuntimeException>sneakyThrow(e);
        }
    }
}
