/*
 * Chart theme whose apply paints the panel white and gives the left and bottom axes the same line,
 * label and grid colors, then hides the bottom axis grid so that only the left axis's horizontal
 * grid lines remain.
 */
package com.tordera.diabetesconnect.android;

import com.talverex.teechart.Chart;
import com.talverex.teechart.axis.Axis;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.themes.Theme;

/**
 * The app's chart look: white background, grey-blue axes and labels, horizontal grid lines only.
 */
public class DiabetesChartTheme extends Theme {
    private static final Color BACKGROUND_COLOR = new Color(255, 255, 255);
    private static final Color LABEL_COLOR = new Color(76, 85, 97);
    private static final Color GRID_COLOR = new Color(221, 221, 221);

    public DiabetesChartTheme(Chart chart) {
        super(chart);
    }

    @Override
    public void apply() {
        chart.getPanel().setColor(BACKGROUND_COLOR);
        Axis left = chart.getAxes().getLeft();
        Axis bottom = chart.getAxes().getBottom();
        for (Axis axis : new Axis[]{left, bottom}) {
            axis.getAxisPen().setColor(LABEL_COLOR);
            axis.getLabelsFont().setColor(LABEL_COLOR);
            axis.getGrid().setColor(GRID_COLOR);
        }
        // This runs after the loop has colored this grid too, so the bottom axis ends up drawing
        // no vertical lines.
        bottom.getGrid().setVisible(false);
    }
}
