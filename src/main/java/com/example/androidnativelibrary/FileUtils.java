package com.example.androidnativelibrary;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /**
     * The path of a file that holds the Uri's bytes: a file: Uri's own path, or for any other Uri a
     * copy made through the ContentResolver in the app's cache dir. Any failure throws.
     */
    public static String getPath(Context context, Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The temp name is unique, so repeated picks never overwrite an earlier copy. The caller
        // owns the returned file; this method deletes it only on failure.
        File copy = File.createTempFile("picked_", null, context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream becomes an exception, so the copy never runs without a source and the
            // catch below removes the empty temp file.
            if (in == null) {
                throw new FileNotFoundException("No content for " + uri);
            }
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Removes the partial copy before rethrowing, so a failed pick leaves no file in the
            // cache dir.
            copy.delete();
            throw e;
        }
        return copy.getAbsolutePath();
    }
}
