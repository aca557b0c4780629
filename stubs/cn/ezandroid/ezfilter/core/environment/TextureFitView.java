// Stand-in for the GPU renderer (see EZFilter): the texture view a pipeline renders into.
package cn.ezandroid.ezfilter.core.environment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureFitView extends TextureView {
    private FitViewHelper.ScaleType scaleType = FitViewHelper.ScaleType.FIT_CENTER;
    private int orientation;

    public TextureFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(FitViewHelper.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** 0 portrait, 1 landscape. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
