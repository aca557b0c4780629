/*
 * Resolves a uri to a filesystem path for the file and content schemes; other schemes give null.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {

    /** The file path of a file: or content: uri; null when it has none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if ("content".equals(uri.getScheme())) {
            // Reads the first row of the DATA column; try-with-resources closes the cursor even on
            // the early return.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            } catch (RuntimeException e) {
                // A failed query is logged and falls through to null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
