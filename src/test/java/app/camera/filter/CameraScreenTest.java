/*
 * Drives the camera screen under Robolectric through its controls. It checks the camera, the
 * render pipeline, captures written under a temporary storage root and the overlays the screen
 * opens. Each test calls start first, which builds the activity and takes the camera screen from
 * it. Taps, list picks, touches and clock steps then go through Device helpers. Fields of the
 * screen are read directly to check state.
 */
package app.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bs.videoeffects.ui.activity.MainActivity;
import com.videoStar.videoEditor.video.star.pro.editor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import app.storage.AppStorage;
import cn.ezandroid.ezfilter.core.FilterRender;
import cn.ezandroid.ezfilter.core.GLRender;
import cn.ezandroid.ezfilter.media.record.ISupportRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * A new folder per test, deleted afterwards, so captures never carry over between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraFilterFragment screen;

    private void start(boolean flash, boolean tourSeen) {
        // Set before the activity starts, so every capture path the screen builds falls under the
        // temporary folder.
        AppStorage.rootPath = storage.getRoot().getPath();
        Device.cameras(flash, true);
        if (tourSeen)
            Device.tourSeen();
        controller = Device.start();
        activity = controller.get();
        // The cast assumes the camera screen is on top after start.
        screen = (CameraFilterFragment) Device.shown(activity);
    }

    private void tap(int id) {
        Device.tap(screen, id);
    }

    private void pick(int position) {
        // A pick goes to whichever effect list the open panel shows.
        Device.pick(screen.filterRecyclerView, position);
    }

    private static void later(long millis) {
        Device.later(millis);
    }

    private static int icon(View view) {
        // Returns the resource id the ImageView's drawable was created from; the cast fails for
        // any other view.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private boolean screenKeptOn() {
        // Tests the keep-screen-on bit among the window flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void previewRunsThroughPipelineAndCameraIsReleasedOnPause() {
        start(true, true);
        Camera camera = screen.camera;
        Camera.Parameters params = camera.getParameters();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals("portrait", params.get("orientation"));
        // The largest recordable size, 640x480, is not 16:9, so it is kept as is.
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        assertTrue(screen.customPreviewSize);
        assertEquals("auto", params.getFocusMode());
        // Positions 1 to 3 hold, in this order, the first filter (no effect), the current glitch
        // and the recording render; index 0 is not checked.
        java.util.List<GLRender> renders = screen.filterRenderer.getRenders();
        assertSame(screen.filterEffects.get(0), renders.get(1));
        assertSame(screen.currentGlitch, renders.get(2));
        assertSame(screen.recordFilter, renders.get(3));

        // Pause must release the camera and clear the field. Resume opens a new camera, which is
        // why it is read again from screen.camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(screen.camera);
        controller.resume();
        assertTrue(shadowOf(screen.camera).isPreviewing());
    }

    @Test
    public void modeSwitchesChangeIconsAndThumbnail() {
        start(true, true);
        // From the starting video mode this tap switches to photo mode, which hides the record
        // button and changes both icons.
        tap(R.id.imgSwitchCamera);
        assertFalse(screen.videoMode);
        assertEquals(R.drawable.ic_switch_photo, icon(screen.switchCameraButton));
        assertEquals(R.drawable.ic_camera, icon(screen.cameraButton));
        assertEquals(View.GONE, screen.recordButton.getVisibility());
        tap(R.id.imgSwitchVideo);
        assertTrue(screen.videoMode);
        assertEquals(R.drawable.ic_video_play, icon(screen.cameraButton));
        // Back in video mode with no capture yet, the thumbnail shows the gallery icon.
        assertEquals(R.drawable.ic_gallery, icon(screen.previewImage));
        tap(R.id.imgSwitchPhoto);
        assertFalse(screen.videoMode);
        assertEquals(R.drawable.ic_switch_photo, icon(screen.switchCameraButton));
    }

    @Test
    public void soundToggleAppliesToNextRecording() throws Exception {
        start(true, true);
        // Turns sound off before recording; the icon switches to the no-sound drawable.
        tap(R.id.imgRecord);
        assertFalse(screen.recordEnabled);
        assertEquals(R.drawable.ic_recor_none, icon(screen.recordButton));
        Device.record(screen);
        // The recorded file's bytes, read as text, must contain the no-audio marker.
        assertTrue(new String(Files.readAllBytes(new File(screen.videoPath).toPath())).contains("no audio"));
    }

    @Test
    public void recordingShowsTimerAndIsFinishedByRenderListener() {
        start(true, true);
        later(2000);
        tap(R.id.imgCamera);
        assertTrue(screen.recording);
        // The name is an 8-digit date and a 6-digit time stamp under the Video folder of the
        // temporary root.
        assertTrue(screen.videoPath.matches(storage.getRoot() + "/GlitchVideoEffects/Video/\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.VISIBLE, screen.recordText.getVisibility());
        assertEquals(View.GONE, screen.switchCameraButton.getVisibility());
        assertTrue(screenKeptOn());
        // A stop inside 1.5 s of the start is ignored.
        tap(R.id.imgCamera);
        assertTrue(screen.recordFilter.isRecording());
        // At 3.5 s after the start the timer shows whole seconds, so it reads 00:03.
        later(3500);
        assertEquals("00:03", screen.recordText.getText().toString());

        // This stop comes well past the 1.5 s gate, so it is taken.
        screen.cameraButton.performClick();
        // While the recording finishes, a progress dialog shows. Once pending work runs, the
        // controls return and keep-screen-on is cleared. The file then exists and the scanner has
        // its path.
        assertTrue(screen.progressDialog.isShowing());
        Device.idle();
        assertFalse(screen.progressDialog.isShowing());
        assertFalse(screen.recording);
        assertEquals(View.VISIBLE, screen.switchCameraButton.getVisibility());
        assertEquals(View.GONE, screen.recordText.getVisibility());
        assertFalse(screenKeptOn());
        assertTrue(new File(screen.videoPath).isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(screen.videoPath));
    }

    @Test
    public void pausingStopsRunningRecording() {
        start(true, true);
        later(2000);
        tap(R.id.imgCamera);
        // Pausing mid-recording flags it as stopped by the pause. After pending work runs, the
        // recording is finished and saved and the flag clears.
        controller.pause();
        assertTrue(screen.pausedRecording);
        Device.idle();
        assertFalse(screen.recording);
        assertFalse(screen.pausedRecording);
        assertTrue(new File(screen.videoPath).isFile());
    }

    @Test
    public void photoIsSavedAsJpegSecondTapInsideGateIsIgnoredAndOneAfterIsKept() throws Exception {
        start(true, true);
        tap(R.id.imgSwitchPhoto);
        Device.newSecond();
        tap(R.id.imgCamera);
        long taken = screen.lastPhotoTime;
        // An immediate second tap falls inside the photo gate and must not take a new photo.
        tap(R.id.imgCamera);
        assertEquals(taken, screen.lastPhotoTime);
        File photo = new File(screen.photoPath);
        assertEquals(new File(storage.getRoot(), "GlitchVideoEffects/Photo"), photo.getParentFile());
        try (FileInputStream in = new FileInputStream(photo)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // Only the one accepted photo reached the media scanner.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        // Waits until the thumbnail is no longer the gallery icon, then expects a decoded bitmap.
        Device.waitFor(() -> icon(screen.previewImage) != R.drawable.ic_gallery);
        assertTrue(screen.previewImage.getDrawable() instanceof BitmapDrawable);
        later(1000);
        // After 1000 ms the gate has passed, so a second photo is taken.
        tap(R.id.imgCamera);
        assertTrue(screen.lastPhotoTime > taken);
        // Both photos fall in one clock second and are kept.
        assertEquals(2, photo.getParentFile().list().length);
    }

    @Test
    public void glitchPanelSwapsGlitchInPipeline() {
        start(true, true);
        // Opening the glitch panel shows the list and tints the glitch button in the accent
        // colour. The list gets one item per glitch name.
        tap(R.id.imgGlitchFx);
        assertEquals(View.VISIBLE, screen.filterRecyclerView.getVisibility());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN), screen.glitchButton.getColorFilter());
        assertEquals(activity.getResources().getStringArray(R.array.glitch_effects).length, screen.effectItems.size());
        FilterRender first = screen.currentGlitch;
        pick(2);
        // A pick swaps the render in place: the new glitch joins the pipeline and the old one
        // leaves it.
        assertSame(screen.glitchEffects.get(2), screen.currentGlitch);
        assertTrue(screen.filterRenderer.getRenders().contains(screen.currentGlitch));
        assertFalse(screen.filterRenderer.getRenders().contains(first));
        assertTrue(screen.effectItems.get(2).isSelected());
        assertEquals(View.VISIBLE, screen.glitchSeekBar.getVisibility());
        // A real glitch shows the strength slider at its middle value, 50.
        assertEquals(50, screen.glitchSeekBar.getProgress());
        // Picking the selected item again changes nothing.
        screen.glitchLevel = 0.2f;
        pick(2);
        assertEquals(0.2f, screen.glitchLevel, 0);
        // Item 0 is no effect, so the slider hides and no slider mode is active (-1).
        pick(0);
        assertEquals(View.GONE, screen.glitchSeekBar.getVisibility());
        assertEquals(-1, screen.activeSeekMode);
    }

    @Test
    public void filterPanelClosesGlitchPanelAndSwapsFilter() {
        start(true, true);
        tap(R.id.imgGlitchFx);
        // Opening the filter panel while the glitch panel is open closes the glitch panel.
        tap(R.id.imgFilter);
        assertTrue(screen.filterPanelOpen);
        assertFalse(screen.glitchPanelOpen);
        assertEquals(activity.getResources().getStringArray(R.array.filter_effects).length, screen.effectItems.size());
        // Filter 3 replaces filter 0, the one the pipeline starts with, and only the filter slider
        // shows.
        pick(3);
        assertSame(screen.filterEffects.get(3), screen.currentFilter);
        assertTrue(screen.filterRenderer.getRenders().contains(screen.currentFilter));
        assertFalse(screen.filterRenderer.getRenders().contains(screen.filterEffects.get(0)));
        assertEquals(View.VISIBLE, screen.filterSeekBar.getVisibility());
        assertEquals(View.GONE, screen.glitchSeekBar.getVisibility());
    }

    @Test
    public void sliderAndDragSetStrength() {
        start(true, true);
        tap(R.id.imgGlitchFx);
        pick(1);
        screen.glitchSeekBar.setProgress(30);
        // Slider progress maps to strength over 100, so 30 gives 0.3.
        assertEquals(0.3f, screen.glitchLevel, 0.001);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // A horizontal drag sets the slider by position: x at 20 and then 80 hundredths of the
        // display width reads back 20 and 80, and the strength follows.
        Device.touch(activity, MotionEvent.ACTION_DOWN, width / 100 * 20);
        assertEquals(20, screen.glitchSeekBar.getProgress());
        Device.touch(activity, MotionEvent.ACTION_MOVE, width / 100 * 80);
        assertEquals(80, screen.glitchSeekBar.getProgress());
        assertEquals(0.8f, screen.glitchLevel, 0.001);
    }

    @Test
    public void touchModeHoldsEffectsWhilePressed() {
        start(true, true);
        tap(R.id.imgTouch);
        // Touch mode sets hideEffects to 1 and shows the guide toast. A press drops it to 0 and
        // the release restores 1. Leaving the mode resets it to 0.
        assertEquals(1, FilterRender.hideEffects);
        assertEquals(activity.getString(R.string.touch_guide), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_touch, icon(screen.touchButton));
        Device.touch(activity, MotionEvent.ACTION_DOWN, 100);
        assertEquals(0, FilterRender.hideEffects);
        Device.touch(activity, MotionEvent.ACTION_UP, 100);
        assertEquals(1, FilterRender.hideEffects);
        tap(R.id.imgTouch);
        assertEquals(0, FilterRender.hideEffects);
    }

    @Test
    public void flashTogglesTorchOnBackCameraOnly() {
        start(true, true);
        tap(R.id.imgFlash);
        // On the back camera with a flash, each tap switches between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash, icon(screen.flashButton));
        tap(R.id.imgFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.camera.getParameters().getFlashMode());
        // On the front camera the flash button hides, and a direct toggle leaves the flash off.
        tap(R.id.imgFlipCamera);
        assertEquals(View.GONE, screen.flashButton.getVisibility());
        screen.toggleFlash();
        assertFalse(screen.flashOn);
    }

    @Test
    public void flipOpensNextCameraAndRebuildsPipeline() {
        start(true, true);
        Camera back = screen.camera;
        Object pipeline = screen.filterRenderer;
        tap(R.id.imgFlipCamera);
        // A flip opens camera 1, releases the old camera and builds a new pipeline; a second flip
        // goes back to camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(screen.camera).isPreviewing());
        assertNotSame(pipeline, screen.filterRenderer);
        tap(R.id.imgFlipCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void thumbnailTurnsTorchOffAndOpensGalleryOrLastCaptureOverScreen() {
        start(true, true);
        tap(R.id.imgGlitchFx);
        pick(1);
        tap(R.id.imgFlash);
        // In video mode the thumbnail opens the gallery over the screen and turns the torch off.
        tap(R.id.imgPreview);
        assertTrue(Device.shown(activity) instanceof GalleryFragment);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.camera.getParameters().getFlashMode());
        // Back from the gallery runs MainActivity's pop handling, and the picked glitch must still
        // be in the pipeline afterwards.
        activity.onBackPressed();
        Device.idle();
        assertSame(screen.glitchEffects.get(1), screen.currentGlitch);
        assertTrue(screen.filterRenderer.getRenders().contains(screen.currentGlitch));
        tap(R.id.imgSwitchPhoto);
        // In photo mode, after a capture, the thumbnail opens the photo preview instead.
        tap(R.id.imgCamera);
        tap(R.id.imgPreview);
        assertTrue(Device.shown(activity) instanceof PhotoPreviewFragment);
    }

    @Test
    public void backClosesPanelThenExitDialogStopsRecordingAndLeaves() {
        start(true, true);
        tap(R.id.imgGlitchFx);
        // imgHideCamera closes the open panel without showing a dialog.
        tap(R.id.imgHideCamera);
        assertFalse(screen.glitchPanelOpen);
        assertEquals(View.GONE, screen.filterRecyclerView.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // With no panel open, back shows the exit dialog; cancel keeps the screen on top.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitCancel).performClick();
        Device.idle();
        assertSame(screen, Device.shown(activity));

        later(2000);
        tap(R.id.imgCamera);
        // During a recording, confirming exit stops it at once. Pending work then saves the file
        // and the activity finishes.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.exitOk).performClick();
        assertFalse(screen.recordFilter.isRecording());
        Device.idle();
        assertTrue(new File(screen.videoPath).isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tourAdvancesByButtonAndBackSkipsFlashAndShowsOnce() {
        // With no flash and an unseen tour, the flash button hides and the tour shows.
        start(false, false);
        assertEquals(View.GONE, screen.flashButton.getVisibility());
        assertTrue(screen.showcase.isShowing());
        Button next = findButton(screen.showcase);
        next.performClick();
        // The button moves the tour from step 1 to step 2.
        assertEquals(2, screen.showcaseStep);
        // Back presses during the tour must not open the exit dialog; 1000 ms later the tour is
        // closed.
        for (int i = 0; i < 6; i++)
            activity.onBackPressed();
        later(1000);
        assertFalse(screen.showcase.isShowing());
        assertNull(ShadowDialog.getLatestDialog());

        // A new activity after destroy must not show the tour again, so the seen state outlives
        // the activity. The activity field still points at the old instance.
        controller.pause().stop().destroy();
        controller = Device.start();
        screen = (CameraFilterFragment) Device.shown(controller.get());
        assertFalse(screen.showcase.isShowing());
    }

    /**
     * Returns the first direct child Button of the tour view, or null when there is none.
     */
    private static Button findButton(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button)
                return (Button) child;
        }
        return null;
    }

    @Test
    public void missingCaptureIsClearedWhenCameraScreenReturns() {
        start(true, true);
        tap(R.id.imgSwitchPhoto);
        tap(R.id.imgCamera);
        tap(R.id.imgPreview);
        // Deletes the file behind the preview and then goes back. MainActivity's pop handling
        // reaches the camera screen, which must clear the missing photo path to an empty string.
        assertTrue(new File(screen.photoPath).delete());
        activity.onBackPressed();
        Device.idle();
        assertEquals("", screen.photoPath);
    }
}
