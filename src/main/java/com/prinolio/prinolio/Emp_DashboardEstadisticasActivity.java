/*
 * Shows a sales statistics dashboard that only administrator employees may open. onCreate checks
 * the session role, sets up the header and bottom navigation, looks up the views, styles the
 * charts and then starts the load. cargarEstadisticas sends the employee id in a POST on a
 * background thread and parses the JSON reply. It stores the chart arrays in fields, then posts
 * back to the UI thread to fill the counters and call each render method. Each render method turns
 * one stored array into MPAndroidChart entries with readable labels and redraws its chart, relying
 * on the styling applied earlier by configurarChartsBase.
 */
package com.prinolio.prinolio;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Emp_DashboardEstadisticasActivity extends AppCompatActivity {

    /**
     * Supplies both the role check in onCreate and the employee id sent with the statistics
     * request.
     */
    private SessionManager sessionManager;

    /**
     * These three views hold the screen's states: the loading spinner, the content block and the
     * error text, switched by mostrarCargando and mostrarError.
     */
    private ProgressBar progressStats;
    private LinearLayout layoutContenido;
    private TextView txtError;

    private TextView txtTotalVentas;
    private TextView txtTotalIngresos;
    private TextView txtVentasPendientes;
    private TextView txtVentasCanceladas;
    private TextView txtTotalClientes;

    /**
     * Each chart is null-checked before use, so a layout without one of these ids skips that chart
     * instead of crashing.
     */
    private BarChart chartVentasDia;
    private PieChart chartEstados;
    private PieChart chartPago;
    private PieChart chartPagoImporte;
    private BarChart chartTopProductos;

    // Datos de top productos
    private JSONArray topProductosJson;

    // Datos cargados (para renderizar gráficas)
    private JSONArray ventasPorDiaJson;
    private JSONArray ventasPorEstadoJson;
    private JSONArray ventasPorPagoJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_dashboard_estadisticas);

        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        // Both conditions must hold: the session must be an employee and the cargo must equal
        // "administrador" ignoring case, so "Administrador" passes. Anyone else gets a toast and
        // the activity closes before any view or network work.
        if (!sessionManager.isEmpleado() || !"administrador".equalsIgnoreCase(sessionManager.getCargo())) {
            Toast.makeText(this, "Acceso restringido: solo administradores pueden ver estadísticas.", Toast.LENGTH_LONG).show();
            finish();
            // Returning after finish() matters, because finish() does not stop onCreate and the
            // code below would still run.
            return;
        }

        EmpHeaderHelper header = new EmpHeaderHelper(this, sessionManager, R.id.headerEmpleado, "ventas");
        header.init();
        header.setupSearch(null);

        EmpBottomNavHelper nav = new EmpBottomNavHelper(this, R.id.menuInferiorEmpleado, sessionManager, "estadisticas");
        nav.init();

        progressStats = findViewById(R.id.progressStats);
        layoutContenido = findViewById(R.id.layoutContenidoStats);
        txtError = findViewById(R.id.txtErrorStats);

        txtTotalVentas = findViewById(R.id.txtTotalVentas);
        txtTotalIngresos = findViewById(R.id.txtTotalIngresos);
        txtVentasPendientes = findViewById(R.id.txtVentasPendientes);
        txtVentasCanceladas = findViewById(R.id.txtVentasCanceladas);
        txtTotalClientes = findViewById(R.id.txtTotalClientes);

        chartVentasDia = findViewById(R.id.chartVentasDia);
        chartEstados = findViewById(R.id.chartEstados);
        chartPago = findViewById(R.id.chartPago);
        chartPagoImporte = findViewById(R.id.chartPagoImporte);
        chartTopProductos = findViewById(R.id.chartTopProductos);

        // Styling runs before loading so that the render methods, which only set data, draw into
        // charts already configured.
        configurarChartsBase();
        cargarEstadisticas();
    }

    /* =======================
       Config base de gráficas
       ======================= */
    private void configurarChartsBase() {
        // Both bar charts share the same setup. Granularity 1 keeps axis labels on whole indices,
        // which match the integer x positions the render methods use as list indexes. The -90°
        // rotation stacks long labels vertically.
        if (chartVentasDia != null) {
            chartVentasDia.setDrawGridBackground(false);
            chartVentasDia.getAxisRight().setEnabled(false);
            chartVentasDia.getAxisLeft().setTextColor(0xFFE5E7EB);
            XAxis x = chartVentasDia.getXAxis();
            x.setTextColor(0xFFE5E7EB);
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            x.setDrawGridLines(false);
            x.setGranularity(1f);
            x.setLabelRotationAngle(-90f);
            chartVentasDia.getLegend().setTextColor(0xFFE5E7EB);
            // A Description with empty text hides the library's default description label in the
            // chart corner.
            Description d = new Description(); d.setText(""); chartVentasDia.setDescription(d);
        }

        configurarPieBase(chartEstados, 0xFFE5E7EB, 0xFF212121, 0x66111827);
        configurarPieBase(chartPago, 0xFFE5E7EB, 0xFF212121, 0x66111827);
        configurarPieBase(chartPagoImporte, 0xFFE5E7EB, 0xFF212121, 0x66111827);

        if (chartTopProductos != null) {
            chartTopProductos.setDrawGridBackground(false);
            chartTopProductos.getAxisRight().setEnabled(false);
            chartTopProductos.getAxisLeft().setTextColor(0xFFE5E7EB);
            XAxis x = chartTopProductos.getXAxis();
            x.setTextColor(0xFFE5E7EB);
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            x.setDrawGridLines(false);
            x.setGranularity(1f);
            x.setLabelRotationAngle(-90f);
            chartTopProductos.getLegend().setTextColor(0xFFE5E7EB);
            Description d = new Description(); d.setText(""); chartTopProductos.setDescription(d);
        }
    }

    /**
     * colorTexto is applied only to the legend. The hole and transparent ring radii are
     * percentages of the pie radius, so the 5-point band between 55 and 60 shows as a translucent
     * ring. The extra offsets add 12 dp above and 6 dp below to make room for the bottom legend.
     */
    private void configurarPieBase(PieChart chart, int colorTexto, int colorFondoCentro, int colorFondoCentroAlpha) {
        if (chart == null) return;
        // With percent values off, slices show the raw numbers from the server, such as counts or
        // amounts, not shares of 100.
        chart.setUsePercentValues(false);
        chart.setHoleRadius(55f);
        chart.setTransparentCircleRadius(60f);
        chart.setHoleColor(colorFondoCentro);
        chart.setTransparentCircleColor(colorFondoCentroAlpha);
        chart.setExtraOffsets(0, 12f, 0, 6f);
        Description d = new Description(); d.setText(""); chart.setDescription(d);
        Legend l = chart.getLegend();
        l.setTextColor(colorTexto);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setWordWrapEnabled(true);
    }

    /**
     * Spinner and content are always opposite: true shows only the spinner, false shows only the
     * content. The error text is not touched here.
     */
    private void mostrarCargando(boolean mostrar) {
        progressStats.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        layoutContenido.setVisibility(mostrar ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the content but not the spinner, so the error paths inside the loader call
     * mostrarCargando(false) first.
     */
    private void mostrarError(String msg) {
        layoutContenido.setVisibility(View.GONE);
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(msg);
    }

    private void cargarEstadisticas() {
        // When offline, no thread is started and the error text is shown straight away.
        if (!NetworkUtils.isOnline(this)) {
            mostrarError("Sin conexión a internet.");
            return;
        }
        mostrarCargando(true);
        txtError.setVisibility(View.GONE);

        int idEmpleado = sessionManager.getIdEmpleado();

        // The network call runs off the main thread because Android forbids network access on it.
        // Every UI update below goes through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_EMP_DASHBOARD_STATS);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds. A timeout throws and ends in
                // the generic error branch of the catch.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject body = new JSONObject();
                // The request body is a single JSON object, for example {"id_empleado":7}.
                body.put("id_empleado", idEmpleado);

                byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.getOutputStream().write(postData);
                conn.getOutputStream().flush();

                int code = conn.getResponseCode();
                // Codes 200–399 are read from the normal stream and anything else from the error
                // stream, so a JSON error body from the server can still supply its message. If
                // there is no error stream, building the reader throws and the catch reports the
                // generic error.
                InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }

                String resp = sb.toString().trim();
                // A body that is not valid JSON throws here and falls into the catch branch.
                JSONObject json = new JSONObject(resp);

                final boolean ok = json.optBoolean("ok", false);
                if (!ok) {
                    // The server's "message" is shown if present, otherwise the fixed fallback
                    // text.
                    String msg = json.optString("message", "No se pudieron cargar las estadísticas.");
                    runOnUiThread(() -> {
                        mostrarCargando(false);
                        mostrarError(msg);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                JSONObject stats = json.optJSONObject("stats");
                // A missing "stats" object becomes empty, so every counter below falls back to 0
                // instead of failing.
                if (stats == null) stats = new JSONObject();

                final int totalVentas = stats.optInt("total_ventas", 0);
                final double totalIngresos = stats.optDouble("total_ingresos", 0.0);
                final int ventasPendientes = stats.optInt("ventas_pendientes", 0);
                final int ventasCanceladas = stats.optInt("ventas_canceladas", 0);
                final int totalClientes = stats.optInt("total_clientes_activos", 0);

                // These fields are assigned on the worker thread before the UI runnable is posted,
                // so the render methods it calls read the new arrays. Any key that is absent
                // leaves its field null, and that chart's render method returns early.
                ventasPorDiaJson = json.optJSONArray("ventas_por_dia");
                ventasPorEstadoJson = json.optJSONArray("ventas_por_estado");
                ventasPorPagoJson = json.optJSONArray("ventas_por_pago");
                topProductosJson  = json.optJSONArray("top_productos");

                runOnUiThread(() -> {
                    mostrarCargando(false);
                    txtError.setVisibility(View.GONE);
                    layoutContenido.setVisibility(View.VISIBLE);

                    txtTotalVentas.setText(String.valueOf(totalVentas));
                    // Formats with the device's default locale, so 1234.5 becomes "$1234.50 MXN"
                    // where the decimal mark is a dot.
                    txtTotalIngresos.setText(String.format("$%.2f MXN", totalIngresos));
                    txtVentasPendientes.setText(String.valueOf(ventasPendientes));
                    txtVentasCanceladas.setText(String.valueOf(ventasCanceladas));
                    txtTotalClientes.setText(String.valueOf(totalClientes));

                    renderChartVentasDia();
                    renderChartEstados();
                    renderChartPago();
                    renderChartPagoImporte();
                    renderChartTopProductos();
                });

            } catch (Exception e) {
                // Any failure, whether network, HTTP stream or JSON parsing, ends here with the
                // same generic message on screen and in a toast.
                e.printStackTrace();
                runOnUiThread(() -> {
                    mostrarCargando(false);
                    mostrarError("Error al cargar las estadísticas.");
                    Toast.makeText(this, "Error al cargar las estadísticas.", Toast.LENGTH_SHORT).show();
                });
            } finally {
                // The connection is released on every path, including the early return when "ok"
                // is false.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ===== Render de gráficas =====

    private void renderChartVentasDia() {
        // The bar's x value is its position i in the array, and labels follows the same order. An
        // empty array still produces an empty data set rather than clearing the chart.
        if (chartVentasDia == null || ventasPorDiaJson == null) return;
        List<BarEntry> entries   = new ArrayList<>();
        List<String>   labels    = new ArrayList<>();
        for (int i = 0; i < ventasPorDiaJson.length(); i++) {
            JSONObject o = ventasPorDiaJson.optJSONObject(i);
            if (o == null) continue;
            String dia      = o.optString("dia", "");
            double totalDia = o.optDouble("total_dia", 0.0);
            labels.add(dia);
            entries.add(new BarEntry(i, (float) totalDia));
        }
        BarDataSet dataSet = new BarDataSet(entries, "Total ($ MXN)");
        dataSet.setColor(0xFFD4AF37);
        dataSet.setValueTextColor(0xFFE5E7EB);
        dataSet.setValueTextSize(9f);
        BarData data = new BarData(dataSet);
        data.setBarWidth(0.6f);
        chartVentasDia.setData(data);
        // Maps an axis value back to a day label by truncating it, so 2.0 picks labels.get(2).
        // Values outside the list give an empty label.
        chartVentasDia.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override public String getAxisLabel(float value, AxisBase axis) {
                int index = (int) value;
                if (index >= 0 && index < labels.size()) return labels.get(index);
                return "";
            }
        });
        chartVentasDia.invalidate();
    }

    private void renderChartEstados() {
        if (chartEstados == null || ventasPorEstadoJson == null) return;
        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < ventasPorEstadoJson.length(); i++) {
            JSONObject o = ventasPorEstadoJson.optJSONObject(i);
            if (o == null) continue;
            String estado = o.optString("estado", "");
            int num       = o.optInt("num", 0);
            String label;
            // Translates the server's status codes into display names. An unknown code is shown as
            // it is, and an empty one shows "—".
            switch (estado) {
                case "pendiente":   label = "Pendiente";            break;
                case "preparando":  label = "En preparación";       break;
                case "lista":       label = "Lista para recoger";   break;
                case "entregada":   label = "Entregada";            break;
                case "cancelada":   label = "Cancelada";            break;
                default:            label = estado.isEmpty() ? "—" : estado; break;
            }
            entries.add(new PieEntry(num, label));
        }
        // When no entries remain, the old data is cleared so stale slices from an earlier load are
        // not left on screen.
        if (entries.isEmpty()) { chartEstados.clear(); chartEstados.invalidate(); return; }
        // The five colors are applied to slices in entry order. MPAndroidChart cycles through them
        // again if there are more entries.
        int[] colors = { 0xFFD4AF37, 0xFF22C55E, 0xFF38BDF8, 0xFFF97316, 0xFFF97373 };
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setValueTextColor(0xFFE5E7EB);
        dataSet.setValueTextSize(10f);
        PieData data = new PieData(dataSet);
        chartEstados.setData(data);
        chartEstados.invalidate();
    }

    /**
     * Draws the number of sales for each payment method, using the "num" field of each entry.
     */
    private void renderChartPago() {
        if (chartPago == null || ventasPorPagoJson == null) return;
        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < ventasPorPagoJson.length(); i++) {
            JSONObject o = ventasPorPagoJson.optJSONObject(i);
            if (o == null) continue;
            String forma = o.optString("forma_pago", "");
            int num      = o.optInt("num", 0);
            String label;
            switch (forma) {
                case "efectivo": label = "Efectivo"; break;
                case "tarjeta":  label = "Tarjeta";  break;
                case "otro":     label = "Otro";     break;
                default:         label = forma.isEmpty() ? "—" : forma; break;
            }
            entries.add(new PieEntry(num, label));
        }
        // An empty result clears the chart, as in renderChartEstados.
        if (entries.isEmpty()) { chartPago.clear(); chartPago.invalidate(); return; }
        int[] colors = { 0xFFD4AF37, 0xFF22C55E, 0xFF38BDF8 };
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setValueTextColor(0xFFE5E7EB);
        dataSet.setValueTextSize(10f);
        PieData data = new PieData(dataSet);
        chartPago.setData(data);
        chartPago.invalidate();
    }

    /**
     * Reads the same payment array as renderChartPago but sizes the slices by "total_fp", the
     * amount, instead of the count. A missing amount counts as 0.
     */
    private void renderChartPagoImporte() {
        if (chartPagoImporte == null || ventasPorPagoJson == null) return;
        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < ventasPorPagoJson.length(); i++) {
            JSONObject o = ventasPorPagoJson.optJSONObject(i);
            if (o == null) continue;
            String forma     = o.optString("forma_pago", "");
            double totalFp   = o.optDouble("total_fp", 0.0);
            String label;
            switch (forma) {
                case "efectivo": label = "Efectivo"; break;
                case "tarjeta":  label = "Tarjeta";  break;
                case "otro":     label = "Otro";     break;
                default:         label = forma.isEmpty() ? "—" : forma; break;
            }
            entries.add(new PieEntry((float) totalFp, label));
        }
        if (entries.isEmpty()) { chartPagoImporte.clear(); chartPagoImporte.invalidate(); return; }
        // The color order differs from renderChartPago, so the same payment method can appear in a
        // different color on the two pies.
        int[] colors = { 0xFF38BDF8, 0xFFF97316, 0xFFD4AF37 };
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setValueTextColor(0xFFE5E7EB);
        dataSet.setValueTextSize(10f);
        PieData data = new PieData(dataSet);
        chartPagoImporte.setData(data);
        chartPagoImporte.invalidate();
    }

    /**
     * Draws units sold per product, with the bar index following the order of the server's list.
     */
    private void renderChartTopProductos() {
        if (chartTopProductos == null || topProductosJson == null) return;
        List<BarEntry>  entries = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < topProductosJson.length(); i++) {
            JSONObject o = topProductosJson.optJSONObject(i);
            if (o == null) continue;
            String titulo    = o.optString("titulo", "");
            double cant      = o.optDouble("total_cant", 0.0);
            // Titles longer than 9 characters are cut to their first 9 plus "…", so "Chocolate
            // Caliente" becomes "Chocolate…" and rotated labels stay short.
            String labelShort = titulo.length() > 9 ? titulo.substring(0, 9) + "…" : titulo;
            labels.add(labelShort);
            entries.add(new BarEntry(i, (float) cant));
        }
        if (entries.isEmpty()) { chartTopProductos.clear(); chartTopProductos.invalidate(); return; }
        BarDataSet dataSet = new BarDataSet(entries, "Unidades vendidas");
        dataSet.setColor(0xFFD4AF37);
        dataSet.setValueTextColor(0xFFE5E7EB);
        dataSet.setValueTextSize(9f);
        BarData data = new BarData(dataSet);
        data.setBarWidth(0.6f);
        chartTopProductos.setData(data);
        // Same index-to-label lookup as the daily sales chart. labels is final so the anonymous
        // formatter can capture it.
        chartTopProductos.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override public String getAxisLabel(float value, AxisBase axis) {
                int index = (int) value;
                if (index >= 0 && index < labels.size()) return labels.get(index);
                return "";
            }
        });
        chartTopProductos.invalidate();
    }
}
