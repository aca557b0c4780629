/*
 * Runs a camera screen that shows the legacy Camera preview through an EZFilter render pipeline,
 * with one colour filter and one glitch render layered on it, and either records an mp4 or saves a
 * JPEG still. onResume opens the camera: configureCamera sets its parameters, and openCamera
 * builds the pipeline into the surface or texture view (chosen by API level), sizes the view and
 * the record render, and attaches the glitch render. onPause releases the camera. Clicks go
 * through onClick, and one RecyclerView and one adapter list are shared by the filter panel and
 * the glitch panel, with filterIndex, glitchIndex and activeSeekMode deciding which level a seek
 * bar or a drag changes. Recording state moves through the recording flag, the RenderListener
 * callbacks and the DelayedTask timer posted on handler, while showcaseStep drives a tutorial
 * overlay from both its button and handleBackPress.
 */
package app.camera.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.camera.adapter.FilterAdapter;
import app.model.EffectItem;
import app.storage.AppStorage;
import app.util.CameraSizeUtils;
import app.util.EffectFactory;
import app.util.Logger;
import app.util.MediaUtils;

import cn.ezandroid.ezfilter.EZFilter;
import cn.ezandroid.ezfilter.core.FilterRender;
import cn.ezandroid.ezfilter.core.GLRender;
import cn.ezandroid.ezfilter.core.RenderPipeline;
import cn.ezandroid.ezfilter.core.environment.FitViewHelper;
import cn.ezandroid.ezfilter.core.environment.SurfaceFitView;
import cn.ezandroid.ezfilter.core.environment.TextureFitView;
import cn.ezandroid.ezfilter.media.record.ISupportRecord;

import com.adhelper.ads.InterstitialAd;
import com.bs.videoeffects.ui.activity.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.videoStar.videoEditor.video.star.pro.editor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment itself is the click listener for every control and the adapter's item listener, so
 * onClick and onFilterSelected are the entry points for user input. Its state is kept in public
 * fields that the static nested listener classes read and write through a stored fragment
 * reference.
 */
public class CameraFilterFragment extends BaseFragment implements View.OnClickListener, FilterAdapter.OnItemClickListener {

    // Preview
    public SurfaceFitView surfaceView;
    public TextureFitView textureView;
    public RecyclerView filterRecyclerView;
    public FilterAdapter filterAdapter;
    public SeekBar glitchSeekBar, filterSeekBar;
    /**
     * Rebuilt by each openCamera call and used by capture and onFilterSelected, so those paths
     * expect the camera to have been opened in onResume first.
     */
    public RenderPipeline filterRenderer;
    public Camera camera;
    /**
     * Indexed by glitchIndex and filterIndex. Index 0 is the starting effect of each list, and it
     * is also the position at which the code hides that effect's seek bar and ignores drags for
     * it.
     */
    public List<FilterRender> glitchEffects, filterEffects;
    public FilterRender currentGlitch;
    /**
     * The same list object is handed to the adapter in initViews, and updateFilterList refills it
     * with clear and addAll instead of assigning a new list.
     */
    public List<EffectItem> effectItems = new ArrayList<>();
    public Camera.Parameters cameraParams;
    public FilterRender currentFilter;
    /**
     * Set in openCamera to a pipeline render that implements ISupportRecord. It stays null until a
     * camera has been opened, which capture, onPause and the exit dialog check for.
     */
    public ISupportRecord recordFilter;
    public ProgressDialog progressDialog;

    public OrientationListener orientationListener;
    /**
     * Written only by OrientationListener through calculateRotation. It starts at 0 rather than
     * -1, so the first sensor reading is compared against 0 instead of being snapped
     * unconditionally.
     */
    public int orientation;
    public ImageView flashButton, hideButton, touchButton, switchCameraButton, switchVideoButton, switchPhotoButton, recordButton, flipCameraButton, previewImage, cameraButton, glitchButton, filterButton;
    public ImageView recordCircle;
    public TextView recordText;
    public int glitchIndex = 0;
    /**
     * glitchMode and filterMode are the two values activeSeekMode takes when a seek bar is active;
     * -1 means neither level is driven by seek bar or drag.
     */
    public final int glitchMode = 1;
    public final int filterMode = 2;
    public float glitchLevel = 0.5f;
    public float filterLevel = 0.5f;
    /**
     * Read by the root view's touch listener to decide whether a horizontal drag changes the
     * glitch level, the filter level, or nothing.
     */
    public int activeSeekMode = -1;
    public static final int DEFAULT_FILTER_COUNT = 5;
    /**
     * Filled from the size CameraSizeUtils picks. customPreviewSize becomes true when that size
     * was kept instead of being forced to 1280x720, and openCamera then leaves the view's layout
     * size alone.
     */
    public int previewWidth = 0, previewHeight = 0;
    public boolean customPreviewSize = false;
    /**
     * Replaced on every openCamera call. RenderListener posts it when recording starts and removes
     * it when recording finishes.
     */
    public Runnable delayedTask;
    public ShowcaseView showcase;
    public RelativeLayout.LayoutParams buttonParams;
    /**
     * Counts tutorial steps already advanced. The overlay button and handleBackPress both
     * increment it, so either can move the tutorial on.
     */
    public int showcaseStep = 0;
    /**
     * Kept across camera reopenings, so openCamera starts the new pipeline with the filter chosen
     * last.
     */
    public int filterIndex = 0;
    /**
     * Passed to Camera.open. flipCamera advances it modulo the number of cameras, and toggleFlash
     * only acts when it equals the back-facing constant.
     */
    public int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    public boolean touchMode = false;
    public boolean videoMode = true;
    public boolean flashOn = false;
    public boolean recordEnabled = true;
    public boolean filterPanelOpen = false;
    /**
     * glitchPanelOpen and filterPanelOpen are kept mutually exclusive by the two toggle methods,
     * and together they pick the list that updateFilterList shows.
     */
    public boolean glitchPanelOpen = false;

    // Video recording
    public String videoPath = "";
    /**
     * An empty path means nothing has been captured. onClick then opens the gallery instead of a
     * preview, savePhoto sets photoPath back to empty when a write fails, and validateMediaPaths
     * does the same when the file is gone.
     */
    public String photoPath = "";
    public String videoFileName = "";
    public String videoTimestamp = "";
    public String photoTimestamp = "";

    /**
     * recording takes the return value of startRecording and is cleared in
     * RenderListener.onFinish, not in stopRecording. pausedRecording is set only when onPause has
     * to stop inside the 1.5 s window, and onFinish clears it.
     */
    public boolean recording;
    public boolean pausedRecording;
    /**
     * lastActionTime is one 1.5 s debounce shared by start and stop, so a stop tapped within 1.5 s
     * of a start is ignored. lastPhotoTime uses -1 for "no photo yet" and gates stills to one per
     * 500 ms.
     */
    public long recordStartTime = 0;
    public long lastActionTime = 0;
    public long lastPhotoTime = -1;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * DelayedTask reschedules itself through it to update the timer text.
     */
    public Handler handler = new Handler();
    public InterstitialAd ad = null;

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_camera_filter, container, false);
    }

    /**
     * initViews must run before bindClickListeners, because the listeners are set on view fields
     * that initViews assigns; in the other order each setOnClickListener would hit a null field.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
        bindClickListeners();
    }

    /**
     * Every one of the twelve image buttons reports to onClick, which tells them apart by view id.
     * The seek bars get static listener objects that write the levels back into this fragment.
     */
    private void bindClickListeners() {
        hideButton.setOnClickListener(this);
        touchButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        switchPhotoButton.setOnClickListener(this);
        switchVideoButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        flipCameraButton.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        glitchButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        glitchSeekBar.setOnSeekBarChangeListener(new GlitchSeekListener(this));
        filterSeekBar.setOnSeekBarChangeListener(new FilterSeekListener(this));
    }

    /**
     * Finds the views and loads both effect lists, making element 0 of each current, so both lists
     * must be non-empty. It picks the preview view by API level, sets both seek bars to 0–100, and
     * wires the adapter, icons, touch handling and tutorial. The camera itself is not opened here;
     * onResume does that.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        setupAd();
        setupProgress();

        hideButton = view.findViewById(R.id.imgHideCamera);
        touchButton = view.findViewById(R.id.imgTouch);
        switchCameraButton = view.findViewById(R.id.imgSwitchCamera);
        switchVideoButton = view.findViewById(R.id.imgSwitchVideo);
        switchPhotoButton = view.findViewById(R.id.imgSwitchPhoto);
        recordButton = view.findViewById(R.id.imgRecord);
        flipCameraButton = view.findViewById(R.id.imgFlipCamera);
        previewImage = view.findViewById(R.id.imgPreview);
        flashButton = view.findViewById(R.id.imgFlash);
        cameraButton = view.findViewById(R.id.imgCamera);
        glitchButton = view.findViewById(R.id.imgGlitchFx);
        filterButton = view.findViewById(R.id.imgFilter);
        recordCircle = view.findViewById(R.id.imgRecordCircle);
        recordText = view.findViewById(R.id.tvRecordVideo);
        glitchSeekBar = view.findViewById(R.id.seekbarGlitch);
        filterSeekBar = view.findViewById(R.id.seekbarFilter);
        filterRecyclerView = view.findViewById(R.id.rvFilter);

        glitchEffects = EffectFactory.getGlitchEffects(activity);
        currentGlitch = glitchEffects.get(0);
        filterEffects = EffectFactory.getFilterEffects(activity);
        orientationListener = new OrientationListener(activity);
        currentFilter = filterEffects.get(0);
        surfaceView = view.findViewById(R.id.surfaceFitView);
        textureView = view.findViewById(R.id.textureView);
        // From API 21 the SurfaceFitView is shown and the TextureFitView hidden, otherwise the
        // reverse. configureCamera and openCamera repeat the same test so the pipeline always
        // renders into the visible view.
        if (Build.VERSION.SDK_INT >= 21) {
            surfaceView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
            surfaceView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP);
        } else {
            surfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            textureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP);
        }
        // Levels 0..1 map to progress 0..100, so the starting level 0.5 shows as 50.
        glitchSeekBar.setMax(100);
        glitchSeekBar.setProgress((int) (glitchLevel * 100));
        glitchSeekBar.setPadding(0, 0, 0, 0);
        glitchSeekBar.setVisibility(View.GONE);
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterLevel * 100));
        filterSeekBar.setPadding(0, 0, 0, 0);
        filterSeekBar.setVisibility(View.GONE);

        filterAdapter = new FilterAdapter(activity, effectItems).setOnItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(layoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        // The list stays hidden until a panel opens; the toggle methods switch its visibility.
        filterRecyclerView.setVisibility(View.GONE);

        // FilterRender.hideEffects is static, so it is reset here; otherwise a value left by an earlier
        // instance would carry over.
        FilterRender.hideEffects = 0;
        // Both panel flags are still false here, so this call builds an empty list and returns
        // without touching effectItems or the adapter.
        updateFilterList();

        updateTouchIcon();
        updateSwitchIcons();
        updateFlashIcon();
        updateRecordIcon();
        showModeControls();
        // Turns a touch's horizontal position into a percentage of the screen width. With width
        // 1080 the divisor is 1080 / 100 = 10 in integer arithmetic, so x = 540 gives 54. Near the
        // right edge x = 1079 gives 107, which is clamped to 100.
        view.setOnTouchListener((v, event) -> {
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();
            int percent = ((int) event.getX()) / (width / 100);
            if (percent <= 0)
                percent = 0;
            if (percent >= 100)
                percent = 100;
            // A drag changes a level only when that mode is active and its chosen effect is not
            // index 0. The seek bar is moved too, and its listener applies the same level again.
            if (activeSeekMode == glitchMode && glitchIndex > 0) {
                glitchSeekBar.setProgress(percent);
                glitchLevel = percent / 100F;
                currentGlitch.setLevel(glitchLevel);
            }
            if (activeSeekMode == filterMode && filterIndex > 0) {
                filterSeekBar.setProgress(percent);
                filterLevel = percent / 100F;
                currentFilter.setLevel(filterLevel);
            }
            // In touch mode FilterRender.hideEffects is set to 1 on release and 0 on press. Every other
            // action returns true, consuming the event.
            if (touchMode) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        FilterRender.hideEffects = 1;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        FilterRender.hideEffects = 0;
                        break;
                    default:
                        return true;
                }

                return false;
            }

            return false;
        });
        setupShowcase();
    }

    /**
     * Loads the interstitial as soon as the view is built; dismissAd in the exit dialog is its
     * only other use here.
     */
    private void setupAd() {
        ad = new InterstitialAd(activity)
                .setEnabled(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setDebug(false);
        ad.load();
    }

    /**
     * Not cancelable, so once stopRecording shows it the user waits until RenderListener.onFinish
     * hides it after the video file is finished.
     */
    private void setupProgress() {
        progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    /**
     * Builds the tutorial overlay with a custom end button, bold white text paint, and a first
     * target of the preview thumbnail. It is placed on the decor view and blocks all touches while
     * it shows, so only its button or handleBackPress can move it on.
     */
    private void setupShowcase() {
        Button button = new Button(activity);
        button.setBackgroundResource(R.drawable.bg_buttom_show_case);
        button.setTextColor(Color.WHITE);

        TextPaint paint = new TextPaint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen._15ssp));
        paint.setFakeBoldText(true);

        buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Turns 12 dp into pixels; at density 3.0 that is 36 px on each side of the button.
        int margin = (int) (getResources().getDisplayMetrics().density * 12.0F);
        buttonParams.setMargins(margin, margin, margin, margin);


        showcase = new ShowcaseView.Builder(activity, false)
                .withMaterialShowcase()
                .singleShot(0L)
                .blockAllTouches()
                .setStyle(R.style.CustomShowcaseTheme)
                .useDecorViewAsParent()
                .replaceEndButton(button)
                .setContentTitlePaint(paint)
                .setTarget(new ViewTarget(R.id.imgPreview, activity))
                .setContentText(activity.getString(R.string.show_case_studio))
                .setContentTextPaint(paint)
                .build();
        showcase.setButtonText(activity.getString(R.string.next));
        showcase.setButtonPosition(buttonParams);

        // The step counter is incremented before the switch, so the first press shows step 1.
        // Steps run preview, flash, capture, glitch, filter, audio, mode switch, touch, and step 8
        // hides the overlay. Without a flash, step 1 shows step 2's content and bumps the counter
        // again, so the next press lands on 3.
        showcase.overrideButtonClick(v -> {
            showcaseStep++;

            switch (showcaseStep) {
                case 0:
                    showcase.setTarget(new ViewTarget(R.id.imgPreview, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_studio));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 1:
                    if (hasFlash()) {
                        showcase.setTarget(new ViewTarget(R.id.imgFlash, activity));
                        showcase.setContentText(activity.getString(R.string.show_case_flash));
                        showcase.setButtonPosition(buttonParams);
                        showcase.setButtonText(activity.getString(R.string.next));
                    } else {
                        showcaseStep++;
                        showcase.setTarget(new ViewTarget(R.id.imgCamera, activity));
                        showcase.setContentText(activity.getString(R.string.show_case_record));
                        showcase.setButtonPosition(buttonParams);
                        showcase.setButtonText(activity.getString(R.string.next));
                    }
                    break;
                case 2:
                    showcase.setTarget(new ViewTarget(R.id.imgCamera, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_record));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 3:
                    showcase.setTarget(new ViewTarget(R.id.imgGlitchFx, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_glitch));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 4:
                    showcase.setTarget(new ViewTarget(R.id.imgFilter, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_filters));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 5:
                    showcase.setTarget(new ViewTarget(R.id.imgRecord, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_audio));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 6:
                    showcase.setTarget(new ViewTarget(R.id.imgSwitchCamera, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_camera_mode));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 7:
                    showcase.setTarget(new ViewTarget(R.id.imgTouch, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_touch_mode));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.done));
                    break;
                case 8:
                    showcase.hide();
                    break;
            }
        });
    }

    /**
     * In video mode the capture button starts or stops recording, but only once recordFilter
     * exists. In photo mode it asks the pipeline for a frame as a bitmap, saves it and shows it as
     * the thumbnail.
     */
    private void capture() {
        if (videoMode) {
            if (recordFilter != null) {
                if (recording)
                    stopRecording();
                else
                    startRecording();
            }
        } else {
            // Gate of 500 ms between stills: with lastPhotoTime = 10000, a tap at 10400 is ignored
            // and a tap at 10501 is accepted.
            if (lastPhotoTime != -1 && System.currentTimeMillis() <= lastPhotoTime + 500)
                return;
            lastPhotoTime = System.currentTimeMillis();
            // The bitmap is handed to runOnUiThread before the toast, save and Glide load touch
            // any views. A null bitmap is reported with the error toast and nothing is saved.
            filterRenderer.output(bitmap -> activity.runOnUiThread(() -> {
                if (bitmap == null) {
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                savePhoto(bitmap);
                Glide.with(this).load(bitmap).into(previewImage);
            }), true);
        }
    }

    /**
     * Builds the item list for whichever panel is open and marks the current index as selected, so
     * that index must lie inside the list. When neither panel is open the new list stays empty and
     * the method returns early, so the old items are kept. The list scrolls to the selection so it
     * is visible.
     */
    private void updateFilterList() {
        List<EffectItem> items = new ArrayList<>();
        if (filterPanelOpen) {
            items = MediaUtils.getFilterItems(activity);
            items.get(filterIndex).setSelected(true);
        } else if (glitchPanelOpen) {
            items = MediaUtils.getGlitchItems(activity);
            items.get(glitchIndex).setSelected(true);
        }
        if (items.size() <= 0)
            return;
        effectItems.clear();
        effectItems.addAll(items);
        filterAdapter.notifyDataSetChanged();
        if (filterPanelOpen) {
            filterRecyclerView.scrollToPosition(filterIndex);
        } else if (glitchPanelOpen) {
            filterRecyclerView.scrollToPosition(glitchIndex);
        }
    }

    /**
     * Creates the video folder if needed and applies the 1.5 s debounce. It then sets audio from
     * recordEnabled and builds an mp4 path from a yyyyMMdd_HHmmss timestamp, which also becomes
     * videoTimestamp for the preview screen. Any exception is only printed.
     */
    private void startRecording() {
        File folder = new File(AppStorage.rootPath, "/GlitchVideoEffects/Video/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            if (System.currentTimeMillis() <= lastActionTime + 1500) //start record 1.5s
                return;
            lastActionTime = System.currentTimeMillis();
            recordFilter.enableRecordAudio(recordEnabled);
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            videoPath = AppStorage.rootPath + "/GlitchVideoEffects/Video/" + time + ".mp4";
            videoTimestamp = time;
            recordFilter.setRecordOutputPath(videoPath);
            // The recording flag takes the record render's own return value, and a false result
            // shows the error toast. The record controls and timer appear later, from
            // RenderListener.onStart.
            recording = recordFilter.startRecording();
            if (!recording) {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Uses the same lastActionTime window as startRecording: after a start at t = 0 a stop at 1.2
     * s returns at once, while one at 1.6 s goes through.
     */
    private void stopRecording() {
        long currentTime = System.currentTimeMillis();
        if (currentTime <= lastActionTime + 1500) //stop record 1.5s
            return;
        lastActionTime = currentTime;

        try {
            // The progress dialog opens once the stop has been requested. The recording flag stays
            // true until RenderListener.onFinish clears it and hides the dialog.
            recordFilter.stopRecording();
            showProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lưu ảnh
     */
    private void savePhoto(Bitmap bm) {
        // Writes the bitmap as a JPEG of quality 100 under a millisecond timestamp name, so stills
        // taken less than a second apart still get separate files. The image is compressed into
        // memory first and then written in one call. On FileNotFoundException or IOException
        // photoPath is set back to empty, so the thumbnail tap falls back to the gallery, and the
        // finally block closes both streams whichever path was taken.
        File f = new File(AppStorage.rootPath, "/GlitchVideoEffects/Photo/");
        if (!f.exists()) {
            f.mkdirs();
        }

        FileOutputStream fos = null;
        ByteArrayOutputStream byteArrayBitmapStream = null;
        try {
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            photoPath = AppStorage.rootPath + "/GlitchVideoEffects/Photo/" + time + ".jpg";
            photoTimestamp = time;
            f = new File(photoPath);
            if (!f.exists()) {
                f.createNewFile();
            }
            byteArrayBitmapStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
            fos = new FileOutputStream(f);
            fos.write(byteArrayBitmapStream.toByteArray());
            MediaUtils.scanFiles(activity, new String[]{photoPath});
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            photoPath = "";
        } catch (IOException exc) {
            exc.printStackTrace();
            photoPath = "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }

            if (byteArrayBitmapStream != null) {
                try {
                    byteArrayBitmapStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mở camera
     */
    private void openCamera(int cameraId) {
        // Camera.open comes first, then configureCamera, because the pipeline input reads the
        // preview size from the parameters that configureCamera just applied. The pipeline starts
        // with the current filter, gets a recording output, and renders into the view that matches
        // the API level.
        camera = Camera.open(cameraId);
        configureCamera();
        if (Build.VERSION.SDK_INT >= 21) {
            filterRenderer = EZFilter.input(camera, camera.getParameters().getPreviewSize()).addFilter(filterEffects.get(filterIndex)).enableRecord(AppStorage.rootPath + "/GlitchVideoEffects/recordCamera2.mp4", true, true).into(surfaceView);
        } else {
            filterRenderer = EZFilter.input(camera, camera.getParameters().getPreviewSize()).addFilter(filterEffects.get(filterIndex)).enableRecord(AppStorage.rootPath + "/GlitchVideoEffects/recordCamera2.mp4", true, true).into(textureView);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        if (!customPreviewSize) {
            // 1.7777778 is 1280 / 720. On a taller screen such as 1080x2340 (ratio 2.17), the
            // height is cut to 1080 * 1280 / 720 = 1920. On a wider screen such as 1200x1920
            // (ratio 1.6), the width becomes 1920 * 720 / 1280 = 1080. Only the visible view is
            // resized.
            if ((float) displayHeight / displayWidth > 1.7777778F) {
                // Only the view that is visible at this API level gets new layout params, and the
                // resized width and height become the record size set below.
                displayHeight = displayWidth * 1280 / 720;
                (Build.VERSION.SDK_INT >= 21 ? surfaceView : textureView).setLayoutParams(new ConstraintLayout.LayoutParams(displayWidth, displayHeight));
            } else if ((float) displayHeight / displayWidth < 1.7777778F) {
                displayWidth = displayHeight * 720 / 1280;
                (Build.VERSION.SDK_INT >= 21 ? surfaceView : textureView).setLayoutParams(new ConstraintLayout.LayoutParams(displayWidth, displayHeight));
            }
        }
        Logger.logTag("xxxxxxxxxx", "size " + displayWidth + "-" + displayHeight);

        // Every render that supports recording gets the display-derived size, and recordFilter
        // ends up holding the last one found.
        for (GLRender render : filterRenderer.getRenders()) {
            if (render instanceof ISupportRecord) {
                recordFilter = (ISupportRecord) render;
                recordFilter.setRecordSize(displayWidth, displayHeight);
            }
        }
        recordFilter.setOnRecordListener(new RenderListener(this));
        // The glitch render is added after the pipeline is built, on top of the filter that was
        // passed to addFilter.
        filterRenderer.addFilterRender(currentGlitch);
        // A fresh timer task is made for each opened camera, and RenderListener posts and removes
        // whichever instance the field holds at the time.
        delayedTask = new DelayedTask(this);
    }

    /**
     * Cấu hình camera
     */
    private void configureCamera() {
        // Reads the parameters, sets rotation and display orientation for portrait or landscape,
        // then chooses preview and picture sizes and continuous autofocus, and applies everything
        // with one setParameters call at the end.
        cameraParams = camera.getParameters();

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            cameraParams.set("orientation", "portrait");
            int rotation;
            // The front camera uses 360 minus the sensor orientation for display: a front sensor
            // at 270 gives 90, and a back sensor at 90 is used as is.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraParams.set("rotation", 270);
                rotation = 360 - info.orientation;

            } else {
                cameraParams.set("rotation", 90);
                rotation = info.orientation;
            }
            camera.setDisplayOrientation(rotation);

            if (Build.VERSION.SDK_INT >= 21) {
                surfaceView.setOrientation(0);
            } else {
                textureView.setOrientation(0);
            }
        } else {
            cameraParams.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
            if (Build.VERSION.SDK_INT >= 21) {
                surfaceView.setOrientation(1);
            } else {
                textureView.setOrientation(1);
            }
        }

        // If no size comes back, previewWidth and previewHeight keep their previous values.
        Camera.Size previewSize = CameraSizeUtils.getOptimalSize(cameraParams.getSupportedPreviewSizes(), cameraParams.getSupportedVideoSizes());
        if (previewSize != null) {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
        }

        // Any chosen size with width 1280, height 720, or an aspect of at least 16:9 is replaced
        // by 1280x720. For example 1280x960 is forced to 1280x720 because its width matches, while
        // 1440x1080 (ratio 1.33) is kept and marks customPreviewSize.
        if (previewWidth == 1280
                || previewHeight == 720
                || (float) previewWidth / previewHeight >= 1.7777778F) {
            cameraParams.setPreviewSize(1280, 720);
            cameraParams.setPictureSize(1280, 720);
            customPreviewSize = false;
        } else {
            cameraParams.setPreviewSize(previewWidth, previewHeight);
            cameraParams.setPictureSize(previewWidth, previewHeight);
            customPreviewSize = true;
        }

        Logger.log("fhoafhoafhafhff==" + previewWidth + "...." + previewHeight);
        cameraParams.setJpegQuality(100);

        // Focus mode
        List<String> focusModes = cameraParams.getSupportedFocusModes();
        // Continuous picture focus is set only when the camera lists it; otherwise the camera's
        // default focus mode stays.
        if (focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(cameraParams);
    }

    /**
     * Giải phóng camera
     */
    private void releaseCamera() {
        // The null check lets onPause and flipCamera call this in any order. Setting camera to
        // null also makes toggleFlash return early until a camera is opened again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Hiển thị loading
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Ẩn loading
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Routes every control by view id. The switch button toggles video mode while the photo and
     * video buttons set it outright. The thumbnail first turns the torch off, then opens the
     * preview of the last capture for the current mode, or the gallery when its path is empty.
     * Both branches cast the host activity to MainActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgRecord:
                recordEnabled = !recordEnabled;
                updateRecordIcon();
                break;
            case R.id.imgSwitchCamera:
                videoMode = !videoMode;
                updateSwitchIcons();
                break;
            case R.id.imgSwitchPhoto:
                videoMode = false;
                updateSwitchIcons();
                break;
            case R.id.imgSwitchVideo:
                videoMode = true;
                updateSwitchIcons();
                break;
            case R.id.imgFlipCamera:
                flipCamera();
                break;
            case R.id.imgPreview:
                if (flashOn)
                    toggleFlash();
                if (videoMode) {
                    if (videoPath == null || videoPath.equals(""))
                        ((MainActivity) activity).openFragment(GalleryFragment.newInstance(true));
                    else
                        ((MainActivity) activity).openFragment(VideoPreviewFragment.newInstance(videoPath, videoTimestamp, false));
                } else {
                    if (photoPath == null || photoPath.equals(""))
                        ((MainActivity) activity).openFragment(GalleryFragment.newInstance(false));
                    else
                        ((MainActivity) activity).openFragment(PhotoPreviewFragment.newInstance(photoPath, photoTimestamp));
                }
                break;
            case R.id.imgFlash:
                toggleFlash();
                break;
            case R.id.imgCamera:
                capture();
                break;
            case R.id.imgGlitchFx:
                toggleGlitchPanel();
                break;
            case R.id.imgFilter:
                toggleFilterPanel();
                break;
            case R.id.imgHideCamera:
                activity.onBackPressed();
                break;
            case R.id.imgTouch:
                toggleTouchMode();
                break;
        }
    }

    /**
     * Bật hoặc tắt bảng lọc
     */
    private void toggleFilterPanel() {
        // Opening the filter panel closes the glitch panel and reloads the shared list. The filter
        // seek bar is shown and made active only when a filter other than index 0 is chosen.
        // Closing the panel leaves the seek bars as they were.
        filterPanelOpen = !filterPanelOpen;
        updateFilterIcon();
        if (glitchPanelOpen) {
            glitchPanelOpen = false;
            updateGlitchIcon();
        }
        filterRecyclerView.setVisibility(filterPanelOpen ? View.VISIBLE : View.GONE);
        updateFilterList();
        if (filterPanelOpen) {
            if (filterIndex > 0) {
                activeSeekMode = filterMode;
                glitchSeekBar.setVisibility(View.GONE);
                filterSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On entering touch mode hideEffects is set to 1 at once, before any touch; the touch listener
     * then switches it per press and release. Leaving touch mode sets it back to 0.
     */
    private void toggleTouchMode() {
        touchMode = !touchMode;
        if (touchMode) {
            FilterRender.hideEffects = 1;
            Toast.makeText(activity, activity.getString(R.string.touch_guide), Toast.LENGTH_SHORT).show();
        } else
            FilterRender.hideEffects = 0;
        updateTouchIcon();
    }

    /**
     * Bật hoặc tắt bảng hiệu ứng
     */
    private void toggleGlitchPanel() {
        // Mirrors toggleFilterPanel: the filter panel is closed, and the glitch seek bar takes
        // over only when a glitch other than index 0 is chosen.
        glitchPanelOpen = !glitchPanelOpen;
        updateGlitchIcon();

        if (filterPanelOpen) {
            filterPanelOpen = false;
            updateFilterIcon();
        }
        filterRecyclerView.setVisibility(glitchPanelOpen ? View.VISIBLE : View.GONE);
        updateFilterList();
        if (glitchPanelOpen) {
            if (glitchIndex > 0) {
                activeSeekMode = glitchMode;
                glitchSeekBar.setVisibility(View.VISIBLE);
                filterSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works on whichever panel is open. Taps on the current item or past the effect list are
     * ignored. Otherwise the old item is deselected and the new one selected, the old render is
     * swapped out of the pipeline for the new one, and the level goes back to 0.5 (progress 50).
     * Picking index 0 hides this bar and hands control to the other effect if its index is above
     * 0, or to nobody (-1). For example, with filterIndex 3, moving the glitch back to 0 shows the
     * filter bar.
     */
    @Override
    public void onFilterSelected(int position) {
        if (glitchPanelOpen) {
            if (position == glitchIndex || position >= glitchEffects.size())
                return;
            effectItems.get(glitchIndex).setSelected(false);
            effectItems.get(position).setSelected(true);
            filterAdapter.notifyItemChanged(position);
            filterAdapter.notifyItemChanged(glitchIndex);
            filterRenderer.removeFilterRender(currentGlitch);
            glitchIndex = position;
            currentGlitch = glitchEffects.get(glitchIndex);
            filterRenderer.addFilterRender(currentGlitch);
            glitchLevel = 0.5F;
            currentGlitch.setLevel(glitchLevel);
            glitchSeekBar.setProgress((int) (glitchLevel * 100));
            if (position == 0) {
                glitchSeekBar.setVisibility(View.GONE);
                if (filterIndex > 0) {
                    filterSeekBar.setVisibility(View.VISIBLE);
                    activeSeekMode = filterMode;
                } else {
                    filterSeekBar.setVisibility(View.GONE);
                    activeSeekMode = -1;
                }
            } else {
                activeSeekMode = glitchMode;
                glitchSeekBar.setVisibility(View.VISIBLE);
                filterSeekBar.setVisibility(View.GONE);
            }
        } else if (filterPanelOpen) {
            if (position == filterIndex || position >= filterEffects.size())
                return;
            effectItems.get(filterIndex).setSelected(false);
            effectItems.get(position).setSelected(true);
            filterAdapter.notifyItemChanged(position);
            filterAdapter.notifyItemChanged(filterIndex);
            filterRenderer.removeFilterRender(filterEffects.get(filterIndex));
            filterIndex = position;
            currentFilter = filterEffects.get(filterIndex);
            filterRenderer.addFilterRender(currentFilter);
            filterLevel = 0.5F;
            currentFilter.setLevel(filterLevel);
            filterSeekBar.setProgress((int) (filterLevel * 100));
            if (position == 0) {
                filterSeekBar.setVisibility(View.GONE);
                if (glitchIndex > 0) {
                    glitchSeekBar.setVisibility(View.VISIBLE);
                    activeSeekMode = glitchMode;
                } else {
                    glitchSeekBar.setVisibility(View.GONE);
                    activeSeekMode = -1;
                }
            } else {
                activeSeekMode = filterMode;
                filterSeekBar.setVisibility(View.VISIBLE);
                glitchSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hiện bảng các điều khiển mode phim/ ảnh
     */
    private void showModeControls() {
        // Shown while idle: the mode switches come back, and the record indicator and timer text
        // are hidden.
        switchVideoButton.setVisibility(View.VISIBLE);
        switchPhotoButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        recordCircle.setVisibility(View.GONE);
        recordText.setVisibility(View.GONE);
    }

    /**
     * Hiển thị các nút điều khiển khi đang quay
     */
    private void showRecordControls() {
        // The reverse of showModeControls; RenderListener.onStart calls it so the mode cannot be
        // switched while recording.
        switchVideoButton.setVisibility(View.GONE);
        switchPhotoButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        recordCircle.setVisibility(View.VISIBLE);
        recordText.setVisibility(View.VISIBLE);
    }

    private void updateSwitchIcons() {
        // Sets the switch and capture icons for the current mode, and shows the record (audio)
        // toggle only in video mode. Glide loads the last saved path for that mode into the
        // thumbnail, with the gallery icon as placeholder.
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.ic_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false);
        if (videoMode) {
            switchCameraButton.setImageResource(R.drawable.ic_switch_video);
            cameraButton.setImageResource(R.drawable.ic_video_play);
            recordButton.setVisibility(View.VISIBLE);
            Glide.with(activity).load(videoPath).apply(options).into(previewImage);
        } else {
            switchCameraButton.setImageResource(R.drawable.ic_switch_photo);
            cameraButton.setImageResource(R.drawable.ic_camera);
            recordButton.setVisibility(View.GONE);
            Glide.with(activity).load(photoPath).apply(options).into(previewImage);
        }
    }

    private void updateFlashIcon() {
        // Checks the device feature and not the current camera, so flipCamera separately hides the
        // button for the front camera.
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
            return;
        }
        flashButton.setImageResource(flashOn ? R.drawable.ic_flash : R.drawable.ic_flash_none);
    }

    private void updateTouchIcon() {
        touchButton.setImageResource(touchMode ? R.drawable.ic_touch : R.drawable.ic_touch_none);
    }

    private void updateGlitchIcon() {
        int color = ContextCompat.getColor(activity, glitchPanelOpen ? R.color.colorAccent : R.color.colorWhite);
        glitchButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateFilterIcon() {
        int color = ContextCompat.getColor(activity, filterPanelOpen ? R.color.colorRed : R.color.colorWhite);
        filterButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRecordIcon() {
        recordButton.setImageResource(recordEnabled ? R.drawable.ic_recor : R.drawable.ic_recor_none);
    }

    private void applyKeepScreenOn(boolean on) {
        if (on)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean hasFlash() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Works only on the back camera with an open camera and cached parameters. Turning the torch
     * on re-reads the parameters from the camera, while turning it off reuses the cached object.
     * flashOn flips only when setParameters did not throw, so the icon follows the real state.
     */
    public void toggleFlash() {
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return;
        }
        try {
            if (camera == null || cameraParams == null)
                return;

            if (!flashOn) {
                cameraParams = camera.getParameters();
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
            } else {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
            }
            flashOn = !flashOn;
            updateFlashIcon();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Xoay camera
     */
    private void flipCamera() {
        // With two cameras the id goes 0, 1, 0. The old camera is released before the new one is
        // opened, and the torch state is reset because the new camera starts with it off.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        releaseCamera();
        flashOn = false;
        updateFlashIcon();
        openCamera(cameraId);
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? View.VISIBLE : View.GONE);
        }
    }

    // Snaps to the nearest multiple of 90 unless within 50 degrees of the last orientation
    private int calculateRotation(int rotation, int lastOrientation) {
        // Worked cases: with the last value at 0, a reading of 40 differs by 40 and keeps 0. A
        // reading of 350 differs by min(350, 10) = 10 and also keeps 0. A reading of 60 snaps to
        // (60 + 45) / 90 * 90 % 360 = 90. With the last value at 90, a reading of 330 differs by
        // 120 and snaps to 375 / 90 * 90 % 360 = 0.
        boolean orientationChanged = true;
        if (lastOrientation != -1) {
            int diff = Math.abs(rotation - lastOrientation);
            if (Math.min(diff, 360 - diff) < 50) {
                orientationChanged = false;
            }
        }
        return orientationChanged ? (rotation + 45) / 90 * 90 % 360 : lastOrientation;
    }

    /**
     * Order of priority: an open tutorial is advanced through the same steps as its button, then
     * an open glitch or filter panel is closed, and only otherwise does the exit dialog appear.
     * Closing a panel here does not touch the seek bars.
     */
    public void handleBackPress() {
        if (showcase != null && showcase.isShowing()) {
            showcaseStep++;
            switch (showcaseStep) {
                case 0:
                    showcase.setTarget(new ViewTarget(R.id.imgPreview, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_studio));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 1:
                    if (hasFlash()) {
                        showcase.setTarget(new ViewTarget(R.id.imgFlash, activity));
                        showcase.setContentText(activity.getString(R.string.show_case_flash));
                        showcase.setButtonPosition(buttonParams);
                        showcase.setButtonText(activity.getString(R.string.next));
                    } else {
                        showcaseStep++;
                        showcase.setTarget(new ViewTarget(R.id.imgCamera, activity));
                        showcase.setContentText(activity.getString(R.string.show_case_record));
                        showcase.setButtonPosition(buttonParams);
                        showcase.setButtonText(activity.getString(R.string.next));
                    }
                    break;
                case 2:
                    showcase.setTarget(new ViewTarget(R.id.imgCamera, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_record));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 3:
                    showcase.setTarget(new ViewTarget(R.id.imgGlitchFx, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_glitch));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 4:
                    showcase.setTarget(new ViewTarget(R.id.imgFilter, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_filters));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 5:
                    showcase.setTarget(new ViewTarget(R.id.imgRecord, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_audio));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 6:
                    showcase.setTarget(new ViewTarget(R.id.imgSwitchCamera, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_camera_mode));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.next));
                    break;
                case 7:
                    showcase.setTarget(new ViewTarget(R.id.imgTouch, activity));
                    showcase.setContentText(activity.getString(R.string.show_case_touch_mode));
                    showcase.setButtonPosition(buttonParams);
                    showcase.setButtonText(activity.getString(R.string.done));
                    break;
                case 8:
                    showcase.hide();
                    break;
            }
            return;
        }
        if (glitchPanelOpen) {
            glitchPanelOpen = false;
            updateGlitchIcon();
            filterRecyclerView.setVisibility(View.GONE);
            return;
        }
        if (filterPanelOpen) {
            filterPanelOpen = false;
            updateFilterIcon();
            filterRecyclerView.setVisibility(View.GONE);
            return;
        }

        showExitDialog();
    }

    /**
     * On OK the dialog stops a recording that is still running in video mode, dismisses the ad,
     * and pops the back stack up to and including the entry named after the class of the fragment
     * in the container. An exception there, such as a null fragment, is caught and shown as the
     * error toast.
     */
    private void showExitDialog() {
        Dialog exitDialog = new Dialog(activity);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit_fragment);
        exitDialog.setCancelable(false);
        TextView exitCancel = exitDialog.findViewById(R.id.exitCancel);
        TextView exitOk = exitDialog.findViewById(R.id.exitOk);
        exitCancel.setOnClickListener(v -> {
            exitDialog.dismiss();
        });
        exitOk.setOnClickListener(v -> {
            exitDialog.dismiss();
            if (videoMode && recordFilter != null && recordFilter.isRecording()) {
                recordFilter.stopRecording();
            }
            try {
                dismissAd();
                Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
                activity.getSupportFragmentManager().popBackStack(frag.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        });
        Window window = exitDialog.getWindow();
        if (window != null)
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        exitDialog.show();
    }

    private void dismissAd() {
        if (ad != null)
            ad.dismiss();
    }

    /**
     * Clears a saved path whose file no longer exists and resets the thumbnail to the gallery
     * icon, but only for the mode currently shown. videoFileName is cleared together with
     * videoPath.
     */
    public void validateMediaPaths() {
        File videoFile = new File(videoPath);
        File photoFile = new File(photoPath);
        if (!videoFile.exists()) {
            videoPath = "";
            videoFileName = "";
            if (videoMode) {
                Glide.with(activity).load(R.drawable.ic_gallery).into(previewImage);
            }
        }
        if (!photoFile.exists()) {
            photoPath = "";
            if (!videoMode) {
                Glide.with(activity).load(R.drawable.ic_gallery).into(previewImage);
            }
        }
    }

    /**
     * Pairs with onPause: the orientation listener and the camera are started here and stopped
     * there, so the camera is open only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();
        openCamera(cameraId);
    }

    /**
     * Releases the camera and resets the torch first. A running recording is then stopped: inside
     * the 1.5 s window stopRecording would return without acting, so the record render is stopped
     * directly and pausedRecording marks it. After the window the normal stop with its progress
     * dialog is used. For example, a pause 1 s after starting takes the direct path.
     */
    @Override
    public void onPause() {
        orientationListener.disable();
        releaseCamera();
        flashOn = false;
        updateFlashIcon();

        if (videoMode && recordFilter != null && recording) {
            if (System.currentTimeMillis() <= lastActionTime + 1500) {
                pausedRecording = true;
                recordFilter.stopRecording();
            } else {
                stopRecording();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clears the thumbnail's bitmap before the view is torn down.
        previewImage.setImageBitmap(null);
        super.onDestroyView();
    }

    /**
     * Holds the fragment explicitly instead of being an inner class; every progress change becomes
     * the glitch level, e.g. 75 gives 0.75.
     */
    private static class GlitchSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final CameraFilterFragment fragment;

        GlitchSeekListener(CameraFilterFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * fromUser is not checked, so the setProgress calls in onFilterSelected and the touch
         * listener also pass through here and set the level again.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            fragment.glitchLevel = progress / 100F;
            fragment.currentGlitch.setLevel(fragment.glitchLevel);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * The filter-level counterpart of GlitchSeekListener, applying progress / 100 to
     * currentFilter.
     */
    private static class FilterSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final CameraFilterFragment fragment;

        FilterSeekListener(CameraFilterFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            fragment.filterLevel = progress / 100F;
            fragment.currentFilter.setLevel(fragment.filterLevel);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Follows the record render: the record controls and timer while it records; when the file
     * is written, the mode controls back and the video as thumbnail.
     */
    private static class RenderListener implements ISupportRecord.OnRecordListener {
        /**
         * Holds the fragment to update its views and recording fields from the record render's
         * callbacks.
         */
        private final CameraFilterFragment fragment;

        RenderListener(CameraFilterFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The timer task is posted right away, so the first mm:ss text appears without a
         * one-second delay; keep-screen-on lasts until onFinish.
         */
        @Override
        public void onStart() {
            fragment.showRecordControls();
            fragment.recordStartTime = System.currentTimeMillis();
            fragment.handler.post(fragment.delayedTask);
            fragment.applyKeepScreenOn(true);
        }

        /**
         * Removes the pending tick, clears the recording flag, closes the progress dialog and
         * restores the mode controls. It also passes videoPath to MediaUtils.scanFiles and
         * refreshes the thumbnail from it.
         */
        @Override
        public void onFinish() {
            fragment.handler.removeCallbacks(fragment.delayedTask);
            fragment.recording = false;
            fragment.hideProgress();
            fragment.showModeControls();
            fragment.applyKeepScreenOn(false);
            MediaUtils.scanFiles(fragment.activity, new String[]{fragment.videoPath});
            fragment.updateSwitchIcons();
            fragment.pausedRecording = false;
        }
    }

    /**
     * Shows the time since the recording started as mm:ss, once a second while it records.
     */
    private static class DelayedTask implements Runnable {
        private final CameraFilterFragment fragment;

        DelayedTask(CameraFilterFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Stops rescheduling once recording is false. Elapsed whole seconds are split into minutes
         * and seconds, so 125 s shows 02:05.
         */
        @Override
        public void run() {
            if (!fragment.recording)
                return;
            long seconds = (System.currentTimeMillis() - fragment.recordStartTime) / 1000;
            fragment.recordText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            fragment.handler.postDelayed(this, 1000);
        }
    }

    /**
     * An inner class rather than a static one, because it writes the fragment's orientation field
     * and calls calculateRotation on it directly.
     */
    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int i) {
            // Readings flagged as unknown (for example with the device lying flat) are dropped, so
            // the stored orientation keeps its last value.
            if (i == ORIENTATION_UNKNOWN) {
                return;
            }
            orientation = calculateRotation(i, orientation);
        }
    }
}
