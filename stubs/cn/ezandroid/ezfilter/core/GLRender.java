// Stand-in for the GPU renderer (see EZFilter): one stage of a render pipeline.
package cn.ezandroid.ezfilter.core;

import android.graphics.Bitmap;

public class GLRender {

    /** Called when the pipeline is put into its view. */
    public void start() {
    }

    /** The source's current frame; only a start point has one. */
    public Bitmap frame() {
        return null;
    }
}
