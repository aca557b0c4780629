// Stand-in for the GPU renderer (see EZFilter): a render that records the pipeline's output.
package cn.ezandroid.ezfilter.media.record;

public interface ISupportRecord {

    interface OnRecordListener {
        void onStart();

        void onFinish();
    }

    void setRecordSize(int width, int height);

    void setOnRecordListener(OnRecordListener listener);

    void enableRecordAudio(boolean recordAudio);

    void setRecordOutputPath(String outputPath);

    /** Starts recording; false when it could not start. */
    boolean startRecording();

    /** Stops recording; the file is written and the listener told on the main thread. */
    void stopRecording();

    boolean isRecording();
}
