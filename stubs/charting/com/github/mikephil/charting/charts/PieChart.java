/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

/** Slices as wide as their share of the sum, with a hole in the middle; the labels go to the legend. */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private float holeRadius = 50f;
    private int holeColor = 0xFFFFFFFF;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean use) { usePercentValues = use; }
    /** Radius of the hole in percent of the pie's radius. */
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setHoleColor(int color) { holeColor = color; }
    public void setTransparentCircleRadius(float percent) { }
    public void setTransparentCircleColor(int color) { }
    public void setExtraOffsets(float left, float top, float right, float bottom) { }

    @Override
    protected void drawData(Canvas canvas, DataSet<?> set, StringBuilder legendLabels) {
        float sum = 0;
        for (int i = 0; i < set.getEntryCount(); i++) sum += set.getEntryForIndex(i).getY();
        float r = Math.min(getWidth(), legendTop()) / 2f;
        float cx = getWidth() / 2f;
        float cy = legendTop() / 2f;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        float start = -90;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = (PieEntry) set.getEntryForIndex(i);
            float sweep = sum <= 0 ? 0 : 360 * e.getValue() / sum;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, start, sweep, true, paint);
            start += sweep;
            String value = usePercentValues ? Math.round(100 * e.getValue() / sum) + "%" : String.valueOf(e.getValue());
            legendLabels.append(' ').append(e.getLabel()).append(": ").append(value);
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, r * holeRadius / 100, paint);
    }
}
