/*
 * Lists the shop's products in a two-column grid and fetches them from a server over HTTP whenever
 * the category tab, the header search or the filter dialog changes. onCreate reads the starting
 * category and search text from the launching intent, wires the listeners and makes the first
 * load. Each listener only updates the shared fields currentCat, searchQuery, currentSort,
 * priceMin and priceMax and then calls cargarProductos. That method builds the query string from
 * those fields on a background thread, and parseProductosJson turns the JSON reply into Producto
 * objects that are then shown on the UI thread. A counter tags each load so that only the newest
 * reply changes the screen.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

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

public class Cli_ProductosActivity extends AppCompatActivity {

    private RecyclerView rvProductos;
    private View layoutEmptyState;

    /**
     * These five buttons act as tabs, and marcarCategoriaActiva leaves exactly one of them
     * checked, the one that matches currentCat.
     */
    private MaterialButton btnCatAll, btnCatPizzas, btnCatAlitas, btnCatDedos, btnCatBebidas;

    private ImageButton btnFiltro, btnLimpiar;

    private CliProductosAdapter adapter;
    private SessionManager sessionManager;

    private CliHeaderHelper headerHelper;
    private CliBottomNavHelper bottomNavHelper;

    // categoría UI ("all","pizzas","alitas","dedos","bebidas") — viene del Home
    private String currentCat = "all";

    // búsqueda manual (Header con lupa)
    private String searchQuery = null;

    // filtros avanzados (diálogo)
    private String currentSort = null;   // "relevancia" | "precio_asc" | "precio_desc" | "nuevos"
    /**
     * Price bounds are kept as the trimmed text typed in the dialog, or null when left blank, and
     * are sent to the server as the min and max parameters without being parsed here.
     */
    private String priceMin = null;
    private String priceMax = null;

    // Number of the last load asked for; an older answer that arrives after it is dropped.
    private int cargaActual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_productos);

        // Because EdgeToEdge draws behind the status and navigation bars, the root is padded by
        // their insets so that the header and the bottom menu stay visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // Header (incluye búsqueda)
        headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        // init has to run before getInputBuscarHeader and setupSearch below, which work on the
        // header views it prepares.
        headerHelper.init();

        // Si el Home mandó un query, lo dejamos aplicado y mostrado en el input
        String q0 = getIntent().getStringExtra("search_query");
        // A blank extra leaves searchQuery null, while the box shows the raw text. For example, "
        // pizza " is searched as "pizza", and the box shows "  pizza " with the cursor placed
        // after its last character.
        if (q0 != null) {
            String qTrim = q0.trim();
            searchQuery = qTrim.isEmpty() ? null : qTrim;
            EditText inputBuscar = headerHelper.getInputBuscarHeader();
            if (inputBuscar != null) {
                inputBuscar.setText(q0);
                inputBuscar.setSelection(q0.length());
            }
        }

        // Búsqueda manual
        headerHelper.setupSearch(new CliHeaderHelper.SearchListener() {
            @Override
            public void onSearch(String query) {
                // A null query and a whitespace-only query both end as null, so the request
                // carries no q parameter. Every submit reloads, even when the text has not
                // changed.
                searchQuery = (query == null) ? "" : query.trim();
                if (searchQuery.isEmpty()) searchQuery = null;
                cargarProductos();
            }

            @Override
            public void onSearchCleared() {
                // A reload happens only if a search was in effect, so clearing a box that was
                // already empty sends no request.
                if (searchQuery != null) {
                    searchQuery = null;
                    cargarProductos();
                }
            }
        });

        // Bottom Nav (activo: productos)
        bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "productos");
        bottomNavHelper.init();

        // Badge carrito
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        // categoría desde intent (mapeo desde "menu_completo/pizzas/..." a tabs)
        String catFromIntent = getIntent().getStringExtra("categoria");
        // The intent's category uses the app's names, such as "menu_completo", and is turned into
        // one of the tab keys before the first load.
        currentCat = mapCategoriaAppToUi(catFromIntent);

        // views
        rvProductos = findViewById(R.id.rvProductos);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);

        btnCatAll = findViewById(R.id.btnCatAll);
        btnCatPizzas = findViewById(R.id.btnCatPizzas);
        btnCatAlitas = findViewById(R.id.btnCatAlitas);
        btnCatDedos = findViewById(R.id.btnCatDedos);
        btnCatBebidas = findViewById(R.id.btnCatBebidas);

        btnFiltro = findViewById(R.id.btnFiltro);
        btnLimpiar = findViewById(R.id.btnLimpiarFiltros);

        // grid 2 columnas
        rvProductos.setLayoutManager(new GridLayoutManager(this, 2));

        // Tapping a product opens the detail screen, which receives only the product's id.
        adapter = new CliProductosAdapter(p -> {
            Intent i = new Intent(Cli_ProductosActivity.this, Cli_DetallesProdActivity.class);
            i.putExtra("id_producto", p.idProducto);
            startActivity(i);
        });
        rvProductos.setAdapter(adapter);

        // listeners categorías (tabs) -> SOLO cambia currentCat y recarga
        View.OnClickListener catListener = v -> {
            // Tapping the tab that is already active still reloads the list.
            if (v == btnCatAll) currentCat = "all";
            else if (v == btnCatPizzas) currentCat = "pizzas";
            else if (v == btnCatAlitas) currentCat = "alitas";
            else if (v == btnCatDedos) currentCat = "dedos";
            else if (v == btnCatBebidas) currentCat = "bebidas";

            marcarCategoriaActiva();
            cargarProductos();
        };

        btnCatAll.setOnClickListener(catListener);
        btnCatPizzas.setOnClickListener(catListener);
        btnCatAlitas.setOnClickListener(catListener);
        btnCatDedos.setOnClickListener(catListener);
        btnCatBebidas.setOnClickListener(catListener);

        // filtro -> diálogo
        btnFiltro.setOnClickListener(v -> mostrarDialogoFiltros());

        // limpiar
        btnLimpiar.setOnClickListener(v -> {
            // This button resets the category to "all" and also clears the search. The dialog's
            // own Limpiar button leaves both of these as they are.
            currentCat = "all";

            currentSort = null;
            priceMin = null;
            priceMax = null;

            marcarCategoriaActiva();
            actualizarEstadoBtnFiltro();

            // The search is dropped before the box is emptied, so its cleared callback sends
            // nothing and the reload below is the only request.
            searchQuery = null;
            headerHelper.clearSearch();
            cargarProductos();
        });

        // estado inicial
        marcarCategoriaActiva();
        actualizarEstadoBtnFiltro();
        // The tab and filter-button styles are set before the first request, so they match the
        // state the request is built from.
        cargarProductos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is read again each time the screen returns to the foreground, because the cart
        // count kept by SessionManager may have changed on other screens.
        if (bottomNavHelper != null && sessionManager != null) {
            int count = sessionManager.getCarritoCount();
            bottomNavHelper.setCartCount(count);
        }
    }
    // ============================================================
    // helpers UI
    // ============================================================

    private String mapCategoriaAppToUi(String catApp) {
        // Null, "menu_completo" and any other unknown value all map to "all".
        if (catApp == null) return "all";
        switch (catApp) {
            case "pizzas":  return "pizzas";
            case "alitas":  return "alitas";
            case "dedos":   return "dedos";
            case "bebidas": return "bebidas";
            case "menu_completo":
            default:        return "all";
        }
    }

    /**
     * Every tab is first reset to the inactive style and then only the active one is styled, so a
     * change never leaves two tabs highlighted. A currentCat value that is not listed falls back
     * to the "all" tab.
     */
    private void marcarCategoriaActiva() {
        MaterialButton[] all = new MaterialButton[]{
                btnCatAll, btnCatPizzas, btnCatAlitas, btnCatDedos, btnCatBebidas
        };

        for (MaterialButton b : all) {
            b.setChecked(false);
            b.setBackgroundResource(R.drawable.st_btn_chip_inactivo);
        }

        MaterialButton activo = switch (currentCat) {
            case "pizzas"  -> btnCatPizzas;
            case "alitas"  -> btnCatAlitas;
            case "dedos"   -> btnCatDedos;
            case "bebidas" -> btnCatBebidas;
            default        -> btnCatAll;
        };

        activo.setChecked(true);
        activo.setBackgroundResource(R.drawable.st_btn_chip_activo);
    }

    /**
     * Empty strings count as unset here, which is the same test cargarProductos uses to decide
     * whether to add each parameter.
     */
    private boolean tieneFiltrosAvanzados() {
        boolean hasSort = (currentSort != null && !currentSort.isEmpty());
        boolean hasMin = (priceMin != null && !priceMin.isEmpty());
        boolean hasMax = (priceMax != null && !priceMax.isEmpty());
        return hasSort || hasMin || hasMax;
    }

    private void actualizarEstadoBtnFiltro() {
        boolean activo = tieneFiltrosAvanzados();
        if (activo) {
            btnFiltro.setBackgroundResource(R.drawable.bg_btn_nav_activo);
        } else {
            btnFiltro.setBackgroundResource(R.drawable.bg_btn_nav);
        }
        // The icon tint is white in both states, so only the background shows whether advanced
        // filters are in effect.
        btnFiltro.setImageTintList(ContextCompat.getColorStateList(this, R.color.white));
    }

    // ============================================================
    // diálogo filtros
    // ============================================================

    private void mostrarDialogoFiltros() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Cli_ProductosActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_cli_filtros, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        RadioGroup rgOrden = view.findViewById(R.id.rgOrden);
        RadioButton rbRelevancia = view.findViewById(R.id.rbRelevancia);
        RadioButton rbPrecioAsc = view.findViewById(R.id.rbPrecioAsc);
        RadioButton rbPrecioDesc = view.findViewById(R.id.rbPrecioDesc);
        RadioButton rbNuevos = view.findViewById(R.id.rbNuevos);

        EditText inputMin = view.findViewById(R.id.inputPrecioMin);
        EditText inputMax = view.findViewById(R.id.inputPrecioMax);

        MaterialButton btnDlgLimpiar = view.findViewById(R.id.btnDlgLimpiar);
        MaterialButton btnDlgAplicar = view.findViewById(R.id.btnDlgAplicar);

        // Cargar valores actuales
        if (currentSort != null) {
            // A sort value that is not among the four cases leaves no radio button checked.
            switch (currentSort) {
                case "relevancia": rbRelevancia.setChecked(true); break;
                case "precio_asc": rbPrecioAsc.setChecked(true); break;
                case "precio_desc": rbPrecioDesc.setChecked(true); break;
                case "nuevos": rbNuevos.setChecked(true); break;
            }
        }
        if (priceMin != null) inputMin.setText(priceMin);
        if (priceMax != null) inputMax.setText(priceMax);

        // Limpiar in the dialog applies at once: it clears the three filters, reloads and closes,
        // without needing Aplicar.
        btnDlgLimpiar.setOnClickListener(v -> {
            rgOrden.clearCheck();
            inputMin.setText("");
            inputMax.setText("");

            currentSort = null;
            priceMin = null;
            priceMax = null;

            actualizarEstadoBtnFiltro();
            cargarProductos();
            dialog.dismiss();
        });

        btnDlgAplicar.setOnClickListener(v -> {
            String sort = null;
            int checkedId = rgOrden.getCheckedRadioButtonId();

            // When no option is checked, getCheckedRadioButtonId returns -1, sort stays null and
            // no sort parameter is sent.
            if (checkedId == R.id.rbRelevancia) sort = "relevancia";
            else if (checkedId == R.id.rbPrecioAsc) sort = "precio_asc";
            else if (checkedId == R.id.rbPrecioDesc) sort = "precio_desc";
            else if (checkedId == R.id.rbNuevos) sort = "nuevos";

            String minStr = inputMin.getText().toString().trim();
            String maxStr = inputMax.getText().toString().trim();

            currentSort = sort;
            // Blank price fields become null, so they are left out of the request instead of being
            // sent as empty values.
            priceMin = minStr.isEmpty() ? null : minStr;
            priceMax = maxStr.isEmpty() ? null : maxStr;

            actualizarEstadoBtnFiltro();
            cargarProductos();
            dialog.dismiss();
        });

        dialog.show();
    }

    // ============================================================
    // HTTP GET + fetch productos
    // ============================================================

    private void cargarProductos() {
        // When offline, the method returns before cargaActual is incremented, so the grid keeps
        // the previous results and any load still pending stays the current one.
        if (!NetworkUtils.isOnline(Cli_ProductosActivity.this)) {
            Toast.makeText(Cli_ProductosActivity.this, "Sin conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The counter is incremented on the UI thread, and the thread keeps its own copy. A reply
        // is applied only if no newer load has started since this one.
        final int carga = ++cargaActual;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The fields are read when the thread builds the URL. For example, category
                // pizzas, search "queso extra", sort precio_asc and min 50 give
                // ?cat=pizzas&q=queso+extra&sort=precio_asc&min=50.
                StringBuilder urlSb = new StringBuilder(Constantes.URL_LISTAR_PRODUCTOS);

                // categoría
                urlSb.append("?cat=").append(currentCat);

                // búsqueda
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    try {
                        // URLEncoder turns spaces into + and escapes reserved characters. If
                        // encoding throws, the raw text is appended instead.
                        urlSb.append("&q=").append(URLEncoder.encode(searchQuery, "UTF-8"));
                    } catch (Exception e) {
                        urlSb.append("&q=").append(searchQuery);
                    }
                }

                // orden y precios
                if (currentSort != null && !currentSort.isEmpty()) {
                    urlSb.append("&sort=").append(currentSort);
                }
                if (priceMin != null && !priceMin.isEmpty()) {
                    urlSb.append("&min=").append(priceMin);
                }
                if (priceMax != null && !priceMax.isEmpty()) {
                    urlSb.append("&max=").append(priceMax);
                }

                URL url = new URL(urlSb.toString());
                conn = (HttpURLConnection) url.openConnection();
                // A connection or read that takes longer than 15 seconds throws, and the catch
                // block below handles it.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                int code = conn.getResponseCode();
                // Replies with a code from 200 to 399 are read from the normal stream and all
                // others from the error stream, so the server's JSON error message can still be
                // parsed and shown.
                InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                // Lines are joined with no separator, which does not change how the JSON is
                // parsed.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String linea;
                    while ((linea = br.readLine()) != null) sb.append(linea);
                }

                String respuesta = sb.toString();

                // Parsing stays on the background thread. A null result means parseProductosJson
                // has already posted its own error toast.
                List<Producto> lista = parseProductosJson(code, respuesta);

                runOnUiThread(() -> {
                    // A reply from an older request is dropped, so a slow answer cannot overwrite
                    // newer results.
                    if (carga != cargaActual) return;
                    if (lista == null) return; // ya se mostró toast

                    // An empty list hides the grid and shows the empty-state layout. The adapter
                    // still gets an empty list so that old items do not remain.
                    if (lista.isEmpty()) {
                        adapter.setProductos(new ArrayList<>());
                        rvProductos.setVisibility(View.GONE);
                        layoutEmptyState.setVisibility(View.VISIBLE);
                    } else {
                        adapter.setProductos(lista);
                        rvProductos.setVisibility(View.VISIBLE);
                        layoutEmptyState.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Network, read and URL errors show a toast and the empty state, but only if this
                // load is still the newest one.
                runOnUiThread(() -> {
                    if (carga != cargaActual) return;
                    Toast.makeText(Cli_ProductosActivity.this, "Error al cargar productos.", Toast.LENGTH_SHORT).show();
                    rvProductos.setVisibility(View.GONE);
                    layoutEmptyState.setVisibility(View.VISIBLE);
                });
            } finally {
                // disconnect runs on success and on failure, so the connection is released either
                // way.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // espera un JSON {ok, productos[]}
    private List<Producto> parseProductosJson(int httpCode, String respuesta) {
        try {
            // A body that is not a JSON object, such as an HTML error page, throws here and ends
            // in the catch below.
            JSONObject json = new JSONObject(respuesta);
            boolean ok = json.optBoolean("ok", false);

            // A list is accepted only when ok is true and the code is exactly 200. For example, a
            // 200 reply with ok false shows the server's "mensaje", or the default text if that
            // field is missing, and returns null.
            if (!ok || httpCode != HttpURLConnection.HTTP_OK) {
                String msg = json.optString("mensaje", "Error al cargar productos.");
                runOnUiThread(() -> Toast.makeText(Cli_ProductosActivity.this, msg, Toast.LENGTH_SHORT).show());
                return null;
            }

            JSONArray arr = json.optJSONArray("productos");
            List<Producto> lista = new ArrayList<>();
            // A reply with no "productos" array counts as an empty result, which leads to the
            // empty state rather than an error.
            if (arr == null) return lista;

            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws if an element is not an object, and that fails the whole
                // list rather than skipping the element.
                JSONObject o = arr.getJSONObject(i);

                Producto p = new Producto();
                // Missing numeric fields become 0, and missing text fields become empty strings.
                p.idProducto = o.optInt("id_producto");
                p.nombre = o.optString("nombre");
                p.categoria = o.optString("categoria");
                p.tipo = o.optString("tipo");
                p.ingredientes = o.optString("ingredientes");

                p.unidad = o.optString("unidad");
                p.cantidadUnidad = o.optInt("cantidad_unidad");

                p.precio = o.optDouble("precio", 0.0);
                // destacado is true only for the value 1. Any other value, or a missing field,
                // gives false.
                p.destacado = (o.optInt("destacado", 0) == 1);

                p.imgPrincipal = o.optString("img_principal", "");

                lista.add(p);
            }
            return lista;

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(Cli_ProductosActivity.this, "Error al procesar productos.", Toast.LENGTH_SHORT).show());
            return null;
        }
    }
}
