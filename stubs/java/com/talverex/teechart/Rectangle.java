/* Stand-in for TeeChart (com.talverex.teechart, not served): a pixel rectangle given by corner, width and height. */
package com.talverex.teechart;

public class Rectangle {
    public int x, y, width, height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }
}
