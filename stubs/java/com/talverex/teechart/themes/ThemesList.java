/* Stand-in for TeeChart (com.talverex.teechart, not served): applies a theme to a chart. */
package com.talverex.teechart.themes;

import com.talverex.teechart.Chart;

public class ThemesList {
    /** Applies the theme; it must have been made for this chart, since it works on its own chart. */
    public static void applyTheme(Chart chart, Theme theme) {
        theme.apply();
    }
}
