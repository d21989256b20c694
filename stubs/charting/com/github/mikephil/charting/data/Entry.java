/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no registry here
 * serves: only the classes and members Emp_DashboardEstadisticasActivity calls. The charts keep the
 * data they are given and draw it plainly.
 */
package com.github.mikephil.charting.data;

/** One value of a chart: x is the position, y the value. */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
