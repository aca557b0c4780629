// Stand-in for the GPU renderer cn.ezandroid.ezfilter, which no registry serves: it builds the
// pipeline of renders the app calls and lets the app's code run; it draws nothing.
package cn.ezandroid.ezfilter;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.ezandroid.ezfilter.core.FilterRender;
import cn.ezandroid.ezfilter.core.GLRender;
import cn.ezandroid.ezfilter.core.RenderPipeline;
import cn.ezandroid.ezfilter.media.record.RecordRender;
import cn.ezandroid.ezfilter.video.VideoInput;

public class EZFilter {

    /** A camera source: its preview starts when the pipeline is put into a view. */
    public static Builder input(Camera camera, Camera.Size size) {
        return new Builder(new CameraInput(camera, size));
    }

    public static Builder input(Bitmap bitmap) {
        return new Builder(new BitmapInput(bitmap));
    }

    public static Builder input(VideoInput video) {
        return new Builder(video);
    }

    public static class Builder {
        private final GLRender startPoint;
        private final List<FilterRender> filters = new ArrayList<>();
        private RecordRender recordRender;

        Builder(GLRender startPoint) {
            this.startPoint = startPoint;
        }

        public Builder addFilter(FilterRender filter) {
            filters.add(filter);
            return this;
        }

        public Builder enableRecord(String path, boolean recordVideo, boolean recordAudio) {
            recordRender = new RecordRender(path, recordVideo, recordAudio);
            return this;
        }

        /**
         * The view is ignored in this stub, whereas the library attaches the pipeline to that view
         * and renders its frames there.
         */
        public RenderPipeline into(View view) {
            RenderPipeline pipeline = new RenderPipeline(startPoint, recordRender);
            for (FilterRender filter : filters)
                pipeline.addFilterRender(filter);
            startPoint.start();
            return pipeline;
        }
    }

    private static class CameraInput extends GLRender {
        private final Camera camera;
        private final Camera.Size size;

        CameraInput(Camera camera, Camera.Size size) {
            this.camera = camera;
            this.size = size;
        }

        @Override
        public void start() {
            camera.startPreview();
        }

        @Override
        public Bitmap frame() {
            return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        }
    }

    private static class BitmapInput extends GLRender {
        private final Bitmap bitmap;

        BitmapInput(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public Bitmap frame() {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
