/* Stand-in for TeeChart (com.talverex.teechart, not served): a width and height in pixels. */
package com.talverex.teechart;

public class Dimension {
    public int width, height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
