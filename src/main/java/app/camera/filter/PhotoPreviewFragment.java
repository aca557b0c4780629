/*
 * Decodes the photo at the PATH argument into a full-screen ImageView, scaled down for the display
 * width. The decode runs synchronously while the view is built.
 */
package app.camera.filter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.base.BaseFragment;
import app.util.BitmapLoader;

/**
 * Shows a photo taken on a camera screen.
 */
public class PhotoPreviewFragment extends BaseFragment {
    private static final String PATH_KEY = "PATH", TIME_KEY = "TIME";

    public static PhotoPreviewFragment newInstance(String path, String timestamp) {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PATH_KEY, path);
        bundle.putString(TIME_KEY, timestamp);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The preview comes on top of a screen: it hides it and takes the touches.
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setClickable(true);
        // The screen width in pixels bounds the decode size. A missing or unreadable path yields a
        // null bitmap, so nothing shows but the black background.
        int width = getResources().getDisplayMetrics().widthPixels;
        imageView.setImageBitmap(new BitmapLoader(activity).load(requireArguments().getString(PATH_KEY), width));
        return imageView;
    }
}
