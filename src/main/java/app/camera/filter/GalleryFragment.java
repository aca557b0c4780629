/*
 * Builds a plain ListView of capture file names from the video or photo folder, chosen by the
 * argument. A parallel list of files is kept so that a tapped row maps back to its file. Picking a
 * row pushes the effects screen through MainActivity, with mode 2 for video or 1 for photo plus
 * the file's uri. The folder is read once per view creation, so new captures appear only after the
 * view is rebuilt.
 */
package app.camera.filter;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.bs.videoeffects.ui.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.BaseFragment;
import app.storage.AppStorage;

/**
 * Lists the app's own videos or photos, newest first; picking one opens the effects screen on it.
 */
public class GalleryFragment extends BaseFragment {
    private static final String VIDEO_KEY = "VIDEO";

    public static GalleryFragment newInstance(boolean video) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(VIDEO_KEY, video);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean video = requireArguments().getBoolean(VIDEO_KEY);
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] found = new File(AppStorage.rootPath, video ? "/GlitchVideoEffects/Video/" : "/GlitchVideoEffects/Photo/").listFiles();
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (found != null) {
            // Capture names are yyyyMMdd_HHmmss stamps, so reverse name order is newest first.
            Arrays.sort(found, (a, b) -> b.getName().compareTo(a.getName()));
            for (File file : found) {
                // Subfolders are skipped, so files and names stay index-aligned with the rows.
                if (file.isFile()) {
                    files.add(file);
                    names.add(file.getName());
                }
            }
        }
        // The gallery comes on top of a screen: it hides it and takes the touches.
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.BLACK);
        list.setClickable(true);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        // The cast assumes the host is MainActivity; the row position indexes files, which matches
        // names row for row.
        list.setOnItemClickListener((parent, view, position, id) -> ((MainActivity) activity).openFragment(
                CameraFilterFragment2.newInstance(video ? 2 : 1, Uri.fromFile(files.get(position)).toString())));
        return list;
    }
}
