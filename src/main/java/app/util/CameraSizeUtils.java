/*
 * Picks a preview size by area among those the recorder also supports.
 */
package app.util;

import android.hardware.Camera;

import java.util.List;

public class CameraSizeUtils {

    /**
     * The largest preview size that the camera can also record. Without video sizes (null) the
     * preview sizes alone count; null when no size fits.
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> previewSizes, List<Camera.Size> videoSizes) {
        Camera.Size best = null;
        if (previewSizes == null)
            return null;
        for (Camera.Size size : previewSizes) {
            // contains relies on Camera.Size equality, which compares width and height.
            if (videoSizes != null && !videoSizes.contains(size))
                continue;
            // The comparison is strictly greater, so among sizes of equal area the first one
            // listed wins.
            if (best == null || size.width * size.height > best.width * best.height)
                best = size;
        }
        return best;
    }
}
