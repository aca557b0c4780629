/*
 * Gives subclasses a typed handle on their host, set again on every attach.
 */
package app.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens: keeps the hosting activity in {@link #activity} from attach on.
 */
public class BaseFragment extends Fragment {
    public FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host isn't a FragmentActivity; the field is null
        // before the first attach.
        activity = (FragmentActivity) context;
    }
}
