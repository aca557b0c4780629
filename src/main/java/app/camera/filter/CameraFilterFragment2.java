/*
 * Shows a picked photo or video through a GL pipeline of one glitch render and one color filter,
 * and lets the user switch effects from a thumbnail strip, set their strength by slider or by
 * dragging across the screen, and capture the output as a JPEG or record it as an MP4. A photo
 * source builds the pipeline at once in bindViews. A video source builds it on the UI thread after
 * WorkerThread resolves the file, and videoLoading blocks capture and effect changes until then.
 * The ISupportRecord render found in the pipeline becomes recorder, and RenderListener switches
 * the record controls, the UpdateTask timer and the exit that waits for a stop. Starts and stops
 * share lastToggleTime, which sets a 1.5 s window, and recordingStarted decides whether a capture
 * starts or stops.
 */
package app.camera.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ezandroid.ezfilter.EZFilter;
import cn.ezandroid.ezfilter.core.FilterRender;
import cn.ezandroid.ezfilter.core.GLRender;
import cn.ezandroid.ezfilter.core.RenderPipeline;
import cn.ezandroid.ezfilter.core.environment.FitViewHelper;
import cn.ezandroid.ezfilter.media.record.ISupportRecord;
import cn.ezandroid.ezfilter.video.VideoInput;

import com.adhelper.ads.InterstitialAd;
import com.common.toast.ToastHelper;
import app.base.BaseFragment;
import app.model.EffectItem;
import app.storage.AppStorage;
import app.camera.adapter.FilterAdapter;
import app.util.BitmapLoader;
import app.util.EffectFactory;
import app.util.FileHelper;
import app.util.MediaUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import cn.ezandroid.ezfilter.core.environment.SurfaceFitView;

import com.bs.videoeffects.ui.activity.MainActivity;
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

public class CameraFilterFragment2 extends BaseFragment implements FilterAdapter.OnItemClickListener, View.OnClickListener {
    public static final String TYPE_GALLERY_KEY = "TYPE_GALLERY";
    public static final String URI_FILE_KEY = "URI_FILE";
    public static final int ITEM_LIMIT = 5;
    public ImageView hideCameraButton, touchButton, switchCameraButton, switchVideoButton, switchPhotoButton, recordButton, flipCameraButton, previewButton, flashButton, cameraButton, glitchFxButton, filterButton, recordCircleView;
    public TextView recordVideoText;
    public SeekBar glitchSeekBar, filterSeekBar;
    public RecyclerView thumbnailRecycler;
    public FilterAdapter filterAdapter;
    /**
     * Holds the int read from TYPE_GALLERY_KEY in onCreate; 1 is the TYPE_PHOTO value and stays
     * only when no arguments were set.
     */
    public int type = 1;
    public Uri fileUri;
    public SurfaceFitView surfaceView;
    /**
     * The render objects currently in the pipeline. They are taken from glitchList and filterList
     * at selectedGlitchIndex and selectedFilterIndex, and onFilterSelected swaps them in and out
     * of filterRenderer.
     */
    public FilterRender selectedFilter, selectedGlitch;
    public RenderPipeline filterRenderer;
    /**
     * The record render taken from filterRenderer.getRenders(); it stays null while no pipeline
     * exists, and capture then does nothing in video mode.
     */
    public ISupportRecord recorder;
    public Bitmap previewBitmap;
    public Runnable updateTask;
    /**
     * Last snapped rotation from computeRotation; it starts at 0 and stays a multiple of 90 below
     * 360 once snapped.
     */
    public int lastOrientation;
    public List<EffectItem> thumbnails = new ArrayList<>();
    /**
     * Index 0 in either list counts as no effect: no slider is shown for it and a drag does not
     * change its level.
     */
    public int selectedGlitchIndex = 0;
    /**
     * Effect strengths run from 0 to 1 and map to slider progress 0 to 100, so 0.5 shows as 50.
     */
    public float glitchValue = 0.5f;
    public float filterValue = 0.5f;
    public int selectedFilterIndex = 0;
    public boolean filterMode = false;
    public boolean glitchMode = false;
    public List<FilterRender> glitchList, filterList;
    public final int TYPE_PHOTO = 1, TYPE_VIDEO = 2;
    /**
     * -1 means neither slider reacts to a drag; 1 and 2 select glitch and filter as in the touch
     * listener.
     */
    public int activeSeekBar = -1;
    public boolean touchMode = false;
    /**
     * Chooses between recording video and taking a still, independent of whether the source is a
     * photo or a video.
     */
    public boolean videoMode = true;
    public boolean recordEnabled = true;
    /**
     * An empty path means nothing has been saved in that mode, and the preview button then opens
     * the gallery instead of a preview.
     */
    public String videoPath = "", videoName = "", photoPath = "", videoTimestamp = "", photoTimestamp = "";
    public CameraOrientationListener orientationListener;
    public long startTime = 0;
    public Handler mainHandler = new Handler();
    /**
     * Set when the preview button opens another screen, so onResume leaves the video paused;
     * refreshPreviews and resumeFilterRender clear it.
     */
    public boolean previewPending = false;
    /**
     * True from startWorkerThread until WorkerThread has built the video pipeline; it stays true
     * if the video cannot be read.
     */
    public boolean videoLoading = false;
    public InterstitialAd interstitialAd = null;
    public ShowcaseView showcaseView;
    /**
     * Counts tour button presses; it is raised before the switch, so the first press shows step 1
     * and the seventh hides the tour.
     */
    public int showcaseStep = 0;
    public RelativeLayout.LayoutParams showcaseButtonParams;
    /**
     * Set when onPause stops inside the 1.5 s window and cleared in RenderListener.onFinish.
     */
    public boolean stoppedByPause = false;
    /**
     * Set by the exit dialog while recording, so RenderListener.onFinish leaves the screen once
     * the file is written.
     */
    public boolean exiting = false;
    /**
     * -1 means no still has been taken yet; otherwise stills less than 500 ms apart are ignored.
     */
    public long lastCaptureTime = -1;
    public ProgressDialog progressDialog;
    public boolean recordingStarted = false;
    /**
     * Time of the last accepted start or stop; both refuse a call that comes 1500 ms or less after
     * it.
     */
    public long lastToggleTime = 0;

    public CameraFilterFragment2() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the source type (TYPE_PHOTO or TYPE_VIDEO) and the source URI
     * string.
     */
    public static CameraFilterFragment2 newInstance(int type, String uri) {
        // The type and URI travel in the argument bundle so onCreate can read them back when the
        // fragment is recreated.
        CameraFilterFragment2 fragment = new CameraFilterFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE_GALLERY_KEY, type);
        bundle.putString(URI_FILE_KEY, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE_GALLERY_KEY);
            // newInstance must get a non-null uri, since Uri.parse throws on null. A missing type
            // reads as 0, which matches neither TYPE_PHOTO nor TYPE_VIDEO.
            fileUri = Uri.parse(getArguments().getString(URI_FILE_KEY));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // bindViews must run first, because setListeners attaches listeners to the views it binds
        // and the seek listeners read selectedGlitch and selectedFilter.
        bindViews(view);
        setListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        // The ad is loaded early with auto-show off, so it only appears later through showAd on
        // exit.
        createInterstitialAd();
        createProgressDialog();
        hideCameraButton = view.findViewById(R.id.imgHideCamera);
        touchButton = view.findViewById(R.id.imgTouch);
        switchCameraButton = view.findViewById(R.id.imgSwitchCamera);
        switchVideoButton = view.findViewById(R.id.imgSwitchVideo);
        switchPhotoButton = view.findViewById(R.id.imgSwitchPhoto);
        recordButton = view.findViewById(R.id.imgRecord);
        flipCameraButton = view.findViewById(R.id.imgFlipCamera);
        previewButton = view.findViewById(R.id.imgPreview);
        flashButton = view.findViewById(R.id.imgFlash);
        cameraButton = view.findViewById(R.id.imgCamera);
        glitchFxButton = view.findViewById(R.id.imgGlitchFx);
        filterButton = view.findViewById(R.id.imgFilter);
        recordCircleView = view.findViewById(R.id.imgRecordCircle);
        recordVideoText = view.findViewById(R.id.tvRecordVideo);
        glitchSeekBar = view.findViewById(R.id.seekbarGlitch);
        filterSeekBar = view.findViewById(R.id.seekbarFilter);
        thumbnailRecycler = view.findViewById(R.id.rvFilter);
        surfaceView = view.findViewById(R.id.surfaceFitView);
        // Both effect lists must be non-empty, since index 0 is taken at once as the starting
        // selection.
        glitchList = EffectFactory.getGlitchEffects(activity);
        selectedGlitch = glitchList.get(0);
        filterList = EffectFactory.getFilterEffects(activity);
        selectedFilter = filterList.get(0);
        // Created here but only enabled in onResume and disabled in onPause.
        orientationListener = new CameraOrientationListener(activity);
        // Slider range 0 to 100 mirrors the 0 to 1 level, so the starting 0.5 shows as progress
        // 50; both sliders start hidden until a non-zero effect is chosen.
        glitchSeekBar.setMax(100);
        glitchSeekBar.setProgress((int) (glitchValue * 100));
        glitchSeekBar.setPadding(0, 0, 0, 0);
        glitchSeekBar.setVisibility(View.GONE);
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterValue * 100));
        filterSeekBar.setPadding(0, 0, 0, 0);
        filterSeekBar.setVisibility(View.GONE);
        // The adapter shares the thumbnails list, so updateFilterList refills that same list in
        // place and notifies the adapter.
        filterAdapter = new FilterAdapter(activity, thumbnails).setOnItemClickListener(this);
        thumbnailRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        thumbnailRecycler.setAdapter(filterAdapter);
        thumbnailRecycler.setVisibility(View.GONE);
        flipCameraButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);

        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.setScaleType(FitViewHelper.ScaleType.FIT_CENTER);
        // Only TYPE_PHOTO builds filterRenderer and recorder here; TYPE_VIDEO starts the worker
        // instead.
        if (type == TYPE_PHOTO) {
            surfaceView.setRenderMode(1);
            loadPreviewImage();
        } else if (type == TYPE_VIDEO) {
            startWorkerThread();
        }
        // hideEffects is a static on FilterRender, so a value left by touch mode on another screen
        // would persist until it is reset here.
        FilterRender.hideEffects = 0;
        // With neither mode on, updateFilterList builds an empty list and leaves the strip
        // unchanged.
        updateFilterList();
        updateTouchIcon();
        updateModeIcons();
        updateRecordIcon();
        showCaptureControls();
        view.setOnTouchListener((v, motionEvent) -> {
            // The x position becomes a percentage by dividing by one hundredth of the screen
            // width; on a 1080 px screen the divisor is 10, so x = 545 gives 54, and values are
            // clamped to 0 to 100.
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int percentage = (int) motionEvent.getX();
            percentage = percentage / (screenWidth / 100);
            if (percentage <= 0)
                percentage = 0;
            if (percentage >= 100)
                percentage = 100;
            // A drag only moves a slider whose owner has a non-zero selection, so index 0 never
            // gets a slider. activeSeekBar 1 drives glitchSeekBar and selectedGlitch, and 2 drives
            // filterSeekBar and selectedFilter.
            if (activeSeekBar == 1 && selectedGlitchIndex > 0) {
                glitchSeekBar.setProgress(percentage);
                glitchValue = percentage / 100f;
                selectedGlitch.setLevel(glitchValue);
            }
            if (activeSeekBar == 2 && selectedFilterIndex > 0) {
                filterSeekBar.setProgress(percentage);
                filterValue = percentage / 100f;
                selectedFilter.setLevel(filterValue);
            }
            // In touch mode every event other than down and up is consumed here. Down sets FilterRender.hideEffects
            // to 0 and up sets it to 1, and both then fall through to return false.
            if (touchMode) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FilterRender.hideEffects = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        FilterRender.hideEffects = 1;
                        break;
                    default:
                        return true;
                }
            }
            return false;
        });
        // The tour is built last, after the views it targets have been bound.
        setupShowcase();
    }

    /**
     * Rebuilds the strip from MediaUtils for whichever mode is on and marks the current selection,
     * so the list from MediaUtils must hold at least selectedFilterIndex or selectedGlitchIndex
     * plus one items. The strip scrolls to that item so the selection is in view.
     */
    private void updateFilterList() {
        List<EffectItem> items = new ArrayList<>();
        if (filterMode) {
            items = MediaUtils.getFilterItems(activity);
            items.get(selectedFilterIndex).setSelected(true);
        } else if (glitchMode) {
            items = MediaUtils.getGlitchItems(activity);
            items.get(selectedGlitchIndex).setSelected(true);
        }
        if (items.size() > 0) {
            thumbnails.clear();
            thumbnails.addAll(items);
            filterAdapter.notifyDataSetChanged();
            if (filterMode) thumbnailRecycler.scrollToPosition(selectedFilterIndex);
            else if (glitchMode) thumbnailRecycler.scrollToPosition(selectedGlitchIndex);
        }
    }

    @Override
    public void onFilterSelected(int position) {
        // With no pipeline (the picked file could not be loaded) there is nothing to apply.
        if (filterRenderer == null) return;
        if (glitchMode) {
            if (position == selectedGlitchIndex) return;
            // Positions beyond glitchList are ignored, and reselecting the current position does
            // nothing.
            if (position < glitchList.size()) {
                // The old index is deselected and its filter removed from the renderer before
                // selectedGlitchIndex changes. Both the new and old positions are refreshed in the
                // adapter.
                thumbnails.get(selectedGlitchIndex).setSelected(false);
                thumbnails.get(position).setSelected(true);
                filterAdapter.notifyItemChanged(position);
                // selectedGlitchIndex still holds the old position here, so this call redraws the
                // item just deselected.
                filterAdapter.notifyItemChanged(selectedGlitchIndex);
                // The old render leaves the pipeline before the new one is added, so only one
                // glitch render is in filterRenderer at a time.
                filterRenderer.removeFilterRender(selectedGlitch);
                selectedGlitchIndex = position;
                selectedGlitch = glitchList.get(selectedGlitchIndex);
                filterRenderer.addFilterRender(selectedGlitch);
                // A new choice always starts at 0.5; setProgress(50) also fires
                // GlitchSeekListener, which sets the same level again.
                glitchValue = 0.5f;
                selectedGlitch.setLevel(glitchValue);
                glitchSeekBar.setProgress((int) (glitchValue * 100));
                // Choosing glitch 0 hands the sliders to the filter when one is active; for
                // example, glitch 0 with filter index 3 shows filterSeekBar and sets activeSeekBar
                // to 2.
                if (position == 0) {
                    glitchSeekBar.setVisibility(View.GONE);
                    if (selectedFilterIndex > 0) {
                        filterSeekBar.setVisibility(View.VISIBLE);
                        activeSeekBar = 2;
                    } else {
                        filterSeekBar.setVisibility(View.GONE);
                        activeSeekBar = -1;
                    }
                } else {
                    activeSeekBar = 1;
                    glitchSeekBar.setVisibility(View.VISIBLE);
                    filterSeekBar.setVisibility(View.GONE);
                }
            }
        } else if (filterMode) {
            if (position == selectedFilterIndex) return;
            if (position < filterList.size()) {
                thumbnails.get(selectedFilterIndex).setSelected(false);
                thumbnails.get(position).setSelected(true);
                filterAdapter.notifyItemChanged(position);
                filterAdapter.notifyItemChanged(selectedFilterIndex);
                // filterList.get(selectedFilterIndex) is the same object as selectedFilter, so
                // this removes the render added by the last choice.
                filterRenderer.removeFilterRender(filterList.get(selectedFilterIndex));
                selectedFilterIndex = position;
                selectedFilter = filterList.get(selectedFilterIndex);
                filterRenderer.addFilterRender(selectedFilter);
                filterValue = 0.5f;
                selectedFilter.setLevel(filterValue);
                filterSeekBar.setProgress((int) (filterValue * 100));
                // Mirrors the glitch branch: choosing filter 0 passes the sliders to the glitch
                // when its index is above 0, otherwise hides both.
                if (position == 0) {
                    filterSeekBar.setVisibility(View.GONE);
                    if (selectedGlitchIndex > 0) {
                        glitchSeekBar.setVisibility(View.VISIBLE);
                        activeSeekBar = 1;
                    } else {
                        glitchSeekBar.setVisibility(View.GONE);
                        activeSeekBar = -1;
                    }
                } else {
                    activeSeekBar = 2;
                    filterSeekBar.setVisibility(View.VISIBLE);
                    glitchSeekBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shown only on the two exit paths, from the exit dialog and from RenderListener.onFinish.
     */
    private void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void createInterstitialAd() {
        interstitialAd = new InterstitialAd(activity)
                .setEnabled(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setAutoShow(false);
        interstitialAd.load();
    }

    /**
     * The dialog cannot be cancelled, so it covers the screen from stopRecording until
     * RenderListener.onFinish dismisses it.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateRecordIcon() {
        // recordEnabled is the audio switch; startRecording passes it to enableRecordAudio, so a
        // change takes effect on the next recording.
        recordButton.setImageResource(recordEnabled ? R.drawable.ic_recor : R.drawable.ic_recor_none);
    }

    private void updateGlitchButtonTint() {
        int color = glitchMode
                ? ContextCompat.getColor(activity, R.color.colorAccent)
                : ContextCompat.getColor(activity, R.color.colorWhite);
        glitchFxButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateFilterButtonTint() {
        int color = filterMode
                ? ContextCompat.getColor(activity, R.color.colorRed)
                : ContextCompat.getColor(activity, R.color.colorWhite);
        filterButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * In video mode the thumbnail loads videoPath and the audio toggle is shown; in photo mode it
     * loads photoPath and the toggle is hidden. ic_gallery is the placeholder while Glide loads.
     */
    private void updateModeIcons() {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_gallery)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false);
        if (videoMode) {
            switchCameraButton.setImageResource(R.drawable.ic_switch_video);
            cameraButton.setImageResource(R.drawable.ic_video_play);
            recordButton.setVisibility(View.VISIBLE);
            Glide.with(activity).load(videoPath).apply(options).into(previewButton);
        } else {
            switchCameraButton.setImageResource(R.drawable.ic_switch_photo);
            cameraButton.setImageResource(R.drawable.ic_camera);
            recordButton.setVisibility(View.GONE);
            Glide.with(activity).load(photoPath).apply(options).into(previewButton);
        }
    }

    private void updateTouchIcon() {
        touchButton.setImageResource(touchMode ? R.drawable.ic_touch : R.drawable.ic_touch_none);
    }

    /**
     * Capture and record controls are swapped by RenderListener: onStart shows the timer and hides
     * the mode switches, onFinish reverses it.
     */
    private void showCaptureControls() {
        switchVideoButton.setVisibility(View.VISIBLE);
        switchPhotoButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        recordCircleView.setVisibility(View.GONE);
        recordVideoText.setVisibility(View.GONE);
    }

    private void showRecordControls() {
        switchVideoButton.setVisibility(View.GONE);
        switchPhotoButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        recordCircleView.setVisibility(View.VISIBLE);
        recordVideoText.setVisibility(View.VISIBLE);
    }

    private void startRecording() {
        // The folder is made before the time check, so it exists even when the start is refused.
        File filDir = new File(AppStorage.rootPath, "/GlitchVideoEffects/Video/");
        if (!filDir.exists()) {
            filDir.mkdirs();
        }
        try {
            // The 1.5 s window is shared with stopRecording; after a stop at t = 10000 ms, a start
            // is refused until t passes 11500.
            if (System.currentTimeMillis() <= lastToggleTime + 1500) return;
            lastToggleTime = System.currentTimeMillis();
            recorder.enableRecordAudio(recordEnabled);
            // Names have one-second resolution, and videoPath is set before the start, even when
            // the start then fails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timeStamp = sdf.format(new Date());
            videoPath = AppStorage.rootPath + "/GlitchVideoEffects/Video/" + timeStamp + ".mp4";
            videoTimestamp = timeStamp;
            // The output path must be set before startRecording so the recorder writes to the new
            // file.
            recorder.setRecordOutputPath(videoPath);
            // recordingStarted takes the result of recorder.startRecording(). capture, onPause and the exit
            // dialog all choose between start and stop from this flag.
            recordingStarted = recorder.startRecording();
            if (!recordingStarted) {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        long now = System.currentTimeMillis();
        // A stop within 1.5 s of the last start returns without stopping; onPause and the exit
        // dialog work around this window.
        if (now <= lastToggleTime + 1500) return;
        lastToggleTime = now;
        try {
            recorder.stopRecording();
            // The progress dialog stays up until RenderListener.onFinish; if stopRecording throws,
            // it is not shown.
            showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startWorkerThread() {
        // Set before the thread starts, so capture and the effect buttons are refused from the
        // first moment.
        videoLoading = true;
        new WorkerThread(this).start();
    }

    private void toggleFilterMode() {
        // Only one of the two modes is on at a time: turning filter mode on turns glitch mode off.
        filterMode = !filterMode;
        updateFilterButtonTint();
        if (glitchMode) {
            glitchMode = false;
            updateGlitchButtonTint();
        }
        thumbnailRecycler.setVisibility(filterMode ? View.VISIBLE : View.GONE);
        updateFilterList();
        // Entering filter mode with a non-zero filter shows filterSeekBar. Leaving the mode, or
        // having index 0 selected, leaves the sliders as they were.
        if (!filterMode || selectedFilterIndex <= 0) return;
        activeSeekBar = 2;
        glitchSeekBar.setVisibility(View.GONE);
        filterSeekBar.setVisibility(View.VISIBLE);
    }

    private void toggleGlitchMode() {
        // Mirrors toggleFilterMode with the roles of glitch and filter swapped; leaving glitch
        // mode or having index 0 selected leaves the sliders as they were.
        glitchMode = !glitchMode;
        updateGlitchButtonTint();
        if (filterMode) {
            filterMode = false;
            updateFilterButtonTint();
        }
        thumbnailRecycler.setVisibility(glitchMode ? View.VISIBLE : View.GONE);
        updateFilterList();
        if (!glitchMode || selectedGlitchIndex <= 0) return;
        activeSeekBar = 1;
        glitchSeekBar.setVisibility(View.VISIBLE);
        filterSeekBar.setVisibility(View.GONE);
    }

    private void setListeners() {
        hideCameraButton.setOnClickListener(this);
        touchButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        switchPhotoButton.setOnClickListener(this);
        switchVideoButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        glitchFxButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        glitchSeekBar.setOnSeekBarChangeListener(new GlitchSeekListener(this));
        filterSeekBar.setOnSeekBarChangeListener(new FilterSeekListener(this));
        // updateTask is created here and only posted by RenderListener.onStart, so it exists
        // before any recording can begin.
        updateTask = new UpdateTask(this);
    }

    private class CameraOrientationListener extends OrientationEventListener {

        public CameraOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // The raw reading is passed as the first argument and the previous snapped value as
            // the second.
            lastOrientation = computeRotation(orientation, lastOrientation);
        }
    }

    // Snaps to the nearest multiple of 90 degrees unless the change from the previous rotation is under 50 degrees
    private int computeRotation(int currentOrientation, int orientation) {
        // Worked numbers: raw 130 against 90 gives distance 40 and keeps 90; raw 140 gives 50 and
        // snaps to (140 + 45) / 90 * 90 = 180. Distance wraps around 360, so raw 350 against 0 is
        // 10 and keeps 0, while raw 310 is 50 and snaps to 270.
        boolean orientationChanged = true;

        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int dist = Math.abs(currentOrientation - orientation);
            dist = Math.min(dist, 360 - dist);
            orientationChanged = (dist >= 50);
        }

        if (orientationChanged) {
            orientation = (currentOrientation + 45) / 90 * 90;
            return orientation % 360;
        }
        return orientation;
    }

    private void setRenderListener() {
        // Must run after recorder is assigned from the pipeline, since the listener is set on it.
        recorder.setOnRecordListener(new RenderListener(this));
    }

    private void setupShowcase() {
        //  Dynamically initialize button
        Button button = new Button(activity);
        // A button made in code replaces the tour's end button; its position, text and size are
        // set through showcaseButtonParams and paint.
        button.setBackgroundColor(Color.parseColor("#3042EF"));
        button.setTextColor(Color.WHITE);

        //  Dynamically initialize paint
        TextPaint paint = new TextPaint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen._15ssp));
        paint.setFakeBoldText(true);

        //  Dynamically initialize LayoutParams for button
        showcaseButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        showcaseButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        //  Margin around the button
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        showcaseButtonParams.setMargins(margin, margin, margin, margin);

        // Build showcase
        showcaseView = new ShowcaseView.Builder(activity, false)
                .withMaterialShowcase()
                .singleShot(1L)
                .blockAllTouches()
                .setStyle(R.style.CustomShowcaseTheme)
                .useDecorViewAsParent()
                .replaceEndButton(button)
                .setContentTitlePaint(paint)
                .setTarget(new ViewTarget(R.id.imgPreview, activity))
                .setContentText(activity.getString(R.string.show_case_studio))
                .setContentTextPaint(paint)
                .build();
        showcaseView.setButtonText(activity.getString(R.string.next));
        showcaseView.setButtonPosition(showcaseButtonParams);
        showcaseView.overrideButtonClick(view -> {
            // Case 0 is never reached from here, since showcaseStep starts at 0 and is raised
            // first; presses after step 7 match no case and do nothing.
            showcaseStep += 1;
            switch(showcaseStep) {
                case 0:
                    showcaseView.setTarget(new ViewTarget(R.id.imgPreview, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_studio));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 1:
                    showcaseView.setTarget(new ViewTarget(R.id.imgCamera, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_record));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 2:
                    showcaseView.setTarget(new ViewTarget(R.id.imgGlitchFx, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_glitch));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 3:
                    showcaseView.setTarget(new ViewTarget(R.id.imgFilter, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_filters));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 4:
                    showcaseView.setTarget(new ViewTarget(R.id.imgRecord, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_audio));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 5:
                    showcaseView.setTarget(new ViewTarget(R.id.imgSwitchCamera, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_camera_mode));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 6:
                    showcaseView.setTarget(new ViewTarget(R.id.imgTouch, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_touch_mode));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.done));
                    break;
                // If the video is still not ready when the tour ends, the screen is left by
                // popping the back-stack entry named after the class of the fragment in
                // R.id.myLayout.
                case 7:
                    showcaseView.hide();
                    if (videoLoading) {
                        ToastHelper.show(activity, R.string.video_error, activity, Toast.LENGTH_SHORT);
                        try {
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
                            activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        });
    }

    private void capture() {
        // While the worker started for a video source is running, capture is refused.
        if (type == TYPE_VIDEO && videoLoading) {
            ToastHelper.show(activity, R.string.video_error, activity, Toast.LENGTH_SHORT);
            return;
        }
        // In video mode, recordingStarted chooses start or stop; with recorder null, from a failed
        // load or a video still loading, nothing happens.
        if (videoMode) {
            if (recorder != null) {
                if (recordingStarted) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        } else {
            // Stills 500 ms or less apart are ignored; after one at t = 2000 ms the next is
            // accepted after 2500.
            if (lastCaptureTime != -1 && System.currentTimeMillis() <= lastCaptureTime + 500) return;
            lastCaptureTime = System.currentTimeMillis();
            try {
                // The output callback is moved to the UI thread before it saves the file and
                // updates previewButton.
                filterRenderer.output(bitmap -> activity.runOnUiThread(() -> {
                    if (bitmap != null) {
                        savePhoto(bitmap);
                        Glide.with(this).load(bitmap).into(previewButton);
                    } else {
                        ToastHelper.show(activity, R.string.error, activity, Toast.LENGTH_SHORT);
                    }
                }), true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleTouchMode() {
        touchMode = !touchMode;
        // With touch mode on, effects are hidden by default and the touch listener shows them only
        // between finger down and finger up.
        if (touchMode) {
            FilterRender.hideEffects = 1;
            ToastHelper.show(activity, R.string.touch_guide, activity, Toast.LENGTH_SHORT);
        } else {
            FilterRender.hideEffects = 0;
        }
        updateTouchIcon();
    }

    public void handleBack() {
        // While the tour is showing, back advances it exactly as its button does. Otherwise back
        // closes the open thumbnail mode, glitch mode first, and only asks to exit when no mode is
        // open.
        if (showcaseView != null && showcaseView.isShowing()) {
            // Same steps as the tour button in setupShowcase, so back and the button advance the
            // same counter.
            showcaseStep += 1;
            switch(showcaseStep) {
                case 0:
                    showcaseView.setTarget(new ViewTarget(R.id.imgPreview, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_studio));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 1:
                    showcaseView.setTarget(new ViewTarget(R.id.imgCamera, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_record));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 2:
                    showcaseView.setTarget(new ViewTarget(R.id.imgGlitchFx, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_glitch));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 3:
                    showcaseView.setTarget(new ViewTarget(R.id.imgFilter, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_filters));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 4:
                    showcaseView.setTarget(new ViewTarget(R.id.imgRecord, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_audio));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 5:
                    showcaseView.setTarget(new ViewTarget(R.id.imgSwitchCamera, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_camera_mode));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.next));
                    break;
                case 6:
                    showcaseView.setTarget(new ViewTarget(R.id.imgTouch, activity));
                    showcaseView.setContentText(activity.getString(R.string.show_case_touch_mode));
                    showcaseView.setButtonPosition(showcaseButtonParams);
                    showcaseView.setButtonText(activity.getString(R.string.done));
                    break;
                case 7:
                    showcaseView.hide();
                    if (videoLoading) {
                        ToastHelper.show(activity, R.string.video_error, activity, Toast.LENGTH_SHORT);
                        try {
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
                            activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        } else if (glitchMode) {
            // Closing a mode only hides the strip; the slider shown for the chosen effect stays
            // visible.
            glitchMode = false;
            updateGlitchButtonTint();
            thumbnailRecycler.setVisibility(View.GONE);
        } else if (filterMode) {
            filterMode = false;
            updateFilterButtonTint();
            thumbnailRecycler.setVisibility(View.GONE);
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit_fragment);
        dialog.setCancelable(false);
        TextView exitCancel = dialog.findViewById(R.id.exitCancel);
        TextView exitOk = dialog.findViewById(R.id.exitOk);
        exitCancel.setOnClickListener(v -> dialog.dismiss());
        exitOk.setOnClickListener(v -> {
            dialog.dismiss();
            // When recording, only the stop is issued and exiting is set; the back stack is not
            // popped here in that case. The stop passes the 1.5 s window, so an early exit still
            // stops the recording.
            if (videoMode && recorder != null && recordingStarted) {
                exiting = true;
                lastToggleTime = 0;
                stopRecording();
            } else {
                try {
                    // The ad is shown before the pop, and any failure of the pop shows the error
                    // toast instead.
                    showAd();
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
                    activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(activity, R.string.error, activity, Toast.LENGTH_SHORT);
                }
            }
        });
        Window window = dialog.getWindow();
        // The exit animation is set on the window before show so it applies to this dialog.
        if (window != null)
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.show();
    }

    /**
     * Clears previewPending, resumes video playback, and drops stored paths whose files no longer
     * exist, so the thumbnail falls back to ic_gallery and the preview button opens the gallery.
     */
    public void refreshPreviews() {
        previewPending = false;
        if (type == TYPE_VIDEO && filterRenderer != null)
            ((VideoInput) filterRenderer.getStartPoint()).resume();
        File videoFile = new File(videoPath);
        File photoFile = new File(photoPath);
        if (!videoFile.exists()) {
            videoPath = "";
            videoName = "";
            if (videoMode) Glide.with(activity).load(R.drawable.ic_gallery).into(previewButton);
        }
        if (!photoFile.exists()) {
            photoPath = "";
            if (!videoMode) Glide.with(activity).load(R.drawable.ic_gallery).into(previewButton);
        }
    }

    /**
     * Same resume as refreshPreviews, without the file checks.
     */
    public void resumeFilterRender() {
        previewPending = false;
        if (type == TYPE_VIDEO && filterRenderer != null)
            ((VideoInput) filterRenderer.getStartPoint()).resume();
    }

    private void loadPreviewImage() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width is passed to BitmapLoader as the target width for the decoded photo.
        int width = metrics.widthPixels;
        String path = FileHelper.getPath(activity, fileUri);
        // Only a URI ending in .gif is decoded through MediaStore from the content resolver; other
        // files load through BitmapLoader by path.
        if (fileUri.toString().toLowerCase().endsWith(".gif")) {
            try {
                previewBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), fileUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else previewBitmap = new BitmapLoader(activity).load(path, width);
        // A failed decode leaves filterRenderer and recorder null, which onFilterSelected, capture
        // and the video checks all test for.
        if (previewBitmap == null) {
            ToastHelper.show(activity, R.string.error, activity, Toast.LENGTH_SHORT);
            return;
        }
        // The pipeline runs bitmap, then glitch, then filter, then a record render, into
        // surfaceView; the same two renders are later swapped by onFilterSelected.
        filterRenderer = EZFilter.input(previewBitmap).addFilter(selectedGlitch).addFilter(filterList.get(selectedFilterIndex)).enableRecord(AppStorage.rootPath + "/GlitchVideoEffects/photoCamera2.jpg", true, false).into(surfaceView);
        // Keep the recording filter of the pipeline
        for (GLRender filter : filterRenderer.getRenders()) {
            // If more than one element is an ISupportRecord, the last one is kept.
            if (filter instanceof ISupportRecord) {
                recorder = (ISupportRecord) filter;
            }
        }
        setRenderListener();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.imgSwitchCamera:
                // Switch buttons only change videoMode and icons; the source type and the pipeline
                // stay the same.
                videoMode = !videoMode;
                updateModeIcons();
                break;
            case R.id.imgSwitchVideo:
                videoMode = true;
                updateModeIcons();
                break;
            case R.id.imgSwitchPhoto:
                videoMode = false;
                updateModeIcons();
                break;
            case R.id.imgRecord:
                recordEnabled = !recordEnabled;
                updateRecordIcon();
                break;
            case R.id.imgPreview:
                // The video is paused and previewPending set before the new screen opens, so
                // onResume does not restart it behind that screen.
                if (type == TYPE_VIDEO && filterRenderer != null)
                    ((VideoInput) filterRenderer.getStartPoint()).pause();
                previewPending = true;
                // Opens a preview of the last saved file for the current mode, or the gallery when
                // no file has been saved.
                if (videoMode) {
                    if (videoPath != null && !videoPath.equals("")) ((MainActivity) activity).openFragment(VideoPreviewFragment.newInstance(videoPath, videoTimestamp, false));
                    else ((MainActivity) activity).openFragment(GalleryFragment.newInstance(true));
                } else {
                    if (photoPath != null && !photoPath.equals("")) ((MainActivity) activity).openFragment(PhotoPreviewFragment.newInstance(photoPath, photoTimestamp));
                    else ((MainActivity) activity).openFragment(GalleryFragment.newInstance(false));
                }
                break;
            case R.id.imgCamera:
                capture();
                break;
            case R.id.imgGlitchFx:
                // imgGlitchFx toggles glitch mode and imgFilter toggles filter mode. While the
                // worker started for TYPE_VIDEO is running, both are refused with a message.
                if (type == TYPE_VIDEO && videoLoading) {
                    ToastHelper.show(activity, R.string.video_error, activity, Toast.LENGTH_SHORT);
                    return;
                }
                toggleGlitchMode();
                break;
            case R.id.imgFilter:
                if (type == TYPE_VIDEO && videoLoading) {
                    ToastHelper.show(activity, R.string.video_error, activity, Toast.LENGTH_SHORT);
                    return;
                }
                toggleFilterMode();
                break;
            case R.id.imgTouch:
                toggleTouchMode();
                break;
            case R.id.imgHideCamera:
                // Goes through the activity's back handling, the same path as the system back
                // button.
                activity.onBackPressed();
                break;
        }
    }

    @Override
    public void onPause() {
        orientationListener.disable();
        if (type == TYPE_VIDEO && filterRenderer != null) {
            ((VideoInput) filterRenderer.getStartPoint()).pause();
        }
        if (videoMode && recorder != null && recordingStarted) {
            long now = System.currentTimeMillis();
            // Inside the 1.5 s window stopRecording would return without stopping, so the recorder
            // is stopped directly; for example, a start at t = 5000 ms and a pause at 6000 take
            // this path. This path shows no progress dialog and leaves lastToggleTime as it was.
            if (now <= lastToggleTime + 1500) {
                stoppedByPause = true;
                recorder.stopRecording();
            } else {
                stopRecording();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();
        // Playback does not resume while a preview opened by this screen is pending.
        if (type == TYPE_VIDEO && filterRenderer != null && !previewPending) ((VideoInput) filterRenderer.getStartPoint()).resume();
    }

    @Override
    public void onDestroyView() {
        // The thumbnail is cleared and the bitmap reference dropped when the view goes away.
        previewButton.setImageBitmap(null);
        if (previewBitmap != null) {
            previewBitmap = null;
        }
        super.onDestroyView();
    }

    /**
     * Turned on in RenderListener.onStart and off in onFinish, so the screen stays on only while
     * recording.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void savePhoto(Bitmap bitmap) {
        File filDir = new File(AppStorage.rootPath, "/GlitchVideoEffects/Photo/");
        if (!filDir.exists()) {
            filDir.mkdirs();
        }
        FileOutputStream out = null;
        ByteArrayOutputStream bos = null;
        try {
            // Names carry milliseconds, so stills taken more than 500 ms apart never share a name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());
            String timeStamp = sdf.format(new Date());
            // photoPath and photoTimestamp are set before the write; a failed write clears the
            // path, so the preview button opens the gallery instead of a missing file.
            photoPath = AppStorage.rootPath + "/GlitchVideoEffects/Photo/" + timeStamp + ".jpg";
            photoTimestamp = timeStamp;
            File photoFile = new File(photoPath);
            if (!photoFile.exists()) {
                photoFile.createNewFile();
            }
            bos = new ByteArrayOutputStream();
            // The bitmap is compressed at quality 100 into memory first, then written to the file
            // in one write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            out = new FileOutputStream(photoFile);
            out.write(bos.toByteArray());
            // The media scan runs only after a successful write.
            MediaUtils.scanFiles(activity, new String[]{photoPath});
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            photoPath = "";
        } catch (IOException e) {
            e.printStackTrace();
            photoPath = "";
        } finally {
            // Each stream is closed in its own try so a failure closing one does not skip the
            // other.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested class holding the fragment explicitly; setListeners attaches it to
     * glitchSeekBar.
     */
    private static class GlitchSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final CameraFilterFragment2 fragment;

        GlitchSeekListener(CameraFilterFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, from the user or from setProgress, since fromUser is
            // not checked; progress 73 sets a level of 0.73.
            fragment.glitchValue = progress / 100f;
            fragment.selectedGlitch.setLevel(fragment.glitchValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Same as GlitchSeekListener for filterSeekBar and selectedFilter.
     */
    private static class FilterSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final CameraFilterFragment2 fragment;

        FilterSeekListener(CameraFilterFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            fragment.filterValue = progress / 100f;
            fragment.selectedFilter.setLevel(fragment.filterValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Follows the record render as on the camera screen; once the file is written after the exit
     * dialog's OK, the screen is left.
     */
    private static class RenderListener implements ISupportRecord.OnRecordListener {
        private final CameraFilterFragment2 fragment;

        RenderListener(CameraFilterFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onStart() {
            fragment.showRecordControls();
            // startTime is set before the task is posted, so the first tick reads 00:00.
            fragment.startTime = System.currentTimeMillis();
            fragment.mainHandler.post(fragment.updateTask);
            fragment.setKeepScreenOn(true);
        }

        @Override
        public void onFinish() {
            // Removing the callbacks stops the timer; UpdateTask also stops rescheduling once
            // recordingStarted is false.
            fragment.mainHandler.removeCallbacks(fragment.updateTask);
            fragment.recordingStarted = false;
            fragment.dismissProgress();
            fragment.showCaptureControls();
            fragment.setKeepScreenOn(false);
            // The new video is scanned and updateModeIcons loads it as the thumbnail.
            MediaUtils.scanFiles(fragment.activity, new String[]{fragment.videoPath});
            fragment.updateModeIcons();
            fragment.stoppedByPause = false;
            // exiting is set only by the exit dialog; the pop uses this fragment's class name as
            // the back-stack name.
            if (fragment.exiting) {
                fragment.showAd();
                fragment.activity.getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Shows the time since the recording started as mm:ss, once a second while it records.
     */
    private static class UpdateTask implements Runnable {
        private final CameraFilterFragment2 fragment;

        UpdateTask(CameraFilterFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            if (!fragment.recordingStarted)
                return;
            // 125000 ms elapsed gives 125 s, which prints as 02:05; at 100 minutes or more the
            // minutes field grows past two digits.
            long seconds = (System.currentTimeMillis() - fragment.startTime) / 1000;
            fragment.recordVideoText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            fragment.mainHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Resolves and checks the picked video off the UI thread, then builds the pipeline on it. If
     * the video can't be read, videoLoading stays true.
     */
    private static class WorkerThread extends Thread {
        private final CameraFilterFragment2 fragment;

        WorkerThread(CameraFilterFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The path is resolved and checked off the UI thread; a null path or an empty file
            // ends the thread with no pipeline.
            String path = FileHelper.getPath(fragment.activity, fragment.fileUri);
            if (path == null || new File(path).length() <= 0)
                return;
            // The VideoInput is made on this thread, and only the pipeline build is posted to the
            // UI thread.
            VideoInput video = new VideoInput(path);
            fragment.activity.runOnUiThread(() -> {
                // If the view has been destroyed meanwhile, nothing is built and videoLoading
                // stays true.
                if (fragment.getView() == null)
                    return;
                // Same order as the photo pipeline, glitch then filter then record render, but
                // writing to a separate .mp4 output path.
                fragment.filterRenderer = EZFilter.input(video).addFilter(fragment.selectedGlitch).addFilter(fragment.filterList.get(fragment.selectedFilterIndex)).enableRecord(AppStorage.rootPath + "/GlitchVideoEffects/videoCamera2.mp4", true, true).into(fragment.surfaceView);
                for (GLRender render : fragment.filterRenderer.getRenders()) {
                    if (render instanceof ISupportRecord)
                        fragment.recorder = (ISupportRecord) render;
                }
                fragment.setRenderListener();
                // Cleared last, after recorder and its listener are set, so capture cannot reach a
                // null recorder once this flag is false.
                fragment.videoLoading = false;
            });
        }
    }
}
