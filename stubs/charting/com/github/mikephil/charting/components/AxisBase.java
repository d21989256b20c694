/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: shown or not, its text colour and label formatter. Grid lines and step are not drawn. */
public class AxisBase {
    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private ValueFormatter valueFormatter = new ValueFormatter() { };

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setDrawGridLines(boolean draw) { }
    public void setGranularity(float granularity) { }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
