// Stand-in for the GPU renderer (see EZFilter): an effect stage with a strength level of 0..1.
package cn.ezandroid.ezfilter.core;

public class FilterRender extends GLRender {
    /** Shared effect switch: 0 shows the effects, 1 holds them back (touch mode sets 1, a press 0). */
    public static int hideEffects;

    private float level = 0.5f;

    public void setLevel(float level) {
        this.level = level;
    }
}
