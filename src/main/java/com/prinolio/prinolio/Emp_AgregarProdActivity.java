/*
 * Shows a form for creating or editing a product and sends it to the server. onCreate binds the
 * views and reads the id_producto extra to choose between new and edit. cargarDatosFormulario then
 * fetches the product, its pizza sizes and its image paths in one GET and fills the form. The
 * category and unit are kept as strings chosen through radio dialogs. The category decides which
 * fields are shown and, for non-pizza items, which unit is used. Up to three images live in two
 * parallel slot arrays, one for newly picked URIs and one for paths already on the server.
 * guardarProducto validates the form, builds a JSON payload with kept paths and Base64 JPEGs of
 * new images, and POSTs it.
 */
package com.prinolio.prinolio;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the form state between callbacks. Network responses, dialogs and picker
 * results write into them, and the previews, selectors and size rows are redrawn from them, so the
 * strings and arrays decide what is saved rather than the views themselves.
 */
public class Emp_AgregarProdActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and stopped in onDestroy; both the form load and the save request
     * are added to it.
     */
    private RequestQueue requestQueue;

    private GradientTextView txtTituloEmpProd;

    /**
     * inputTipoProd is only shown and sent for pizza, while inputCantidadProd is only shown and
     * parsed for the other categories; actualizarVisibilidadSegunCategoria switches between them.
     */
    private EditText inputNombreProd, inputPrecioProd, inputTipoProd,
            inputCantidadProd, inputIngredientesProd;

    // Selectores tipo dropdown (tipo lista)
    private TextView selectorCategoriaProd, selectorUnidadProd, txtEstadoImgsProd;

    /**
     * Each label is hidden and shown together with the field it belongs to, so the two never
     * disagree in visibility.
     */
    private TextView lblTipoProd, lblUnidadProd, lblCantidadProd, lblTamanoPizza;

    private ImageView imgPrev1, imgPrev2, imgPrev3;
    /**
     * Sent to the server as destacado and visible with the values 1 or 0, and set from the same
     * keys when a product is loaded.
     */
    private SwitchMaterial switchDestacado, switchVisible;

    /**
     * A plain LinearLayout that construirRadioTamanos empties and refills with one row per size;
     * keeping only one switch on is done by the switch listeners, not by a RadioGroup.
     */
    private LinearLayout rgTamanosPizza;

    /**
     * btnIrEmpTamanos only opens the size screen; this form does not reload its size list when
     * that screen returns.
     */
    private MaterialButton btnSeleccionarImgsProd, btnCancelarEmpProd, btnGuardarEmpProd, btnIrEmpTamanos;

    /**
     * Container of the pizza size section, hidden for every category other than pizza.
     */
    private View layoutTamanoPizza;

    // Botones reemplazar / eliminar imagen
    private ImageButton btnReplace1, btnReplace2, btnReplace3;
    /**
     * Delete buttons per slot; eliminarImagenEnPos shifts later images left instead of leaving a
     * hole.
     */
    private ImageButton btnDelete1, btnDelete2, btnDelete3;
    /**
     * These labels always read 1, 2 and 3 because the slot order is also the image order sent to
     * the server.
     */
    private TextView txtOrdenImg1, txtOrdenImg2, txtOrdenImg3;

    /**
     * Sent as id both in the GET query and in the POST payload, so the value 0 is what tells the
     * server to create rather than update.
     */
    private int idProducto = 0;      // 0 = nuevo, >0 = editar
    /**
     * Only used to choose the screen title.
     */
    private boolean isEdit = false;

    /**
     * Expected values are pizza, alitas, dedos and bebidas; any other string falls to the Pizza
     * default in the dialog and in the selector text, but is treated as non-pizza by the
     * visibility logic.
     */
    private String categoria = "pizza";
    /**
     * Expected values are piezas and ml; anything other than ml is shown and handled as piezas.
     */
    private String unidad = "piezas";

    // Lista de tamaños cargada desde la API
    private final List<TamanoItem> tamanosList = new ArrayList<>();

    // Tamaño seleccionado actualmente
    private TamanoItem tamanoSeleccionado = null;

    /**
     * Result code for the multi-image picker, whose result replaces every slot.
     */
    private static final int REQ_PICK_IMAGES = 101;
    /**
     * The three replace codes are consecutive so abrirSelectorReemplazo can compute them as
     * REQ_REPLACE_IMG_1 plus the slot index, for example 201 + 2 = 203 for the third slot.
     */
    private static final int REQ_REPLACE_IMG_1 = 201;
    private static final int REQ_REPLACE_IMG_2 = 202;
    private static final int REQ_REPLACE_IMG_3 = 203;

    // Máximo 3 imágenes por producto
    private static final int MAX_IMGS = 3;

    // Al agregar: URIs nuevas seleccionadas
    private final Uri[] imageUris = new Uri[MAX_IMGS];

    // Al editar: rutas existentes desde el servidor (para mantener imagen actual)
    private final String[] existingRutas = new String[MAX_IMGS];

    /**
     * Binds views, wires listeners and starts the form load; the previews are drawn once before
     * the network answer so empty slots show placeholders immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With edge-to-edge drawing enabled, the inset listener below pads the root view by the
        // system bar sizes so the form does not sit under the status or navigation bar.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_agregar_prod);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        requestQueue = Volley.newRequestQueue(this);

        txtTituloEmpProd         = findViewById(R.id.txtTituloEmpProd);
        inputNombreProd          = findViewById(R.id.inputNombreProd);
        inputPrecioProd          = findViewById(R.id.inputPrecioProd);
        inputTipoProd            = findViewById(R.id.inputTipoProd);
        inputCantidadProd        = findViewById(R.id.inputCantidadProd);
        inputIngredientesProd    = findViewById(R.id.inputIngredientesProd);

        selectorCategoriaProd    = findViewById(R.id.selectorCategoriaProd);
        selectorUnidadProd       = findViewById(R.id.selectorUnidadProd);

        lblTipoProd              = findViewById(R.id.lblTipoProd);
        lblUnidadProd            = findViewById(R.id.lblUnidadProd);
        lblCantidadProd          = findViewById(R.id.lblCantidadProd);
        lblTamanoPizza           = findViewById(R.id.lblTamanoPizza);

        txtEstadoImgsProd        = findViewById(R.id.txtEstadoImgsProd);
        imgPrev1                 = findViewById(R.id.imgPrev1);
        imgPrev2                 = findViewById(R.id.imgPrev2);
        imgPrev3                 = findViewById(R.id.imgPrev3);

        switchDestacado          = findViewById(R.id.switchDestacadoForm);
        switchVisible            = findViewById(R.id.switchVisibleForm);

        rgTamanosPizza           = findViewById(R.id.rgTamanosPizza);

        btnSeleccionarImgsProd   = findViewById(R.id.btnSeleccionarImgsProd);
        btnCancelarEmpProd       = findViewById(R.id.btnCancelarEmpProd);
        btnGuardarEmpProd        = findViewById(R.id.btnGuardarEmpProd);

        layoutTamanoPizza        = findViewById(R.id.layoutTamanoPizza);
        btnIrEmpTamanos          = findViewById(R.id.btnIrEmpTamanos);

        btnReplace1    = findViewById(R.id.btnReplace1);
        btnReplace2    = findViewById(R.id.btnReplace2);
        btnReplace3    = findViewById(R.id.btnReplace3);
        btnDelete1     = findViewById(R.id.btnDelete1);
        btnDelete2     = findViewById(R.id.btnDelete2);
        btnDelete3     = findViewById(R.id.btnDelete3);

        // Números de orden VISIBLES en la UI (1, 2, 3)
        txtOrdenImg1 = findViewById(R.id.txtOrdenImg1);
        txtOrdenImg2 = findViewById(R.id.txtOrdenImg2);
        txtOrdenImg3 = findViewById(R.id.txtOrdenImg3);

        // ¿Editar o nuevo?
        idProducto = getIntent().getIntExtra("id_producto", 0);
        // A missing extra yields 0, which means a new product; any positive id puts the form in
        // edit mode.
        isEdit     = (idProducto > 0);

        txtTituloEmpProd.setText(isEdit ? "EDITAR PRODUCTO" : "NUEVO PRODUCTO");
        // New products start visible; in edit mode the loaded visible value overrides this once
        // the response arrives.
        switchVisible.setChecked(true);

        // Selector de categoría (dropdown tipo lista)
        selectorCategoriaProd.setOnClickListener(v -> mostrarDialogCategoria());

        // Selector de unidad (dropdown tipo lista, igual que categoría)
        selectorUnidadProd.setOnClickListener(v -> mostrarDialogUnidad());

        // Ir a sección de tamaños (nueva ventana)

        btnIrEmpTamanos.setOnClickListener(v -> {
            // Siempre solo ir a la pantalla de tamaños
            Intent irEmpTamanos = new Intent(this, Emp_TamanoActivity.class);
            // Started with startActivity, not for a result, so nothing on this form is refreshed
            // on return.
            startActivity(irEmpTamanos);
        });
        // Botón: seleccionar hasta 3 imágenes
        btnSeleccionarImgsProd.setOnClickListener(v -> abrirSelectorImagenes());

        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        btnCancelarEmpProd.setOnClickListener(v -> finish());

        // Guardar producto
        btnGuardarEmpProd.setOnClickListener(v -> guardarProducto());

        // Each replace button opens a single-image picker bound to its slot index 0, 1 or 2.
        btnReplace1.setOnClickListener(v -> abrirSelectorReemplazo(0));
        btnReplace2.setOnClickListener(v -> abrirSelectorReemplazo(1));
        btnReplace3.setOnClickListener(v -> abrirSelectorReemplazo(2));

        // Botón Eliminar X
        btnDelete1.setOnClickListener(v -> eliminarImagenEnPos(0));
        btnDelete2.setOnClickListener(v -> eliminarImagenEnPos(1));
        btnDelete3.setOnClickListener(v -> eliminarImagenEnPos(2));

        // Tapping a preview opens the enlarged dialog; an empty slot only shows a toast.
        imgPrev1.setOnClickListener(v -> mostrarDialogImagen(0));
        imgPrev2.setOnClickListener(v -> mostrarDialogImagen(1));
        imgPrev3.setOnClickListener(v -> mostrarDialogImagen(2));

        // Limpieza inicial de previews
        actualizarPreviewImagenes();

        // Carga datos iniciales: tamaños + producto si es edición
        cargarDatosFormulario();
    }

    /**
     * The queue is stopped before the activity is torn down so its dispatchers do not keep running
     * after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    // ===================== CARGA DATOS (TAMAÑOS + PRODUCTO) =====================

    private void cargarDatosFormulario() {
        // The id is always appended, 0 for a new product, so the same endpoint returns the size
        // list in both modes and the product and images when editing.
        String url = Constantes.URL_EMP_FORM_PRODUCTO + "?id=" + idProducto;

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // On ok false the handler returns before any field, size row or image slot
                        // is touched, so the form keeps its defaults.
                        if (!response.optBoolean("ok", false)) {
                            Toast.makeText(this,
                                    response.optString("mensaje", "Error al cargar datos."),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // ----- Producto (si es edición) -----
                        JSONObject prod = response.optJSONObject("producto");
                        // When producto is missing, the inputs and the categoria and unidad
                        // strings keep their current values.
                        if (prod != null) {
                            categoria = prod.optString("categoria", "pizza");
                            unidad    = prod.optString("unidad", "piezas"); // "piezas", "ml"

                            inputNombreProd.setText(prod.optString("nombre", ""));
                            // The price is read as a string so it is shown exactly as the server
                            // sent it; it is parsed again only when saving.
                            inputPrecioProd.setText(prod.optString("precio", ""));
                            inputTipoProd.setText(prod.optString("tipo", ""));
                            inputIngredientesProd.setText(prod.optString("ingredientes", ""));
                            inputCantidadProd.setText(prod.optString("cantidad_unidad", ""));

                            // Missing flags default to not featured and visible, matching the
                            // defaults used for a new product.
                            switchDestacado.setChecked(prod.optInt("destacado", 0) == 1);
                            switchVisible.setChecked(prod.optInt("visible", 1) == 1);
                        }

                        // >>> IMPORTANTE: pintar selectores SIEMPRE según categoria/unidad actuales
                        pintarCategoriaTexto();
                        // Both selectors are painted even without a product, so a new form shows
                        // Pizza and Piezas from the field defaults.
                        pintarUnidadTexto();

                        // ----- Tamaños -----
                        tamanosList.clear();
                        // Clearing first keeps a repeated load from duplicating size rows.
                        JSONArray arrTam = response.optJSONArray("tamanos");

                        if (arrTam != null) {
                            for (int i = 0; i < arrTam.length(); i++) {
                                // getJSONObject throws for a non-object entry; the catch below
                                // then stops processing, leaving sizes and images unbuilt.
                                JSONObject t = arrTam.getJSONObject(i);
                                TamanoItem item = new TamanoItem();
                                item.idTamano = t.optInt("id_tamano");
                                item.nombre   = t.optString("nombre", "");
                                item.min      = t.optInt("min_reb", 0);
                                item.max      = t.optInt("max_reb", 0);

                                // Only the size marked selected for this product reads min_sel and
                                // max_sel; the others keep 0 and so use min_reb and max_reb.
                                boolean sel = (t.optInt("selected", 0) == 1);
                                if (sel) {
                                    // A null or non-positive bound is ignored, so getMinEffective
                                    // and getMaxEffective fall back to the general range; for
                                    // example min_reb 6, max_reb 8, min_sel null, max_sel 10 gives
                                    // an effective range of 6 to 10.
                                    int minSel = t.isNull("min_sel") ? 0 : t.optInt("min_sel");
                                    int maxSel = t.isNull("max_sel") ? 0 : t.optInt("max_sel");

                                    if (minSel > 0) item.minSel = minSel;
                                    if (maxSel > 0) item.maxSel = maxSel;

                                    item.selected = true;
                                }

                                tamanosList.add(item);
                            }
                        }

                        // Construir UI de tamaños
                        construirRadioTamanos();

                        // ----- Imágenes existentes (solo edición) -----
                        limpiarImagenesInterno(); // limpiar previos
                        JSONArray arrImgs = response.optJSONArray("imagenes");
                        if (arrImgs != null) {
                            // At most three paths are read; a blank entry leaves its slot empty
                            // instead of moving later paths forward, so slot i always matches
                            // array index i.
                            int n = Math.min(arrImgs.length(), MAX_IMGS);
                            for (int i = 0; i < n; i++) {
                                String ruta = arrImgs.optString(i, "");
                                if (ruta != null && !ruta.trim().isEmpty()) {
                                    existingRutas[i] = ruta.trim();
                                }
                            }
                        }

                        // Previews are redrawn from the filled slots, then visibility is applied;
                        // for non-pizza categories that second call replaces any loaded unidad
                        // with ml for bebidas or piezas otherwise.
                        actualizarPreviewImagenes();
                        actualizarVisibilidadSegunCategoria();

                    } catch (JSONException e) {
                        // Only JSON structure errors land here; network failures go to the error
                        // listener below.
                        e.printStackTrace();
                        Toast.makeText(this, "Error al procesar datos.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    Toast.makeText(this, "Error de red al cargar formulario.", Toast.LENGTH_LONG).show();
                }
        );

        // The request runs asynchronously, so onCreate returns before any field is filled.
        requestQueue.add(req);
    }

    // ===================== SELECTORES CATEGORÍA / UNIDAD =====================

    private void mostrarDialogCategoria() {
        // A fresh dialog layout is inflated on each open, so the radio state always starts from
        // the current categoria.
        View view = getLayoutInflater().inflate(R.layout.dialog_emp_categoria, null);
        RadioGroup rg = view.findViewById(R.id.rgCategoria);

        // Marcar seleccionada actual
        int idSel;
        switch (categoria) {
            case "alitas":
                idSel = R.id.rbAlitas;
                break;
            case "dedos":
                idSel = R.id.rbDedos;
                break;
            case "bebidas":
                idSel = R.id.rbBebidas;
                break;
            default:
                idSel = R.id.rbPizza;
                break;
        }
        // The current choice is checked before the listener is attached, so preselecting does not
        // fire the handler and close the dialog at once.
        rg.check(idSel);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets only the inflated layout's own background show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The first tap on a different option applies the category and closes the dialog; tapping
        // the option already checked fires nothing, so the dialog stays open.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID means the group was cleared; it is ignored so the category does not change.
            if (checkedId == View.NO_ID) return;

            if (checkedId == R.id.rbPizza) {
                categoria = "pizza";
            } else if (checkedId == R.id.rbAlitas) {
                categoria = "alitas";
            } else if (checkedId == R.id.rbDedos) {
                categoria = "dedos";
            } else if (checkedId == R.id.rbBebidas) {
                categoria = "bebidas";
            }

            // The text, then the field visibility, are updated before dismissing; the visibility
            // call also resets unidad for non-pizza categories.
            pintarCategoriaTexto();
            actualizarVisibilidadSegunCategoria();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Maps the stored category code to its display text; unknown codes show Pizza.
     */
    private void pintarCategoriaTexto() {
        switch (categoria) {
            case "alitas":
                selectorCategoriaProd.setText("Alitas");
                break;
            case "dedos":
                selectorCategoriaProd.setText("Dedos de queso");
                break;
            case "bebidas":
                selectorCategoriaProd.setText("Bebidas");
                break;
            default:
                selectorCategoriaProd.setText("Pizza");
                break;
        }
    }

    /**
     * Same flow as the category dialog: preselect, then attach the listener so only a user choice
     * closes it.
     */
    private void mostrarDialogUnidad() {
        View view = getLayoutInflater().inflate(R.layout.dialog_emp_unidad, null);
        RadioGroup rg = view.findViewById(R.id.rgUnidad);

        // Any value other than ml preselects Piezas.
        int idSel = unidad.equals("ml") ? R.id.rbMililitros : R.id.rbPiezas;
        rg.check(idSel);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == View.NO_ID) return;

            if (checkedId == R.id.rbMililitros) {
                unidad = "ml";
            } else {
                unidad = "piezas";
            }

            pintarUnidadTexto();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void pintarUnidadTexto() {
        // Repaints both the selector and the quantity label so the unit shown next to Cantidad
        // always follows unidad.
        selectorUnidadProd.setText(unidad.equals("ml") ? "Mililitros" : "Piezas");

        // Actualizar etiqueta de 'Cantidad'
        lblCantidadProd.setText(unidad.equals("ml") ? "Cantidad (ml)" : "Cantidad (piezas)");
    }

    // ===================== VISIBILIDAD CAMPOS SEGÚN CATEGORÍA =====================

    private void actualizarVisibilidadSegunCategoria() {
        // Only the exact string pizza counts; any other value, including an unknown one, shows the
        // unit and quantity fields.
        boolean esPizza = "pizza".equals(categoria);

        // Campos de pizza (tipo + secciones de tamaño)
        lblTipoProd.setVisibility(esPizza ? View.VISIBLE : View.GONE);
        inputTipoProd.setVisibility(esPizza ? View.VISIBLE : View.GONE);
        layoutTamanoPizza.setVisibility(esPizza ? View.VISIBLE : View.GONE);
        lblTamanoPizza.setVisibility(esPizza ? View.VISIBLE : View.GONE);
        rgTamanosPizza.setVisibility(esPizza ? View.VISIBLE : View.GONE);

        // Campos de otros productos (unidad + cantidad)
        lblUnidadProd.setVisibility(esPizza ? View.GONE : View.VISIBLE);
        selectorUnidadProd.setVisibility(esPizza ? View.GONE : View.VISIBLE);
        lblCantidadProd.setVisibility(esPizza ? View.GONE : View.VISIBLE);
        inputCantidadProd.setVisibility(esPizza ? View.GONE : View.VISIBLE);

        // For non-pizza categories the unit is derived from the category on every call, overriding
        // an earlier choice in the unit dialog or a loaded value: bebidas gives ml, alitas and
        // dedos give piezas.
        if (!esPizza) {
            // Si es bebidas, forzar ml; si no, piezas
            unidad = "bebidas".equals(categoria) ? "ml" : "piezas";
            pintarUnidadTexto();
        }
    }

    // ===================== TAMAÑOS PIZZA (switches) =====================

    private void construirRadioTamanos() {
        // Old rows are removed and the selection reset; every item gets a new switch below, so
        // stale switch references are replaced.
        rgTamanosPizza.removeAllViews();
        tamanoSeleccionado = null;

        // With no sizes the section stays empty and tamanoSeleccionado stays null, which blocks
        // saving a pizza.
        if (tamanosList.isEmpty()) {
            // Sin tamaños configurados
            return;
        }

        for (TamanoItem t : tamanosList) {

            // Fila horizontal: [ nombre ........ ] [ switch ]
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Padding and margins are given in raw pixels, not density-independent units.
            row.setPadding(8, 10, 8, 10);
            row.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, 4, 0, 4);
            row.setLayoutParams(rowParams);

            // Texto con nombre + rango de rebanadas
            TextView tv = new TextView(this);
            // Width 0 with weight 1 lets the text take all space left over, pushing the switch to
            // the right edge.
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
            ));
            String rango;
            // The product-specific range is shown only when both bounds are positive; otherwise
            // the general range is used, so min_sel 4 with max_sel 0 still shows min_reb–max_reb.
            if (t.minSel > 0 && t.maxSel > 0) {
                rango = t.minSel + "–" + t.maxSel + " reb.";
            } else {
                rango = t.min + "–" + t.max + " reb.";
            }
            tv.setText(t.nombre + "  (" + rango + ")");
            tv.setTextColor(getResources().getColor(R.color.text_light));
            tv.setTextSize(14f);

            // Switch para selección (solo uno activo)
            SwitchMaterial sw = new SwitchMaterial(this);

            // Más grande (~1.1x)
            sw.setScaleX(1.1f);
            sw.setScaleY(1.1f);

            // Usar colores personalizados
            sw.setUseMaterialThemeColors(false);
            // Theme colors are turned off first so the custom thumb and track tints are the ones
            // applied.
            sw.setThumbTintList(ContextCompat.getColorStateList(
                    this, R.color.switch_thumb_emp));
            sw.setTrackTintList(ContextCompat.getColorStateList(
                    this, R.color.switch_track_emp));

            row.addView(tv);
            row.addView(sw);

            rgTamanosPizza.addView(row);

            // Guardamos referencia al switch en el modelo
            t.switchView = sw;

            // Si viene marcado como selected desde la API
            if (t.selected && tamanoSeleccionado == null) {
                sw.setChecked(true);
                tamanoSeleccionado = t;
            }

            // Turning one switch on turns each other switch off, whose own listener clears
            // tamanoSeleccionado only if it pointed at that switch; the assignment after the loop
            // then makes t the selection. Turning the current one off leaves no size selected.
            sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Apagar todos los demás switches
                    for (TamanoItem other : tamanosList) {
                        if (other != t && other.switchView != null) {
                            other.switchView.setChecked(false);
                        }
                    }
                    tamanoSeleccionado = t;
                } else {
                    // Si se apaga este y era el seleccionado, ya no hay seleccionado
                    if (tamanoSeleccionado == t) {
                        tamanoSeleccionado = null;
                    }
                }
            });
        }

        // Si no se logró seleccionar uno por 'selected' (producto nuevo o sin tamaño),
        // por defecto seleccionamos el primero
        if (tamanoSeleccionado == null && !tamanosList.isEmpty()) {
            TamanoItem first = tamanosList.get(0);
            if (first.switchView != null) {
                first.switchView.setChecked(true); // dispara el listener y setea tamanoSeleccionado
            }
            tamanoSeleccionado = first;
        }
    }

    /**
     * Read by guardarProducto; null means no size switch is on.
     */
    private TamanoItem getTamanoSeleccionado() {
        return tamanoSeleccionado;
    }

    // ===================== IMÁGENES =====================

    private void abrirSelectorImagenes() {
        // The multiple-selection extra allows several images to come back as ClipData;
        // onActivityResult keeps the first three.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Seleccionar imágenes"), REQ_PICK_IMAGES);
    }

    // Abre selector para REEMPLAZAR una imagen en una posición específica
    private void abrirSelectorReemplazo(int index) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // Adds the slot index to the first replace code so onActivityResult can tell which slot to
        // overwrite.
        int reqCode = REQ_REPLACE_IMG_1 + index; // 201, 202, 203
        startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen"), reqCode);
    }

    /**
     * Clears both slot arrays and redraws the previews in one call.
     */
    private void limpiarImagenes() {
        limpiarImagenesInterno();
        actualizarPreviewImagenes();
    }

    /**
     * Wipes new URIs and existing server paths together so no slot keeps a path from an earlier
     * state.
     */
    private void limpiarImagenesInterno() {
        for (int i = 0; i < MAX_IMGS; i++) {
            imageUris[i] = null;
            existingRutas[i] = null;
        }
    }

    // Eliminar la imagen en una posición concreta (0,1,2)
    private void eliminarImagenEnPos(int pos) {
        // Rejects indexes outside the three slots.
        if (pos < 0 || pos >= MAX_IMGS) return;

        // A slot counts as filled when it has a new URI or a non-empty server path, the same test
        // used by the preview and the save check.
        if (imageUris[pos] == null && (existingRutas[pos] == null || existingRutas[pos].isEmpty())) {
            // Nada para borrar
            Toast.makeText(this, "No hay imagen en esta posición.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Empujar hacia la izquierda todo lo que viene después
        for (int i = pos; i < MAX_IMGS - 1; i++) {
            imageUris[i] = imageUris[i + 1];
            existingRutas[i] = existingRutas[i + 1];
        }
        // Vaciar la última
        imageUris[MAX_IMGS - 1] = null;
        existingRutas[MAX_IMGS - 1] = null;

        actualizarPreviewImagenes();
    }

    /**
     * A new URI takes priority over a server path in the same slot, so a replaced image is
     * previewed even if a path is still stored.
     */
    private void actualizarPreviewImagenes() {
        ImageView[] views = { imgPrev1, imgPrev2, imgPrev3 };

        // Botones de reemplazar
        ImageButton[] replaceBtns = { btnReplace1, btnReplace2, btnReplace3 };

        // Counts filled slots for the status text; empty slots get the placeholder and an upload
        // icon on their replace button.
        int total = 0;

        for (int i = 0; i < MAX_IMGS; i++) {
            ImageView target = views[i];
            boolean hasImage = false;

            if (imageUris[i] != null) {
                // URI recién seleccionada
                target.setImageURI(imageUris[i]);
                total++;
                hasImage = true;

            } else if (existingRutas[i] != null && !existingRutas[i].isEmpty()) {
                // Imagen existente del producto (desde servidor)
                ImageLoader.cargarImagen(this, existingRutas[i], target);
                total++;
                hasImage = true;

            } else {
                target.setImageResource(R.drawable.ic_image);
            }

            // Cambiar ícono de reemplazar: si hay imagen => ic_remplazar, si está vacío => ic_image_up
            if (replaceBtns[i] != null) {
                replaceBtns[i].setImageResource(
                        hasImage ? R.drawable.ic_remplazar : R.drawable.ic_image_up
                );
            }
        }

        // Texto de estado
        if (total == 0) {
            txtEstadoImgsProd.setText("Ninguna imagen seleccionada");
        } else {
            txtEstadoImgsProd.setText(total + " imagen(es) actuales");
        }

        // Números de orden: siempre mostramos 1,2,3
        if (txtOrdenImg1 != null) txtOrdenImg1.setText("1");
        if (txtOrdenImg2 != null) txtOrdenImg2.setText("2");
        if (txtOrdenImg3 != null) txtOrdenImg3.setText("3");
    }

    // Diálogo para ver la imagen en grande
    private void mostrarDialogImagen(int index) {
        // Rejects indexes outside the three slots.
        if (index < 0 || index >= MAX_IMGS) return;

        // Uses the same filled-slot test as the previews, so the dialog opens only for slots that
        // show an image.
        boolean hayImagen =
                (imageUris[index] != null) ||
                        (existingRutas[index] != null && !existingRutas[index].isEmpty());

        if (!hayImagen) {
            Toast.makeText(this, "No hay imagen para mostrar.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Inflar layout del diálogo
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_emp_preview_imagen, null);

        // These views belong to the freshly inflated dialog layout, not to the activity.
        TextView txtTitulo = dialogView.findViewById(R.id.txtImgTitulo);
        ImageView imgBig   = dialogView.findViewById(R.id.imgPreviewGrande);
        MaterialButton btnCerrar = dialogView.findViewById(R.id.btnCerrarImg);

        // Título dinámico
        txtTitulo.setText("Imagen " + (index + 1));

        // Cargar imagen según sea nueva o existente
        if (imageUris[index] != null) {
            // Imagen nueva seleccionada en el celular
            imgBig.setImageURI(imageUris[index]);
        } else {
            // Imagen ya existente en el servidor (cuando estamos editando)
            ImageLoader.cargarImagen(this, existingRutas[index], imgBig);
        }

        // Máximo ~40% de la altura de la pantalla para el contenedor
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The enlarged image height is fixed to 40 percent of the screen height, for example 2400
        // pixels gives 960.
        int screenHeight = dm.heightPixels;
        int maxImgHeight = (int) (screenHeight * 0.4f); // 40%

        ViewGroup.LayoutParams lp = imgBig.getLayoutParams();
        // The height is changed in place on the layout params from the inflated layout before they
        // are reapplied.
        lp.height = maxImgHeight;
        imgBig.setLayoutParams(lp);

        // La imagen se adapta dentro del alto máximo sin deformarse
        imgBig.setAdjustViewBounds(true);
        // FIT_CENTER scales the image to fit inside the fixed height while keeping its aspect
        // ratio.
        imgBig.setScaleType(ImageView.ScaleType.FIT_CENTER);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The close button only dismisses; the slot arrays are not changed by this dialog.
        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        // Ajustar ancho del diálogo al de la pantalla
        if (dialog.getWindow() != null) {
            // Applied after show, once the dialog window exists at its final size, so the
            // full-width layout takes effect.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data leaves every slot as it was.
        if (resultCode != RESULT_OK || data == null) return;

        // ==== ALTA / SUSTITUCIÓN MASIVA DESDE GALERÍA ====
        if (requestCode == REQ_PICK_IMAGES) {
            // A bulk pick clears server paths as well, so in edit mode all current images are
            // dropped and only the picked ones remain.
            limpiarImagenesInterno();

            List<Uri> tmp = new ArrayList<>();

            // Several images arrive as ClipData and a single one as getData; beyond three, extra
            // picks are ignored.
            if (data.getClipData() != null) {
                int count = Math.min(data.getClipData().getItemCount(), MAX_IMGS);
                for (int i = 0; i < count; i++) {
                    tmp.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                tmp.add(data.getData());
            }

            int n = Math.min(tmp.size(), MAX_IMGS);
            for (int i = 0; i < n; i++) {
                imageUris[i] = tmp.get(i);
            }

            actualizarPreviewImagenes();
            return;
        }

        // ==== REEMPLAZO INDIVIDUAL DESDE BOTONES DE CADA IMAGEN ====
        if (requestCode == REQ_REPLACE_IMG_1 ||
                requestCode == REQ_REPLACE_IMG_2 ||
                requestCode == REQ_REPLACE_IMG_3) {

            // Replacement pickers return a single URI; a null one changes nothing.
            Uri uri = data.getData();   // sólo una imagen
            if (uri == null) return;

            int index;
            if (requestCode == REQ_REPLACE_IMG_1) {
                index = 0;
            } else if (requestCode == REQ_REPLACE_IMG_2) {
                index = 1;
            } else { // REQ_REPLACE_IMG_3
                index = 2;
            }

            // Al reemplazar manualmente:
            // - Olvidamos la ruta existente en esta posición
            // - Usamos solo la nueva imagen
            existingRutas[index] = null;
            imageUris[index] = uri;

            actualizarPreviewImagenes();
        }
    }

    // ===================== HELPERS DE IMAGEN → BASE64 =====================

    static String encodeImageToBase64(ContentResolver resolver, Uri uri) {
        try (InputStream is = resolver.openInputStream(uri)) {
            if (is == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp == null) return null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ===================== GUARDAR PRODUCTO =====================

    private void guardarProducto() {
        // All inputs are trimmed, so a field of spaces counts as empty.
        String nombre        = inputNombreProd.getText().toString().trim();
        String precioStr     = inputPrecioProd.getText().toString().trim();
        String tipo          = inputTipoProd.getText().toString().trim();
        String ingredientes  = inputIngredientesProd.getText().toString().trim();
        String cantidadStr   = inputCantidadProd.getText().toString().trim();

        // ===== VALIDAR CAMPOS DE TEXTO =====

        // Nombre obligatorio
        if (nombre.isEmpty()) {
            Toast.makeText(this, "El nombre del producto es obligatorio.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Precio obligatorio y numérico
        if (precioStr.isEmpty()) {
            Toast.makeText(this, "El precio es obligatorio.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Ingredientes obligatorios
        if (ingredientes.isEmpty()) {
            Toast.makeText(this, "Ingredientes es obligatorio.", Toast.LENGTH_SHORT).show();
            return;
        }

        double precio;
        try {
            // Only parsability is checked; 12.5 parses, while 12,5 throws and shows Precio
            // inválido.
            precio = Double.parseDouble(precioStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Precio inválido.", Toast.LENGTH_SHORT).show();
            return;
        }

        // ===== VALIDAR IMÁGENES: EXACTAMENTE 3 TOTALES =====
        int totalImagenes = 0;
        // Uses the same filled-slot test as the previews; with only three slots, fewer than three
        // filled slots blocks the save.
        for (int i = 0; i < MAX_IMGS; i++) {
            if (imageUris[i] != null ||
                    (existingRutas[i] != null && !existingRutas[i].isEmpty())) {
                totalImagenes++;
            }
        }

        if (totalImagenes < MAX_IMGS) {
            Toast.makeText(this,
                    "Debes subir exactamente 3 imágenes del producto.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The payload is built step by step; any early return below leaves it unsent.
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", idProducto);
            payload.put("nombre", nombre);
            payload.put("precio", precio);
            payload.put("categoria", categoria);
            payload.put("ingredientes", ingredientes);
            payload.put("destacado", switchDestacado.isChecked() ? 1 : 0);
            payload.put("visible", switchVisible.isChecked() ? 1 : 0);

            // Pizza needs a type and a size; other categories need a quantity and send an empty
            // type instead.
            if ("pizza".equals(categoria)) {

                // Tipo obligatorio para pizza
                if (tipo.isEmpty()) {
                    // The type is only checked for pizza because the field is hidden for the
                    // others.
                    Toast.makeText(this, "Tipo de pizza es obligatorio.", Toast.LENGTH_SHORT).show();
                    return;
                }
                payload.put("tipo", tipo);

                // ====== TAMAÑO SELECCIONADO ======
                TamanoItem sel = getTamanoSeleccionado();
                if (sel == null) {
                    Toast.makeText(this, "Debes seleccionar un tamaño de pizza.", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject tam = new JSONObject();
                tam.put("id_tamano", sel.idTamano);
                // The effective bounds use the product-specific range when positive and otherwise
                // the general one.
                tam.put("min_reb", sel.getMinEffective());
                tam.put("max_reb", sel.getMaxEffective());
                payload.put("tamano", tam);

                // Para pizza: unidad/cantidad van en null
                payload.put("unidad", JSONObject.NULL);
                payload.put("cantidad", JSONObject.NULL);

            } else {
                // Otros tipos: SIEMPRE se envía cadena vacía en tipo
                payload.put("tipo", "");

                // Cantidad obligatoria > 0
                int cant;
                try {
                    // Integer parsing rejects empty text and decimals such as 1.5, both reported
                    // as Cantidad inválida.
                    cant = Integer.parseInt(cantidadStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Cantidad inválida.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (cant <= 0) {
                    Toast.makeText(this,
                            "Cantidad debe ser > 0.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The unit sent is the one forced by the category, ml for bebidas and piezas
                // otherwise.
                payload.put("unidad", unidad); // "piezas" o "ml"
                payload.put("cantidad", cant);
            }

            // ====== MANEJO DE IMÁGENES ======

            JSONArray keep = new JSONArray();

            // Server paths are kept only for slots without a new URI; for slots of path A, new
            // image, path C the payload gets keep_rutas A and C and one new image with orden 2.
            for (int i = 0; i < MAX_IMGS; i++) {
                // Si tengo una ruta existente y NO tengo una nueva en esa posición => mantener
                if (existingRutas[i] != null && !existingRutas[i].isEmpty() && imageUris[i] == null) {
                    keep.put(existingRutas[i]);
                }
            }
            payload.put("keep_rutas", keep);

            JSONArray imgsJson = new JSONArray();

            // Solo enviamos BASE64 de las imágenes NUEVAS
            for (int i = 0; i < MAX_IMGS; i++) {
                if (imageUris[i] != null) {
                    // An image that cannot be read stops the save, since it counted toward the
                    // three checked above.
                    String base64 = encodeImageToBase64(getContentResolver(), imageUris[i]);
                    if (base64 != null) {
                        JSONObject im = new JSONObject();
                        im.put("orden", i + 1);
                        im.put("base64", base64);
                        imgsJson.put(im);
                    } else {
                        Toast.makeText(this, "No se pudo leer la imagen " + (i + 1) + ".", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            payload.put("imagenes", imgsJson);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error al armar datos.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sent to the save endpoint as a JSON POST; success is judged from the ok field of the
        // body.
        String url = Constantes.URL_EMP_GUARDAR_PRODUCTO;

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                payload,
                response -> {
                    // On ok the caller gets RESULT_OK and the screen closes; otherwise the message
                    // is shown and the form stays editable.
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString("mensaje", ok ? "Producto guardado." : "Error al guardar.");

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    if (ok) {
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                error -> {
                    // Network and HTTP failures only show a toast, leaving the form as filled so
                    // the user can retry.
                    error.printStackTrace();
                    Toast.makeText(this, "Error de red al guardar.", Toast.LENGTH_LONG).show();
                }
        );

        requestQueue.add(req);
    }

    // ===================== CLASE INTERNA PARA TAMAÑOS =====================

    private static class TamanoItem {
        /**
         * Parsed from one entry of the tamanos array; also holds the switch created for it.
         */
        int idTamano;
        String nombre;
        int min;
        int max;
        int minSel;        // mínimo seleccionable (si aplica)
        int maxSel;        // máximo seleccionable (si aplica)
        boolean selected;  // viene marcado desde la API

        // Referencia al SwitchMaterial creado para este tamaño (para apagar otros)
        transient SwitchMaterial switchView;

        /**
         * Product-specific minimum when positive, otherwise the general one; minSel 0 with min 6
         * gives 6.
         */
        int getMinEffective() {
            return minSel > 0 ? minSel : min;
        }

        /**
         * Product-specific maximum when positive, otherwise the general one; maxSel 10 with max 8
         * gives 10.
         */
        int getMaxEffective() {
            return maxSel > 0 ? maxSel : max;
        }
    }
}
