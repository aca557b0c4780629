/*
 * Exercises the effects screen, CameraFilterFragment2, on a photo or video written into a
 * temporary storage root, and also the photo and video preview screens. open() points AppStorage
 * at that folder, sets up a camera with a flash and starts the app. It then steps the camera
 * screen's tour away if it shows, selects photo mode for images and picks the gallery's first
 * item. Each test then drives taps, looper time and touches through Device. It checks the
 * fragment's fields, the render pipeline's stage list, toasts and dialogs. Native graphics mode
 * makes Bitmap compress and decode work on real pixels.
 */
package app.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.bs.videoeffects.ui.activity.MainActivity;
import com.videoStar.videoEditor.video.star.pro.editor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.storage.AppStorage;
import cn.ezandroid.ezfilter.core.FilterRender;
import cn.ezandroid.ezfilter.video.VideoInput;

/** The effects screen on a capture picked in the gallery, and the preview screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsScreenTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so captures never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by open(); tests that pick again read the shown fragment instead of this field.
     */
    private CameraFilterFragment2 screen;

    private File capture(String kind, String name, byte[] data) throws Exception {
        // Captures go under <root>/GlitchVideoEffects/<kind>/<name>, with kind "Photo" or "Video".
        // The names sort by time, so the gallery's order can be checked.
        File file = new File(storage.getRoot(), "GlitchVideoEffects/" + kind + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] jpeg(int width) {
        // The height is three quarters of the width, so jpeg(64) is 64 x 48 and jpeg(1280) is 1280
        // x 960, all red, at JPEG quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Starts the app and, from the camera screen's thumbnail (after its tour, if not seen), opens
     * the gallery and picks its first item.
     */
    private void open(boolean video, boolean tourSeen) {
        // A static field, so it must be set before start() for the app to read and write only
        // under the temporary folder.
        AppStorage.rootPath = storage.getRoot().getPath();
        Device.cameras(true, false);
        if (tourSeen)
            Device.tourSeen();
        controller = Device.start();
        activity = controller.get();
        CameraFilterFragment camera = (CameraFilterFragment) Device.shown(activity);
        // When the tour was not marked seen, up to nine back presses, one looper second apart,
        // step through it. The loop stops as soon as it closes, and when the tour is seen it does
        // not run at all.
        for (int i = 0; i < 9 && camera.showcase.isShowing(); i++) {
            activity.onBackPressed();
            Device.later(1000);
        }
        // Only images need the switch to photo mode; video tests open the gallery in the mode the
        // camera screen starts in.
        if (!video)
            Device.tap(camera, R.id.imgSwitchPhoto);
        Device.tap(camera, R.id.imgPreview);
        ((ListView) Device.shown(activity).getView()).performItemClick(null, 0, 0);
        Device.idle();
        // This cast fails if picking did not replace the gallery with the effects screen.
        screen = (CameraFilterFragment2) Device.shown(activity);
    }

    private void back() {
        activity.onBackPressed();
        Device.idle();
    }

    @Test
    public void galleryListsCapturesNewestFirstAndOpensPickedOne() throws Exception {
        // Two photos whose names differ only by day; the newer one must be item 0 of the gallery.
        capture("Photo", "20260101_100000.jpg", jpeg(64));
        File newest = capture("Photo", "20260102_100000.jpg", jpeg(64));
        open(false, true);
        // Type 1 marks a picked photo; the video test expects 2.
        assertEquals(1, screen.type);
        assertEquals(Uri.fromFile(newest), screen.fileUri);
        // Back in the gallery after a new photo, it still opens the item tapped.
        Device.tap(screen, R.id.imgSwitchPhoto);
        Device.tap(screen, R.id.imgCamera);
        back();
        // On the effects screen, the exit dialog's OK goes back to the gallery rather than
        // finishing the app.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitOk).performClick();
        Device.idle();
        ListView list = (ListView) Device.shown(activity).getView();
        // The list now also holds the photo just taken. The last item is tapped to check that the
        // tapped position, not a stale one, decides which file opens. The final assertion shows
        // that list items are the files' last path segments.
        int last = list.getCount() - 1;
        list.performItemClick(null, last, 0);
        Device.idle();
        assertEquals(list.getItemAtPosition(last), ((CameraFilterFragment2) Device.shown(activity)).fileUri.getLastPathSegment());
    }

    @Test
    public void imageIsLoadedAtScreenWidthIntoRecordingPipeline() throws Exception {
        // A 1280-wide image, larger than the test display, so the scaling to screen width shows.
        capture("Photo", "20260101_100000.jpg", jpeg(1280));
        open(false, true);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, screen.previewBitmap.getWidth());
        // Four stages: the source, then the glitch and the filter in the order they were added,
        // then the recorder, which getRenders always places last.
        assertEquals(4, screen.filterRenderer.getRenders().size());
        assertSame(screen.selectedGlitch, screen.filterRenderer.getRenders().get(1));
        assertSame(screen.selectedFilter, screen.filterRenderer.getRenders().get(2));
        assertSame(screen.recorder, screen.filterRenderer.getRenders().get(3));
    }

    @Test
    public void unreadableImageGivesErrorAndNoPipelineForEffectsPicked() throws Exception {
        // Text bytes under a .jpg name, so decoding fails.
        capture("Photo", "20260101_100000.jpg", "not an image".getBytes());
        open(false, true);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // No pipeline is built for an image that cannot be read.
        assertNull(screen.filterRenderer);
        Device.tap(screen, R.id.imgGlitchFx);
        Device.pick(screen.thumbnailRecycler, 2);
        // Picking glitch item 2 with no pipeline must not crash, and the strength bar stays
        // hidden.
        assertEquals(View.GONE, screen.glitchSeekBar.getVisibility());
    }

    @Test
    public void workerBuildsVideoPipelineAndSourcePausesWithScreenAndPreview() throws Exception {
        capture("Video", "20260101_100000.mp4", "video".getBytes());
        open(true, true);
        assertEquals(2, screen.type);
        // The video is loaded off the main thread, so the test polls until the loading flag
        // clears.
        Device.waitFor(() -> !screen.videoLoading);
        VideoInput video = (VideoInput) screen.filterRenderer.getStartPoint();
        assertTrue(video.isPlaying());
        assertTrue(screen.filterRenderer.getRenders().contains(screen.recorder));
        // Pausing the activity pauses the source, and resuming plays it again.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
        // Opening the gallery from the thumbnail pauses the video too.
        Device.tap(screen, R.id.imgPreview);
        assertFalse(video.isPlaying());
        assertTrue(Device.shown(activity) instanceof GalleryFragment);
        back();
        assertSame(screen, Device.shown(activity));
        assertFalse(screen.previewPending);
        // Back from the gallery returns the same fragment instance, clears the pending flag and
        // keeps the same source, so the pipeline was not rebuilt, and playback resumes.
        assertSame(video, screen.filterRenderer.getStartPoint());
        assertTrue(video.isPlaying());
    }

    @Test
    public void unreadableVideoKeepsEffectsAndCaptureRefused() throws Exception {
        // An empty .mp4 never loads, so the loading flag stays true after the looper settles.
        capture("Video", "20260101_100000.mp4", new byte[0]);
        open(true, true);
        Device.idle();
        assertTrue(screen.videoLoading);
        Device.tap(screen, R.id.imgGlitchFx);
        // Effects are refused while the video is loading, with the video error toast.
        assertFalse(screen.glitchMode);
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees a new toast from the capture tap, not the one left from
        // the glitch tap.
        ShadowToast.reset();
        Device.tap(screen, R.id.imgCamera);
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        // No recorder is created for a refused capture.
        assertNull(screen.recorder);
    }

    @Test
    public void soundRecordingAndPhotoOnPickedImage() throws Exception {
        capture("Photo", "20260101_100000.jpg", jpeg(640));
        open(false, true);
        Device.tap(screen, R.id.imgSwitchVideo);
        // The record button switches sound off, so the clip is saved without audio.
        Device.tap(screen, R.id.imgRecord);
        assertFalse(screen.recordEnabled);
        // Two seconds of looper time take the first capture tap past the screen's gate.
        Device.later(2000);
        Device.tap(screen, R.id.imgCamera);
        assertTrue(screen.recordingStarted);
        assertEquals(View.GONE, screen.switchCameraButton.getVisibility());
        Device.later(2500);
        // 2.5 s of recording shows as "00:02": the timer counts whole seconds.
        assertEquals("00:02", screen.recordVideoText.getText().toString());
        // performClick instead of Device.tap, so the progress dialog can be seen before idle()
        // lets saving finish.
        screen.cameraButton.performClick();
        assertTrue(screen.progressDialog.isShowing());
        Device.idle();
        assertFalse(screen.progressDialog.isShowing());
        assertFalse(screen.recordingStarted);
        assertEquals(View.VISIBLE, screen.switchCameraButton.getVisibility());
        // The saved file is expected to say "no audio", since sound was off.
        assertTrue(new String(Files.readAllBytes(new File(screen.videoPath).toPath())).contains("no audio"));

        Device.tap(screen, R.id.imgSwitchPhoto);
        // Photo mode hides the sound button.
        assertEquals(View.GONE, screen.recordButton.getVisibility());
        Device.newSecond();
        Device.tap(screen, R.id.imgCamera);
        assertTrue(new File(screen.photoPath).length() > 0);
        Device.later(1000);
        Device.tap(screen, R.id.imgCamera);
        // Three files: the picked photo and two new ones, so the second capture did not overwrite
        // the first.
        assertEquals(3, new File(screen.photoPath).getParentFile().list().length);
    }

    @Test
    public void exitOkDuringRecordingLeavesOnceRecordingIsFinished() throws Exception {
        capture("Photo", "20260101_100000.jpg", jpeg(640));
        open(false, true);
        Device.tap(screen, R.id.imgSwitchVideo);
        Device.later(2000);
        Device.tap(screen, R.id.imgCamera);
        Device.later(2000);
        // Back during recording opens the exit dialog; its OK only marks the screen as exiting.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitOk).performClick();
        assertTrue(screen.exiting);
        assertSame(screen, Device.shown(activity));
        // Once idle() lets the recording finish, the video file exists and only then does the
        // screen leave for the gallery.
        Device.idle();
        assertTrue(new File(screen.videoPath).isFile());
        assertTrue(Device.shown(activity) instanceof GalleryFragment);
    }

    @Test
    public void effectListsSwapEffectsAndSetStrength() throws Exception {
        capture("Photo", "20260101_100000.jpg", jpeg(640));
        open(false, true);
        Device.tap(screen, R.id.imgGlitchFx);
        assertTrue(screen.glitchMode);
        // One thumbnail per entry of the glitch_effects array.
        assertEquals(activity.getResources().getStringArray(R.array.glitch_effects).length, screen.thumbnails.size());
        Device.pick(screen.thumbnailRecycler, 2);
        assertSame(screen.glitchList.get(2), screen.selectedGlitch);
        assertTrue(screen.filterRenderer.getRenders().contains(screen.selectedGlitch));
        assertEquals(View.VISIBLE, screen.glitchSeekBar.getVisibility());

        // Filter mode turns glitch mode off; the two lists share one RecyclerView.
        Device.tap(screen, R.id.imgFilter);
        assertTrue(screen.filterMode);
        assertFalse(screen.glitchMode);
        FilterRender none = screen.selectedFilter;
        Device.pick(screen.thumbnailRecycler, 1);
        assertSame(screen.filterList.get(1), screen.selectedFilter);
        // The picked filter takes the place of the previous one in the pipeline instead of being
        // added beside it.
        assertFalse(screen.filterRenderer.getRenders().contains(none));
        assertEquals(View.VISIBLE, screen.filterSeekBar.getVisibility());
        screen.filterSeekBar.setProgress(30);
        // The bar's progress maps to strength in hundredths, so 30 gives 0.3.
        assertEquals(0.3f, screen.filterValue, 0.001);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The x values are whole hundredths of the width, since width / 100 is truncated first.
        // The drag ends at 80 of them, and the strength is expected to follow to 0.8.
        Device.touch(activity, MotionEvent.ACTION_DOWN, width / 100 * 20);
        Device.touch(activity, MotionEvent.ACTION_MOVE, width / 100 * 80);
        assertEquals(0.8f, screen.filterValue, 0.001);
    }

    @Test
    public void touchModeBackAndExitDialog() throws Exception {
        capture("Photo", "20260101_100000.jpg", jpeg(640));
        open(false, true);
        Device.tap(screen, R.id.imgTouch);
        // The touch button sets the shared switch to 1, holding effects back, and shows the touch
        // guide.
        assertEquals(1, FilterRender.hideEffects);
        assertEquals(activity.getString(R.string.touch_guide), ShadowToast.getTextOfLatestToast());
        Device.touch(activity, MotionEvent.ACTION_DOWN, 100);
        // A finger down shows the effects (0), and lifting it holds them back again (1).
        assertEquals(0, FilterRender.hideEffects);
        Device.touch(activity, MotionEvent.ACTION_UP, 100);
        assertEquals(1, FilterRender.hideEffects);
        Device.tap(screen, R.id.imgGlitchFx);
        // The first back closes the open effect list without leaving, and the next opens the exit
        // dialog.
        back();
        assertFalse(screen.glitchMode);
        assertEquals(View.GONE, screen.thumbnailRecycler.getVisibility());
        back();
        // Cancel keeps the effects screen, and a later OK returns to the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitCancel).performClick();
        Device.idle();
        assertSame(screen, Device.shown(activity));
        back();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitOk).performClick();
        Device.idle();
        assertTrue(Device.shown(activity) instanceof GalleryFragment);
    }

    @Test
    public void ownTourShowsOnceAndItsEndLeavesWithVideoErrorWhileWorkerStillRuns() throws Exception {
        capture("Video", "20260101_100000.mp4", new byte[0]);
        // The tour is not marked seen, and the video is empty, so it never loads.
        open(true, false);
        assertTrue(screen.showcaseView.isShowing());
        // While the effects screen's tour is showing, six back presses step through it without
        // leaving the screen.
        for (int i = 0; i < 6; i++)
            activity.onBackPressed();
        assertSame(screen, Device.shown(activity));
        // One more back, plus a looper second, ends the tour. The screen then leaves for the
        // gallery with the video error toast.
        back();
        Device.later(1000);
        assertFalse(screen.showcaseView.isShowing());
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.shown(activity) instanceof GalleryFragment);
        ((ListView) Device.shown(activity).getView()).performItemClick(null, 0, 0);
        Device.idle();
        // Opening a capture again does not show the tour, since finishing it was remembered.
        assertFalse(((CameraFilterFragment2) Device.shown(activity)).showcaseView.isShowing());
    }

    @Test
    public void videoPreviewPlaysLastRecording() {
        AppStorage.rootPath = storage.getRoot().getPath();
        Device.cameras(true, false);
        Device.tourSeen();
        activity = Device.start().get();
        CameraFilterFragment camera = (CameraFilterFragment) Device.shown(activity);
        // Records a clip on the camera screen itself, with no capture written beforehand.
        Device.record(camera);
        Device.tap(camera, R.id.imgPreview);
        // The video preview's root is a ViewGroup whose first child is the VideoView.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) Device.shown(activity).getView()).getChildAt(0));
        assertEquals(camera.videoPath, video.getVideoPath());
        // The shadow reports START, so playback was started on the camera screen's last video.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void photoPreviewShowsLastPhotoAndBackRefreshesEffectsScreen() throws Exception {
        capture("Photo", "20260101_100000.jpg", jpeg(640));
        open(false, true);
        Device.tap(screen, R.id.imgGlitchFx);
        Device.pick(screen.thumbnailRecycler, 2);
        Device.tap(screen, R.id.imgSwitchPhoto);
        Device.tap(screen, R.id.imgCamera);
        Device.tap(screen, R.id.imgPreview);
        ImageView photo = (ImageView) Device.shown(activity).getView();
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
        // Deleting the photo while its preview is open checks how the effects screen copes when it
        // comes back.
        assertTrue(new File(screen.photoPath).delete());
        back();
        assertSame(screen, Device.shown(activity));
        // Back on the effects screen, the missing photo is forgotten: its path becomes empty.
        assertEquals("", screen.photoPath);
        // After the refresh, the glitch picked before the photo is still in the pipeline and its
        // bar is still shown.
        assertTrue(screen.filterRenderer.getRenders().contains(screen.glitchList.get(2)));
        assertEquals(View.VISIBLE, screen.glitchSeekBar.getVisibility());
    }
}
