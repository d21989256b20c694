/*
 * Shows the signed-in employee's profile from stored session data, a grid of permissions, and a
 * bottom navigation bar that depends on those permissions. onCreate first checks that the session
 * belongs to a logged-in employee, otherwise it sends the user to login and stops. It then looks
 * up every view before the other setup steps write to them. The avatar is downloaded on a worker
 * thread and handed back to the UI thread. The add, edit and delete flags combine with a per-table
 * list to color each permission row, and the same table list decides which navigation entries open
 * a screen and which only show a message.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Emp_PerfilActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    private ImageView imgAvatarPerfil;
    private TextView txtNombreCompleto, txtEmail, badgeEstado, badgeFechaAlta;
    private TextView txtNombre, txtApellidos, txtTelefono, txtRol;

    /**
     * Global permission labels, then one row of add, edit and delete icons for each of the four
     * tables shown in the grid.
     */
    private TextView txtPermAddGlobal, txtPermEditGlobal, txtPermDelGlobal;
    private ImageView imgPermUsrAdd, imgPermUsrEdit, imgPermUsrDel;
    private ImageView imgPermProdAdd, imgPermProdEdit, imgPermProdDel;
    private ImageView imgPermVenAdd, imgPermVenEdit, imgPermVenDel;
    private ImageView imgPermPromAdd, imgPermPromEdit, imgPermPromDel;

    private MaterialButton btnRegresar, btnCerrarSesion;
    /**
     * Bottom navigation entries; all except Inicio are enabled or dimmed by
     * configurarOpcionInferior.
     */
    private LinearLayout btnEmpIrInicio, btnEmpIrProductos, btnEmpIrTamanos, btnEmpIrVentas, btnEmpIrEstadisticas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_perfil);

        // Because EdgeToEdge draws behind the system bars, the root view is padded by their insets
        // so content stays visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        // The return matters: irAlLogin calls finish(), but without it onCreate would go on to
        // look up views and read permissions for a session that is not valid.
        if (!sessionManager.isLoggedIn() || !sessionManager.isEmpleado()) {
            irAlLogin();
            return;
        }

        // initViews must run first, because the three calls after it use the view fields it fills.
        initViews();
        cargarDatosPerfil();
        configurarPermisosUI();
        configurarBotones();
    }

    private void initViews() {
        imgAvatarPerfil = findViewById(R.id.imgAvatarPerfilEmp);
        txtNombreCompleto = findViewById(R.id.txtNombreCompletoEmp);
        txtEmail = findViewById(R.id.txtEmailEmp);
        badgeEstado = findViewById(R.id.badgeEstadoEmp);
        badgeFechaAlta = findViewById(R.id.badgeFechaAltaEmp);

        txtNombre = findViewById(R.id.txtNombreEmp);
        txtApellidos = findViewById(R.id.txtApellidosEmp);
        txtTelefono = findViewById(R.id.txtTelefonoEmp);
        txtRol = findViewById(R.id.txtRolEmp);

        txtPermAddGlobal = findViewById(R.id.txtPermAddGlobal);
        txtPermEditGlobal = findViewById(R.id.txtPermEditGlobal);
        txtPermDelGlobal = findViewById(R.id.txtPermDelGlobal);

        imgPermUsrAdd = findViewById(R.id.imgPermUsrAdd);
        imgPermUsrEdit = findViewById(R.id.imgPermUsrEdit);
        imgPermUsrDel = findViewById(R.id.imgPermUsrDel);

        imgPermProdAdd = findViewById(R.id.imgPermProdAdd);
        imgPermProdEdit = findViewById(R.id.imgPermProdEdit);
        imgPermProdDel = findViewById(R.id.imgPermProdDel);

        imgPermVenAdd = findViewById(R.id.imgPermVenAdd);
        imgPermVenEdit = findViewById(R.id.imgPermVenEdit);
        imgPermVenDel = findViewById(R.id.imgPermVenDel);

        imgPermPromAdd = findViewById(R.id.imgPermPromAdd);
        imgPermPromEdit = findViewById(R.id.imgPermPromEdit);
        imgPermPromDel = findViewById(R.id.imgPermPromDel);

        btnRegresar = findViewById(R.id.btnRegresarEmp);
        btnCerrarSesion = findViewById(R.id.btnCerrarSesionEmp);
        btnEmpIrInicio = findViewById(R.id.btnEmpIrInicio);
        btnEmpIrProductos = findViewById(R.id.btnEmpIrProductos);
        btnEmpIrTamanos = findViewById(R.id.btnEmpIrTamanos);
        btnEmpIrVentas = findViewById(R.id.btnEmpIrVentas);
        btnEmpIrEstadisticas = findViewById(R.id.btnEmpIrEstadisticas);
    }

    private void cargarDatosPerfil() {
        String nombreCompleto = sessionManager.getUsuario();
        // A null name becomes empty and is trimmed, so a blank or missing name falls back to the
        // default label below.
        if (nombreCompleto == null) nombreCompleto = "";
        nombreCompleto = nombreCompleto.trim();

        if (nombreCompleto.isEmpty()) nombreCompleto = "Empleado Reforma";

        String correo = sessionManager.getEmailEmpleado();
        String telefono = sessionManager.getTelefonoEmpleado();
        String fechaAlta = sessionManager.getFechaAltaEmpleado();
        String rol = sessionManager.getCargo();

        // A stored text "null" counts as missing, the same as a real null, so the placeholders
        // below show instead of the word. The role only falls back when it is null or blank.
        if (correo == null || "null".equalsIgnoreCase(correo.trim())) correo = "";
        if (telefono == null || "null".equalsIgnoreCase(telefono.trim())) telefono = "";
        if (fechaAlta == null || "null".equalsIgnoreCase(fechaAlta.trim())) fechaAlta = "";
        if (rol == null || rol.trim().isEmpty()) rol = "Empleado";

        String nombre = nombreCompleto;
        String apellidos = "";
        // Splits at the first space: "Ana María López" gives nombre "Ana" and apellidos "María
        // López". A single word leaves apellidos empty, which is shown as "-". The name was
        // trimmed, so the space is never at index 0.
        int idx = nombreCompleto.indexOf(" ");
        if (idx >= 0) {
            nombre = nombreCompleto.substring(0, idx).trim();
            apellidos = nombreCompleto.substring(idx + 1).trim();
        }

        txtNombreCompleto.setText(nombreCompleto);
        txtEmail.setText(correo.isEmpty() ? "Sin correo" : correo);
        txtNombre.setText(nombre.isEmpty() ? "-" : nombre);
        txtApellidos.setText(apellidos.isEmpty() ? "-" : apellidos);
        txtTelefono.setText(telefono.isEmpty() ? "Sin teléfono" : telefono);
        txtRol.setText(rol);

        boolean activo = sessionManager.isUsuarioActivo();
        badgeEstado.setText(activo ? "Activo" : "Inactivo");

        // A date-time string keeps only its first ten characters, which is the date part of a
        // "yyyy-MM-dd ..." value. Shorter values are shown whole, and an empty one shows "-".
        String fechaMostrar = "-";
        if (!fechaAlta.isEmpty()) {
            fechaAlta = fechaAlta.trim();
            if (fechaAlta.length() >= 10) {
                fechaMostrar = fechaAlta.substring(0, 10);
            } else {
                fechaMostrar = fechaAlta;
            }
        }
        badgeFechaAlta.setText("Alta: " + fechaMostrar);
        String fotoPerfil = sessionManager.getImagen();
        // With a non-blank image path the avatar is fetched from the network. Otherwise the
        // default person icon is used right away.
        if (fotoPerfil != null && !fotoPerfil.trim().isEmpty()) {
            cargarAvatarDesdeServidor(fotoPerfil.trim());
        } else {
            imgAvatarPerfil.setImageResource(R.drawable.ic_person);
        }
    }

    /**
     * Full http or https URLs are used as they are. Any other value is treated as a file name
     * under the employee image folder of the configured image base.
     */
    private void cargarAvatarDesdeServidor(String fotoPath) {
        String urlImagen;
        if (fotoPath.startsWith("http://") || fotoPath.startsWith("https://")) {
            urlImagen = fotoPath;
        } else {
            urlImagen = Constantes.getBaseImg() + "img_empleados/" + fotoPath;
        }

        // The download runs on a new thread because network calls are not allowed on the main
        // thread. Every view update is posted back with runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlImagen);
                conn = (HttpURLConnection) url.openConnection();
                // Eight-second limits on connecting and reading, so a slow server ends in the
                // fallback icon instead of a thread that hangs.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();

                // Only HTTP 200 is decoded. decodeStream returns null for data it cannot read as
                // an image, and that case also shows the default icon.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);

                    runOnUiThread(() -> {
                        if (bmp != null) {
                            imgAvatarPerfil.setImageBitmap(bmp);
                        } else {
                            imgAvatarPerfil.setImageResource(R.drawable.ic_person);
                        }
                    });
                } else {
                    runOnUiThread(() -> imgAvatarPerfil.setImageResource(R.drawable.ic_person));
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> imgAvatarPerfil.setImageResource(R.drawable.ic_person));
            } finally {
                // The connection is released whether the download succeeded or failed.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void configurarPermisosUI() {
        // A flag counts as granted only when its stored value is exactly "1". A null or any other
        // value means no permission.
        boolean canAdd = "1".equals(sessionManager.getPermAdd());
        boolean canEdit = "1".equals(sessionManager.getPermEdit());
        boolean canDel = "1".equals(sessionManager.getPermDelete());

        int colorOn = getResources().getColor(android.R.color.white);
        int colorOff = getResources().getColor(R.color.gray_disabled);

        txtPermAddGlobal.setText("Agregar");
        txtPermEditGlobal.setText("Editar");
        txtPermDelGlobal.setText("Eliminar");

        // The global labels are bright or grey only by their own flag. The per-table rows below
        // also need the table to be listed.
        txtPermAddGlobal.setTextColor(canAdd ? colorOn : colorOff);
        txtPermEditGlobal.setTextColor(canEdit ? colorOn : colorOff);
        txtPermDelGlobal.setTextColor(canDel ? colorOn : colorOff);

        // Every row gets the same three global flags. setPermRow turns them off for any table that
        // is missing from the permitted list.
        setPermRow("usuarios", imgPermUsrAdd, imgPermUsrEdit, imgPermUsrDel, canAdd, canEdit, canDel);
        setPermRow("productos", imgPermProdAdd, imgPermProdEdit, imgPermProdDel, canAdd, canEdit, canDel);
        setPermRow("ventas", imgPermVenAdd, imgPermVenEdit, imgPermVenDel, canAdd, canEdit, canDel);
        setPermRow("promociones", imgPermPromAdd, imgPermPromEdit, imgPermPromDel, canAdd, canEdit, canDel);
    }

    // The permitted tables are a comma-separated list; "*" grants all of them
    private boolean tienePermTabla(String tabla) {
        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;
        if ("*".equals(tablas.trim())) return true;

        // Entries are trimmed and compared without case, so "productos, Ventas" grants "ventas"
        // but not "usuarios".
        for (String t : tablas.split(",")) {
            if (t.trim().equalsIgnoreCase(tabla)) return true;
        }
        return false;
    }

    /**
     * Colors one row of permission icons. Each action is on only when the table is permitted and
     * the matching global flag is set. For example, canEdit true with "ventas" not listed shows
     * the ventas edit icon as off.
     */
    private void setPermRow(String tabla, ImageView imgAdd, ImageView imgEdit, ImageView imgDel,
                            boolean canAdd, boolean canEdit, boolean canDel) {
        boolean tieneTabla = tienePermTabla(tabla);

        boolean permAdd = tieneTabla && canAdd;
        boolean permEdit = tieneTabla && canEdit;
        boolean permDel = tieneTabla && canDel;

        int colorOn = getResources().getColor(android.R.color.white);
        int colorOff = getResources().getColor(R.color.gray_disabled);

        // Each icon is checked for null, so a layout without that icon is skipped instead of
        // crashing.
        if (imgAdd != null) {
            imgAdd.setColorFilter(permAdd ? colorOn : colorOff);
            imgAdd.setBackgroundResource(permAdd ? R.drawable.bg_perm_on : R.drawable.bg_perm_off);
        }
        if (imgEdit != null) {
            imgEdit.setColorFilter(permEdit ? colorOn : colorOff);
            imgEdit.setBackgroundResource(permEdit ? R.drawable.bg_perm_on : R.drawable.bg_perm_off);
        }
        if (imgDel != null) {
            imgDel.setColorFilter(permDel ? colorOn : colorOff);
            imgDel.setBackgroundResource(permDel ? R.drawable.bg_perm_on : R.drawable.bg_perm_off);
        }
    }

    private void configurarBotones() {
        btnRegresar.setOnClickListener(v -> finish());

        btnCerrarSesion.setOnClickListener(v -> {
            // The session is cleared before leaving, so the login screen does not see it as still
            // active.
            sessionManager.logout();
            irAlLogin();
        });

        boolean canProd = tienePermTabla("productos");
        boolean canVen  = tienePermTabla("ventas");
        // Tamaños has no table of its own. It follows the productos permission.
        boolean canTam  = canProd;

        // Statistics depend on the role, not the table list. A null role compares as false, so the
        // entry is disabled.
        boolean isAdmin = "administrador".equalsIgnoreCase(sessionManager.getCargo());

        // Inicio is always reachable, so it skips the permission check.
        btnEmpIrInicio.setOnClickListener(v ->
                startActivity(new Intent(Emp_PerfilActivity.this, Emp_InicioActivity.class))
        );

        configurarOpcionInferior(
                btnEmpIrProductos,
                canProd,
                new Intent(Emp_PerfilActivity.this, Emp_ProductosActivity.class),
                "No tienes permisos para administrar productos."
        );

        configurarOpcionInferior(
                btnEmpIrTamanos,
                canTam,
                new Intent(Emp_PerfilActivity.this, Emp_TamanoActivity.class),
                "No tienes permisos para administrar tamaños."
        );

        configurarOpcionInferior(
                btnEmpIrVentas,
                canVen,
                new Intent(Emp_PerfilActivity.this, Emp_VentasActivity.class),
                "No tienes permisos para ver ventas."
        );

        configurarOpcionInferior(
                btnEmpIrEstadisticas,
                isAdmin,
                new Intent(Emp_PerfilActivity.this, Emp_DashboardEstadisticasActivity.class),
                "Solo los administradores pueden ver las estadísticas."
        );
    }

    /**
     * Turns one navigation entry into a working link or a dimmed entry. A null layout is ignored,
     * so screens without that entry still set up the rest.
     */
    private void configurarOpcionInferior(LinearLayout layout, boolean habilitado, Intent intent, String mensajeSinPermisos) {
        if (layout == null) return;

        layout.setEnabled(habilitado);
        // Full opacity when enabled, and 40% when not, to show the entry is unavailable.
        layout.setAlpha(habilitado ? 1f : 0.4f);

        if (habilitado) {
            layout.setOnClickListener(v -> startActivity(intent));
        } else {
            // Without permission the listener only shows a short toast with the reason and never
            // starts the activity.
            layout.setOnClickListener(v ->
                    Toast.makeText(Emp_PerfilActivity.this, mensajeSinPermisos, Toast.LENGTH_SHORT).show()
            );
        }
    }

    private void irAlLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing activity stack, so Back from the login
        // screen cannot return to employee screens. finish() also closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
