/*
 * Shows an employee the sales list loaded from the server and lets them filter it, search it,
 * change a sale's state, delete a sale, open its ticket, contact the customer on WhatsApp and read
 * order notes. onCreate checks the session and the sales permissions before it creates the request
 * queue, header, bottom bar, views and list. Every path that changes the search text or the
 * filters (`currentQuery`, `currentEstado`, `currentFormaPago`) then calls `cargarVentasDesdeApi`,
 * which builds the query string from those fields and replaces the adapter's data. Row actions
 * come back from the adapter through the `VentaActionListener` methods below.
 */
package com.prinolio.prinolio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to `EmpVentasAdapter` as the action listener, so each row button ends in one of
 * the `on...` overrides below.
 */
public class Emp_VentasActivity extends AppCompatActivity implements EmpVentasAdapter.VentaActionListener {

    private RecyclerView rvVentas;
    private EmpVentasAdapter adapter;

    private MaterialButton btnFiltros;
    private MaterialButton btnLimpiarFiltros;

    private View layoutEmptyVentas;
    private TextView txtEmptyVentas;

    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    // Permisos específicos para ventas/pedidos
    private boolean canVentaAgregar;
    /**
     * Passed to the adapter and checked again in `onCambiarEstado` before any request is sent.
     */
    private boolean canVentaEditar;   // cambiar estado
    /**
     * Passed to the adapter and checked again in `onEliminar` before the confirm dialog opens.
     */
    private boolean canVentaEliminar;

    // Header & bottom nav helpers
    private EmpHeaderHelper empHeaderHelper;
    private EmpBottomNavHelper bottomNavHelper;

    // Filtros / búsqueda actuales
    private String currentQuery    = "";
    private String currentEstado   = "todos";   // pendiente, preparando, lista, entregada, cancelada, todos
    private String currentFormaPago= "todos";   // efectivo, tarjeta, otro, todos
    private String currentRetiro   = "todos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_ventas);

        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 1. Verificar sesión y rol de empleado
        sessionManager = new SessionManager(this);
        // The early return comes before `requestQueue` is created, which is why `onDestroy` checks
        // it for null.
        if (!sessionManager.isLoggedIn() || !sessionManager.isEmpleado()) {
            irALoginLimpiandoStack();
            return;
        }

        // 2. Cargar permisos desde la sesión específicos de ventas
        canVentaAgregar = "1".equals(sessionManager.getPermAdd()) && tienePermisosTabla("ventas");
        canVentaEditar  = "1".equals(sessionManager.getPermEdit()) && tienePermisosTabla("ventas");
        canVentaEliminar= "1".equals(sessionManager.getPermDelete()) && tienePermisosTabla("ventas");

        // A user with none of the three sales rights cannot reach the list at all.
        if (!canVentaAgregar && !canVentaEditar && !canVentaEliminar) {
            Toast.makeText(this, "No tienes permisos para administrar ventas.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        requestQueue = Volley.newRequestQueue(this);

        // The header must exist before `handleSearchFromIntent` so the search box can show the
        // incoming text. The adapter must exist before the first load, because the response
        // handler calls `adapter.setData`.
        setupHeader();
        setupBottomNav();
        initViews();
        setupRecycler(); // crear adapter y RecyclerView

        // Procesar búsqueda que venga en el intent
        handleSearchFromIntent(getIntent());

        // Cargar datos desde la API
        cargarVentasDesdeApi();
    }

    @Override
    protected void onDestroy() {
        // It is null when onCreate finished the activity before the permission checks passed;
        // stopping the queue keeps pending responses from reaching a destroyed activity.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later `getIntent()` calls see this one and not the
        // launching intent.
        setIntent(intent);
        // Si llega una búsqueda en el intent, actualizamos y recargamos
        handleSearchFromIntent(intent);
        // Reloads even when the new intent carries no search text, so the list is refreshed with
        // the current filters.
        cargarVentasDesdeApi();
    }

    private void handleSearchFromIntent(Intent intent) {
        if (intent == null) return;
        String q = intent.getStringExtra("search_query");
        // A missing or empty extra leaves `currentQuery` as it was, so an earlier search stays in
        // force.
        if (!TextUtils.isEmpty(q)) {
            currentQuery = q.trim();
            if (empHeaderHelper != null) {
                empHeaderHelper.setSearchText(currentQuery, false);
            }
        }
    }

    private void initViews() {
        btnFiltros        = findViewById(R.id.btnFiltrosVentas);
        btnLimpiarFiltros = findViewById(R.id.btnLimpiarFiltrosVentas);

        layoutEmptyVentas = findViewById(R.id.layoutEmptyVentas);
        txtEmptyVentas    = findViewById(R.id.txtEmptyVentas);

        if (btnFiltros != null) {
            btnFiltros.setOnClickListener(v -> mostrarDialogFiltros());
            actualizarTextoFiltros();
        }

        if (btnLimpiarFiltros != null) {
            // Resets the retiro filter and the search text as well as the two dialog filters, then
            // reloads, so the list returns to its unfiltered state.
            btnLimpiarFiltros.setOnClickListener(v -> {
                // Limpiar filtros y búsqueda
                currentEstado    = "todos";
                currentFormaPago = "todos";
                currentRetiro    = "todos";
                currentQuery     = "";

                if (empHeaderHelper != null) {
                    empHeaderHelper.clearSearchField(false);
                }
                actualizarTextoFiltros();
                cargarVentasDesdeApi();
            });
        }
    }

    private void setupHeader() {
        empHeaderHelper = new EmpHeaderHelper(
                this,
                sessionManager,
                R.id.headerEmpleado,
                "ventas"
        );
        empHeaderHelper.init();

        empHeaderHelper.setupSearch(new EmpHeaderHelper.SearchListener() {
            @Override
            public void onSearch(String query) {
                // A null query is treated the same as an empty one, which sends no `q` parameter.
                currentQuery = (query == null) ? "" : query.trim();
                cargarVentasDesdeApi();
            }

            @Override
            public void onSearchCleared() {
                currentQuery = "";
                cargarVentasDesdeApi();
            }
        });
    }

    private void setupBottomNav() {
        bottomNavHelper = new EmpBottomNavHelper(
                this,
                R.id.menuInferiorEmpleado,
                sessionManager,
                "ventas"
        );
        bottomNavHelper.init();
    }

    private void setupRecycler() {
        rvVentas = findViewById(R.id.rvEmpVentas);
        rvVentas.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with an empty list and is filled only when the first response
        // arrives.
        adapter = new EmpVentasAdapter(
                this,
                new ArrayList<>(),
                canVentaEditar,
                canVentaEliminar,
                this
        );
        rvVentas.setAdapter(adapter);
    }

    // ================== CARGA DESDE API ==================

    private void cargarVentasDesdeApi() {
        // Only filters that are set are appended. For example, query "pizza grande" with estado
        // "lista" gives `?q=pizza%20grande&estado=lista`, and with nothing set the base URL is
        // used unchanged.
        String url = Constantes.URL_EMP_LISTAR_VENTAS;

        List<String> params = new ArrayList<>();
        if (!TextUtils.isEmpty(currentQuery)) {
            params.add("q=" + Uri.encode(currentQuery));
        }
        if (!TextUtils.isEmpty(currentEstado) && !"todos".equals(currentEstado)) {
            params.add("estado=" + Uri.encode(currentEstado));
        }
        if (!TextUtils.isEmpty(currentFormaPago) && !"todos".equals(currentFormaPago)) {
            params.add("fpago=" + Uri.encode(currentFormaPago));
        }
        if (!TextUtils.isEmpty(currentRetiro) && !"todos".equals(currentRetiro)) {
            params.add("retiro=" + Uri.encode(currentRetiro));
        }

        if (!params.isEmpty()) {
            url += "?" + TextUtils.join("&", params);
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // A missing `ok` counts as failure; the server message is shown and the
                        // list currently on screen is left untouched.
                        boolean ok = response.optBoolean("ok", false);
                        if (!ok) {
                            String msg = response.optString("mensaje", "Error al listar ventas.");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONArray arr = response.optJSONArray("ventas");
                        List<EmpVenta> lista = new ArrayList<>();

                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // `getJSONObject` throws if an element is not an object. The catch
                                // below then abandons the whole response without updating the
                                // adapter.
                                JSONObject o = arr.getJSONObject(i);
                                EmpVenta v = new EmpVenta();

                                // With no default given, a missing `id_venta` becomes 0.
                                v.setIdVenta(o.optInt("id_venta"));
                                v.setFechaVenta(o.optString("fecha_venta", ""));
                                v.setFechaActualizacion(o.optString("fecha_actualizacion", ""));
                                v.setMinsTranscurridos(o.optInt("mins_transcurridos", 0));
                                v.setEstado(o.optString("estado", "pendiente"));
                                v.setEstadoLabel(o.optString("estado_label", ""));
                                v.setFormaPago(o.optString("forma_pago", ""));
                                v.setTipoRetiro(o.optString("tipo_retiro", ""));
                                v.setTotal(o.optDouble("total", 0.0));
                                v.setNotasCliente(o.optString("notas_cliente", ""));

                                String nombre   = o.optString("cli_nombre", "");
                                String apellidos= o.optString("cli_apellidos", "");
                                // Joins and trims the two parts: "Ana" with "" gives "Ana", and
                                // two empty parts give " ", which trims to empty and switches to
                                // the placeholder text.
                                String nombreCompleto = (nombre + " " + apellidos).trim();
                                if (nombreCompleto.isEmpty()) nombreCompleto = "Cliente sin registrar";

                                v.setClienteNombre(nombreCompleto);
                                v.setClienteCorreo(o.optString("cli_correo", ""));
                                v.setClienteTelefono(o.optString("cli_tel", ""));

                                // Ítems
                                JSONArray itemsJson = o.optJSONArray("items");
                                // `setItems` is called only for a non-empty array, so a sale
                                // without items keeps whatever list `EmpVenta` holds by default.
                                if (itemsJson != null && itemsJson.length() > 0) {
                                    List<EmpVentaItem> items = new ArrayList<>();
                                    for (int j = 0; j < itemsJson.length(); j++) {
                                        JSONObject it = itemsJson.getJSONObject(j);
                                        EmpVentaItem item = new EmpVentaItem();
                                        item.setTitulo(it.optString("titulo", ""));
                                        item.setCantidad(it.optInt("cantidad", 0));
                                        item.setSubtotal(it.optDouble("subtotal", 0.0));
                                        item.setDescripcion(it.optString("descripcion", ""));
                                        item.setTipoItem(it.optString("tipo_item", ""));
                                        items.add(item);
                                    }
                                    v.setItems(items);
                                }

                                lista.add(v);
                            }
                        }

                        // The data is replaced even when the list is empty, so the rows from an
                        // earlier search do not linger behind the empty-state view.
                        adapter.setData(lista);

                        if (lista.isEmpty()) {
                            rvVentas.setVisibility(View.GONE);
                            if (layoutEmptyVentas != null) {
                                layoutEmptyVentas.setVisibility(View.VISIBLE);
                                if (txtEmptyVentas != null) {
                                    String msg;
                                    // The empty message names only the search text; active state
                                    // or payment filters are not mentioned.
                                    if (TextUtils.isEmpty(currentQuery)) {
                                        msg = "No se han encontrado ventas.";
                                    } else {
                                        msg = "No se han encontrado ventas para \"" + currentQuery + "\".";
                                    }
                                    txtEmptyVentas.setText(msg);
                                }
                            }
                        } else {
                            rvVentas.setVisibility(View.VISIBLE);
                            if (layoutEmptyVentas != null) {
                                layoutEmptyVentas.setVisibility(View.GONE);
                            }
                        }

                    } catch (JSONException e) {
                        Toast.makeText(this, "Error al parsear respuesta.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Error de conexión al cargar ventas.", Toast.LENGTH_SHORT).show()
        );

        requestQueue.add(req);
    }



    // ================== ACCIONES DESDE EL ADAPTER ==================

    @Override
    public void onCambiarEstado(EmpVenta venta, String nuevoEstado) {
        // Checked here as well as in the adapter, so no state request reaches the server without
        // edit rights.
        if (!canVentaEditar) {
            Toast.makeText(this, "No tienes permisos para editar ventas.", Toast.LENGTH_SHORT).show();
            return;
        }
        cambiarEstadoVentaEnServidor(venta, nuevoEstado);
    }

    @Override
    public void onVerTicket(EmpVenta venta) {
        if (venta == null) return;

        Intent intent = new Intent(this, Emp_TicketActivity.class);
        // The ticket screen receives the sale id and the customer's phone as extras.
        intent.putExtra("id_venta", venta.getIdVenta());
        intent.putExtra("tel_cliente", venta.getClienteTelefono());
        startActivity(intent);
    }

    @Override
    public void onWhatsApp(EmpVenta venta) {
        if (venta == null) return;

        String tel = venta.getClienteTelefono();
        if (tel == null) tel = "";
        // Keeps only digits, for example "(55) 1234-5678" becomes "5512345678".
        tel = tel.replaceAll("\\D+", ""); // dejar solo dígitos

        if (TextUtils.isEmpty(tel)) {
            Toast.makeText(this, "El cliente no tiene teléfono registrado.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Asumimos número de México si no viene con 52
        if (!tel.startsWith("52")) {
            // "5512345678" becomes "525512345678"; a number that already begins with 52 is left as
            // it is.
            tel = "52" + tel;
        }

        // The total is formatted with two decimals, so 150.5 appears as "150.50".
        String msg = "Hola, soy de Reforma Pizzería. Sobre tu pedido #" + venta.getIdVenta() +
                " por $" + String.format("%.2f", venta.getTotal()) + " MXN, necesito ponerme en contacto contigo.";

        try {
            // `URLEncoder` turns spaces into '+' and encodes the '#' and '$', so the whole message
            // survives as one `text` query value.
            String encodedMsg = URLEncoder.encode(msg, "UTF-8");
            Uri uri = Uri.parse("https://wa.me/" + tel + "?text=" + encodedMsg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEliminar(EmpVenta venta) {
        // The permission check comes before the null check, so a user without delete rights sees
        // the message even for a null sale.
        if (!canVentaEliminar) {
            Toast.makeText(this, "No tienes permisos para eliminar ventas.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (venta == null) return;

        mostrarDialogEliminarVenta(venta);
    }

    @Override
    public void onVerNota(String titulo, String texto) {
        // An empty or null note opens no dialog at all.
        if (TextUtils.isEmpty(texto)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cli_ver_nota);

        TextView txtTitulo    = dialog.findViewById(R.id.txtNotaTitulo);
        TextView txtContenido = dialog.findViewById(R.id.txtNotaContenido);
        MaterialButton btnCerrar = dialog.findViewById(R.id.btnCerrarNota);

        // Falls back to a generic title when the caller gives none.
        txtTitulo.setText(TextUtils.isEmpty(titulo) ? "Nota del pedido" : titulo);
        txtContenido.setText(texto);

        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void cambiarEstadoVentaEnServidor(EmpVenta venta, String nuevoEstado) {
        String url = Constantes.URL_EMP_CAMBIAR_ESTADO_VENTA;

        JSONObject body = new JSONObject();
        try {
            // On a `JSONException` the stack trace is printed and the request is still sent with
            // whatever fields were added.
            body.put("id_venta", venta.getIdVenta());
            body.put("estado", nuevoEstado);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString("mensaje",
                            ok ? "Estado de venta actualizado." : "No se pudo actualizar el estado.");

                    if (ok) {
                        // The state the server returns overrides the requested one. The label and
                        // update time are applied only when non-empty, so the old values are kept
                        // when the server omits them.
                        String estadoReal = response.optString("estado", nuevoEstado);
                        String estadoLabel= response.optString("estado_label", "");
                        String updatedAt  = response.optString("updated_at", "");

                        venta.setEstado(estadoReal);
                        if (!TextUtils.isEmpty(estadoLabel)) {
                            venta.setEstadoLabel(estadoLabel);
                        }
                        if (!TextUtils.isEmpty(updatedAt)) {
                            venta.setFechaActualizacion(updatedAt);
                        }

                        // On success only this row is refreshed, with no reload of the list.
                        adapter.notifyDataChangedFor(venta);
                    } else {
                        // On a rejected change the whole list is reloaded so the rows match what
                        // the server holds.
                        cargarVentasDesdeApi();
                    }

                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                },
                error -> {
                    Toast.makeText(this, "Error de conexión al actualizar estado.", Toast.LENGTH_SHORT).show();
                    // A network failure also reloads the list, so the row shows the server's state
                    // rather than the one that was requested.
                    cargarVentasDesdeApi();
                }
        );

        requestQueue.add(req);
    }



    private void mostrarDialogEliminarVenta(EmpVenta venta) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the product delete layout; every text in it is overwritten below for a sale.
        dialog.setContentView(R.layout.dialog_emp_eliminar_producto);

        TextView txtTitulo     = dialog.findViewById(R.id.txtTituloEliminar);
        TextView txtDesc       = dialog.findViewById(R.id.txtDescripcionEliminar);
        TextView txtNombre     = dialog.findViewById(R.id.txtNombreProductoEliminar);
        TextView txtSub        = dialog.findViewById(R.id.txtSubtextoEliminar);

        txtTitulo.setText("Eliminar venta");
        txtDesc.setText("¿Seguro que deseas eliminar");
        // Produces, for example, "Pedido #15 (Ana López)?"; a null customer name gives "Pedido #15
        // ()?".
        txtNombre.setText("Pedido #" + venta.getIdVenta()
                + " (" + (venta.getClienteNombre() == null ? "" : venta.getClienteNombre()) + ")?");
        txtSub.setText("Esta acción también eliminará el detalle de productos y no se puede deshacer.");

        View btnCancelar  = dialog.findViewById(R.id.btnCancelarEliminar);
        View btnEliminar  = dialog.findViewById(R.id.btnConfirmarEliminar);

        btnCancelar.setOnClickListener(v -> dialog.dismiss());

        btnEliminar.setOnClickListener(v -> {
            // Closes the dialog before the request, so the result is reported only by toast.
            dialog.dismiss();
            eliminarVentaEnServidor(venta);
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width and content height, centred on screen.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void eliminarVentaEnServidor(EmpVenta venta) {
        String url = Constantes.URL_EMP_ELIMINAR_VENTA;

        JSONObject body = new JSONObject();
        try {
            body.put("id_venta", venta.getIdVenta());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString("mensaje", ok ? "Venta eliminada." : "No se pudo eliminar la venta.");

                    if (ok) {
                        // The row is removed only when the server confirms; a failure leaves it in
                        // the list and shows the message.
                        adapter.remove(venta);
                    }

                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                },
                error -> Toast.makeText(this, "Error de conexión al eliminar venta.", Toast.LENGTH_SHORT).show()
        );

        requestQueue.add(req);
    }

    // ================== FILTROS ==================

    private void mostrarDialogFiltros() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_filtros_venta);

        TextView txtTituloFiltros = dialog.findViewById(R.id.txtTituloFiltros);
        txtTituloFiltros.setText("Filtros de ventas");

        MaterialRadioButton rbEstadoTodos      = dialog.findViewById(R.id.rbEstadoTodos);
        MaterialRadioButton rbEstadoPendiente  = dialog.findViewById(R.id.rbEstadoPendiente);
        MaterialRadioButton rbEstadoPreparando = dialog.findViewById(R.id.rbEstadoPreparando);
        MaterialRadioButton rbEstadoLista      = dialog.findViewById(R.id.rbEstadoLista);
        MaterialRadioButton rbEstadoEntregada  = dialog.findViewById(R.id.rbEstadoEntregada);
        MaterialRadioButton rbEstadoCancelada  = dialog.findViewById(R.id.rbEstadoCancelada);

        // Marcar selección actual
        switch (currentEstado) {
            case "pendiente":  rbEstadoPendiente.setChecked(true); break;
            case "preparando": rbEstadoPreparando.setChecked(true); break;
            case "lista":      rbEstadoLista.setChecked(true); break;
            case "entregada":  rbEstadoEntregada.setChecked(true); break;
            case "cancelada":  rbEstadoCancelada.setChecked(true); break;
            default:           rbEstadoTodos.setChecked(true); break;
        }

        MaterialRadioButton rbFpTodos    = dialog.findViewById(R.id.rbFpTodos);
        MaterialRadioButton rbFpEfectivo = dialog.findViewById(R.id.rbFpEfectivo);
        MaterialRadioButton rbFpTarjeta  = dialog.findViewById(R.id.rbFpTarjeta);
        MaterialRadioButton rbFpOtro     = dialog.findViewById(R.id.rbFpOtro);

        switch (currentFormaPago) {
            case "efectivo": rbFpEfectivo.setChecked(true); break;
            case "tarjeta":  rbFpTarjeta.setChecked(true); break;
            case "otro":     rbFpOtro.setChecked(true); break;
            default:         rbFpTodos.setChecked(true); break;
        }

        MaterialButton btnCancelar  = dialog.findViewById(R.id.btnCancelarFiltros);
        MaterialButton btnAplicar   = dialog.findViewById(R.id.btnAplicarFiltros);

        btnCancelar.setOnClickListener(v -> dialog.dismiss());

        // The dialog sets only the state and payment filters; `currentRetiro` and the search text
        // keep their values.
        btnAplicar.setOnClickListener(v -> {
            // Estado
            String nuevoEstado = "todos";
            if (rbEstadoPendiente.isChecked())  nuevoEstado = "pendiente";
            else if (rbEstadoPreparando.isChecked()) nuevoEstado = "preparando";
            else if (rbEstadoLista.isChecked()) nuevoEstado = "lista";
            else if (rbEstadoEntregada.isChecked()) nuevoEstado = "entregada";
            else if (rbEstadoCancelada.isChecked()) nuevoEstado = "cancelada";

            // Forma de pago
            String nuevoFp = "todos";
            if (rbFpEfectivo.isChecked()) nuevoFp = "efectivo";
            else if (rbFpTarjeta.isChecked()) nuevoFp = "tarjeta";
            else if (rbFpOtro.isChecked()) nuevoFp = "otro";

            currentEstado    = nuevoEstado;
            currentFormaPago = nuevoFp;

            actualizarTextoFiltros();
            cargarVentasDesdeApi();
            dialog.dismiss();
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void actualizarTextoFiltros() {
        if (btnFiltros == null) return;

        List<String> partes = new ArrayList<>();

        if (!"todos".equals(currentEstado)) {
            partes.add(estadoLabel(currentEstado));
        }

        if (!"todos".equals(currentFormaPago)) {
            partes.add(formaPagoLabel(currentFormaPago));
        }

        String texto;
        if (partes.isEmpty()) {
            texto = "Filtros (todos)";
        } else {
            texto = "Filtros: " + TextUtils.join(" • ", partes);
        }
        btnFiltros.setText(texto);
    }

    private String estadoLabel(String estado) {
        if (estado == null) return "Todos";
        switch (estado) {
            case "pendiente":  return "Pendiente";
            case "preparando": return "En preparación";
            case "lista":      return "Lista para recoger";
            case "entregada":  return "Entregada";
            case "cancelada":  return "Cancelada";
            // A state outside the known five is shown as its raw value.
            default:           return estado;
        }
    }

    private String formaPagoLabel(String fp) {
        // Any value other than "efectivo" or "tarjeta" is shown as "Otro".
        if (fp == null || "todos".equals(fp)) return "Todas las formas de pago";
        switch (fp) {
            case "efectivo": return "Efectivo";
            case "tarjeta":  return "Tarjeta";
            default:         return "Otro";
        }
    }

    // ================== HELPERS GENERALES ==================

    private boolean tienePermisosTabla(String tabla) {
        // Grants access to a table only when the session holds at least one of the three rights
        // and its table list names the table or is "*"; a blank table name is always refused.
        if (tabla == null || tabla.trim().isEmpty()) return false;

        boolean add    = "1".equals(sessionManager.getPermAdd());
        boolean edit   = "1".equals(sessionManager.getPermEdit());
        boolean del    = "1".equals(sessionManager.getPermDelete());
        // Without any of the three rights, no table is allowed, whatever the list says.
        if (!add && !edit && !del) return false;

        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;
        // A list of exactly "*", after trimming, grants every table.
        if ("*".equals(tablas.trim())) return true;

        // Entries are comma-separated, trimmed and compared without case, so " Ventas ,productos"
        // matches "ventas".
        String[] partes = tablas.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase(tabla)) {
                return true;
            }
        }
        return false;
    }

    private void irALoginLimpiandoStack() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task keeps the back button from returning to this screen once the session
        // has been rejected.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
