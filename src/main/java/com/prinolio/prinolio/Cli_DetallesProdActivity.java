/*
 * Shows one product's detail screen to a client and lets them add it to the cart. The product id
 * comes from the launching Intent. A worker thread fetches the detail JSON and parses it into the
 * product, its images, its pizza sizes and its complements, then hands them to mostrarProducto on
 * the UI thread. The loader sets productoPrincipal, categoria and esPizza; mostrarProducto and the
 * slice chips set the selected size and slices. agregarAlCarrito reads all of these to build a
 * form POST, and on success it asks the server for the real cart count and updates both the
 * session and the bottom bar.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client-facing product detail activity; it reopens itself with a new id when a complement is
 * tapped.
 */
public class Cli_DetallesProdActivity extends AppCompatActivity {

    private static final String TAG = "Cli_DetallesProd";

    private SessionManager sessionManager;
    private CliHeaderHelper headerHelper;
    private CliBottomNavHelper bottomNavHelper;

    /**
     * Taken from the "id_producto" extra; onCreate finishes the activity when it is 0 or negative.
     */
    private int idProducto;

    private ImageView imgPrincipal;
    private RecyclerView rvMiniaturas;
    private RecyclerView rvComplementos;

    private TextView txtNombreProd;
    private TextView txtCategoriaChip;
    private TextView txtTipoPizza;
    private TextView txtIngredientes;
    private TextView txtDetalleUnidad;
    private TextView txtPrecio;

    private LinearLayout layoutTipoPizza;
    private LinearLayout layoutDetalleUnidad;
    private LinearLayout layoutTamanos;
    private TextView txtTamanoPizza;
    private LinearLayout layoutRebanadas;
    private LinearLayout containerRebanadas;
    private LinearLayout layoutIngredientes;
    private LinearLayout layoutComplementosEmpty;

    private MaterialButton btnAgregarCarrito;

    private MiniaturasAdapter miniAdapter;
    private CliProductosAdapter complementosAdapter;

    /**
     * Stays null until the detail request succeeds, and agregarAlCarrito ignores taps while it is
     * null.
     */
    private Producto productoPrincipal;
    /**
     * Stored lowercased, so esPizza is true only when the server category equals "pizza" ignoring
     * case.
     */
    private String categoria;
    private boolean esPizza = false;

    // Datos pizza
    private static class TamanoPizza {
        String nombre;
        int minReb;
        int maxReb;
    }

    /**
     * Filled from the first size in mostrarProducto and cleared for non-pizza products, so the
     * cart POST only sends tamano/rebanadas when a size exists.
     */
    private String selectedSizeName = null;
    private Integer selectedMinReb = null;
    private Integer selectedMaxReb = null;
    /**
     * Rewritten by every construirChipsRebanadas call to the option that ends up highlighted.
     */
    private Integer selectedSlices = null;   // null = no rebanadas / no elegido

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_detalles_prod);

        // With EdgeToEdge on, the root is padded by the system-bar insets so content doesn't sit
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // Header
        headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();
        headerHelper.setupSearch(null);

        // Menú inferior
        bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "productos");
        bottomNavHelper.init();
        // Starts from the count cached in the session; it is corrected from the server after a
        // successful add.
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        // ID producto
        idProducto = getIntent().getIntExtra("id_producto", 0);
        if (idProducto <= 0) {
            Toast.makeText(this, "Producto inválido.", Toast.LENGTH_SHORT).show();
            // The return stops setup before any view is looked up, so nothing else runs for an
            // invalid id.
            finish();
            return;
        }

        // Views
        imgPrincipal = findViewById(R.id.imgPrincipal);
        rvMiniaturas = findViewById(R.id.rvMiniaturas);
        rvComplementos = findViewById(R.id.rvComplementos);

        txtNombreProd = findViewById(R.id.txtNombreProd);
        txtCategoriaChip = findViewById(R.id.txtCategoriaChip);
        txtTipoPizza = findViewById(R.id.txtTipoPizza);
        txtIngredientes = findViewById(R.id.txtIngredientes);
        txtDetalleUnidad = findViewById(R.id.txtDetalleUnidad);
        txtPrecio = findViewById(R.id.txtPrecio);
        txtTamanoPizza = findViewById(R.id.txtTamanoPizza);

        layoutTipoPizza = findViewById(R.id.layoutTipoPizza);
        layoutDetalleUnidad = findViewById(R.id.layoutDetalleUnidad);
        layoutTamanos = findViewById(R.id.layoutTamanos);
        layoutRebanadas = findViewById(R.id.layoutRebanadas);
        containerRebanadas = findViewById(R.id.containerRebanadas);
        layoutIngredientes = findViewById(R.id.layoutIngredientes);
        layoutComplementosEmpty = findViewById(R.id.layoutComplementosEmpty);

        btnAgregarCarrito = findViewById(R.id.btnAgregarCarrito);

        // Miniaturas
        rvMiniaturas.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Tapping a thumbnail loads that URL into the large image; the list itself stays
        // unchanged.
        miniAdapter = new MiniaturasAdapter(url -> ImageLoader.cargarImagen(this, url, imgPrincipal));
        rvMiniaturas.setAdapter(miniAdapter);

        // Complementos
        rvComplementos.setLayoutManager(new GridLayoutManager(this, 2));
        // A complement tap starts another instance of this same activity on top of the stack, with
        // the complement's id.
        complementosAdapter = new CliProductosAdapter(p -> {
            // Navegar a otro producto
            Intent i = new Intent(this, Cli_DetallesProdActivity.class);
            i.putExtra("id_producto", p.idProducto);
            startActivity(i);
        });
        rvComplementos.setAdapter(complementosAdapter);

        // Botón AGREGAR
        btnAgregarCarrito.setOnClickListener(v -> agregarAlCarrito());

        // Runs last so every view and adapter already exists when the result is rendered.
        cargarDetalleProducto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge on return, for example after another detail screen on the stack
        // added an item.
        if (bottomNavHelper != null && sessionManager != null) {
            bottomNavHelper.setCartCount(sessionManager.getCarritoCount());
        }
    }

    // ---------------- CARGA DETALLE ----------------

    private void cargarDetalleProducto() {

        // Offline: only a toast is shown and the screen stays with its empty views; nothing
        // retries.
        if (!NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "Sin conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocking network work happens off the main thread; every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;

            try {
                String urlStr = Constantes.URL_DETALLE_PRODUCTO
                        + "?id=" + URLEncoder.encode(String.valueOf(idProducto), "UTF-8");

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                int code = conn.getResponseCode();

                InputStream is;
                // Status codes 200–399 read the normal body and anything else reads the error
                // stream, so server error JSON can still supply "mensaje".
                if (code >= 200 && code < 400) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops line breaks; the lines are joined with no separator, which a
                    // JSON body tolerates.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respuesta = sb.toString();
                Log.d(TAG, "Resp detalle: " + respuesta);

                JSONObject json = new JSONObject(respuesta);
                boolean ok = json.optBoolean("ok", false);

                // Both conditions are required. A 200 with "ok":false, or a 500 with "ok":true,
                // shows the server's mensaje, or the default when there is none.
                if (!ok || code != HttpURLConnection.HTTP_OK) {
                    String msg = json.optString("mensaje", "No se pudo cargar el producto.");
                    runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
                    return;
                }

                // ---- producto principal ----
                JSONObject jProd = json.getJSONObject("producto");
                productoPrincipal = new Producto();
                productoPrincipal.idProducto = jProd.optInt("id_producto");
                productoPrincipal.nombre = jProd.optString("nombre");
                productoPrincipal.categoria = jProd.optString("categoria");
                productoPrincipal.tipo = jProd.optString("tipo");
                productoPrincipal.ingredientes = jProd.optString("ingredientes");
                productoPrincipal.unidad = jProd.optString("unidad");
                productoPrincipal.cantidadUnidad = jProd.optInt("cantidad_unidad");
                productoPrincipal.precio = jProd.optDouble("precio", 0.0);
                // Only the number 1 counts as destacado; 0, 2 or a missing key give false.
                productoPrincipal.destacado = jProd.optInt("destacado", 0) == 1;
                productoPrincipal.imgPrincipal = jProd.optString("img_principal", "");

                // Lowercased so that "Pizza" or "PIZZA" still match the switch and the esPizza
                // check.
                categoria = productoPrincipal.categoria != null
                        ? productoPrincipal.categoria.toLowerCase()
                        : "";
                esPizza = "pizza".equals(categoria);

                // ---- imágenes ----
                List<String> imagenes = new ArrayList<>();
                JSONArray arrImgs = json.optJSONArray("imagenes");
                // A non-empty "imagenes" array wins and its empty strings are skipped;
                // img_principal is the fallback only when the array is missing or empty. For
                // example ["", "a.jpg"] gives ["a.jpg"], while ["", ""] gives an empty list with
                // no fallback.
                if (arrImgs != null && arrImgs.length() > 0) {
                    for (int i = 0; i < arrImgs.length(); i++) {
                        String ruta = arrImgs.optString(i);
                        if (ruta != null && !ruta.isEmpty()) imagenes.add(ruta);
                    }
                } else if (productoPrincipal.imgPrincipal != null && !productoPrincipal.imgPrincipal.isEmpty()) {
                    imagenes.add(productoPrincipal.imgPrincipal);
                }

                // ---- tamaños (solo pizza) ----
                List<TamanoPizza> listaTamanos = new ArrayList<>();
                // Sizes are parsed only for pizza, so any "tamanos" on other categories is
                // ignored.
                if (esPizza) {
                    JSONArray arrTam = json.optJSONArray("tamanos");
                    if (arrTam != null) {
                        for (int i = 0; i < arrTam.length(); i++) {
                            JSONObject t = arrTam.getJSONObject(i);
                            TamanoPizza tp = new TamanoPizza();
                            tp.nombre = t.optString("nombre");
                            // Missing min_reb or max_reb become 0.
                            tp.minReb = t.optInt("min_reb");
                            tp.maxReb = t.optInt("max_reb");
                            listaTamanos.add(tp);
                        }
                    }
                }

                // ---- complementos ----
                List<Producto> complementos = new ArrayList<>();
                JSONArray arrComp = json.optJSONArray("complementos");
                if (arrComp != null) {
                    for (int i = 0; i < arrComp.length(); i++) {
                        JSONObject o = arrComp.getJSONObject(i);
                        Producto p = new Producto();
                        p.idProducto = o.optInt("id_producto");
                        p.nombre = o.optString("nombre");
                        p.categoria = o.optString("categoria");
                        p.precio = o.optDouble("precio", 0.0);
                        p.destacado = o.optInt("destacado", 0) == 1;
                        p.imgPrincipal = o.optString("img_principal", "");
                        complementos.add(p);
                    }
                }

                // ---- volver a UI ----
                runOnUiThread(() -> mostrarProducto(productoPrincipal, imagenes, listaTamanos, complementos));

            } catch (Exception e) {
                Log.e(TAG, "Error cargando detalles", e);
                runOnUiThread(() ->
                        Toast.makeText(this, "Error al cargar detalles.", Toast.LENGTH_SHORT).show()
                );
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void mostrarProducto(Producto p,
                                 List<String> imagenes,
                                 List<TamanoPizza> tamanos,
                                 List<Producto> complementos) {
        // Defensive exit if no product was built; it closes the screen rather than showing empty
        // fields.
        if (p == null) {
            Toast.makeText(this, "Producto no disponible.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        txtNombreProd.setText(p.nombre);

        // Chip de categoría
        String etiquetaCat;
        // Unknown categories fall back to the "Pizza" label, but esPizza stays false, so the
        // non-pizza sections are the ones shown.
        switch (categoria) {
            case "pizza":
                etiquetaCat = "Pizza";
                break;
            case "alitas":
                etiquetaCat = "Alitas";
                break;
            case "dedos":
                etiquetaCat = "Dedos";
                break;
            case "bebidas":
                etiquetaCat = "Bebida";
                break;
            default:
                etiquetaCat = "Pizza";
                break;
        }
        txtCategoriaChip.setText(etiquetaCat);

        // Ingredientes
        if (p.ingredientes != null && !p.ingredientes.trim().isEmpty()) {
            layoutIngredientes.setVisibility(View.VISIBLE);
            txtIngredientes.setText(p.ingredientes.trim());
        } else {
            layoutIngredientes.setVisibility(View.GONE);
        }

        // Tipo pizza
        if (esPizza && p.tipo != null && !p.tipo.trim().isEmpty()) {
            layoutTipoPizza.setVisibility(View.VISIBLE);
            txtTipoPizza.setText(p.tipo.trim());
        } else {
            layoutTipoPizza.setVisibility(View.GONE);
        }

        // Detalle unidad (no-pizza)
        if (!esPizza) {
            layoutDetalleUnidad.setVisibility(View.VISIBLE);
            String detalle;
            if (p.cantidadUnidad > 0 && p.unidad != null && !p.unidad.isEmpty()) {
                String unidadUi;
                switch (p.unidad) {
                    case "piezas":
                        unidadUi = "piezas";
                        break;
                    case "rebanadas":
                        unidadUi = "rebanadas";
                        break;
                    case "ml":
                        unidadUi = "ml";
                        break;
                    default:
                        unidadUi = p.unidad;
                        break;
                }
                detalle = p.cantidadUnidad + " " + unidadUi;
            } else {
                detalle = "—";
            }
            txtDetalleUnidad.setText(detalle);
        } else {
            layoutDetalleUnidad.setVisibility(View.GONE);
        }

        // Precio
        txtPrecio.setText(String.format("$%.2f", p.precio));

        // Imágenes
        if (imagenes != null && !imagenes.isEmpty()) {
            ImageLoader.cargarImagen(this, imagenes.get(0), imgPrincipal);
            // The list still includes the image already shown as main, so its thumbnail comes
            // first.
            miniAdapter.setItems(imagenes);   // usa TODAS las imágenes, empezando por la principal
        }

        // Tamaños pizza
        if (esPizza && tamanos != null && !tamanos.isEmpty()) {
            TamanoPizza tp = tamanos.get(0);
            layoutTamanos.setVisibility(View.VISIBLE);
            txtTamanoPizza.setText(tp.nombre);
            selectedSizeName = tp.nombre;
            selectedMinReb = tp.minReb;
            selectedMaxReb = tp.maxReb;

            layoutRebanadas.setVisibility(View.VISIBLE);
            construirChipsRebanadas(tp.minReb, tp.maxReb);
        } else {
            layoutTamanos.setVisibility(View.GONE);
            layoutRebanadas.setVisibility(View.GONE);
            selectedSizeName = null;
            selectedMinReb = null;
            selectedMaxReb = null;
            selectedSlices = null;
        }

        // Complementos
        if (complementos != null && !complementos.isEmpty()) {
            complementosAdapter.setProductos(complementos);
            rvComplementos.setVisibility(View.VISIBLE);
            layoutComplementosEmpty.setVisibility(View.GONE);
        } else {
            rvComplementos.setVisibility(View.GONE);
            layoutComplementosEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the slice chips from scratch each time, so it is safe to call from a chip's own
     * click.
     */
    private void construirChipsRebanadas(int min, int max) {
        containerRebanadas.removeAllViews();

        List<Integer> opciones = new ArrayList<>();
        // Offers only the two ends of the range, not the values in between: min 6 and max 8 give
        // chips "6 pzas" and "8 pzas", and min 8 and max 8 give a single chip.
        if (min == max) {
            opciones.add(min);
        } else {
            opciones.add(min);
            opciones.add(max);
        }

        if (opciones.isEmpty()) {
            selectedSlices = null;
            return;
        }

        // Keeps the current selection when it is still an option, otherwise falls back to the
        // first. For example, selectedSlices 8 with options [6, 8] gives index 1.
        int selectedIndex = 0;
        if (selectedSlices != null) {
            for (int i = 0; i < opciones.size(); i++) {
                if (opciones.get(i).equals(selectedSlices)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        for (int i = 0; i < opciones.size(); i++) {
            final int valor = opciones.get(i);
            boolean esSeleccionado = (i == selectedIndex);

            // The selected chip is built with the primary button style and the others with the
            // secondary one, applied through a themed context.
            ContextThemeWrapper ctw = new ContextThemeWrapper(
                    this,
                    esSeleccionado ? R.style.st_BTN_Primario : R.style.st_BTN_Secundario
            );

            MaterialButton chip = new MaterialButton(ctw, null, 0);
            chip.setText(valor + " pzas");
            chip.setAllCaps(false);
            chip.setTextSize(13);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The margin is in raw pixels, not dp, so the gap between chips varies with screen
            // density.
            lp.setMargins(0, 0, 12, 0);
            chip.setLayoutParams(lp);

            // Store the value first, then rebuild, so the rebuild finds it and highlights that
            // chip.
            chip.setOnClickListener(v -> {
                selectedSlices = valor;
                // Re-pintar chips seleccionando el nuevo
                construirChipsRebanadas(min, max);
            });

            containerRebanadas.addView(chip);
        }

        // Por defecto seleccionamos el índice seguro
        selectedSlices = opciones.get(selectedIndex);
    }

    // ---------------- AGREGAR AL CARRITO ----------------

    private void agregarAlCarrito() {
        // Ignores taps until the detail load has set the product.
        if (productoPrincipal == null) return;

        // Requires a client session and a positive client id before any request is made.
        if (!sessionManager.isCliente()) {
            Toast.makeText(this, "Inicia sesión como cliente para agregar productos.", Toast.LENGTH_SHORT).show();
            return;
        }

        int idCliente = sessionManager.getIdCliente();
        if (idCliente <= 0) {
            Toast.makeText(this, "Cliente inválido.", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constantes.URL_AGREGAR_CARRITO);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");

                // Form-encoded body with a fixed quantity of 1, for example
                // tipo_item=producto&id_producto=12&cantidad=1&id_cliente=5&tamano=Grande&rebanadas=8.
                // Numbers are appended as they are, and only the size name is URL-encoded.
                StringBuilder params = new StringBuilder();
                params.append("tipo_item=producto");
                params.append("&id_producto=").append(productoPrincipal.idProducto);
                params.append("&cantidad=1");
                params.append("&id_cliente=").append(idCliente);

                // adicionales de pizza (tamaño + rebanadas)
                if (esPizza && selectedSizeName != null) {
                    params.append("&tamano=").append(URLEncoder.encode(selectedSizeName, "UTF-8"));
                }
                if (esPizza && selectedSlices != null) {
                    params.append("&rebanadas=").append(selectedSlices);
                }

                // The body is written and the stream closed by try-with-resources before the
                // response code is read.
                byte[] postData = params.toString().getBytes(StandardCharsets.UTF_8);
                try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
                    bos.write(postData);
                    bos.flush();
                }

                int code = conn.getResponseCode();

                InputStream is;
                if (code >= 200 && code < 400) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String resp = sb.toString();
                Log.d(TAG, "Resp carrito: " + resp);

                try {
                    // Descarta cualquier texto previo al JSON
                    String limpio = resp.trim();
                    // Drops any text before the first "{": "aviso{"ok":true}" becomes
                    // "{"ok":true}". When there is no "{", the string is left unchanged and
                    // parsing fails into the inner catch.
                    int index = limpio.indexOf("{");
                    if (index > 0) {
                        limpio = limpio.substring(index);
                    }

                    Log.d(TAG, "JSON limpio carrito: " + limpio);

                    JSONObject json = new JSONObject(limpio);
                    boolean ok = json.optBoolean("ok", false);
                    // The server's mensaje is preferred; the default text depends on whether ok
                    // was true.
                    final String msg = json.optString("mensaje",
                            ok ? "Producto agregado al carrito." : "No se pudo agregar al carrito.");

                    if (ok) {
                        // Cuando todo fue correcto, pedimos al servidor el count real del carrito
                        final int nuevoTotal = obtenerCartCountServidor(idCliente);

                        runOnUiThread(() -> {
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            if (nuevoTotal >= 0) {
                                sessionManager.setCarritoCount(nuevoTotal);
                                if (bottomNavHelper != null) {
                                    bottomNavHelper.setCartCount(nuevoTotal);
                                }
                            }
                        });

                    } else {
                        runOnUiThread(() ->
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        );
                    }

                } catch (Exception je) {
                    Log.e(TAG, "Respuesta no es JSON válido al agregar carrito", je);
                    runOnUiThread(() ->
                            Toast.makeText(this,
                                    "Respuesta inválida del servidor al agregar al carrito.",
                                    Toast.LENGTH_SHORT).show()
                    );
                }

            } catch (Exception e) {
                Log.e(TAG, "Error al agregar al carrito", e);
                runOnUiThread(() ->
                        Toast.makeText(this,
                                "Error al agregar al carrito.",
                                Toast.LENGTH_SHORT).show()
                );
            } finally {
                // The connection is released whichever branch ran.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Consulta al backend el número real de items en el carrito del cliente.
     * Usa Constantes.URL_GET_CART_COUNT.
     *
     * Devuelve:
     *   >= 0 -> total de items
     *   -1   -> error / respuesta no esperada
     */
    private int obtenerCartCountServidor(int idCliente) {
        // Returns -1 without any request for a non-positive id or when offline. It blocks, so it
        // is only called from the worker thread.
        if (idCliente <= 0) return -1;
        if (!NetworkUtils.isOnline(this)) return -1;

        HttpURLConnection conn = null;
        try {
            // Esperamos JSON tipo: {"ok":true,"total_items":3}
            String urlStr = Constantes.URL_GET_CART_COUNT + "?id_cliente=" + idCliente;
            URL url = new URL(urlStr);

            conn = (HttpURLConnection) url.openConnection();
            // Shorter 10-second timeouts than the 15 seconds used for the main requests.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            int code = conn.getResponseCode();

            InputStream is;
            if (code >= 200 && code < 400) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }

            String respuesta = sb.toString();
            Log.d(TAG, "Resp cart_count: " + respuesta);

            JSONObject json = new JSONObject(respuesta);
            boolean ok = json.optBoolean("ok", false);
            // {"ok":true,"total_items":3} returns 3. "ok":false, or a missing total_items, returns
            // -1.
            if (!ok) return -1;

            return json.optInt("total_items", -1);

        } catch (Exception e) {
            // Any failure, including a non-JSON body, is reported as -1 and never thrown to the
            // caller.
            Log.e(TAG, "Error obteniendo cart_count", e);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}
