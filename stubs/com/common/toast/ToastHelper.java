// Working replacement for the outside toast helper com.common.toast: shows a toast on the
// activity's UI thread.
package com.common.toast;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void show(Context context, int resId, Activity activity, int duration) {
        activity.runOnUiThread(() -> Toast.makeText(context, resId, duration).show());
    }
}
