/* Stand-in for TeeChart (com.talverex.teechart, not served): the stand-in has no zooming, the flag is only kept. */
package com.talverex.teechart;

public class Zoom {
    boolean allow = true;

    public void setAllow(boolean allow) {
        this.allow = allow;
    }
}
