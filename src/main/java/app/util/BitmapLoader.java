/*
 * Decodes image files at a reduced power-of-two scale so that memory stays bounded for a target
 * width.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapLoader {
    private final Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * Decodes the file, halving its size while it stays at least twice the width asked for; null
     * when the file can't be read as an image.
     */
    public Bitmap load(String path, int width) {
        if (path == null || !new File(path).canRead())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = 1;
        // Example: outWidth 4000 and width 1080. 4000/2=2000 >= 1080 gives 2; 4000/4=1000 < 1080
        // stops, so inSampleSize is 2. A width of 0 or less keeps 1.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
