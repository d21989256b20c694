/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/** Bars from a zero line, as high as their value against the highest, labelled by the x axis. */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    /**
     * Starts true in this stub, so a background is drawn unless it is turned off; MPAndroidChart's
     * bar chart starts with the grid background off.
     */
    private boolean drawGridBackground = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    /**
     * Gives a plain `AxisBase`; MPAndroidChart's `getAxisLeft` gives a `YAxis`.
     */
    public AxisBase getAxisLeft() { return axisLeft; }
    public AxisBase getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean draw) { drawGridBackground = draw; }

    @Override
    protected void drawData(Canvas canvas, DataSet<?> set, StringBuilder legendLabels) {
        int n = set.getEntryCount();
        if (n == 0) return;
        float max = 0;
        for (int i = 0; i < n; i++) max = Math.max(max, set.getEntryForIndex(i).getY());
        float bottom = legendTop() - paint.getTextSize();
        float slot = getWidth() / (float) n;
        if (drawGridBackground) {
            paint.setColor(0x22888888);
            canvas.drawRect(0, paint.getTextSize(), getWidth(), bottom, paint);
        }
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float h = max <= 0 ? 0 : (bottom - 2 * paint.getTextSize()) * e.getY() / max;
            float left = slot * i + slot * (1 - getData().getBarWidth()) / 2;
            paint.setColor(set.getColor(i));
            canvas.drawRect(left, bottom - h, left + slot * getData().getBarWidth(), bottom, paint);
            paint.setColor(set.getValueTextColor());
            canvas.drawText(String.valueOf(e.getY()), left, bottom - h - 2, paint);
            if (xAxis.isEnabled()) {
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis), left,
                        bottom + paint.getTextSize(), paint);
            }
        }
    }
}
