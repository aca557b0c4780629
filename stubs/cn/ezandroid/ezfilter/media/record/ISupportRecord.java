// Stand-in for the GPU renderer (see EZFilter): a render that records the pipeline's output.
package cn.ezandroid.ezfilter.media.record;

public interface ISupportRecord {

    interface OnRecordListener {
        void onStart();

        void onFinish();
    }

    void a(int width, int height);

    void a(OnRecordListener listener);

    void a(boolean recordAudio);

    void a(String outputPath);

    /** Starts recording; false when it could not start. */
    boolean e();

    /** Stops recording; the file is written and the listener told on the main thread. */
    void b();

    boolean d();
}
