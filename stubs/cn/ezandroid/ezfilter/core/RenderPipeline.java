// Stand-in for the GPU renderer (see EZFilter): the start point, the effects in order and the
// record render at the end.
package cn.ezandroid.ezfilter.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class RenderPipeline {
    private final GLRender startPoint;
    private final List<FilterRender> filters = new ArrayList<>();
    private final GLRender endPoint;

    public interface BitmapOutput {
        void bitmapOutput(Bitmap bitmap);
    }

    public RenderPipeline(GLRender startPoint, GLRender endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    /** Adds an effect after the others, before the record render. */
    public void addFilterRender(FilterRender filter) {
        filters.add(filter);
    }

    public void removeFilterRender(FilterRender filter) {
        filters.remove(filter);
    }

    public List<GLRender> getRenders() {
        List<GLRender> renders = new ArrayList<>();
        renders.add(startPoint);
        renders.addAll(filters);
        if (endPoint != null)
            renders.add(endPoint);
        return renders;
    }

    public GLRender getStartPoint() {
        return startPoint;
    }

    /** Hands the callback the source's current frame (null when it has none). */
    public void output(BitmapOutput output, boolean filtered) {
        // The filtered flag is ignored here, so the frame never has effects applied; in the
        // library it chooses whether the output is taken after the effects.
        output.bitmapOutput(startPoint.frame());
    }
}
