/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.components;

/** The list of colours and labels under or over a chart. */
public class Legend {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    private int textColor = 0xFF000000;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private boolean wordWrapEnabled;

    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { verticalAlignment = alignment; }
    public void setWordWrapEnabled(boolean enabled) { wordWrapEnabled = enabled; }
}
