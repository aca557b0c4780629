package app.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.bs.videoeffects.ui.activity.MainActivity;
import com.videoStar.videoEditor.video.star.pro.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launches the app with a camera and a seen tour. Checks that the camera screen fills the
 * container with its preview running and that the activity is locked to portrait in its manifest.
 * A back key then opens the exit dialog, and only its OK finishes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsCameraScreenAndBackLeavesThroughExitDialog() throws Exception {
        Device.cameras(true, false);
        Device.tourSeen();
        MainActivity activity = Device.start().get();
        CameraFilterFragment camera = (CameraFilterFragment) Device.shown(activity);
        assertSame(activity.findViewById(R.id.myLayout), camera.getView().getParent());
        // The pipeline's camera source starts the preview when it is put into its view.
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);

        // Both down and up are sent because Activity calls onBackPressed on the tracked key up,
        // not on key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Back alone only shows the dialog; the activity keeps running until OK.
        assertFalse(activity.isFinishing());

        exit.findViewById(R.id.exitOk).performClick();
        Device.idle();
        assertTrue(activity.isFinishing());
    }
}
