/* Stand-in for TeeChart (com.talverex.teechart, not served): view settings. The stand-in draws 2D only, so view3D is
 * just recorded; fontZoom (percent) scales every font, TChart sets it from the screen density. */
package com.talverex.teechart;

public class Aspect {
    boolean view3D = true;
    double fontZoom = 100;

    public void setView3D(boolean view3D) {
        this.view3D = view3D;
    }

    public double getFontZoom() {
        return fontZoom;
    }
}
