/*
 * Wires the employee bottom navigation bar inside an included layout of a host activity. It styles
 * each button by the signed-in user's permissions and highlights the button for the current
 * screen. After construction, init() finds the five buttons under the include, applies the styling
 * once, then sets the click listeners. Permissions are read from SessionManager on each check: a
 * table list with an optional "*" wildcard, plus add, edit and delete flags stored as the string
 * "1". Most buttons navigate through navegarSiCorresponde, which blocks reopening the current
 * screen; the add button instead opens the product screen with an extra.
 */
package com.prinolio.prinolio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class EmpBottomNavHelper {

    private final Activity activity;
    private final SessionManager sessionManager;

    /**
     * Id of the included nav layout in the host activity; buttons are looked up under it, not
     * across the whole activity.
     */
    private final int includeId;
    /**
     * Tag of the screen that owns this bar, compared against destination tags such as "inicio" or
     * "ventas". It must be non-null because marcarActivoYPermisos switches on it.
     */
    private final String currentScreen;

    private ImageButton btnEmpNavInicio, btnEmpNavProductos, btnEmpNavVentas, btnEmpNavPerfil, btnEmpNavAddProducto;

    public EmpBottomNavHelper(Activity activity, int includeId, SessionManager sessionManager, String currentScreen) {
        this.activity = activity;
        this.includeId = includeId;
        this.sessionManager = sessionManager;
        this.currentScreen = currentScreen;
    }

    /**
     * Must run after the host has set its content view. If the include is missing nothing is
     * bound, and each button is optional, so a layout that lacks one still works.
     */
    public void init() {
        View root = activity.findViewById(includeId);
        if (root == null) return;

        btnEmpNavInicio      = root.findViewById(R.id.btnEmpNavInicio);
        btnEmpNavProductos   = root.findViewById(R.id.btnEmpNavProductos);
        btnEmpNavVentas      = root.findViewById(R.id.btnEmpNavVentas);
        btnEmpNavPerfil      = root.findViewById(R.id.btnEmpNavPerfil);
        btnEmpNavAddProducto = root.findViewById(R.id.btnEmpNavAddProducto);

        // Styling runs before the listeners are set. Buttons styled as disabled still get
        // listeners, which answer a click with a toast instead of navigating.
        marcarActivoYPermisos();

        if (btnEmpNavInicio != null) {
            btnEmpNavInicio.setOnClickListener(v ->
                    navegarSiCorresponde("inicio", Emp_InicioActivity.class));
        }

        if (btnEmpNavProductos != null) {
            btnEmpNavProductos.setOnClickListener(v -> {
                // Valida permisos por Tabla
                if (!tienePermisosTabla("productos")) {
                    Toast.makeText(activity, "No tienes permisos para administrar productos.", Toast.LENGTH_SHORT).show();
                    return;
                }
                navegarSiCorresponde("productos", Emp_ProductosActivity.class);
            });
        }

        if (btnEmpNavVentas != null) {
            btnEmpNavVentas.setOnClickListener(v -> {
                if (!tienePermisosTabla("ventas")) {
                    Toast.makeText(activity, "No tienes permisos para ver ventas.", Toast.LENGTH_SHORT).show();
                    return;
                }
                navegarSiCorresponde("ventas", Emp_VentasActivity.class);
            });
        }

        if (btnEmpNavPerfil != null)
            btnEmpNavPerfil.setOnClickListener(v -> navegarSiCorresponde("perfil", Emp_PerfilActivity.class));

        // The add button skips navegarSiCorresponde, so it has no same-screen check and no
        // CLEAR_TOP flag. It also sets the modo_agregar extra to true on the product screen
        // intent.
        if (btnEmpNavAddProducto != null) {
            btnEmpNavAddProducto.setOnClickListener(v -> {
                // Para “Agregar” debes tener permiso de add en productos
                if (!puedeAgregarEnProductos()) {
                    Toast.makeText(activity, "No tienes permisos para agregar productos.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Abre pantalla de Productos en modo “agregar”
                Intent i = new Intent(activity, Emp_ProductosActivity.class);
                i.putExtra("modo_agregar", true);
                activity.startActivity(i);
            });
        }
    }

    /**
     * Gives every button a base style, grey where the permissions deny it, then overrides the
     * current screen's button with the active background and a black icon. The active style is
     * skipped when the permission is missing, so a denied screen never looks active. The
     * "estadisticas" tag highlights the profile button, and an unknown tag leaves only the base
     * styles.
     */
    private void marcarActivoYPermisos() {

        int colorBlanco    = ContextCompat.getColor(activity, R.color.white);
        int colorNegro     = ContextCompat.getColor(activity, R.color.black);
        int colorDisabled  = ContextCompat.getColor(activity, R.color.gray_disabled);

        ColorStateList tintBlanco  = ColorStateList.valueOf(colorBlanco);
        ColorStateList tintNegro   = ColorStateList.valueOf(colorNegro);
        ColorStateList tintDisabled= ColorStateList.valueOf(colorDisabled);

        // Permisos
        boolean canProd = tienePermisosTabla("productos");
        boolean canVen  = tienePermisosTabla("ventas");
        boolean canAdd  = puedeAgregarEnProductos();

        // Base
        if (btnEmpNavInicio != null) {
            btnEmpNavInicio.setBackgroundResource(R.drawable.bg_btn_nav);
            btnEmpNavInicio.setImageTintList(tintBlanco);
            // Alpha is set to 1 on every button; denial is shown by background and tint, not by
            // transparency.
            btnEmpNavInicio.setAlpha(1f);
        }

        if (btnEmpNavProductos != null) {
            if (canProd) {
                btnEmpNavProductos.setBackgroundResource(R.drawable.bg_btn_nav);
                btnEmpNavProductos.setImageTintList(tintBlanco);
            } else {
                btnEmpNavProductos.setBackgroundResource(R.drawable.bg_btn_nav_disabled);
                btnEmpNavProductos.setImageTintList(tintDisabled);
            }
            btnEmpNavProductos.setAlpha(1f);
        }

        if (btnEmpNavVentas != null) {
            if (canVen) {
                btnEmpNavVentas.setBackgroundResource(R.drawable.bg_btn_nav);
                btnEmpNavVentas.setImageTintList(tintBlanco);
            } else {
                btnEmpNavVentas.setBackgroundResource(R.drawable.bg_btn_nav_disabled);
                btnEmpNavVentas.setImageTintList(tintDisabled);
            }
            btnEmpNavVentas.setAlpha(1f);
        }

        if (btnEmpNavPerfil != null) {
            btnEmpNavPerfil.setBackgroundResource(R.drawable.bg_btn_nav);
            btnEmpNavPerfil.setImageTintList(tintBlanco);
            btnEmpNavPerfil.setAlpha(1f);
        }

        if (btnEmpNavAddProducto != null) {
            if (canAdd) {
                btnEmpNavAddProducto.setBackgroundResource(R.drawable.bg_btn_nav);
                btnEmpNavAddProducto.setImageTintList(tintBlanco);
            } else {
                btnEmpNavAddProducto.setBackgroundResource(R.drawable.bg_btn_nav_disabled);
                btnEmpNavAddProducto.setImageTintList(tintDisabled);
            }
            btnEmpNavAddProducto.setAlpha(1f);
        }

        // Activo
        switch (currentScreen) {
            case "inicio":
                if (btnEmpNavInicio != null) {
                    btnEmpNavInicio.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnEmpNavInicio.setImageTintList(tintNegro);
                }
                break;

            case "productos":
                if (btnEmpNavProductos != null && canProd) {
                    btnEmpNavProductos.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnEmpNavProductos.setImageTintList(tintNegro);
                }
                break;

            case "ventas":
                if (btnEmpNavVentas != null && canVen) {
                    btnEmpNavVentas.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnEmpNavVentas.setImageTintList(tintNegro);
                }
                break;

            case "perfil":
            case "estadisticas":
                if (btnEmpNavPerfil != null) {
                    btnEmpNavPerfil.setBackgroundResource(R.drawable.bg_btn_nav_activo);
                    btnEmpNavPerfil.setImageTintList(tintNegro);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Grants a table only when at least one of the add, edit or delete flags equals "1" and the
     * table list names the table or is "*". Null flags count as off, because "1".equals(null) is
     * false.
     */
    private boolean tienePermisosTabla(String tabla) {
        // Si no hay ningún permiso de acción, no ve nada
        boolean add = "1".equals(sessionManager.getPermAdd());
        boolean edit= "1".equals(sessionManager.getPermEdit());
        boolean del = "1".equals(sessionManager.getPermDelete());

        if (!add && !edit && !del) return false;

        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;
        if ("*".equals(tablas.trim())) return true;

        // soporta "productos,ventas"
        String[] partes = tablas.split(",");
        // Entries are trimmed and compared ignoring case, so "productos, Ventas" grants "ventas",
        // while "product" does not match "productos".
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase(tabla)) return true;
        }
        return false;
    }

    /**
     * Stricter than tienePermisosTabla: edit or delete alone grants the products screen but not
     * the add button.
     */
    private boolean puedeAgregarEnProductos() {
        // agregar requiere permiso add = 1 y que puedas ver productos
        if (!"1".equals(sessionManager.getPermAdd())) return false;
        return tienePermisosTabla("productos");
    }

    /**
     * Shows a toast instead of starting a second copy of the current screen. Otherwise CLEAR_TOP
     * finishes any activities above an existing instance of the destination in the task.
     */
    private void navegarSiCorresponde(String destinoTag, Class<?> destinoActivity) {
        if (destinoTag.equals(currentScreen)) {
            Toast.makeText(activity, "Ya estás en esta pantalla.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, destinoActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
