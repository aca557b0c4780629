/*
 * Builds the effect list rows from the same name arrays that EffectFactory uses, so row n and
 * render n belong together. Also registers new captures with the media scanner.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.videoStar.videoEditor.video.star.pro.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.model.EffectItem;

public class MediaUtils {

    public static List<EffectItem> getGlitchItems(Context context) {
        return items(context.getResources().getStringArray(R.array.glitch_effects));
    }

    public static List<EffectItem> getFilterItems(Context context) {
        return items(context.getResources().getStringArray(R.array.filter_effects));
    }

    private static List<EffectItem> items(String[] names) {
        List<EffectItem> items = new ArrayList<>();
        for (String name : names)
            items.add(new EffectItem(name, R.drawable.ic_effect));
        return items;
    }

    /** Hands new files to the media scanner so that other apps see them. */
    public static void scanFiles(Context context, String[] paths) {
        // Null mime types let the scanner infer them; no completion callback is given.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
