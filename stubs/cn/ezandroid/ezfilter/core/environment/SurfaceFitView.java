// Stand-in for the GPU renderer (see EZFilter): the surface a pipeline renders into.
package cn.ezandroid.ezfilter.core.environment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceFitView extends SurfaceView {
    private FitViewHelper.ScaleType scaleType = FitViewHelper.ScaleType.FIT_CENTER;
    private int orientation;
    private int renderMode;

    public SurfaceFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(FitViewHelper.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** 0 portrait, 1 landscape. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** 0 renders when asked, 1 continuously. */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }
}
