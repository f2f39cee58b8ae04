/* Stand-in for TeeChart (com.talverex.teechart, not served): a point with double coordinates. */
package com.talverex.teechart;

public class PointDouble {
    public double x, y;
}
