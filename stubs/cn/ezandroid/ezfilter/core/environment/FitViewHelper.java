// Stand-in for the GPU renderer (see EZFilter): how a render view fits its content.
package cn.ezandroid.ezfilter.core.environment;

public class FitViewHelper {
    public enum ScaleType {
        CENTER_CROP, FIT_CENTER
    }
}
