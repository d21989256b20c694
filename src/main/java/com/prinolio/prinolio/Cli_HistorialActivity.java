/*
 * Shows the signed-in client's past orders and lets the client cancel one. onCreate sets up the
 * header, the bottom nav and a RecyclerView whose adapter calls back into the cancel dialog, then
 * cargarHistorial posts the client id through the Volley queue. The reply's "ventas" array is
 * turned into HistorialPedido objects, each with its HistorialItem list. Confirming a cancel posts
 * the sale and client ids and, on an "ok" reply, calls cargarHistorial again. onResume refreshes
 * only the cart badge, on a background thread, and stores the fetched count in SessionManager.
 */
package com.prinolio.prinolio;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cli_HistorialActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    /**
     * One Volley queue serves both the history load and the cancel request; it is created in
     * onCreate and stopped in onDestroy.
     */
    private RequestQueue queue;

    private CliHeaderHelper headerHelper;
    private CliBottomNavHelper bottomNavHelper;

    private RecyclerView rvHistorial;
    private ProgressBar progress;
    private LinearLayout layoutEmpty;
    /**
     * Gets the parsed orders through setData, and reports cancel taps back through
     * onClickCancelarDesdeAdapter.
     */
    private CliHistorialAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_historial);

        // Pads the root by the system bar insets so content is not drawn under the status and
        // navigation bars under edge-to-edge. The insets are returned unconsumed so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        queue = Volley.newRequestQueue(this);

        // Header
        headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();
        // Both callbacks are empty, so typing in the header search has no effect on this screen.
        headerHelper.setupSearch(new CliHeaderHelper.SearchListener() {
            @Override public void onSearch(String query) {}
            @Override public void onSearchCleared() {}
        });

        // Bottom nav
        bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "historial");
        bottomNavHelper.init();
        // Seeds the badge with the stored count so a number shows before the network refresh
        // started in onResume finishes.
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        rvHistorial = findViewById(R.id.rvHistorial);
        progress = findViewById(R.id.progressHistorial);
        layoutEmpty = findViewById(R.id.layoutEmpty);

        rvHistorial.setLayoutManager(new LinearLayoutManager(this));
        // The method reference hands each tapped order to the confirmation dialog.
        adapter = new CliHistorialAdapter(this, this::onClickCancelarDesdeAdapter);
        rvHistorial.setAdapter(adapter);

        // The history loads here and again after a successful cancel. onResume does not reload it,
        // so coming back to this screen keeps the last list.
        cargarHistorial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cargarBadgeCarrito();
    }

    /**
     * Only toggles the spinner; each caller sets the list and empty views itself.
     */
    private void mostrarCargando(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ==========================
    // CARGAR HISTORIAL (Volley)
    // ==========================
    private void cargarHistorial() {
        // Hides both the list and the empty state while loading so neither shows stale content;
        // each callback below makes exactly one of them visible again.
        mostrarCargando(true);
        layoutEmpty.setVisibility(View.GONE);
        rvHistorial.setVisibility(View.GONE);

        String url = Constantes.URL_HISTORIAL_COMPRAS;
        int idCliente = sessionManager.getIdCliente();

        // The body is JSON, e.g. {"id_cliente": 42}, whereas the cancel request sends form
        // parameters.
        JSONObject body = new JSONObject();
        try { body.put("id_cliente", idCliente); } catch (Exception ignored) {}

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {

                    Log.d("HISTORIAL_JSON", response.toString());

                    mostrarCargando(false);
                    List<HistorialPedido> lista = new ArrayList<>();

                    try {
                        // A reply with no "ok" key counts as a failure. The server's "message" is
                        // shown if present, otherwise the fixed text.
                        boolean ok = response.optBoolean("ok", false);
                        if (!ok) {
                            String msg = response.optString("message", "No se pudo cargar el historial.");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            // With "ok" true but no "ventas" array, lista stays empty and the
                            // empty state is shown without a toast.
                            JSONArray arr = response.optJSONArray("ventas");
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject o = arr.getJSONObject(i);
                                    HistorialPedido p = new HistorialPedido();
                                    // optInt without a default gives 0 when "id_venta" is missing.
                                    p.idVenta = o.optInt("id_venta");
                                    // Prefers the server-formatted "fecha_formato", falls back to
                                    // the raw "fecha_venta", and then to an empty string.
                                    p.fecha = o.optString("fecha_formato",
                                            o.optString("fecha_venta", ""));
                                    p.estado = o.optString("estado", "");
                                    p.total = o.optDouble("total", 0.0);
                                    p.formaPago = o.optString("forma_pago", "");
                                    // Unlike the other string fields, a missing "tipo_retiro"
                                    // defaults to "sucursal" rather than "".
                                    p.tipoRetiro = o.optString("tipo_retiro", "sucursal");
                                    p.minsTranscurridos = o.optInt("mins_transcurridos", 0);
                                    // A missing "cancelable" flag reads as false.
                                    p.cancelable = o.optBoolean("cancelable", false);

                                    // Items
                                    JSONArray itemsArr = o.optJSONArray("items");
                                    if (itemsArr != null) {
                                        for (int j = 0; j < itemsArr.length(); j++) {
                                            JSONObject it = itemsArr.getJSONObject(j);
                                            HistorialItem hi = new HistorialItem();
                                            hi.idDetalle = it.optInt("id_detalle");
                                            hi.titulo = it.optString("titulo", "");
                                            hi.descripcion = it.optString("descripcion", "");
                                            hi.cantidad = it.optInt("cantidad", 0);
                                            hi.precioUnit = it.optDouble("precio_unit", 0.0);
                                            hi.subtotal = it.optDouble("subtotal", 0.0);
                                            p.items.add(hi);
                                        }
                                    }

                                    // An order is added only after all its items have parsed, so
                                    // an order whose items fail to parse is dropped as a whole.
                                    lista.add(p);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An empty list covers three cases: "ok" false, no sales, or a parse error on
                    // the first order. In that case setData is not called, and the RecyclerView is
                    // simply hidden.
                    if (lista.isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                        rvHistorial.setVisibility(View.GONE);
                    } else {
                        adapter.setData(lista);
                        rvHistorial.setVisibility(View.VISIBLE);
                        layoutEmpty.setVisibility(View.GONE);
                    }
                },
                error -> {
                    // On a network or HTTP error, the screen shows the empty state plus a toast
                    // rather than the spinner.
                    mostrarCargando(false);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    rvHistorial.setVisibility(View.GONE);
                    Toast.makeText(this, "Error al cargar historial.", Toast.LENGTH_SHORT).show();
                }
        );

        queue.add(req);
    }

    // ==========================
    // BADGE CARRITO
    // ==========================
    private void cargarBadgeCarrito() {
        // Non-clients and non-positive ids get a badge of 0, but the stored count in
        // SessionManager is left as it is.
        if (!sessionManager.isCliente()) {
            if (bottomNavHelper != null) bottomNavHelper.setCartCount(0);
            return;
        }

        int idCliente = sessionManager.getIdCliente();
        if (idCliente <= 0) {
            if (bottomNavHelper != null) bottomNavHelper.setCartCount(0);
            return;
        }

        // Offline, the last stored count is shown and no request is made.
        if (!NetworkUtils.isOnline(this)) {
            if (bottomNavHelper != null) {
                int cached = sessionManager.getCarritoCount();
                bottomNavHelper.setCartCount(cached);
            }
            return;
        }

        new Thread(() -> {
            // Stays -1 on any failure: timeout, non-JSON body, missing "ok" or "ok": false. Then
            // the cached cart count and the badge are kept.
            int totalItems = -1;
            HttpURLConnection conn = null;

            try {
                // The id is sent as a query parameter, e.g. URL_GET_CART_COUNT?id_cliente=42.
                String urlStr = Constantes.URL_GET_CART_COUNT
                        + "?id_cliente=" + idCliente;

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 10 000 ms, so a stalled server costs at
                // most about 20 s before the cached badge is kept.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // getResponseCode opens the connection and sends the request, so a connect timeout
                // is thrown from here.
                int code = conn.getResponseCode();

                // Status codes 200–399 are read from the normal stream and all others from the
                // error stream, so a JSON error body can still be parsed; such a body normally
                // carries "ok" false and leaves the count at -1.
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops line breaks, and the lines are joined without separators,
                    // which JSONObject parsing tolerates.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respuesta = sb.toString();

                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean ok = json.optBoolean("ok", false);
                    if (ok) {
                        // A reply with "ok" true but no "total_items" yields 0, which clears the
                        // badge.
                        totalItems = json.optInt("total_items", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            final int finalTotal = totalItems;
            // Views and SessionManager are updated on the main thread; the worker thread only
            // computes the number.
            runOnUiThread(() -> {
                if (finalTotal < 0) return;
                sessionManager.setCarritoCount(finalTotal);
                if (bottomNavHelper != null) {
                    bottomNavHelper.setCartCount(finalTotal);
                }
            });
        }).start();
    }

    // ==========================
    // CANCELAR PEDIDO
    // ==========================

    // Callback desde el adapter (muestra modal + llama al servidor)
    private void onClickCancelarDesdeAdapter(HistorialPedido pedido) {
        // The layout is inflated with no parent because the dialog supplies the window it is shown
        // in.
        View dialogView = getLayoutInflater().inflate(
                R.layout.dialog_cli_cancelar_pedido, null);

        TextView txtTitulo = dialogView.findViewById(R.id.txtTitulo);
        TextView txtDescripcion = dialogView.findViewById(R.id.txtDescripcion);
        TextView txtPregunta = dialogView.findViewById(R.id.txtPregunta);
        Button btnConservar = dialogView.findViewById(R.id.btnConservar);
        Button btnCancelar = dialogView.findViewById(R.id.btnCancelar);

        txtTitulo.setText("Cancelar pedido");
        txtDescripcion.setText("Estás a punto de cancelar el pedido #"
                + pedido.idVenta + ". Una vez cancelado, no se podrá reactivar y tendrás que crear "
                + "un pedido nuevo si aún lo necesitas.");
        txtPregunta.setText("¿Confirmas que deseas cancelar este pedido?");

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A transparent window background lets the inflated layout's own background define how the
        // dialog looks.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnConservar.setOnClickListener(v -> dialog.dismiss());
        btnCancelar.setOnClickListener(v -> {
            // The dialog is closed before the request starts; cancelarPedidoEnServidor then shows
            // the spinner.
            dialog.dismiss();
            cancelarPedidoEnServidor(pedido);
        });

        dialog.show();
    }

    private void cancelarPedidoEnServidor(HistorialPedido pedido) {
        String url = Constantes.URL_CANCELAR_VENTA;
        // The client id is read once here and captured by getParams below.
        int idCliente = sessionManager.getIdCliente();

        mostrarCargando(true);

        StringRequest req = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    mostrarCargando(false);
                    try {
                        // The reply is read as a plain string and parsed by hand. A body that is
                        // not JSON lands in the catch and shows the "unexpected response" toast.
                        JSONObject obj = new JSONObject(response);
                        boolean ok = obj.optBoolean("ok", false);
                        String msg = obj.optString("message", "");

                        if (ok) {
                            Toast.makeText(this,
                                    msg.isEmpty() ? "Pedido cancelado correctamente." : msg,
                                    Toast.LENGTH_SHORT).show();
                            // Recargar historial para reflejar el cambio
                            cargarHistorial();
                        } else {
                            Toast.makeText(this,
                                    msg.isEmpty() ? "No se pudo cancelar el pedido." : msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this,
                                "Respuesta inesperada del servidor.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    mostrarCargando(false);
                    // The log line includes the HTTP status when one exists, e.g. "...ServerError
                    // status=500".
                    String detalle = error.toString();
                    if (error.networkResponse != null) {
                        detalle += " status=" + error.networkResponse.statusCode;
                    }
                    Log.e("CANCELAR_ERROR", detalle);
                    Toast.makeText(this,
                            "Error al cancelar pedido, revisa la URL/servidor.",
                            Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_venta", String.valueOf(pedido.idVenta));
                params.put("id_cliente", String.valueOf(idCliente));
                return params;
            }
        };

        queue.add(req);
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            // Stopping the queue halts its dispatchers, so queued requests are not processed after
            // the activity is destroyed.
            queue.stop();
        }
        super.onDestroy();
    }
}
