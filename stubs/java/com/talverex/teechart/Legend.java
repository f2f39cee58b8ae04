/* Stand-in for TeeChart (com.talverex.teechart, not served): the stand-in draws no legend, the flag is only kept. */
package com.talverex.teechart;

public class Legend {
    boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
