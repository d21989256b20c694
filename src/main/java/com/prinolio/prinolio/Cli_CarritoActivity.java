package com.prinolio.prinolio;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedOutputStream;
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

public class Cli_CarritoActivity extends AppCompatActivity {

    private static final String TAG = "Cli_Carrito";

    private RecyclerView rvCarrito;
    /**
     * Visible only in the empty state; mostrarVacio and mostrarConContenido switch it against
     * rvCarrito and layoutResumen, which always share one visibility.
     */
    private LinearLayout layoutVacio;
    private LinearLayout layoutResumen;
    private TextView txtTotal;
    private MaterialButton btnIrAProductos;
    private MaterialButton btnFinalizarCompra;

    private CliCarritoAdapter adapter;
    /**
     * List given to the adapter in onCreate. It is changed only on the UI thread, inside
     * runOnUiThread or lifecycle and dialog code, and each change is followed by setItems or
     * notifyDataSetChanged so the RecyclerView stays in step.
     */
    private final List<CarritoItem> items = new ArrayList<>();

    /**
     * Read once from the session in onCreate and sent as id_cliente with every request. Zero or
     * below makes cargarCarrito skip the server and show the empty state.
     */
    private int idCliente = 0;
    /**
     * Last known cart total: set from the list response, from total_cart after an update or
     * remove, or to zero after checkout. iniciarPagoPaypal sends it as the amount, and several
     * responses fall back to it when they omit a total.
     */
    private double totalCarrito = 0.0;

    /**
     * Holds login state, the customer id and the persisted badge count that onCreate and onResume
     * push into the bottom nav.
     */
    private SessionManager sessionManager;
    private CliHeaderHelper headerHelper;
    private CliBottomNavHelper bottomNavHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_carrito);

        // Edge-to-edge drawing places content behind the status and navigation bars, so the root
        // view is padded by the bar insets to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                    return insets;
                }
        );

        // Sesión
        sessionManager = new SessionManager(this);
        idCliente = sessionManager.getIdCliente();

        // Header helper
        headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();
        headerHelper.setupSearch(null);

        // Bottom nav helper
        bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "carrito");
        bottomNavHelper.init();
        // Shows the stored count at once; cargarCarrito replaces it with the server's unit count
        // when the list arrives.
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        // Views
        rvCarrito = findViewById(R.id.rvCarrito);
        layoutVacio = findViewById(R.id.layoutCarritoVacio);
        layoutResumen = findViewById(R.id.layoutResumen);
        btnIrAProductos = findViewById(R.id.btnIrAProductos);
        btnFinalizarCompra = findViewById(R.id.btnFinalizarCompra);
        txtTotal = findViewById(R.id.txtTotal);

        rvCarrito.setLayoutManager(new LinearLayoutManager(this));

        // Row actions from the adapter arrive here. Each action that changes the cart goes to the
        // server first and touches local state only after the server replies ok.
        adapter = new CliCarritoAdapter(items, new CliCarritoAdapter.Listener() {
            @Override
            public void onInc(CarritoItem item) {
                actualizarCantidad(item, item.cantidad + 1);
            }

            @Override
            public void onDec(CarritoItem item) {
                // Decrement stops at 1. At quantity 1 a tap does nothing, and the line can only be
                // dropped through onRemove.
                if (item.cantidad > 1) {
                    actualizarCantidad(item, item.cantidad - 1);
                }
            }

            @Override
            public void onRemove(CarritoItem item) {
                eliminarItem(item);
            }

            @Override
            public void onVerProducto(CarritoItem item) {
                // Ir al detalle del producto si es un producto real
                if (item.idProducto > 0 && "producto".equals(item.tipoItem)) {
                    Intent i = new Intent(Cli_CarritoActivity.this, Cli_DetallesProdActivity.class);
                    i.putExtra("id_producto", item.idProducto);
                    startActivity(i);
                } else {
                    // Lines whose tipo_item is not "producto", or whose id_producto is 0 (the
                    // optInt default when the key is missing), get only this toast.
                    Toast.makeText(
                            Cli_CarritoActivity.this,
                            "Este ítem no tiene un detalle de producto en la app.",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onVerNota(CarritoItem item) {
                mostrarDialogNota(item.nota);
            }

        });
        rvCarrito.setAdapter(adapter);

        // Botón vacío → ir a productos
        btnIrAProductos.setOnClickListener(v -> {
            Intent i = new Intent(Cli_CarritoActivity.this, Cli_ProductosActivity.class);
            startActivity(i);
            // finish removes the cart from the back stack, so going back from the product list
            // does not return to this screen.
            finish();
        });

        // Botón finalizar compra: elegir método de pago
        btnFinalizarCompra.setOnClickListener(v -> {
            // Checks only the local list; no reload from the server happens before the payment
            // dialog opens.
            if (items.isEmpty()) {
                Toast.makeText(this, "Tu carrito está vacío.", Toast.LENGTH_SHORT).show();
                return;
            }
            mostrarDialogMetodoPago();
        });

        // Primero manejar posible deep link de PayPal, solo al crearse la primera vez: al recrearse
        // (p. ej. al rotar) el intent guardado ya se atendió.
        if (savedInstanceState == null) handlePayPalDeepLink(getIntent());

        // Luego cargar el carrito como siempre
        cargarCarrito();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePayPalDeepLink(intent);
    }

    /**
     * Acts only on URIs with scheme reformapp and host paypal. Any other intent, including a
     * normal launch with no data, returns early and leaves the cart untouched.
     */
    private void handlePayPalDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        android.net.Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // Esperamos algo como: reformapp://paypal?status=success
        String scheme = data.getScheme();
        String host   = data.getHost();

        if (!"reformapp".equals(scheme)) {
            return;
        }
        if (!"paypal".equals(host)) {
            return;
        }

        // A missing status becomes an empty string, which matches neither branch below and only
        // logs a warning.
        String status = data.getQueryParameter("status");
        if (status == null) status = "";

        Log.d(TAG, "Deep link PayPal recibido. status=" + status);

        // Case is ignored, so status=SUCCESS also counts. The local cart and badge are cleared at
        // once, before the server confirms anything, and finalizarCompra then registers the order
        // with payment method paypal.
        if ("success".equalsIgnoreCase(status)) {
            // 1) Vaciar carrito localmente
            items.clear();
            adapter.notifyDataSetChanged();
            totalCarrito = 0.0;
            actualizarTotal();
            mostrarVacio();
            // 2) Badge a 0
            sessionManager.setCarritoCount(0);
            if (bottomNavHelper != null) {
                bottomNavHelper.setCartCount(0);
            }

            // 3) Llamar a finalizarCompra con método "paypal"
            finalizarCompra("paypal");

        } else if ("cancel".equalsIgnoreCase(status)) {
            // Usuario canceló en PayPal: solo mostramos un aviso.
            Toast.makeText(this, "Pago cancelado en PayPal.", Toast.LENGTH_SHORT).show();
            // Recargar el carrito desde el servidor
            cargarCarrito();
        } else {
            // Unknown values change nothing on screen; only the log records them.
            Log.w(TAG, "Deep link PayPal con status desconocido: " + status);
        }
    }

    @Override
    protected void onResume() {
        // Each return to this screen restores the stored badge and reloads the list, so cart
        // changes made on other screens show up here.
        super.onResume();
        // Actualiza badge al volver a la pantalla
        if (bottomNavHelper != null && sessionManager != null) {
            bottomNavHelper.setCartCount(sessionManager.getCarritoCount());
        }
        cargarCarrito();
    }

    // -----------------------------------------------------------
    // Llamada a servidor para obtener el carrito del cliente
    // -----------------------------------------------------------
    private void cargarCarrito() {
        // A missing session and a non-positive id both end here without a network call, and the
        // badge is left as it was.
        if (!sessionManager.isLoggedIn() || idCliente <= 0) {
            // Si no hay sesión, simplemente mostramos vacío
            mostrarVacio();
            return;
        }

        // Network work runs on a plain background thread; every view and list change below goes
        // through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_CARRITO_LISTAR);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds. A timeout throws into the catch
                // block, which shows a toast and the empty state.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                // Se envía id_cliente como parámetro de formulario.
                String params = "id_cliente=" +
                        java.net.URLEncoder.encode(String.valueOf(idCliente), "UTF-8");

                // For id 42 the body is id_cliente=42, because URL-encoding a plain number leaves
                // its digits unchanged.
                byte[] postData = params.getBytes(StandardCharsets.UTF_8);

                // The body must be written and its stream closed before getResponseCode, because
                // asking for the response ends the request.
                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();
                // Codes 200–399 use the normal stream and others the error stream, so a JSON error
                // body from the server is still parsed and its mensaje shown.
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined into one string.
                    // JSON parsing does not need them.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respRaw = sb.toString();
                Log.d(TAG, "Resp carrito list (raw): " + respRaw);

                String resp = respRaw.trim();
                // Drops anything before the first brace: xx{"ok":true} gives idx 2 and becomes
                // {"ok":true}. With idx 0 nothing changes. With no brace (idx -1) the text is kept
                // and new JSONObject throws into the catch block.
                int idx = resp.indexOf("{");
                if (idx > 0) {
                    resp = resp.substring(idx);
                }

                Log.d(TAG, "Resp carrito list (clean): " + resp);

                JSONObject json = new JSONObject(resp);
                // A missing ok key counts as failure.
                boolean ok = json.optBoolean("ok", false);

                if (!ok) {
                    String msg = json.optString("mensaje", "No se pudo obtener el carrito.");
                    // need_login true opens LoginActivity and closes this screen. Otherwise the
                    // server message, or the default text, is shown and the cart switches to the
                    // empty state.
                    boolean needLogin = json.optBoolean("need_login", false);
                    runOnUiThread(() -> {
                        if (needLogin) {
                            Intent i = new Intent(Cli_CarritoActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(Cli_CarritoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            mostrarVacio();
                        }
                    });
                    return;
                }

                // A missing items array leaves nuevos empty, which ends in the empty state below.
                JSONArray arr = json.optJSONArray("items");
                List<CarritoItem> nuevos = new ArrayList<>();
                int totalItemsCount = 0;

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        CarritoItem it = new CarritoItem();

                        // optInt with no default gives 0 for a missing id, and optString gives an
                        // empty string for missing text.
                        it.idItem = o.optInt("id_item");
                        it.idProducto = o.optInt("id_producto");
                        it.idPps = o.optInt("id_pps");
                        it.idPromocion = o.optInt("id_promocion");
                        it.tipoItem = o.optString("tipo_item");
                        it.nombre = o.optString("nombre");
                        it.imagenUrl = o.optString("img");
                        it.ingredientes = o.optString("ingredientes");
                        it.tamano = o.optString("tamano");
                        it.rebanadas = o.optInt("rebanadas");
                        it.destacado = o.optBoolean("destacado", false);
                        it.precioUnit = o.optDouble("precio_unit", 0.0);
                        // Quantity defaults to 1 and subtotal to price times quantity: precio_unit
                        // 120.0 and cantidad 2 with no subtotal give 240.0.
                        it.cantidad = o.optInt("cantidad", 1);
                        it.subtotal = o.optDouble("subtotal", it.precioUnit * it.cantidad);
                        it.nota = o.optString("nota");
                        it.mitadesText = o.optString("mitades_text");

                        nuevos.add(it);
                        // The badge counts units, not lines: two lines with quantities 2 and 3
                        // give 5.
                        totalItemsCount += it.cantidad;
                    }
                }

                // total_cart wins over total. With neither key, the sum of subtotals below is
                // used: subtotals 240.0 and 95.5 give 335.5.
                double total = json.has("total_cart")
                        ? json.optDouble("total_cart", 0.0)
                        : (json.has("total") ? json.optDouble("total", 0.0) : 0.0);

                // Si backend no mandó total, lo calculamos
                if (!json.has("total_cart") && !json.has("total")) {
                    double tmp = 0.0;
                    for (CarritoItem it : nuevos) tmp += it.subtotal;
                    total = tmp;
                }

                // Final copies are needed because total and totalItemsCount are reassigned, and
                // the lambda can capture only effectively final values.
                final double totalFinal = total;
                final int finalTotalItemsCount = totalItemsCount;

                runOnUiThread(() -> {
                    // The list is refilled in place, not reassigned, so the field keeps pointing
                    // to the same object handed to the adapter in onCreate.
                    items.clear();
                    items.addAll(nuevos);
                    adapter.setItems(items);
                    totalCarrito = totalFinal;
                    actualizarTotal();

                    // Actualizar badge local y en bottom nav
                    sessionManager.setCarritoCount(finalTotalItemsCount);
                    if (bottomNavHelper != null) {
                        bottomNavHelper.setCartCount(finalTotalItemsCount);
                    }

                    if (items.isEmpty()) {
                        mostrarVacio();
                    } else {
                        mostrarConContenido();
                    }
                });

            } catch (Exception e) {
                // Any failure, including malformed JSON, a timeout or no network, ends here with a
                // toast and the empty state; the badge keeps its previous value.
                Log.e(TAG, "Error cargando carrito", e);
                runOnUiThread(() -> {
                    Toast.makeText(
                            Cli_CarritoActivity.this,
                            "Error al cargar el carrito.",
                            Toast.LENGTH_SHORT
                    ).show();
                    mostrarVacio();
                });
            } finally {
                // Runs on every path, including the early return after ok is false.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void actualizarTotal() {
        // %.0f rounds half up to whole units with no decimals, so 335.5 shows as Total: $336.
        txtTotal.setText(String.format("Total: $%.0f", totalCarrito));
    }

    private void mostrarVacio() {
        // The list and the summary are hidden together, leaving only the empty-state layout.
        rvCarrito.setVisibility(View.GONE);
        layoutResumen.setVisibility(View.GONE);
        layoutVacio.setVisibility(View.VISIBLE);
    }

    private void mostrarConContenido() {
        rvCarrito.setVisibility(View.VISIBLE);
        layoutResumen.setVisibility(View.VISIBLE);
        layoutVacio.setVisibility(View.GONE);
    }
    /**
     * Builds a one-off dialog from dialog_cli_ver_nota for the note attached to a cart line.
     */
    private void mostrarDialogNota(String nota) {
        View v = getLayoutInflater().inflate(R.layout.dialog_cli_ver_nota, null);

        TextView txtTitulo = v.findViewById(R.id.txtNotaTitulo);
        TextView txtContenido = v.findViewById(R.id.txtNotaContenido);
        MaterialButton btnCerrar = v.findViewById(R.id.btnCerrarNota);

        txtTitulo.setText("Nota del pedido");

        // A null, blank or whitespace-only note shows a placeholder; otherwise the note is shown
        // trimmed.
        if (nota == null || nota.trim().isEmpty()) {
            txtContenido.setText("No hay nota agregada.");
        } else {
            txtContenido.setText(nota.trim());
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(true)
                .create();

        // A transparent window background leaves only the inflated layout's own drawing visible
        // around its edges.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCerrar.setOnClickListener(click -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Blocking GET of the server's unit count, called only from background threads after an update
     * or remove. Every failure returns -1: non-positive id, offline, ok false, missing
     * total_items, unparsable body or exception. Callers leave the badge unchanged on -1.
     */
    private int obtenerCartCountServidor(int idCliente) {
        if (idCliente <= 0) return -1;
        if (!NetworkUtils.isOnline(this)) return -1;

        HttpURLConnection conn = null;
        try {
            // GET: URL_GET_CART_COUNT + "?id_cliente=" + idCliente
            String urlStr = Constantes.URL_GET_CART_COUNT + "?id_cliente=" + idCliente;

            // The id is an int, so appending it unencoded still gives a valid query, e.g.
            // ?id_cliente=42.
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts here are ten seconds, against 15 seconds in the other calls.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 400)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            String respuesta = sb.toString();
            Log.d(TAG, "Resp cart_count: " + respuesta);

            // No brace stripping here, unlike the other responses. Leading text before the JSON
            // makes JSONObject throw, and the method returns -1.
            JSONObject json = new JSONObject(respuesta);
            boolean ok = json.optBoolean("ok", false);
            if (!ok) return -1;

            return json.optInt("total_items", -1);

        } catch (Exception e) {
            Log.e(TAG, "Error obteniendo cart_count", e);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // -----------------------------------------------------------
    // Actualizar cantidad de un ítem
    // -----------------------------------------------------------
    private void actualizarCantidad(CarritoItem item, int nuevaCantidad) {
        // Sends action update_qty as JSON and takes the confirmed quantity, line subtotal and cart
        // total from the reply. The local row changes only after ok, so a failed call leaves the
        // screen as it was.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_CARRITO_UPDATE);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // This endpoint takes a JSON body, unlike the form body of the list call.
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject body = new JSONObject();
                body.put("action", "update_qty");
                body.put("id_item", item.idItem);
                body.put("qty", nuevaCantidad);
                body.put("id_cliente", idCliente);

                byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respRaw = sb.toString();
                Log.d(TAG, "Resp update carrito (raw): " + respRaw);

                String resp = respRaw.trim();
                int idx = resp.indexOf("{");
                if (idx > 0) {
                    resp = resp.substring(idx);
                }

                JSONObject json = new JSONObject(resp);
                boolean ok = json.optBoolean("ok", false);

                if (!ok) {
                    String msg = json.optString("mensaje", "No se pudo actualizar.");
                    boolean needLogin = json.optBoolean("need_login", false);
                    runOnUiThread(() -> {
                        if (needLogin) {
                            Intent i = new Intent(Cli_CarritoActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(Cli_CarritoActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Each value falls back to what the app already has: no qty keeps nuevaCantidad,
                // and no subtotal_line with qty 3 and price 120.0 gives 360.0. If the server's qty
                // differs from the request, the server's value is used.
                int qty = json.optInt("qty", nuevaCantidad);
                double subLinea = json.optDouble("subtotal_line", qty * item.precioUnit);
                double totalCart = json.optDouble("total_cart", totalCarrito);

                // ✅ leer badge real desde servidor (cart_count)
                int nuevoTotalItems = obtenerCartCountServidor(idCliente);

                runOnUiThread(() -> {
                    // The fields of the item passed in by the adapter are changed in place, then
                    // notifyDataSetChanged redraws every row.
                    item.cantidad = qty;
                    item.subtotal = subLinea;
                    totalCarrito = totalCart;
                    actualizarTotal();
                    adapter.notifyDataSetChanged();

                    if (items.isEmpty()) mostrarVacio();

                    // ✅ actualizar badge inferior
                    if (nuevoTotalItems >= 0) {
                        sessionManager.setCarritoCount(nuevoTotalItems);
                        if (bottomNavHelper != null) bottomNavHelper.setCartCount(nuevoTotalItems);
                    }
                });

            } catch (Exception e) {
                // Only a toast appears; the row keeps its old quantity, since nothing local
                // changes before the runOnUiThread block.
                Log.e(TAG, "Error actualizar cantidad", e);
                runOnUiThread(() ->
                        Toast.makeText(Cli_CarritoActivity.this,
                                "Error al actualizar el carrito.",
                                Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // -----------------------------------------------------------
    // Eliminar ítem (action=remove)
    // -----------------------------------------------------------
    private void eliminarItem(CarritoItem item) {
        // Same request flow as actualizarCantidad, with action remove and no qty. The line leaves
        // the local list only after the server replies ok.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_CARRITO_UPDATE);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject body = new JSONObject();
                body.put("action", "remove");
                body.put("id_item", item.idItem);
                body.put("id_cliente", idCliente);

                byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respRaw = sb.toString();
                Log.d(TAG, "Resp remove carrito (raw): " + respRaw);

                String resp = respRaw.trim();
                int idx = resp.indexOf("{");
                if (idx > 0) {
                    resp = resp.substring(idx);
                }

                JSONObject json = new JSONObject(resp);
                boolean ok = json.optBoolean("ok", false);

                if (!ok) {
                    String msg = json.optString("mensaje", "No se pudo eliminar.");
                    boolean needLogin = json.optBoolean("need_login", false);
                    runOnUiThread(() -> {
                        if (needLogin) {
                            Intent i = new Intent(Cli_CarritoActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(Cli_CarritoActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Without total_cart the current total is kept as it is; the next cargarCarrito,
                // such as on resume, replaces it.
                double totalCart = json.optDouble("total_cart", totalCarrito);

                // ✅ leer badge real desde servidor (cart_count)
                int nuevoTotalItems = obtenerCartCountServidor(idCliente);

                runOnUiThread(() -> {
                    // List.remove(Object) matches by equals and removes the first matching line.
                    // If that empties the list, the empty state is shown.
                    items.remove(item);
                    adapter.notifyDataSetChanged();
                    totalCarrito = totalCart;
                    actualizarTotal();

                    if (items.isEmpty()) mostrarVacio();

                    // ✅ actualizar badge inferior
                    if (nuevoTotalItems >= 0) {
                        sessionManager.setCarritoCount(nuevoTotalItems);
                        if (bottomNavHelper != null) bottomNavHelper.setCartCount(nuevoTotalItems);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error eliminar item", e);
                runOnUiThread(() ->
                        Toast.makeText(Cli_CarritoActivity.this,
                                "Error al actualizar el carrito.",
                                Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Shows two payment cards. Each one dismisses the dialog first, then PayPal starts
     * iniciarPagoPaypal and cash calls finalizarCompra with "efectivo".
     */
    private void mostrarDialogMetodoPago() {
        View view = getLayoutInflater().inflate(R.layout.dialog_cli_metodo_pago, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true)
                .create();

        // Same transparent background as the note dialog, for the same reason.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View cardPayPal = view.findViewById(R.id.cardPayPal);
        View cardEfectivo = view.findViewById(R.id.cardEfectivo);

        cardPayPal.setOnClickListener(v -> {
            dialog.dismiss();
            iniciarPagoPaypal();
        });

        cardEfectivo.setOnClickListener(v -> {
            dialog.dismiss();
            finalizarCompra("efectivo");
        });

        dialog.show();
    }
    private void iniciarPagoPaypal() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_PAYPAL_CREAR_ORDEN);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject body = new JSONObject();
                body.put("id_cliente", idCliente);
                // The amount is whatever totalCarrito holds at this moment, that is, the last
                // value loaded, updated or removed on this screen.
                body.put("total", totalCarrito);

                byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respRaw = sb.toString();
                Log.d(TAG, "Resp PayPal order (raw): " + respRaw);

                String resp = respRaw.trim();
                int idx = resp.indexOf("{");
                if (idx > 0) {
                    resp = resp.substring(idx);
                }

                JSONObject json = new JSONObject(resp);
                boolean ok = json.optBoolean("ok", false);
                // This call has no need_login branch; a false ok only shows the server message or
                // the default text.
                if (!ok) {
                    String msg = json.optString("mensaje", "No se pudo iniciar el pago con PayPal.");
                    runOnUiThread(() -> Toast.makeText(Cli_CarritoActivity.this, msg, Toast.LENGTH_SHORT).show());
                    return;
                }

                // optString with a null fallback returns null when approve_url is missing, so a
                // missing and an empty value both end in the incomplete-response toast.
                String approvalUrl = json.optString("approve_url", null);
                if (approvalUrl == null || approvalUrl.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(Cli_CarritoActivity.this,
                            "Respuesta de PayPal incompleta.", Toast.LENGTH_SHORT).show());
                    return;
                }

                runOnUiThread(() -> {
                    try {
                        // ACTION_VIEW hands the URL to whatever app can open it, usually a
                        // browser. The try/catch turns the case where no such app exists into a
                        // toast.
                        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(approvalUrl));
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(Cli_CarritoActivity.this, "No se pudo abrir PayPal.", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error iniciar pago PayPal", e);
                runOnUiThread(() -> Toast.makeText(
                        Cli_CarritoActivity.this,
                        "Error al iniciar el pago con PayPal.",
                        Toast.LENGTH_SHORT
                ).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // -----------------------------------------------------------
    // Finalizar compra
    // -----------------------------------------------------------
    private void finalizarCompra(String metodo) {
        // Registers the order with the given payment method and, on ok, opens the confirmation
        // dialog, which also clears the cart. It is called from the cash card and from a
        // successful PayPal link.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_FINALIZAR_COMPRA);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject body = new JSONObject();
                body.put("id_cliente", idCliente);
                body.put("payment_method", metodo); // "efectivo" o "paypal"

                byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respRaw = sb.toString();
                Log.d(TAG, "Resp finalizar (raw): " + respRaw);

                String resp = respRaw.trim();
                int idx = resp.indexOf("{");
                if (idx > 0) {
                    resp = resp.substring(idx);
                }

                JSONObject json = new JSONObject(resp);
                boolean ok = json.optBoolean("ok", false);

                if (!ok) {
                    String msg = json.optString("mensaje", "No se pudo finalizar la compra.");
                    boolean needLogin = json.optBoolean("need_login", false);
                    runOnUiThread(() -> {
                        if (needLogin) {
                            Intent i = new Intent(Cli_CarritoActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(Cli_CarritoActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Defaults: id_venta 0, which makes the ticket button do nothing; the current
                // totalCarrito; a fixed ETA text; and a null WhatsApp URL, which makes that button
                // show a toast.
                int idVenta = json.optInt("id_venta", 0);
                double total = json.optDouble("total", totalCarrito);
                String eta = json.optString("eta", "25–35 minutos");
                String whatsappUrl = json.optString("whatsapp_url", null);

                // The dialog touches views, so it is built on the UI thread.
                runOnUiThread(() -> mostrarDialogConfirmacion(idVenta, total, eta, whatsappUrl));

            } catch (Exception e) {
                // Nothing local is cleared on failure here. In the PayPal path,
                // handlePayPalDeepLink has already emptied the view before this call.
                Log.e(TAG, "Error finalizar compra", e);
                runOnUiThread(() -> {
                    Toast.makeText(
                            Cli_CarritoActivity.this,
                            "Error al finalizar la compra.",
                            Toast.LENGTH_SHORT
                    ).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // -----------------------------------------------------------
    // Dialog de confirmación + limpiar carrito
    // -----------------------------------------------------------
    private void mostrarDialogConfirmacion(int idVenta, double total, String eta, String whatsappUrl) {
        // Shows order details, an embedded store map and buttons for location, ticket and
        // WhatsApp, then clears the local cart and badge and reloads from the server.
        View view = getLayoutInflater().inflate(R.layout.dialog_cli_pedido_recibido, null);

        TextView txtInfo = view.findViewById(R.id.txtInfoPedido);
        TextView txtLeyendaMap = view.findViewById(R.id.txtLeyendaMapa);

        // With idVenta 57, total 349.5 and the default eta, the text has three lines: ID de
        // pedido: #57, Total: $350 MXN (rounded half up), and the ETA line.
        String totalTexto = String.format("Total: $%.0f MXN\n", total);
        String info = "ID de pedido: #" + idVenta + "\n" +
                totalTexto +
                "Tiempo estimado de preparación: " + eta;
        txtInfo.setText(info);
        txtLeyendaMap.setText("Puedes seguir la ubicación de la tienda en el mapa, ver tu ticket o consultar por WhatsApp si tienes dudas.");

        WebView webViewMapa = view.findViewById(R.id.webMapa);
        // webMapa is optional in the layout; without it the rest of the dialog still works.
        if (webViewMapa != null) {
            WebSettings webSettings = webViewMapa.getSettings();
            // The iframe loads a scripted map page, which needs JavaScript and DOM storage turned
            // on in this WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webViewMapa.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            String iframe =
                    "<iframe src=\"https://www.google.com/maps/embed?pb=!1m14!1m8!1m3!1d3658.2732944593263!2d-99.875424!3d18.371869!3m2!1i1024!2i768!4f13.1!3m3!1m2!1s0x85cc5700103fafb1%3A0x69234025f2a69583!2sReforma!5e1!3m2!1ses!2smx!4v1764050381519!5m2!1ses!2smx\" " +
                            "width=\"100%\" height=\"100%\" style=\"border:0;\" allowfullscreen=\"\" loading=\"lazy\" referrerpolicy=\"no-referrer-when-downgrade\">" +
                            "</iframe>";

            String html = "<html><body style='margin:0;padding:0;'>" + iframe + "</body></html>";
            // The https base URL gives the inline page an https origin, instead of the opaque
            // origin a plain loadData call would give it.
            webViewMapa.loadDataWithBaseURL("https://www.google.com", html, "text/html", "UTF-8", null);
        }

        View btnSeguirUbicacion = view.findViewById(R.id.btnSeguirUbicacion);
        View btnVerTicket = view.findViewById(R.id.btnVerTicket);
        View btnWhatsapp = view.findViewById(R.id.btnWhatsapp);
        View btnCerrar = view.findViewById(R.id.btnCerrar);
        View containerMapa = view.findViewById(R.id.containerMapaPreview);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Passes id_venta, total, eta and whatsapp_url as extras. The dialog is not dismissed, so
        // it is still there when the user comes back.
        btnSeguirUbicacion.setOnClickListener(v -> {
            Intent i = new Intent(Cli_CarritoActivity.this, Cli_UbicacionActivity.class);
            i.putExtra("id_venta", idVenta);
            i.putExtra("total", total);
            i.putExtra("eta", eta);
            i.putExtra("whatsapp_url", whatsappUrl);
            startActivity(i);
        });

        // Tapping the map preview behaves exactly like the location button.
        containerMapa.setOnClickListener(v -> btnSeguirUbicacion.performClick());

        btnVerTicket.setOnClickListener(v -> {
            // With id_venta 0, the default when the server omits it, the tap does nothing.
            if (idVenta > 0) {
                Intent i = new Intent(Cli_CarritoActivity.this, Cli_TicketActivity.class);
                i.putExtra("id_venta", idVenta);
                startActivity(i);
            }
        });

        btnWhatsapp.setOnClickListener(v -> {
            if (whatsappUrl != null && !whatsappUrl.isEmpty()) {
                try {
                    // The link opens in whatever app handles the URL; a failure to find one shows
                    // a toast instead of crashing.
                    Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(whatsappUrl));
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(Cli_CarritoActivity.this, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Cli_CarritoActivity.this, "No hay enlace de WhatsApp configurado.", Toast.LENGTH_SHORT).show();
            }
        });

        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        // Clearing below runs right after show returns, not when the dialog closes, so the cart
        // behind the dialog is already empty.
        dialog.show();

        // ✅ Limpiar la vista local del carrito:
        items.clear();
        adapter.notifyDataSetChanged();
        totalCarrito = 0.0;
        actualizarTotal();
        mostrarVacio();
        // Limpiar también el badge
        sessionManager.setCarritoCount(0);
        if (bottomNavHelper != null) {
            bottomNavHelper.setCartCount(0);
        }
        // Importante: recargar desde el servidor para confirmar que está vacío
        cargarCarrito();
    }

}
