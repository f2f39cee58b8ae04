/* Stand-in for AChartEngine (org.achartengine, not served): told after a GraphicalView was panned. */
package org.achartengine.tools;

public interface PanListener {

    void panApplied();
}
