/* Stand-in for MPAndroidChart (see data/Entry). */
package com.github.mikephil.charting.components;

/** The x axis; labels are drawn level under the bars, whatever position or rotation is asked. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    public void setPosition(XAxisPosition position) { }
    public void setLabelRotationAngle(float angle) { }
}
