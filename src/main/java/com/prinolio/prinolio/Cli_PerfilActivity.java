/*
 * Shows the signed-in client's profile screen. onCreate inflates the layout and pads its root by
 * the system-bar insets. It then looks up the views, fills them from values read through
 * SessionManager, and wires the buttons. cargarDatosPerfil cleans those values and splits the
 * name. It then shows either a default icon or hands the photo path to cargarAvatarDesdeServidor,
 * which downloads it on a worker thread and posts the result back to the UI thread.
 * configurarBotones attaches back, logout and navigation actions.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Cli_PerfilActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    private ImageView imgAvatarPerfil;
    private TextView txtNombreCompleto;
    private TextView txtEmail;
    private TextView badgeEstado;
    private TextView badgeFechaAlta;

    private TextView txtNombre;
    private TextView txtApellidos;
    private TextView txtTelefono;

    private MaterialButton btnRegresar;
    private MaterialButton btnCerrarSesion;

    private LinearLayout btnIrInicio;
    private LinearLayout btnIrProductos;
    private LinearLayout btnIrCarrito;
    private LinearLayout btnIrMisCompras;
    private LinearLayout btnIrUbicacion;
    private LinearLayout btnIrConocenos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_perfil);

        // Pads the root by the system-bar insets so content is not drawn under the status or
        // navigation bars once EdgeToEdge is enabled. Returning the insets unchanged lets child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Created before cargarDatosPerfil, which reads every profile value from it.
        sessionManager = new SessionManager(this);

        imgAvatarPerfil = findViewById(R.id.imgAvatarPerfil);
        txtNombreCompleto = findViewById(R.id.txtNombreCompleto);
        txtEmail = findViewById(R.id.txtEmail);
        badgeEstado = findViewById(R.id.badgeEstado);
        badgeFechaAlta = findViewById(R.id.badgeFechaAlta);

        txtNombre = findViewById(R.id.txtNombre);
        txtApellidos = findViewById(R.id.txtApellidos);
        txtTelefono = findViewById(R.id.txtTelefono);

        btnRegresar = findViewById(R.id.btnRegresar);
        btnCerrarSesion = findViewById(R.id.btnCerrarSesion);

        btnIrInicio = findViewById(R.id.btnIrInicio);
        btnIrProductos = findViewById(R.id.btnIrProductos);
        btnIrCarrito = findViewById(R.id.btnIrCarrito);
        btnIrMisCompras = findViewById(R.id.btnIrMisCompras);
        btnIrUbicacion = findViewById(R.id.btnIrUbicacion);
        btnIrConocenos = findViewById(R.id.btnIrConocenos);

        // Must run after all the findViewById calls, because both methods use the view fields and
        // would hit null references otherwise.
        cargarDatosPerfil();
        configurarBotones();
    }

    private void cargarDatosPerfil() {
        String nombreCompleto = sessionManager.getUsuario();
        String correo = sessionManager.getEmailCliente();
        String telefono = sessionManager.getTelefonoCliente();
        String fechaAlta = sessionManager.getFechaAltaCliente();
        boolean activo = sessionManager.isLoggedIn();

        // Nulls become empty strings so the trim, isEmpty and substring calls below cannot throw.
        if (nombreCompleto == null) nombreCompleto = "";
        if (correo == null) correo = "";
        if (telefono == null) telefono = "";
        if (fechaAlta == null) fechaAlta = "";

        nombreCompleto = nombreCompleto.trim();

        // A blank name is replaced by a fixed display name, so the full-name field is never empty;
        // that name is also split below.
        if (nombreCompleto.isEmpty()) {
            nombreCompleto = "Cliente Reforma";
        }

        String nombre = nombreCompleto;
        String apellidos = "";

        // Splits only at the first space: "Ana María López" gives nombre "Ana" and apellidos
        // "María López". A one-word name leaves apellidos empty, which is shown as "-".
        int primerEspacio = nombreCompleto.indexOf(" ");
        if (primerEspacio >= 0) {
            nombre = nombreCompleto.substring(0, primerEspacio).trim();
            // The trim drops extra spaces after the first one, so "Ana  López" gives apellidos
            // "López".
            apellidos = nombreCompleto.substring(primerEspacio + 1).trim();
        }

        txtNombreCompleto.setText(nombreCompleto);
        txtEmail.setText(correo.isEmpty() ? "Sin correo" : correo);

        txtNombre.setText(nombre.isEmpty() ? "-" : nombre);
        txtApellidos.setText(apellidos.isEmpty() ? "-" : apellidos);
        txtTelefono.setText(telefono.isEmpty() ? "-" : telefono);

        // The badge reflects isLoggedIn, not a separate account-status value.
        badgeEstado.setText(activo ? "Activo" : "Inactivo");

        String fechaMostrar = "-";
        if (!fechaAlta.isEmpty()) {
            fechaAlta = fechaAlta.trim();
            // Keeps only the first ten characters, so a value shaped like "yyyy-MM-dd HH:mm:ss"
            // shows as "yyyy-MM-dd". Shorter values are shown whole.
            if (fechaAlta.length() >= 10) {
                fechaMostrar = fechaAlta.substring(0, 10);
            } else {
                fechaMostrar = fechaAlta;
            }
        }
        badgeFechaAlta.setText("Alta: " + fechaMostrar);

        // Si hay foto guardada en la sesión, la cargamos desde el servidor
        String foto = sessionManager.getFotoCliente();

        // A path made only of whitespace counts as no photo.
        if (foto == null || foto.trim().isEmpty()) {
            imgAvatarPerfil.setImageResource(R.drawable.ic_person);
        } else {
            cargarAvatarDesdeServidor(foto.trim());
        }
    }

    /**
     * Treats an http or https path as a complete URL. Any other value is taken as a file name, so
     * "abc.jpg" becomes the base image URL followed by "img_clientes/abc.jpg".
     */
    private void cargarAvatarDesdeServidor(String fotoPath) {
        String urlImagen;

        // Si ya viene la ruta completa, la usamos tal cual
        if (fotoPath.startsWith("http://") || fotoPath.startsWith("https://")) {
            urlImagen = fotoPath;
        } else {
            // Si viene solo el nombre del archivo, armamos la ruta
            urlImagen = Constantes.getBaseImg() + "img_clientes/" + fotoPath;
        }

        // The download runs on a new thread because Android forbids network access on the main
        // thread. The image view is touched only through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlImagen);
                conn = (HttpURLConnection) url.openConnection();
                // Eight-second connect and read limits bound the wait. A timeout throws, which the
                // catch below turns into the default icon.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();

                // Any status other than 200 falls back to the default icon without reading the
                // body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null when the bytes are not a decodable image; the UI
                    // callback then shows the default icon instead.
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
                // Covers a malformed URL, a timeout or an I/O error; each ends with the default
                // icon.
                e.printStackTrace();
                runOnUiThread(() -> imgAvatarPerfil.setImageResource(R.drawable.ic_person));
            } finally {
                // Runs on every path, including failures, so the connection is released either
                // way.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void configurarBotones() {
        btnRegresar.setOnClickListener(v -> finish());

        btnCerrarSesion.setOnClickListener(v -> {
            // The session is cleared before the login screen opens.
            sessionManager.logout();

            Intent intent = new Intent(Cli_PerfilActivity.this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the login
            // screen cannot return to client screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        // Each navigation button starts the target screen without finishing this one, so pressing
        // back returns to the profile.
        btnIrInicio.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_InicioActivity.class))
        );

        btnIrProductos.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_ProductosActivity.class))
        );

        btnIrCarrito.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_CarritoActivity.class))
        );

        btnIrMisCompras.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_HistorialActivity.class))
        );

        btnIrUbicacion.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_UbicacionActivity.class))
        );

        btnIrConocenos.setOnClickListener(v ->
                startActivity(new Intent(Cli_PerfilActivity.this, Cli_ConocenosActivity.class))
        );
    }
}
