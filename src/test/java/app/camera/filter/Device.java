/*
 * Prepares a Robolectric device and drives the app for the screen tests. cameras() and tourSeen()
 * set shadow cameras, features, permissions and preferences, and start() then builds MainActivity.
 * setup() takes the activity through create and resume in one call, so anything the app reads then
 * must be set before start(). The other helpers act on whichever fragment shown() finds in the
 * container and then advance the main looper. later() moves the looper's clock, while idle() and
 * waitFor() mix looper runs with real 20 ms sleeps so background threads can post their results.
 */
package app.camera.filter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.videoeffects.ui.activity.MainActivity;
import com.videoStar.videoEditor.video.star.pro.editor.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The host's part for tests and the launcher: cameras, flash, permissions, the started app. */
public class Device {

    /** Gives the device a back camera (with a flash if asked) and, if asked, a front one. */
    public static void cameras(boolean flash, boolean front) {
        // Clearing first makes a second call replace the camera list rather than add to it; ids 0
        // and 1 are the indices Camera.open takes.
        ShadowCamera.clearCameraInfo();
        // A back sensor at 90 degrees and a front one at 270 match the usual mounting on a
        // portrait phone.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        if (front)
            ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        Application app = RuntimeEnvironment.getApplication();
        // The flash feature flag follows the argument, so tests can run with a device that has no
        // flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // All three permissions are granted on every call; a test that wants a refusal denies one
        // after this call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The first-run tours, the camera screen's (id 0) and the effects screen's (id 1), were seen. */
    public static void tourSeen() {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, unlike apply(), so both flags are
        // stored before the activity starts and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("showcase_internal", 0).edit()
                .putBoolean("hasShot0", true).putBoolean("hasShot1", true).commit();
    }

    public static ActivityController<MainActivity> start() {
        // setup() runs create, start, resume and visible, and idle() then runs the work that
        // posted and lets worker threads finish, so the first fragment is in place.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static Fragment shown(MainActivity activity) {
        // Gives null when no fragment has been added to the container, as when permissions are
        // refused.
        return activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
    }

    public static void tap(Fragment screen, int id) {
        // performClick runs the listener at once, and idle() then runs what it posted. A missing
        // id throws a NullPointerException here rather than failing an assertion.
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /** A finger on the screen through the activity's window, below the top row of buttons. */
    public static void touch(Activity activity, int action, float x) {
        // Down time 0, event time now, y fixed at 100 px, no meta state; the same helper serves
        // down, move and up, with only x changing.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    /** Records a video of two seconds with the capture button, past the 1.5 s gate both ways. */
    public static void record(Fragment screen) {
        // The first wait takes the clock past the gate counted from the last capture tap; the
        // second makes the clip last 2 s before the stop tap.
        later(2000);
        tap(screen, R.id.imgCamera);
        later(2000);
        tap(screen, R.id.imgCamera);
    }

    /** Taps item N of an effect list. */
    public static void pick(RecyclerView list, int position) {
        // Measuring at exactly 2000 x 200 and laying out makes the RecyclerView bind its visible
        // rows. Without a layout pass, findViewHolderForAdapterPosition gives null, and so does a
        // position that falls outside the 2000 px width.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Lets that much time pass on the main looper. */
    public static void later(long millis) {
        // In paused looper mode this advances the looper's fake clock and runs every message due
        // within that span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until it is idle, letting other threads (Glide, workers) finish. */
    public static void idle() {
        // Five rounds of idle plus a 20 ms sleep give threads about 100 ms of real time. The last
        // idle runs what they posted during the final sleep. Work that takes longer is not waited
        // for.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the wall clock, which names the captures, to start a new second. */
    public static void newSecond() {
        // Whole seconds of wall-clock time; waitFor returns once the value changes, or after about
        // 4 s if it never does.
        long second = new Date().getTime() / 1000;
        waitFor(() -> new Date().getTime() / 1000 != second);
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so a true condition returns at once. After
        // 200 rounds of 20 ms, about 4 s, the loop just ends, and the caller's next assertion
        // reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it; the sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
