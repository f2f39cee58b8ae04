/* Stand-in for TeeChart (com.talverex.teechart, not served): the chart as the graphics backend sees it. */
package com.talverex.teechart;

public interface IBaseChart {
    Aspect getAspect();
}
