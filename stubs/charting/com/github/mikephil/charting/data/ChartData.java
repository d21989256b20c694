/* Stand-in for MPAndroidChart (see Entry). */
package com.github.mikephil.charting.data;

/** What a chart shows: here always one data set. */
public class ChartData<D extends DataSet<?>> {
    private final D dataSet;

    public ChartData(D dataSet) {
        this.dataSet = dataSet;
    }

    public D getDataSetByIndex(int index) { return index == 0 ? dataSet : null; }
}
