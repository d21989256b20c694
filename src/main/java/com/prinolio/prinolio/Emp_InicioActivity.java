/*
 * Builds the employee home screen. It checks the stored session and sends the user to the login
 * screen when no employee is logged in. Otherwise it fills a profile header, a 12-cell permission
 * table and two quick-access cards from values held by SessionManager. Permissions combine three
 * global flags (add, edit, delete, each granted only by the exact string "1") with a table list
 * that is either a lone "*" or comma-separated names. Click handlers re-read the session when
 * tapped, and logging out clears the session and restarts the task at the login screen.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

public class Emp_InicioActivity extends AppCompatActivity {

    /**
     * Single source for login state, profile data and permission strings; it is created in
     * onCreate before any other member reads it.
     */
    private SessionManager sessionManager;

    // Header empleado
    private ImageView imgAvatarEmp;
    private TextView txtNombreEmp, txtCargoEmp, txtIdEmp;

    // Accesos rápidos
    private LinearLayout btnAccesoProductosEmp, btnAccesoVentasEmp;
    private MaterialButton btnCerrarSesionEmp;

    // Tabla de permisos — 12 TextView (Sí/No)
    private TextView txtPermUsuariosAdd, txtPermUsuariosEdit, txtPermUsuariosDelete;
    private TextView txtPermProductosAdd, txtPermProductosEdit, txtPermProductosDelete;
    private TextView txtPermVentasAdd, txtPermVentasEdit, txtPermVentasDelete;
    private TextView txtPermPromosAdd, txtPermPromosEdit, txtPermPromosDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_inicio);

        // Pads the root view by the system-bar insets, because edge-to-edge drawing otherwise lets
        // content run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // The early return keeps the rest of onCreate from binding views or reading profile data
        // for a non-employee session, and the helper also finishes this activity.
        if (!sessionManager.isLoggedIn() || !sessionManager.isEmpleado()) {
            irALoginLimpiandoStack();
            return;
        }

        EmpHeaderHelper empHeaderHelper = new EmpHeaderHelper(this, sessionManager, R.id.headerEmpleado, "inicio");
        empHeaderHelper.init();
        empHeaderHelper.setupSearch(null);

        // Bottom nav
        EmpBottomNavHelper bottomNavHelper = new EmpBottomNavHelper(this, R.id.menuInferiorEmpleado, sessionManager, "inicio");
        bottomNavHelper.init();

        // =========================
        // 1) Enlazar vistas — perfil
        // =========================
        imgAvatarEmp  = findViewById(R.id.imgAvatarEmp);
        txtNombreEmp  = findViewById(R.id.txtNombreEmp);
        txtCargoEmp   = findViewById(R.id.txtCargoEmp);
        txtIdEmp      = findViewById(R.id.txtIdEmp);

        // =========================
        // 2) Enlazar — accesos rapidos
        // =========================
        btnAccesoProductosEmp = findViewById(R.id.btnAccesoProductosEmp);
        btnAccesoVentasEmp    = findViewById(R.id.btnAccesoVentasEmp);
        btnCerrarSesionEmp    = findViewById(R.id.btnCerrarSesionEmp);

        // =========================
        // 3) Enlazar — 12 TextView de permisos
        //    Cada TextView recibe chip activo+Sí o chip inactivo+No
        // =========================
        txtPermUsuariosAdd     = findViewById(R.id.txtPermUsuariosAdd);
        txtPermUsuariosEdit    = findViewById(R.id.txtPermUsuariosEdit);
        txtPermUsuariosDelete  = findViewById(R.id.txtPermUsuariosDelete);

        txtPermProductosAdd    = findViewById(R.id.txtPermProductosAdd);
        txtPermProductosEdit   = findViewById(R.id.txtPermProductosEdit);
        txtPermProductosDelete = findViewById(R.id.txtPermProductosDelete);

        txtPermVentasAdd       = findViewById(R.id.txtPermVentasAdd);
        txtPermVentasEdit      = findViewById(R.id.txtPermVentasEdit);
        txtPermVentasDelete    = findViewById(R.id.txtPermVentasDelete);

        txtPermPromosAdd       = findViewById(R.id.txtPermPromosAdd);
        txtPermPromosEdit      = findViewById(R.id.txtPermPromosEdit);
        txtPermPromosDelete    = findViewById(R.id.txtPermPromosDelete);

        // Cargar datos en pantalla
        String nombre   = sessionManager.getUsuario();
        String cargo    = sessionManager.getCargo();
        int    idEmp    = sessionManager.getIdEmpleado();
        String fotoUrl  = sessionManager.getImagen();

        // A null or empty name or job title falls back to "Empleado". The id is shown as-is with a
        // leading "#", so an id of 7 reads "#7".
        txtNombreEmp.setText(nombre != null && !nombre.isEmpty() ? nombre : "Empleado");
        txtCargoEmp.setText(cargo   != null && !cargo.isEmpty()  ? cargo  : "Empleado");
        txtIdEmp.setText("#" + idEmp);

        // A URL made only of whitespace counts as missing and gets the default person icon instead
        // of a load attempt.
        if (fotoUrl != null && !fotoUrl.trim().isEmpty()) {
            ImageLoader.cargarImagen(this, fotoUrl, imgAvatarEmp);
        } else {
            imgAvatarEmp.setImageResource(R.drawable.ic_person);
        }

        configurarPermisosUI();

        // The enabled look is computed once here, but each click listener checks permissions
        // again, so a dimmed card still reacts to taps by showing a toast instead of opening its
        // screen.
        boolean puedeProductos = tienePermisosParaTabla("productos");
        boolean puedeVentas    = tienePermisosParaTabla("ventas");

        aplicarEstiloAccesoRapido(btnAccesoProductosEmp, puedeProductos);
        aplicarEstiloAccesoRapido(btnAccesoVentasEmp,    puedeVentas);

        btnAccesoProductosEmp.setOnClickListener(v -> {
            if (tienePermisosParaTabla("productos")) {
                startActivity(new Intent(this, Emp_ProductosActivity.class));
            } else {
                Toast.makeText(this, "No tienes permisos para administrar productos.", Toast.LENGTH_SHORT).show();
            }
        });

        btnAccesoVentasEmp.setOnClickListener(v -> {
            if (tienePermisosParaTabla("ventas")) {
                startActivity(new Intent(this, Emp_VentasActivity.class));
            } else {
                Toast.makeText(this, "No tienes permisos para ver el control de ventas.", Toast.LENGTH_SHORT).show();
            }
        });

        btnCerrarSesionEmp.setOnClickListener(v -> {
            // The session is cleared before navigating, so the login screen opens with no stored
            // employee data.
            sessionManager.logout();
            irALoginLimpiandoStack();
        });
    }

    // =====================================================================
    // PERMISOS
    // Pone los 12 TextView en Sí/No según los permisos de la sesión.
    // Cada celda muestra chip activo+"Sí" o chip inactivo+"No" con su color.
    // =====================================================================
    private void configurarPermisosUI() {

        // The global flags apply to every table row. Only the exact string "1" grants, so null,
        // "0" or "true" all read as denied.
        boolean puedeAgregarGlobal  = "1".equals(sessionManager.getPermAdd());
        boolean puedeEditarGlobal   = "1".equals(sessionManager.getPermEdit());
        boolean puedeEliminarGlobal = "1".equals(sessionManager.getPermDelete());

        // Without table membership a row shows No in all three columns, whatever the global flags
        // say.
        String tablas = sessionManager.getPermTabla();

        boolean tieneUsuarios   = tablaIncluida(tablas, "usuarios");
        boolean tieneProductos  = tablaIncluida(tablas, "productos");
        boolean tieneVentas     = tablaIncluida(tablas, "ventas");
        boolean tienePromociones= tablaIncluida(tablas, "promociones");

        // Usuarios
        aplicarPermisosFila(
                txtPermUsuariosAdd, txtPermUsuariosEdit, txtPermUsuariosDelete,
                tieneUsuarios, puedeAgregarGlobal, puedeEditarGlobal, puedeEliminarGlobal);

        // Productos
        aplicarPermisosFila(
                txtPermProductosAdd, txtPermProductosEdit, txtPermProductosDelete,
                tieneProductos, puedeAgregarGlobal, puedeEditarGlobal, puedeEliminarGlobal);

        // Ventas
        aplicarPermisosFila(
                txtPermVentasAdd, txtPermVentasEdit, txtPermVentasDelete,
                tieneVentas, puedeAgregarGlobal, puedeEditarGlobal, puedeEliminarGlobal);

        // Promociones
        aplicarPermisosFila(
                txtPermPromosAdd, txtPermPromosEdit, txtPermPromosDelete,
                tienePromociones, puedeAgregarGlobal, puedeEditarGlobal, puedeEliminarGlobal);
    }

    /**
     * Null or blank input gives false. A whole string of "*" after trimming grants every table;
     * otherwise each comma-separated entry is trimmed and compared ignoring case. For example,
     * "Productos, ventas" matches "ventas" and "PRODUCTOS" but not "promo", while "*,ventas"
     * matches "ventas" but not "productos", because "*" only counts as the entire string.
     */
    private boolean tablaIncluida(String tablas, String tablaBuscada) {
        if (tablaBuscada == null || tablaBuscada.trim().isEmpty()) return false;
        if (tablas == null || tablas.trim().isEmpty()) return false;
        String tablasTrim = tablas.trim();
        if ("*".equals(tablasTrim)) return true;
        String[] partes = tablasTrim.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase(tablaBuscada)) return true;
        }
        return false;
    }

    /**
     * Each cell is the AND of table membership and one global flag. For example, tables "ventas"
     * with add=1, edit=0 and delete=1 give the Ventas row Sí/No/Sí and every other row No/No/No.
     */
    private void aplicarPermisosFila(TextView tvAdd, TextView tvEdit, TextView tvDelete,
                                     boolean tieneTabla,
                                     boolean puedeAgregarGlobal,
                                     boolean puedeEditarGlobal,
                                     boolean puedeEliminarGlobal) {
        setPermCell(tvAdd,    tieneTabla && puedeAgregarGlobal);
        setPermCell(tvEdit,   tieneTabla && puedeEditarGlobal);
        setPermCell(tvDelete, tieneTabla && puedeEliminarGlobal);
    }

    /**
     * Granted cells get white text, the active chip and full opacity. Denied cells get light text,
     * the inactive chip and 0.7 alpha.
     */
    private void setPermCell(TextView tv, boolean tienePermiso) {
        if (tienePermiso) {
            tv.setText("Sí");
            tv.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv.setBackgroundResource(R.drawable.st_btn_chip_activo);
            tv.setAlpha(1f);
        } else {
            tv.setText("No");
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_light));
            tv.setBackgroundResource(R.drawable.st_btn_chip_inactivo);
            tv.setAlpha(0.7f);
        }
    }

    // =====================================================================
    // HELPERS
    // =====================================================================

    private boolean tienePermisosParaTabla(String tabla) {
        // A table counts as accessible when it is listed and at least one of the three global
        // flags is "1". For example, add=0, edit=1, delete=0 with tables "*" enables both cards,
        // even though the table shows Sí only in the Edit column.
        if (tabla == null || tabla.trim().isEmpty()) return false;

        boolean puedeAgregar  = "1".equals(sessionManager.getPermAdd());
        boolean puedeEditar   = "1".equals(sessionManager.getPermEdit());
        boolean puedeEliminar = "1".equals(sessionManager.getPermDelete());

        // Checking the flags first skips parsing the table list when nothing at all is granted.
        if (!puedeAgregar && !puedeEditar && !puedeEliminar) return false;

        String tablas = sessionManager.getPermTabla();
        return tablaIncluida(tablas, tabla);
    }

    private void aplicarEstiloAccesoRapido(LinearLayout card, boolean habilitado) {
        // Both branches set the same background, so only the alpha differs (1 for enabled, 0.35
        // for disabled), and the card stays clickable either way.
        if (habilitado) {
            card.setAlpha(1f);
            card.setBackgroundResource(R.drawable.bg_dialog);
        } else {
            card.setAlpha(0.35f);
            card.setBackgroundResource(R.drawable.bg_dialog);
        }
    }

    private void irALoginLimpiandoStack() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so Back
        // from the login screen cannot return to employee screens. finish() also ends this
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
