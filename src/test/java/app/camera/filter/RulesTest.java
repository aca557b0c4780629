/*
 * Tests three rules with Robolectric: CameraSizeUtils.getOptimalSize on plain size lists, the
 * camera screen's preview setup on a device whose camera advertises a 16:9 recording size, and
 * MainActivity finishing when camera permission is refused. WideCamera is a shadow used only by
 * the second test, through @Config. Every test sets up the device through Device first.
 */
package app.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.bs.videoeffects.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collections;

import app.util.CameraSizeUtils;

/** Rules the jobs rest on: size choice, the 16:9 preview rule, and the permission gate. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** A camera that records 1920x1080 and focuses continuously. */
    @Implements(Camera.class)
    public static class WideCamera extends ShadowCamera {
        /**
         * The lists are filled only while the video list is missing, so repeated reads do not set
         * them again.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            if (params.get("video-size-values") == null) {
                // 1920x1080 is both a preview and a video size, while 1280x720 is a preview size
                // only.
                params.set("preview-size-values", "1920x1080,1280x720,640x480");
                params.set("video-size-values", "1920x1080,640x480");
                params.set("focus-mode-values", "auto,continuous-picture");
            }
            return params;
        }
    }

    @Test
    public void optimalSizeIsLargestRecordablePreviewSize() {
        Device.cameras(false, false);
        // A Camera instance is needed because Size is an inner class; Sizes compare by width and
        // height.
        Camera camera = Camera.open(0);
        Camera.Size small = camera.new Size(320, 240), large = camera.new Size(640, 480), wide = camera.new Size(1280, 720);
        // Of the previews, only 320x240 and 640x480 can be recorded, so the larger of those,
        // 640x480, wins over 1280x720.
        assertEquals(large, CameraSizeUtils.getOptimalSize(Arrays.asList(small, large, wide), Arrays.asList(small, large)));
        // With no video list, the largest preview is chosen whatever the order of the list:
        // 1280x720, though it is in the middle.
        assertEquals(wide, CameraSizeUtils.getOptimalSize(Arrays.asList(small, wide, large), null));
        // No preview size can be recorded, so the result is null.
        assertNull(CameraSizeUtils.getOptimalSize(Arrays.asList(small, large), Collections.singletonList(wide)));
    }

    @Test
    @Config(shadows = WideCamera.class)
    public void sixteenByNineSizeIsForcedTo720pWithContinuousFocusAndSurfaceFitted() {
        Device.cameras(false, false);
        Device.tourSeen();
        CameraFilterFragment screen = (CameraFilterFragment) Device.shown(Device.start().get());
        Camera.Parameters params = screen.camera.getParameters();
        // 1920x1080 is advertised and recordable, yet the preview is set to 1280x720, and no
        // custom size is marked.
        assertEquals(1280, params.getPreviewSize().width);
        assertEquals(720, params.getPreviewSize().height);
        assertFalse(screen.customPreviewSize);
        // Continuous focus is chosen because the camera advertises it.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // The screen is wider than 16:9, so the surface keeps the height and takes 9/16 of it.
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // For example, a 470 px tall screen gives a surface 470 * 720 / 1280 = 264 px wide, after
        // integer truncation.
        assertEquals(height * 720 / 1280, screen.surfaceView.getLayoutParams().width);
    }

    @Test
    public void deniedPermissionsFinishWithoutOpeningCamera() {
        Device.cameras(false, false);
        // cameras() granted CAMERA, so it is denied again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission, no camera screen is added.
        assertNull(Device.shown(activity));
        // Delivering a denial for request code 1 makes the activity finish.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
