/*
 * Root folder for captures; screens append their own subfolders to it.
 */
package app.storage;

import android.os.Environment;

/**
 * Where the app keeps its captures: folders under the external storage directory.
 */
public class AppStorage {
    /**
     * Not final: tests point it at a temporary folder.
     */
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
