/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

/** Slices as wide as their share of the sum, with a hole in the middle; under them, each slice's colour and label. */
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
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = (PieEntry) set.getEntryForIndex(i);
            labels.add(e.getLabel() + ": " + (usePercentValues ? Math.round(100 * e.getValue() / sum) + "%" : String.valueOf(e.getValue())));
        }
        float top = getHeight() - legend(null, set, labels, 0) * 1.5f * paint.getTextSize();
        float r = Math.min(getWidth(), top) / 2f;
        float cx = getWidth() / 2f;
        float cy = top / 2f;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        float start = -90;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = sum <= 0 ? 0 : 360 * set.getEntryForIndex(i).getY() / sum;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, start, sweep, true, paint);
            start += sweep;
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, r * holeRadius / 100, paint);
        legend(canvas, set, labels, top);
    }

    /**
     * Lays the legend out from the given top, each label after a square of its slice's colour,
     * wrapped at the view's width. Draws it when a canvas is given, and gives its number of lines.
     */
    private int legend(Canvas canvas, DataSet<?> set, List<String> labels, float top) {
        float t = paint.getTextSize();
        float x = 0;
        int line = 0;
        for (int i = 0; i < labels.size(); i++) {
            float w = 2.5f * t + paint.measureText(labels.get(i));
            if (x > 0 && x + w > getWidth()) {
                x = 0;
                line++;
            }
            if (canvas != null) {
                float base = top + line * 1.5f * t + 1.2f * t;
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, base - t, x + t, base, paint);
                paint.setColor(getLegend().getTextColor());
                canvas.drawText(labels.get(i), x + 1.5f * t, base, paint);
            }
            x += w;
        }
        return line + 1;
    }
}
