/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

/** A view that keeps its data and draws it, with a legend line of labels at the bottom. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() { return data; }

    public void clear() {
        data = null;
        invalidate();
    }

    public Legend getLegend() { return legend; }
    public void setDescription(Description description) { this.description = description; }

    /** Height left for the chart above the legend line. */
    protected float legendTop() {
        return getHeight() - 2 * paint.getTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(legend.getTextColor());
        if (data == null) {
            canvas.drawText("Sin datos", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        canvas.drawText(description.getText(), 0, paint.getTextSize(), paint);
        DataSet<?> set = data.getDataSetByIndex(0);
        StringBuilder labels = new StringBuilder(set.getLabel() == null ? "" : set.getLabel());
        drawData(canvas, set, labels);
        paint.setColor(legend.getTextColor());
        canvas.drawText(labels.toString().trim(), 0, getHeight() - paint.getTextSize() / 2, paint);
    }

    /** Draws the data set and adds to the legend what it labels. */
    protected abstract void drawData(Canvas canvas, DataSet<?> set, StringBuilder legendLabels);
}
