/*
 * Builds render lists whose length matches the effect name arrays. List positions therefore line
 * up with the MediaUtils items built from the same arrays.
 */
package app.util;

import android.content.Context;

import com.videoStar.videoEditor.video.star.pro.editor.R;

import java.util.ArrayList;
import java.util.List;

import cn.ezandroid.ezfilter.core.FilterRender;

/**
 * The renders of the glitch and filter lists, one per name in the app's arrays; item 0 is no
 * effect.
 */
public class EffectFactory {

    public static List<FilterRender> getGlitchEffects(Context context) {
        return create(context.getResources().getStringArray(R.array.glitch_effects));
    }

    public static List<FilterRender> getFilterEffects(Context context) {
        return create(context.getResources().getStringArray(R.array.filter_effects));
    }

    private static List<FilterRender> create(String[] names) {
        List<FilterRender> renders = new ArrayList<>();
        // Only the number of names matters; every entry is a new plain FilterRender.
        for (String ignored : names)
            renders.add(new FilterRender());
        return renders;
    }
}
