/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: shown or not, its text colour, grid lines, step and label formatter. */
public class AxisBase {
    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private boolean drawGridLines = true;
    private float granularity = 1f;
    private ValueFormatter valueFormatter = new ValueFormatter() { };

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
