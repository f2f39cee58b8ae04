/* Stand-in for AChartEngine (org.achartengine, not served): one pinch zoom step. */
package org.achartengine.tools;

public class ZoomEvent {

    private final float mZoomRate;

    /** @param zoomRate factor the visible X range was multiplied with (below 1 zooms in) */
    public ZoomEvent(float zoomRate) {
        mZoomRate = zoomRate;
    }

    public float getZoomRate() {
        return mZoomRate;
    }
}
