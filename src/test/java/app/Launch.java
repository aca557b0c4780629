/*
 * Runs a full app start once as a smoke check. It reports which screen came up and whether its
 * camera preview is running. It also writes a picture of the window for a visual look. Nothing is
 * asserted, so the test fails only on an exception.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bs.videoeffects.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

import app.camera.filter.CameraFilterFragment;
import app.camera.filter.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: a device with a back camera and a flash, the
 * app run to resumed; prints the screen shown and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Device.cameras(true, false);
        MainActivity activity = Device.start().get();
        // Null when no screen is shown.
        Fragment screen = Device.shown(activity);
        System.out.println("Screen shown: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen instanceof CameraFilterFragment) {
            CameraFilterFragment camera = (CameraFilterFragment) screen;
            System.out.println("Camera preview running: " + (camera.camera != null && shadowOf(camera.camera).isPreviewing()));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, and NATIVE graphics mode makes drawing produce
        // real pixels. A view at size 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}
