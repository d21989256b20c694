/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.components;

/** The line of labels under a chart; only its text colour is used. */
public class Legend {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    private int textColor = 0xFF000000;

    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }
    public void setWordWrapEnabled(boolean enabled) { }
}
