/*
 * Checks permissions first. With all of them granted the camera screen is pushed; otherwise the
 * request result decides between pushing it and finishing. A back stack listener tracks the top
 * screen and the stack depth. On every pop it tells the screen brought back to refresh its state.
 * Back presses go to the two camera screens before the default handling.
 */
package com.bs.videoeffects.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.videoStar.videoEditor.video.star.pro.editor.R;

import app.camera.filter.CameraFilterFragment;
import app.camera.filter.CameraFilterFragment2;
import app.camera.filter.GalleryFragment;

/**
 * Hosts every screen in myLayout, each added on top of the one below (which stays as it is) and
 * on the back stack under its class name. It starts on the camera screen once the permissions
 * the screens use are granted.
 */
public class MainActivity extends FragmentActivity {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Top screen as of the last back stack change; read to learn which screen a pop removed.
     */
    private Fragment shownFragment;
    /**
     * Back stack depth at the last change; a smaller count now means a pop happened.
     */
    private int screenCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager manager = getSupportFragmentManager();
        manager.addOnBackStackChangedListener(() -> {
            Fragment left = shownFragment;
            // Must be computed before screenCount is updated below.
            boolean popped = manager.getBackStackEntryCount() < screenCount;
            shownFragment = manager.findFragmentById(R.id.myLayout);
            screenCount = manager.getBackStackEntryCount();
            // An empty stack leaves no screen in the container, so the activity finishes.
            if (screenCount == 0) {
                finish();
            } else if (!popped) {
                return;
            } else if (shownFragment instanceof CameraFilterFragment) {
                ((CameraFilterFragment) shownFragment).validateMediaPaths();
            } else if (shownFragment instanceof CameraFilterFragment2) {
                // Coming back from the gallery resumes the render pipeline. Coming back from any
                // other overlay refreshes the capture previews instead.
                if (left instanceof GalleryFragment)
                    ((CameraFilterFragment2) shownFragment).resumeFilterRender();
                else
                    ((CameraFilterFragment2) shownFragment).refreshPreviews();
            }
        });
        // On re-creation the fragment manager restores the screens, so none is pushed again.
        if (savedInstanceState != null)
            return;
        if (hasPermissions())
            openFragment(new CameraFilterFragment());
        else
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results aren't read; permissions are checked again, and any refusal
        // closes the app.
        if (hasPermissions())
            openFragment(new CameraFilterFragment());
        else
            finish();
    }

    public void openFragment(Fragment fragment) {
        // Uses add, not replace, so the lower screen keeps its view; each overlay paints its own
        // opaque, clickable background.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.myLayout, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.myLayout);
        // The two camera screens receive back presses to handle themselves; any other top screen
        // gets the default pop.
        if (fragment instanceof CameraFilterFragment)
            ((CameraFilterFragment) fragment).handleBackPress();
        else if (fragment instanceof CameraFilterFragment2)
            ((CameraFilterFragment2) fragment).handleBack();
        else
            super.onBackPressed();
    }
}
