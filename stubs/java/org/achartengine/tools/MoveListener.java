/* Stand-in for AChartEngine (org.achartengine, not served): told after the DragControl overlay of a GraphicalView was dragged. */
package org.achartengine.tools;

public interface MoveListener {

    void moveApplied();
}
