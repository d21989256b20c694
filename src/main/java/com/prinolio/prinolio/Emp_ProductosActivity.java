/*
 * Shows an employee-only product list that is fetched from the backend, filtered and edited in
 * place. onCreate first checks the session and the per-table permissions, and leaves for the login
 * screen or finishes when either check fails. Only after that does it build the Volley queue, the
 * result launcher, header search, bottom navigation, filter buttons and RecyclerView. The search
 * text and the three filter fields are kept as activity state, and every reload goes through
 * cargarProductosDesdeApi, which rebuilds the query string from them and replaces the adapter
 * data. The adapter reports row actions back through the ProductoActionListener methods, which
 * check permission again before posting flag changes or deletions or opening the form whose
 * RESULT_OK triggers a reload.
 */
package com.prinolio.prinolio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own adapter listener, so the adapter's row callbacks run on this activity and share
 * its permission flags, request queue and filter state.
 */
public class Emp_ProductosActivity extends AppCompatActivity
        implements EmpProductosAdapter.ProductoActionListener {

    private SessionManager sessionManager;
    private EmpBottomNavHelper bottomNavHelper;
    private EmpHeaderHelper empHeaderHelper;
    private MaterialButton btnFiltrosProductos;
    private MaterialButton btnLimpiarFiltrosProductos;
    private RecyclerView rvProductos;
    private EmpProductosAdapter adapter;
    private RequestQueue requestQueue;
    private View layoutEmptyProductos;
    private TextView txtEmptyProductos;

    private String currentCategoria   = "todas";
    private String currentDestacado   = "todos";
    private String currentVisible     = "todos";
    private String lastQuery          = "";

    /**
     * Each flag needs both the session's global permission set to "1" and "productos" in the
     * permitted table list. Edit and delete are passed to the adapter, while add only gates the
     * modo_agregar shortcut at the end of onCreate.
     */
    private boolean canProdAgregar;
    private boolean canProdEditar;
    private boolean canProdEliminar;

    /**
     * Registered inside onCreate, because AndroidX requires registration before the activity is
     * started; both the edit path and the new-product path launch through it.
     */
    private ActivityResultLauncher<Intent> formProductoLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_productos);

        // Pads the root view by the system bar insets, which is needed because EdgeToEdge lets
        // content draw behind the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // The session check runs before any view setup; returning here leaves requestQueue null,
        // which onDestroy guards against.
        if (!sessionManager.isLoggedIn() || !sessionManager.isEmpleado()) {
            irALoginLimpiandoStack();
            return;
        }

        // Permisos sobre la tabla productos (wrapper permAdd/permEdit/permDelete)
        canProdAgregar  = "1".equals(sessionManager.getPermAdd())    && tienePermisosTabla("productos");
        canProdEditar   = "1".equals(sessionManager.getPermEdit())   && tienePermisosTabla("productos");
        canProdEliminar = "1".equals(sessionManager.getPermDelete()) && tienePermisosTabla("productos");

        // With no permission at all the screen has nothing to offer, so it finishes right away;
        // the queue has not been created yet at this point.
        if (!canProdAgregar && !canProdEditar && !canProdEliminar) {
            Toast.makeText(this,
                    "No tienes permisos para administrar productos.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // RequestQueue para Volley
        requestQueue = Volley.newRequestQueue(this);

        // Launcher para crear/editar producto desde Emp_AgregarProdActivity
        formProductoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result code, such as leaving the form with back, leaves the list
                    // unchanged; the reload keeps the current filters because they live in fields.
                    if (result.getResultCode() == RESULT_OK) {
                        // Recargar la lista cuando se haya guardado un producto
                        cargarProductosDesdeApi(lastQuery);
                    }
                }
        );

        // Header empleado reutilizable
        empHeaderHelper = new EmpHeaderHelper(this, sessionManager, R.id.headerEmpleado, "productos");
        empHeaderHelper.init();
        // Both callbacks store the query in lastQuery before loading, so later reloads from the
        // filter dialog or the form reuse it; a null query becomes the empty string.
        empHeaderHelper.setupSearch(new EmpHeaderHelper.SearchListener() {
            @Override
            public void onSearch(String query) {
                lastQuery = (query == null) ? "" : query.trim();
                cargarProductosDesdeApi(lastQuery);
            }

            @Override
            public void onSearchCleared() {
                lastQuery = "";
                cargarProductosDesdeApi("");
            }
        });

        // Bottom nav empleado (marca activo "productos")
        bottomNavHelper = new EmpBottomNavHelper(
                this, R.id.menuInferiorEmpleado, sessionManager, "productos");
        bottomNavHelper.init();

        // Referencias a botones de filtros
        btnFiltrosProductos = findViewById(R.id.btnFiltrosProductos);
        btnLimpiarFiltrosProductos = findViewById(R.id.btnLimpiarFiltrosProductos);

        if (btnFiltrosProductos != null) {
            btnFiltrosProductos.setOnClickListener(v -> mostrarDialogFiltrosProductos());
            actualizarTextoFiltrosProductos();
        }

        if (btnLimpiarFiltrosProductos != null) {
            // Resets all three filters and the search, clears the header field and reloads with no
            // parameters, so the list, the button label and the search box agree.
            btnLimpiarFiltrosProductos.setOnClickListener(v -> {
                currentCategoria = "todas";
                currentDestacado = "todos";
                currentVisible   = "todos";
                lastQuery        = "";

                if (empHeaderHelper != null) {
                    empHeaderHelper.clearSearchField(false);
                }

                actualizarTextoFiltrosProductos();
                cargarProductosDesdeApi("");
            });
        }

        // RecyclerView de productos con adapter
        rvProductos = findViewById(R.id.rvEmpProductos);
        rvProductos.setLayoutManager(new LinearLayoutManager(this));

        // Starts with an empty list until the first response arrives; the adapter receives only
        // the edit and delete permissions.
        adapter = new EmpProductosAdapter(
                new ArrayList<>(),
                canProdEditar,
                canProdEliminar,
                this  // listener de acciones (Emp_ProductosActivity implementa ProductoActionListener)
        );
        rvProductos.setAdapter(adapter);

        // Referencias al estado vacío
        layoutEmptyProductos = findViewById(R.id.layoutEmptyProductos);
        txtEmptyProductos    = findViewById(R.id.txtEmptyProductos);

        // Si viene una búsqueda precargada
        String initialQuery = getIntent().getStringExtra("search_query");
        // A non-empty search_query extra seeds both lastQuery and the header field, so the first
        // load is already filtered; a blank or missing extra gives an unfiltered load.
        if (!TextUtils.isEmpty(initialQuery)) {
            lastQuery = initialQuery.trim();
            if (empHeaderHelper != null) {
                empHeaderHelper.setSearchText(lastQuery, false);
            }
        } else {
            lastQuery = "";
        }

        // Cargar productos desde backend
        cargarProductosDesdeApi(lastQuery);

        // Si viene con modo_agregar: abrir directamente el formulario de nuevo producto
        boolean modoAgregar = getIntent().getBooleanExtra("modo_agregar", false);
        // Runs last, after the launcher exists and the first load is queued; without add
        // permission the extra is ignored.
        if (modoAgregar && canProdAgregar) {
            abrirFormularioNuevoProducto();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is null when onCreate returned early; stopping it halts its dispatchers so
        // queued requests are not processed after the activity is destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    // ==========================================================
    // CARGA DE PRODUCTOS DESDE BACKEND (BUSCADOR + FILTROS)
    // ==========================================================
    private void cargarProductosDesdeApi(String query) {
        String baseUrl = Constantes.URL_EMP_LISTAR_PRODUCTOS;
        String qTrim = (query == null) ? "" : query.trim();

        List<String> params = new ArrayList<>();

        // Búsqueda por texto
        if (!qTrim.isEmpty()) {
            // Uri.encode escapes spaces and reserved characters so the search text cannot break
            // the query string.
            params.add("q=" + Uri.encode(qTrim));
        }

        // Filtro por categoría (todas => no se envía)
        if (!"todas".equals(currentCategoria)) {
            params.add("categoria=" + Uri.encode(currentCategoria));
        }

        // Filtro por destacados
        if ("destacados".equals(currentDestacado)) {
            params.add("destacado=1");
        } else if ("no_destacados".equals(currentDestacado)) {
            params.add("destacado=0");
        }

        // Filtro por visibles
        if ("visibles".equals(currentVisible)) {
            params.add("visible=1");
        } else if ("no_visibles".equals(currentVisible)) {
            params.add("visible=0");
        }

        // With no filters and no search the bare base URL is requested, which lists every product.
        String url = baseUrl;
        if (!params.isEmpty()) {
            url += "?" + TextUtils.join("&", params);
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // A response without "ok" counts as a failure; the server's mensaje is
                        // shown if present, and the current list stays as it is.
                        boolean ok = response.optBoolean("ok", false);
                        if (!ok) {
                            String msg = response.optString("mensaje", "Error al listar productos.");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONArray arr = response.optJSONArray("productos");
                        List<EmpProducto> lista = new ArrayList<>();

                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // getJSONObject throws when an element is not an object. The catch
                                // below then shows a parse error, and the adapter keeps its old
                                // data because setData is only reached after the whole loop.
                                JSONObject o = arr.getJSONObject(i);
                                EmpProducto p = new EmpProducto();

                                p.setId(o.optInt("id_producto"));
                                p.setNombre(o.optString("nombre", ""));
                                p.setCategoria(o.optString("categoria", ""));
                                p.setTipo(o.optString("tipo", ""));
                                p.setDetalle(o.optString("detalle", ""));
                                p.setPrecio(o.optDouble("precio", 0.0));
                                // Missing flags default to visible and not featured; only the
                                // integer 1 counts as true.
                                p.setVisible(o.optInt("visible", 1) == 1);
                                p.setDestacado(o.optInt("destacado", 0) == 1);
                                p.setFechaCreacion(o.optString("fecha_creacion", ""));
                                p.setFechaActualizacion(o.optString("fecha_actualizacion", ""));

                                JSONArray imgs = o.optJSONArray("imagenes");
                                // Products with no images never get setImagenesRutas called, so
                                // the preview dialog later finds no paths and shows a toast
                                // instead.
                                if (imgs != null && imgs.length() > 0) {
                                    List<String> rutas = new ArrayList<>();
                                    for (int j = 0; j < imgs.length(); j++) {
                                        rutas.add(imgs.optString(j));
                                    }
                                    p.setImagenesRutas(rutas);
                                }

                                lista.add(p);
                            }
                        }

                        adapter.setData(lista);

                        // ACTUALIZAR ESTADO VACÍO (búsqueda / filtros)
                        if (lista.isEmpty()) {
                            rvProductos.setVisibility(View.GONE);

                            if (layoutEmptyProductos != null) {
                                layoutEmptyProductos.setVisibility(View.VISIBLE);
                                if (txtEmptyProductos != null) {
                                    String msg;
                                    if (TextUtils.isEmpty(qTrim)) {
                                        msg = "No se han encontrado productos.";
                                    } else {
                                        msg = "No se han encontrado productos para \"" + qTrim + "\".";
                                    }
                                    txtEmptyProductos.setText(msg);
                                }
                            }
                        } else {
                            rvProductos.setVisibility(View.VISIBLE);
                            if (layoutEmptyProductos != null) {
                                layoutEmptyProductos.setVisibility(View.GONE);
                            }
                        }


                    } catch (JSONException e) {
                        Toast.makeText(this, "Error al parsear respuesta.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this,
                        "Error de conexión al cargar productos.",
                        Toast.LENGTH_SHORT).show()
        );

        // The request runs asynchronously; Volley delivers responses on the main thread, so the
        // callbacks can touch views directly.
        requestQueue.add(req);
    }

    // ======================= FILTROS =======================
    private void mostrarDialogFiltrosProductos() {
        // Opens a dialog whose radio buttons are preset from the current filter fields. Nothing
        // changes until Aplicar is pressed; Cancelar or a tap outside leaves the filters as they
        // were.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_filtros_producto);

        TextView txtTitulo = dialog.findViewById(R.id.txtTituloFiltrosProd);
        if (txtTitulo != null) {
            txtTitulo.setText("Filtros de productos");
        }

        MaterialRadioButton rbCatTodas  = dialog.findViewById(R.id.rbCatTodas);
        MaterialRadioButton rbCatPizza  = dialog.findViewById(R.id.rbCatPizza);
        MaterialRadioButton rbCatAlitas = dialog.findViewById(R.id.rbCatAlitas);
        MaterialRadioButton rbCatDedos  = dialog.findViewById(R.id.rbCatDedos);
        MaterialRadioButton rbCatBebidas= dialog.findViewById(R.id.rbCatBebidas);

        // Any category other than the four known ones falls back to checking "todas".
        switch (currentCategoria) {
            case "pizza":
                if (rbCatPizza != null)   rbCatPizza.setChecked(true);
                break;
            case "alitas":
                if (rbCatAlitas != null)  rbCatAlitas.setChecked(true);
                break;
            case "dedos":
                if (rbCatDedos != null)   rbCatDedos.setChecked(true);
                break;
            case "bebidas":
                if (rbCatBebidas != null) rbCatBebidas.setChecked(true);
                break;
            default:
                if (rbCatTodas != null)   rbCatTodas.setChecked(true);
                break;
        }

        // Destacado
        MaterialRadioButton rbDestTodos = dialog.findViewById(R.id.rbDestTodos);
        MaterialRadioButton rbDestSolo  = dialog.findViewById(R.id.rbDestSolo);
        MaterialRadioButton rbDestNoDestacados = dialog.findViewById(R.id.rbDestNo);

        if ("destacados".equals(currentDestacado)) {
            if (rbDestSolo != null) rbDestSolo.setChecked(true);
        } else if ("no_destacados".equals(currentDestacado)) {
            if (rbDestNoDestacados != null) rbDestNoDestacados.setChecked(true);
        } else {
            if (rbDestTodos != null) rbDestTodos.setChecked(true);
        }

        // Visibles
        MaterialRadioButton rbVisTodos         = dialog.findViewById(R.id.rbVisTodos);
        MaterialRadioButton rbVisSolo          = dialog.findViewById(R.id.rbVisSolo);
        MaterialRadioButton rbVisNoVisibles    = dialog.findViewById(R.id.rbVisNo);

        if ("visibles".equals(currentVisible)) {
            if (rbVisSolo != null) rbVisSolo.setChecked(true);
        } else if ("no_visibles".equals(currentVisible)) {
            if (rbVisNoVisibles != null) rbVisNoVisibles.setChecked(true);
        } else {
            if (rbVisTodos != null) rbVisTodos.setChecked(true);
        }

        MaterialButton btnCancelar = dialog.findViewById(R.id.btnCancelarFiltrosProd);
        MaterialButton btnAplicar  = dialog.findViewById(R.id.btnAplicarFiltrosProd);

        if (btnCancelar != null) {
            btnCancelar.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnAplicar != null) {
            btnAplicar.setOnClickListener(v -> {
                String nuevaCat;
                if (rbCatPizza != null && rbCatPizza.isChecked()) {
                    nuevaCat = "pizza";
                } else if (rbCatAlitas != null && rbCatAlitas.isChecked()) {
                    nuevaCat = "alitas";
                } else if (rbCatDedos != null && rbCatDedos.isChecked()) {
                    nuevaCat = "dedos";
                } else if (rbCatBebidas != null && rbCatBebidas.isChecked()) {
                    nuevaCat = "bebidas";
                } else {
                    nuevaCat = "todas";
                }

                String nuevoDest;
                if (rbDestSolo != null && rbDestSolo.isChecked()) {
                    nuevoDest = "destacados";
                } else if (rbDestNoDestacados != null && rbDestNoDestacados.isChecked()) {
                    nuevoDest = "no_destacados";
                } else {
                    nuevoDest = "todos";
                }

                String nuevoVis;
                if (rbVisSolo != null && rbVisSolo.isChecked()) {
                    nuevoVis = "visibles";
                } else if (rbVisNoVisibles != null && rbVisNoVisibles.isChecked()) {
                    nuevoVis = "no_visibles";
                } else {
                    nuevoVis = "todos";
                }

                // The fields are written before the label update and the reload so both use the
                // new choice; lastQuery keeps the current search.
                currentCategoria = nuevaCat;
                currentDestacado = nuevoDest;
                currentVisible   = nuevoVis;

                actualizarTextoFiltrosProductos();
                cargarProductosDesdeApi(lastQuery);

                dialog.dismiss();
            });
        }

        // The transparent background lets the layout's own shape show; the width fills the screen
        // and the height fits the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void actualizarTextoFiltrosProductos() {
        if (btnFiltrosProductos == null) return;

        List<String> partes = new ArrayList<>();

        if (!"todas".equals(currentCategoria)) {
            String catLabel;
            switch (currentCategoria) {
                case "pizza":   catLabel = "Pizza"; break;
                case "alitas":  catLabel = "Alitas"; break;
                case "dedos":   catLabel = "Dedos de queso"; break;
                case "bebidas": catLabel = "Bebidas"; break;
                // Unknown categories are shown by their raw value.
                default:        catLabel = currentCategoria; break;
            }
            partes.add(catLabel);
        }

        if ("destacados".equals(currentDestacado)) {
            partes.add("Solo destacados");
        } else if ("no_destacados".equals(currentDestacado)) {
            partes.add("No destacados");
        }

        if ("visibles".equals(currentVisible)) {
            partes.add("Solo visibles");
        } else if ("no_visibles".equals(currentVisible)) {
            partes.add("No visibles");
        }

        String texto;
        if (partes.isEmpty()) {
            texto = "Filtros (todos)";
        } else {
            texto = "Filtros: " + TextUtils.join(" • ", partes);
        }

        btnFiltrosProductos.setText(texto);
    }

    @Override
    public void onToggleVisible(EmpProducto producto, boolean nuevoValor) {
        // Checked again here so that this callback never sends an update without edit permission.
        if (!canProdEditar) {
            Toast.makeText(this, "No tienes permisos para editar productos.", Toast.LENGTH_SHORT).show();
            return;
        }
        actualizarFlagProducto(producto, "visible", nuevoValor);
    }

    @Override
    public void onToggleDestacado(EmpProducto producto, boolean nuevoValor) {
        if (!canProdEditar) {
            Toast.makeText(this, "No tienes permisos para editar productos.", Toast.LENGTH_SHORT).show();
            return;
        }
        actualizarFlagProducto(producto, "destacado", nuevoValor);
    }

    @Override
    public void onEditar(EmpProducto producto) {
        if (!canProdEditar) {
            Toast.makeText(this, "No tienes permisos para editar productos.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Editing reuses the product form with an id_producto extra; RESULT_OK from it reloads the
        // list through the launcher.
        Intent intent = new Intent(this, Emp_AgregarProdActivity.class);
        intent.putExtra("id_producto", producto.getId());
        formProductoLauncher.launch(intent);
    }

    @Override
    public void onEliminar(EmpProducto producto) {
        if (!canProdEliminar) {
            Toast.makeText(this, "No tienes permisos para eliminar productos.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Asks for confirmation first. Only the confirm button sends the delete, and it dismisses
        // the dialog before the request is queued.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_eliminar_producto);

        TextView txtTitulo        = dialog.findViewById(R.id.txtTituloEliminar);
        TextView txtDescripcion   = dialog.findViewById(R.id.txtDescripcionEliminar);
        TextView txtNombreProd    = dialog.findViewById(R.id.txtNombreProductoEliminar);
        TextView txtSubtexto      = dialog.findViewById(R.id.txtSubtextoEliminar);

        txtTitulo.setText("Eliminar producto");
        txtDescripcion.setText("¿Seguro que deseas eliminar");
        // The name and the question mark complete the sentence started in txtDescripcion.
        txtNombreProd.setText(producto.getNombre() + "?");
        txtSubtexto.setText("Si está en uso por alguna orden, el sistema podría impedir su eliminación.");

        View btnCancelar = dialog.findViewById(R.id.btnCancelarEliminar);
        View btnEliminar = dialog.findViewById(R.id.btnConfirmarEliminar);

        btnCancelar.setOnClickListener(v -> dialog.dismiss());
        btnEliminar.setOnClickListener(v -> {
            dialog.dismiss();
            eliminarProductoEnServidor(producto);
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onClickProducto(EmpProducto producto) {
        // A tap on the row shows the first image, while onClickImagen passes the tapped index.
        mostrarDialogImagenProducto(producto, 0);
    }

    @Override
    public void onClickImagen(EmpProducto producto, int index) {
        mostrarDialogImagenProducto(producto, index);
    }

    // ======================= HELPERS BACKEND (UPDATE/DELETE) =======================

    private void actualizarFlagProducto(EmpProducto producto,
                                        String campo,
                                        boolean valor) {
        // Posts id_producto, campo and valor, with valor sent as 1 or 0; for example, hiding
        // product 7 sends campo "visible" and valor 0. campo must be "visible" or "destacado" for
        // the rollback branches below to change anything.
        String url = Constantes.URL_EMP_UPDATE_FLAGS_PRODUCTO;

        JSONObject body = new JSONObject();
        try {
            body.put("id_producto", producto.getId());
            body.put("campo", campo);
            body.put("valor", valor ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    // If mensaje is missing, a default text is chosen from ok. On success the
                    // server may return a new fecha_actualizacion, which is copied into the
                    // product before the list is redrawn.
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString(
                            "mensaje",
                            ok ? "Cambios guardados." : "No se pudieron guardar los cambios."
                    );
                    if (ok) {
                        String nuevaFecha = response.optString("fecha_actualizacion", "");
                        if (!TextUtils.isEmpty(nuevaFecha)) {
                            producto.setFechaActualizacion(nuevaFecha);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // On a refused update the flag is set to !valor, the value before the
                        // requested change, so the row shown matches what is stored.
                        if ("visible".equals(campo)) {
                            producto.setVisible(!valor);
                        } else if ("destacado".equals(campo)) {
                            producto.setDestacado(!valor);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                },
                error -> {
                    // A network error rolls the flag back in the same way as a refused update.
                    if ("visible".equals(campo)) {
                        producto.setVisible(!valor);
                    } else if ("destacado".equals(campo)) {
                        producto.setDestacado(!valor);
                    }
                    adapter.notifyDataSetChanged();
                    Toast.makeText(this,
                            "Error de conexión al guardar cambios.",
                            Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(req);
    }

    private void eliminarProductoEnServidor(EmpProducto producto) {
        // Posts only id_producto. On success the product is removed from the adapter locally
        // rather than by reloading the whole list.
        String url = Constantes.URL_EMP_ELIMINAR_PRODUCTO;

        JSONObject body = new JSONObject();
        try {
            body.put("id_producto", producto.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString(
                            "mensaje",
                            ok ? "Producto eliminado."
                                    : "No se pudo eliminar el producto."
                    );
                    // When the server refuses, its mensaje is shown and the row stays in place.
                    if (ok) {
                        adapter.remove(producto);
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                },
                error -> Toast.makeText(this,
                        "Error de conexión al eliminar producto.",
                        Toast.LENGTH_SHORT).show()
        );

        requestQueue.add(req);
    }

    // ======================= OTROS HELPERS =======================
    private void mostrarDialogImagenProducto(EmpProducto producto, int index) {
        // Needs at least one image path. An out-of-range index is clamped to 0; for example, index
        // 5 with two images shows the first one.
        List<String> imgs = producto.getImagenesRutas();
        if (imgs == null || imgs.isEmpty()) {
            Toast.makeText(this, "Este producto no tiene imágenes.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (index < 0 || index >= imgs.size()) {
            index = 0;
        }
        String ruta = imgs.get(index);
        // Stored paths are turned into full URLs by Constantes; an empty result shows the
        // placeholder drawable instead of loading anything.
        String urlCompleta = Constantes.getUrlImagenProducto(ruta);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_preview_imagen);

        TextView txtTitulo = dialog.findViewById(R.id.txtImgTitulo);
        ImageView imgBig   = dialog.findViewById(R.id.imgPreviewGrande);
        MaterialButton btnCerrar = dialog.findViewById(R.id.btnCerrarImg);

        txtTitulo.setText(producto.getNombre());

        // ==================== DIMENSIONADO DE LA IMAGEN (CENTRADO) ====================
        // Altura máxima: ~40% de la pantalla
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        // Example: a 2000 px tall screen gives an 800 px image height.
        int maxImgHeight = (int) (screenHeight * 0.40f);

        ViewGroup.LayoutParams lp = imgBig.getLayoutParams();
        lp.height = maxImgHeight;
        imgBig.setLayoutParams(lp);

        // El ancho se ajusta según el alto y el aspect ratio
        imgBig.setAdjustViewBounds(true);
        // Mostramos la imagen completa dentro de los límites
        imgBig.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (!TextUtils.isEmpty(urlCompleta)) {
            ImageLoader.cargarImagen(this, urlCompleta, imgBig);
        } else {
            imgBig.setImageResource(R.drawable.ic_image);
        }

        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The window is sized to full width and wrapped height after show().
        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Returns true only when at least one of add, edit or delete is "1" and the table list is "*"
     * or a comma-separated list that contains the table. Entries are compared after trimming and
     * ignoring case; for example, "pedidos, Productos" matches "productos". A null or blank list
     * or table name denies.
     */
    private boolean tienePermisosTabla(String tabla) {
        if (tabla == null || tabla.trim().isEmpty()) {
            return false;
        }

        boolean add    = "1".equals(sessionManager.getPermAdd());
        boolean edit   = "1".equals(sessionManager.getPermEdit());
        boolean delete = "1".equals(sessionManager.getPermDelete());

        if (!add && !edit && !delete) {
            return false;
        }

        String tablas = sessionManager.getPermTabla();

        if (tablas == null || tablas.trim().isEmpty()) {
            return false;
        }

        if ("*".equals(tablas.trim())) {
            return true;
        }

        String[] partes = tablas.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase(tabla)) {
                return true;
            }
        }

        return false;
    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the back stack, so back from login cannot return
     * here; finish also ends this instance.
     */
    private void irALoginLimpiandoStack() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Lanza el formulario de nuevo producto usando el launcher
    private void abrirFormularioNuevoProducto() {
        // Unlike onEditar, no id_producto extra is added; RESULT_OK reloads the list just as it
        // does after an edit.
        Intent intent = new Intent(this, Emp_AgregarProdActivity.class);
        formProductoLauncher.launch(intent);
    }
}
