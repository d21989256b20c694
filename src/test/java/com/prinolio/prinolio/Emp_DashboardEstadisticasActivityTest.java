/*
 * Checks the statistics dashboard under two seeded sessions: an administrator gets KPI texts and
 * the charts they read, while a cashier is turned away. The admin test waits on one KPI before
 * reading anything, because the figures arrive asynchronously from the backend. Each chart is then
 * checked through its first data set by entry index, and axis labels are checked through the axis
 * value formatter.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Statistics, computed by the stand-in from its sales, for administrators only. */
@RunWith(RobolectricTestRunner.class)
public class Emp_DashboardEstadisticasActivityTest extends StandInTest {

    @Test
    public void adminVeLosKpisYLasGraficas() {
        sesionAdmin();
        Emp_DashboardEstadisticasActivity activity =
                Robolectric.buildActivity(Emp_DashboardEstadisticasActivity.class).setup().get();
        // Polls with the main looper running until the sale count shows "4". Every assertion below
        // assumes the load has finished, so reading them earlier would race with the network
        // answer.
        esperar(() -> "4".equals(texto(activity, R.id.txtTotalVentas)));
        // Cancelled sales are left out of the totals.
        assertEquals("$1064.00 MXN", texto(activity, R.id.txtTotalIngresos));
        assertEquals("1", texto(activity, R.id.txtVentasPendientes));
        assertEquals("1", texto(activity, R.id.txtVentasCanceladas));
        assertEquals("2", texto(activity, R.id.txtTotalClientes));
        // The content layout is checked only after the load, when it must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutContenidoStats).getVisibility());

        BarChart porDia = activity.findViewById(R.id.chartVentasDia);
        BarDataSet dias = porDia.getData().getDataSetByIndex(0);
        assertEquals(3, dias.getEntryCount());
        assertEquals(428f, dias.getEntryForIndex(0).getY(), 0.01);
        // Bar labels come from the x-axis formatter by bar index, not from the entries, so index 2
        // is the third of the three day bars.
        assertEquals("2026-12-04", porDia.getXAxis().getValueFormatter().getAxisLabel(2, porDia.getXAxis()));

        PieChart pago = activity.findViewById(R.id.chartPago);
        PieDataSet formas = pago.getData().getDataSetByIndex(0);
        assertEquals("Efectivo", formas.getEntryForIndex(0).getLabel());
        assertEquals(3f, formas.getEntryForIndex(0).getValue(), 0.01);
        PieChart importe = activity.findViewById(R.id.chartPagoImporte);
        // Unlike chartPago, which counts sales per payment form, this pie holds amounts; entry 1
        // is the second payment form.
        assertEquals(288f, importe.getData().getDataSetByIndex(0).getEntryForIndex(1).getValue(), 0.01);
        PieChart estados = activity.findViewById(R.id.chartEstados);
        // The state pie holds five entries.
        assertEquals(5, estados.getData().getDataSetByIndex(0).getEntryCount());

        BarChart top = activity.findViewById(R.id.chartTopProductos);
        assertEquals(3f, top.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01);
        // Long product names are cut in the axis label and end with an ellipsis.
        assertEquals("Coca-Cola…", top.getXAxis().getValueFormatter().getAxisLabel(1, top.getXAxis()));
    }

    @Test
    public void quienNoEsAdministradorEsRechazado() {
        // No waiting is needed here: the toast and finishing are checked right after setup, so the
        // rejection happens while the activity is created.
        sesionCajero();
        Emp_DashboardEstadisticasActivity activity =
                Robolectric.buildActivity(Emp_DashboardEstadisticasActivity.class).setup().get();
        assertEquals("Acceso restringido: solo administradores pueden ver estadísticas.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
