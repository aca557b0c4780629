/*
 * Wraps a VideoView that plays the PATH argument in a black, click-absorbing frame that fills the
 * container. Playback is requested while the view is being built.
 */
package app.camera.filter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import app.base.BaseFragment;

/**
 * Plays a recorded video.
 */
public class VideoPreviewFragment extends BaseFragment {
    private static final String PATH_KEY = "PATH", TIME_KEY = "TIME", FLAG_KEY = "FLAG";

    public static VideoPreviewFragment newInstance(String path, String timestamp, boolean flag) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PATH_KEY, path);
        bundle.putString(TIME_KEY, timestamp);
        bundle.putBoolean(FLAG_KEY, flag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VideoView videoView = new VideoView(activity);
        videoView.setVideoPath(requireArguments().getString(PATH_KEY));
        // Calling start before the player is prepared is allowed: VideoView defers playback until
        // preparation completes.
        videoView.start();
        // The preview comes on top of a screen: a black layout hides it and takes the touches
        // (a background on the VideoView itself would cover its picture).
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        layout.setClickable(true);
        // The view is full width with its height taken from the video, centred vertically so that
        // black shows above and below a wide video.
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
