/* Stand-in for AChartEngine (org.achartengine, not served): told after a GraphicalView was zoomed. */
package org.achartengine.tools;

public interface ZoomListener {

    void zoomApplied(ZoomEvent event);

    /** Part of the interface the callers implement; this stand-in has no reset button, so it never calls it. */
    void zoomReset();
}
