/*
 * Client home screen. It sets up the header and bottom nav, and each of five category cards opens
 * Cli_ProductosActivity with a category key under the "categoria" extra. On every resume the cart
 * badge is refreshed. For non-clients or non-positive ids, the stored count is reset to 0. When
 * offline, the cached count is shown. Otherwise a background thread fetches the count over
 * HttpURLConnection and writes it to SessionManager and the badge on the UI thread.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The activity keeps no list or network queue of its own; all of its state is the session, the two
 * helpers and the card views.
 */
public class Cli_InicioActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private CliHeaderHelper headerHelper;
    private CliBottomNavHelper bottomNavHelper;

    private View btnCategoriaMenuCompleto;
    private View btnCategoriaPizzas;
    private View btnCategoriaAlitas;
    private View btnCategoriaDedos;
    private View btnCategoriaBebidas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_inicio);

        // Pads the root by the system bar insets so edge-to-edge content stays clear of the bars,
        // and returns the insets unconsumed for the children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // Header
        headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();

        // Búsqueda del header (sin lógica especial)
        headerHelper.setupSearch(new CliHeaderHelper.SearchListener() {
            @Override
            public void onSearch(String query) {
            }

            @Override
            public void onSearchCleared() {
            }
        });

        // Navegación inferior del cliente
        bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "inicio");
        bottomNavHelper.init();

        // Contador inicial (desde SessionManager)
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        // ---- Referencias a las tarjetas de categorías ----
        btnCategoriaMenuCompleto = findViewById(R.id.btnCategoriaMenuCompleto);
        btnCategoriaPizzas       = findViewById(R.id.btnCategoriaPizzas);
        btnCategoriaAlitas       = findViewById(R.id.btnCategoriaAlitas);
        btnCategoriaDedos        = findViewById(R.id.btnCategoriaDedos);
        btnCategoriaBebidas      = findViewById(R.id.btnCategoriaBebidas);

        // The string key is the only thing that differs between the cards; every card opens the
        // same product screen.
        btnCategoriaMenuCompleto.setOnClickListener(v -> abrirCategoria("menu_completo"));
        btnCategoriaPizzas.setOnClickListener(v -> abrirCategoria("pizzas"));
        btnCategoriaAlitas.setOnClickListener(v -> abrirCategoria("alitas"));
        btnCategoriaDedos.setOnClickListener(v -> abrirCategoria("dedos"));
        btnCategoriaBebidas.setOnClickListener(v -> abrirCategoria("bebidas"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the badge reflects changes made to the cart on
        // other screens.
        cargarBadgeCarrito();
    }

    /**
     * Each tap starts a new product screen on top of this one; this activity stays on the back
     * stack.
     */
    private void abrirCategoria(String categoria) {
        Intent intent = new Intent(this, Cli_ProductosActivity.class);
        intent.putExtra("categoria", categoria);
        startActivity(intent);
    }

    // ========= Badge del carrito =========

    private void cargarBadgeCarrito() {
        // Resetting the stored count as well means that screens which start from getCarritoCount,
        // such as the history screen, also show 0 afterwards.
        if (!sessionManager.isCliente()) {
            sessionManager.setCarritoCount(0);
            if (bottomNavHelper != null) bottomNavHelper.setCartCount(0);
            return;
        }

        int idCliente = sessionManager.getIdCliente();
        if (idCliente <= 0) {
            sessionManager.setCarritoCount(0);
            if (bottomNavHelper != null) bottomNavHelper.setCartCount(0);
            return;
        }

        if (!NetworkUtils.isOnline(this)) {
            // Sin internet, usamos lo último guardado
            int cached = sessionManager.getCarritoCount();
            if (bottomNavHelper != null) bottomNavHelper.setCartCount(cached);
            return;
        }

        new Thread(() -> {
            // Stays -1 on any failure, which keeps the stored count and the badge as they are.
            int totalItems = -1;
            HttpURLConnection conn = null;

            try {
                // Construimos: URL_GET_CART_COUNT?id_cliente=123
                String urlStr = Constantes.URL_GET_CART_COUNT
                        + "?id_cliente=" + idCliente;

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 10 s, so a stalled server delays the badge
                // update by about 20 s at most.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                int code = conn.getResponseCode();

                // Statuses 200–399 are read from the input stream and all others from the error
                // stream, so a JSON error body can still be parsed.
                InputStream is = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String respuesta = sb.toString();

                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean ok = json.optBoolean("ok", false);
                    if (ok) {
                        // "ok" true without "total_items" gives 0, which empties the badge.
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
            // The badge and SessionManager are updated only on the main thread; the worker thread
            // only produces the number.
            runOnUiThread(() -> {
                if (finalTotal < 0) return;
                // Guardamos último valor conocido
                sessionManager.setCarritoCount(finalTotal);

                // Actualizamos el badge en el bottom nav
                if (bottomNavHelper != null) {
                    bottomNavHelper.setCartCount(finalTotal);
                }
            });
        }).start();
    }
}
