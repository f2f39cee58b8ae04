/* Stand-in for TeeChart (com.talverex.teechart, not served): a pixel position. */
package com.talverex.teechart.drawing;

public class Point {
    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
