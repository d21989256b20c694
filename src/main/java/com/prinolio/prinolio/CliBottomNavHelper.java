package com.prinolio.prinolio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Wires the shared bottom bar. View ids do not match destinations: the id of each button says
 * nothing about the screen it opens.
 */
public class CliBottomNavHelper {

    private final Activity activity;
    private final int includeId;               // id del include del bottom bar
    private final String currentScreen;        // identificador lógico de la pantalla actual

    // Botones del bottom bar
    private ImageButton btnNavInicio;
    private ImageButton btnNavProductos;
    private ImageButton btnNavCarrito;
    private ImageButton btnNavHistorial;
    private ImageButton btnNavMenuCentral;
    private TextView txtBadgeCarrito;

    // Estado local del badge (0 = no mostrar)
    private int cartCount = 0;

    /**
     * @param activity      Activity actual (por ejemplo, Cli_InicioActivity)
     * @param includeId     id del include en el layout
     * @param currentScreen identificador de la pantalla actual:
     *                      "inicio", "productos", "menu", "carrito",
     *                      "historial", "conocenos", "ubicacion", ""
     */
    public CliBottomNavHelper(Activity activity, int includeId, String currentScreen) {
        this.activity = activity;
        this.includeId = includeId;
        this.currentScreen = currentScreen;
    }

    /**
     * Debe llamarse una vez en onCreate() de la Activity,
     * después de setContentView(...) y haber incluido el layout del bottom bar.
     */
    public void init() {
        // If the include is missing, every field stays null and later calls, setCartCount
        // included, silently do nothing.
        View root = activity.findViewById(includeId);
        if (root == null) {
            // Si no existe el include, simplemente no hacemos nada.
            return;
        }

        btnNavInicio      = root.findViewById(R.id.btnNavInicio);
        btnNavProductos   = root.findViewById(R.id.btnNavProductos);
        btnNavCarrito     = root.findViewById(R.id.btnNavCarrito);     // -> HISTORIAL
        btnNavHistorial   = root.findViewById(R.id.btnNavHistorial);   // -> MENÚ USUARIO
        btnNavMenuCentral = root.findViewById(R.id.btnNavMenuCentral); // BOTÓN CENTRAL -> CARRITO
        txtBadgeCarrito   = root.findViewById(R.id.txtBadgeCarrito);

        // Marcar botón activo según la pantalla
        marcarActivo();

        // Aplicar estilo del badge (normal, o invertido en carrito)
        applyBadgeStyle();

        if (btnNavInicio != null) {
            btnNavInicio.setOnClickListener(v ->
                    navegarSiCorresponde("inicio", Cli_InicioActivity.class)
            );
        }

        if (btnNavProductos != null) {
            btnNavProductos.setOnClickListener(v ->
                    navegarSiCorresponde("productos", Cli_ProductosActivity.class)
            );
        }

        if (btnNavMenuCentral != null) {
            btnNavMenuCentral.setOnClickListener(v ->
                    navegarSiCorresponde("carrito", Cli_CarritoActivity.class)
            );
        }

        if (btnNavCarrito != null) {
            btnNavCarrito.setOnClickListener(v ->
                    navegarSiCorresponde("historial", Cli_HistorialActivity.class)
            );
        }

        if (btnNavHistorial != null) {
            btnNavHistorial.setOnClickListener(v ->
                    navegarSiCorresponde("menu", Cli_PerfilActivity.class)
            );
        }
    }

    /**
     * Activo: fondo bg_btn_nav_activo, ícono NEGRO.
     * Inactivo: fondo bg_btn_nav, ícono BLANCO.
     */
    private void marcarActivo() {

        int colorBlanco = ContextCompat.getColor(activity, R.color.white);
        int colorNegro  = ContextCompat.getColor(activity, R.color.black);
        ColorStateList tintInactivo = ColorStateList.valueOf(colorBlanco);
        ColorStateList tintActivo   = ColorStateList.valueOf(colorNegro);

        // Reset a estado inactivo base
        if (btnNavInicio != null) {
            btnNavInicio.setBackgroundResource(R.drawable.bg_btn_nav);
            btnNavInicio.setImageTintList(tintInactivo);
        }
        if (btnNavProductos != null) {
            btnNavProductos.setBackgroundResource(R.drawable.bg_btn_nav);
            btnNavProductos.setImageTintList(tintInactivo);
        }
        if (btnNavCarrito != null) {
            btnNavCarrito.setBackgroundResource(R.drawable.bg_btn_nav);
            btnNavCarrito.setImageTintList(tintInactivo);
        }
        if (btnNavHistorial != null) {
            btnNavHistorial.setBackgroundResource(R.drawable.bg_btn_nav);
            btnNavHistorial.setImageTintList(tintInactivo);
        }
        if (btnNavMenuCentral != null) {
            btnNavMenuCentral.setBackgroundResource(R.drawable.bg_btn_nav);
            btnNavMenuCentral.setImageTintList(tintInactivo);
        }

        // Botón activo -> fondo activo con ícono negro
        switch (currentScreen) {
            case "inicio":
                if (btnNavInicio != null) {
                    btnNavInicio.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnNavInicio.setImageTintList(tintActivo);
                }
                break;

            case "productos":
                if (btnNavProductos != null) {
                    btnNavProductos.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnNavProductos.setImageTintList(tintActivo);
                }
                break;

            case "carrito":
                // Botón central -> Carrito
                if (btnNavMenuCentral != null) {
                    btnNavMenuCentral.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnNavMenuCentral.setImageTintList(tintActivo);
                }
                break;

            case "historial":
                // btnNavCarrito -> Historial
                if (btnNavCarrito != null) {
                    btnNavCarrito.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnNavCarrito.setImageTintList(tintActivo);
                }
                break;

            // The profile button is also highlighted on "conocenos", "ubicacion" and "". Tapping
            // it there still navigates, because navegarSiCorresponde compares against "menu" only.
            case "menu":
            case "conocenos":
            case "ubicacion":
            case "":
                // btnNavHistorial -> Menú del usuario (perfil)
                if (btnNavHistorial != null) {
                    btnNavHistorial.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnNavHistorial.setImageTintList(tintActivo);
                }
                break;
        }
    }

    /**
     * Actualiza el badge del carrito (0 o negativo = ocultar)
     */
    public void setCartCount(int count) {
        // Negative counts are clamped, so -3 hides the badge just like 0.
        cartCount = (count < 0) ? 0 : count;
        applyBadgeStyle();
    }

    private void applyBadgeStyle() {
        if (txtBadgeCarrito == null) return;

        if (cartCount <= 0) {
            txtBadgeCarrito.setVisibility(View.GONE);
            return;
        }

        txtBadgeCarrito.setVisibility(View.VISIBLE);
        txtBadgeCarrito.setText(String.valueOf(cartCount));

        // ✅ solo en Carrito: invertir colores (texto dorado)
        if ("carrito".equals(currentScreen)) {
            txtBadgeCarrito.setBackgroundResource(R.drawable.bg_badge_cart_invert);
            txtBadgeCarrito.setTextColor(ContextCompat.getColor(activity, R.color.gold_primary));
        } else {
            // normal: texto negro
            txtBadgeCarrito.setBackgroundResource(R.drawable.bg_badge_cart);
            txtBadgeCarrito.setTextColor(ContextCompat.getColor(activity, R.color.black));
        }
    }

    /**
     * Decide si navegar o mostrar "ya estás en esta pantalla".
     *
     * @param targetScreen identificador de la pantalla destino (igual a currentScreen)
     * @param targetClass  clase de la Activity destino
     */
    private void navegarSiCorresponde(String targetScreen, Class<?> targetClass) {
        // The comparison uses the logical id, not the Activity class. targetScreen is always a
        // non-null literal, so this equals call cannot throw.
        if (targetScreen.equals(currentScreen)) {
            Toast.makeText(activity, "Ya estás en esta pantalla.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(activity, targetClass);
        // With CLEAR_TOP alone, if the target is already in the task, the screens above it are
        // closed. A standard-launch target is then recreated rather than reused.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Evita apilar pantallas repetidas
        activity.startActivity(i);
    }
}
