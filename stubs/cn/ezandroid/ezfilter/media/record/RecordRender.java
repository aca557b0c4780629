// Stand-in for the GPU renderer (see EZFilter): the record render at the end of a pipeline. It
// encodes no video: stopping writes a small file at the output path that names what was recorded.
package cn.ezandroid.ezfilter.media.record;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.ezandroid.ezfilter.core.GLRender;

public class RecordRender extends GLRender implements ISupportRecord {
    private String outputPath;
    private final boolean recordVideo;
    private boolean recordAudio;
    private int width, height;
    private OnRecordListener listener;
    private boolean recording;
    private long startTime;

    public RecordRender(String outputPath, boolean recordVideo, boolean recordAudio) {
        this.outputPath = outputPath;
        this.recordVideo = recordVideo;
        this.recordAudio = recordAudio;
    }

    @Override
    public void setRecordSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void enableRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    @Override
    public void setRecordOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public boolean startRecording() {
        File parent = new File(outputPath).getParentFile();
        if (recording || !recordVideo || parent == null || !(parent.isDirectory() || parent.mkdirs()))
            return false;
        recording = true;
        startTime = System.currentTimeMillis();
        if (listener != null)
            listener.onStart();
        return true;
    }

    @Override
    public void stopRecording() {
        if (!recording)
            return;
        recording = false;
        String text = width + "x" + height + (recordAudio ? " with audio" : " no audio") + ", "
                + (System.currentTimeMillis() - startTime) + " ms\n";
        new Handler(Looper.getMainLooper()).post(() -> {
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                out.write(text.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listener != null)
                listener.onFinish();
        });
    }

    @Override
    public boolean isRecording() {
        return recording;
    }
}
