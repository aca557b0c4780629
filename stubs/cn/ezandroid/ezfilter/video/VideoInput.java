// Stand-in for the GPU renderer (see EZFilter): a video file as a pipeline's start point. It
// decodes no frames; it knows the video's size from the file's metadata and whether it plays.
package cn.ezandroid.ezfilter.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import cn.ezandroid.ezfilter.core.GLRender;

public class VideoInput extends GLRender {
    private int width, height;
    private boolean playing;

    public VideoInput(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            width = height = 0;
        }
    }

    @Override
    public void start() {
        playing = true;
    }

    /** Pauses the video. */
    public void pause() {
        playing = false;
    }

    /** Resumes the video. */
    public void resume() {
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public Bitmap frame() {
        return width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
    }
}
