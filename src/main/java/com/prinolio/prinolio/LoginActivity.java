/*
 * Signs a user in and routes them by role. iniciarSesion checks that both fields are filled,
 * disables the button, and on a worker thread posts the credentials through postJson. A failed
 * reply re-enables the button and shows the server's message. A good one is stored by
 * guardarSesion on that same worker thread before navegarSegunRol runs on the UI thread, so the
 * saved role is in place when it is read. postJson and mostrarPassword are package-static and are
 * also called by the registration screen.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used from the worker thread in guardarSesion and from the UI thread
     * in navegarSegunRol.
     */
    private SessionManager sessionManager;

    private EditText inputCorreo;
    private EditText inputContrasena;
    private ImageButton btnVerPassword;
    private MaterialButton btnEntrar;

    private boolean passwordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        inputCorreo = findViewById(R.id.inputCorreo);
        inputContrasena = findViewById(R.id.inputContrasena);
        btnVerPassword = findViewById(R.id.btnVerPassword);
        btnEntrar = findViewById(R.id.btnEntrar);

        btnVerPassword.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            mostrarPassword(inputContrasena, btnVerPassword, passwordVisible);
        });

        // Finishing here keeps the two screens from stacking; registration likewise finishes
        // itself when it opens login.
        findViewById(R.id.btnTabCrearCuenta).setOnClickListener(v -> {
            startActivity(new Intent(this, Cli_RegistroActivity.class));
            finish();
        });

        btnEntrar.setOnClickListener(v -> iniciarSesion());
    }

    /** Shows or hides the password and swaps the eye icon; the cursor stays at the end. */
    static void mostrarPassword(EditText input, ImageButton ojo, boolean visible) {
        // The icon shows the action the next click takes: while the text is visible, the crossed
        // eye is shown.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (visible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        input.setSelection(input.getText().length());
        ojo.setImageResource(visible ? R.drawable.ic_eye_visibility_off : R.drawable.ic_eye_visibility);
    }

    private void iniciarSesion() {
        String correo = inputCorreo.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        String contrasena = inputContrasena.getText().toString();

        // An empty field is refused here, before any request.
        if (correo.isEmpty() || contrasena.isEmpty()) {
            Toast.makeText(this, "Ingresa tu correo y tu contraseña.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept off while the request runs so a double tap can't send two logins; it stays off on
        // success because this screen finishes.
        btnEntrar.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("correo", correo);
                body.put("contrasena", contrasena);

                JSONObject json = postJson(Constantes.URL_LOGIN, body);
                // A reply without "ok" counts as a failed login and uses the default message when
                // the server sends none.
                if (!json.optBoolean("ok", false)) {
                    String msg = json.optString("mensaje", "Correo o contraseña incorrectos.");
                    runOnUiThread(() -> {
                        btnEntrar.setEnabled(true);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // Only "empleado" takes the employee branch, so a missing or empty role is saved
                // as a client.
                String rol = json.optString("rol", "");
                JSONObject u = json.optJSONObject("usuario");
                // A missing user object becomes empty, so every field below falls back to its
                // default instead of throwing.
                if (u == null) u = new JSONObject();
                guardarSesion(rol, u);

                runOnUiThread(this::navegarSegunRol);

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    btnEntrar.setEnabled(true);
                    Toast.makeText(this, "Error de conexión al iniciar sesión.", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /** Posts a JSON body on the calling (background) thread and gives the JSON object answered. */
    static JSONObject postJson(String direccion, JSONObject body) throws Exception {
        // openConnection does not connect yet; the connection is made when the body is written.
        HttpURLConnection conn = (HttpURLConnection) new URL(direccion).openConnection();
        try {
            // Each limit is 15000 ms, or 15 s; passing either throws, and the caller's catch
            // reports a connection error.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            // setDoOutput must be true before getOutputStream, or the body can't be written on a
            // POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));

            // Error statuses still carry the server's JSON in the error stream.
            int code = conn.getResponseCode();
            // Statuses from 200 to 399 read the normal stream; for example 401 reads the error
            // stream. If an error status has no body, getErrorStream gives null and building the
            // reader throws, which reaches the caller as an exception.
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            // A reply that is not a JSON object, such as an HTML error page or an array, throws
            // here.
            return new JSONObject(sb.toString().trim());
        } finally {
            // Runs after both a return and an exception, so the connection is always released.
            conn.disconnect();
        }
    }

    /** Saves the session the way each role's screens read it; photos are stored as absolute URLs. */
    private void guardarSesion(String rol, JSONObject u) {
        // Missing fields default to empty strings and activo to 1.
        String nombreCompleto = u.optString("nombre_completo", "");
        String foto = u.optString("foto", "");
        String correo = u.optString("correo", "");
        String telefono = u.optString("telefono", "");
        String fechaAlta = u.optString("fecha_alta", "");
        int activo = u.optInt("activo", 1);

        if ("empleado".equals(rol)) {
            // Worked case: "p1.jpg" becomes getBaseImg() plus "img_empleados/p1.jpg". An empty
            // value or a full http or https address is kept unchanged.
            String fotoUrl = foto.isEmpty() || foto.startsWith("http://") || foto.startsWith("https://")
                    ? foto
                    : Constantes.getBaseImg() + "img_empleados/" + foto;
            // The three permissions are stored as strings defaulting to "0", and perm_tabla
            // defaults to empty.
            sessionManager.saveEmpleado(
                    u.optInt("id_empleado"),
                    nombreCompleto,
                    u.optString("cargo", ""),
                    u.optString("perm_add", "0"),
                    u.optString("perm_edit", "0"),
                    u.optString("perm_delete", "0"),
                    u.optString("perm_tabla", ""),
                    fotoUrl);
            sessionManager.setDatosEmpleadoExtra(correo, telefono, fechaAlta, activo);
        } else {
            // A client's photo goes through Constantes.getUrlFotoCliente instead of the employee
            // prefix rule above.
            sessionManager.saveCliente(u.optInt("id_cliente"), nombreCompleto, Constantes.getUrlFotoCliente(foto));
            sessionManager.setDatosClienteExtra(correo, telefono, fechaAlta, activo);
        }
    }

    /** Opens the saved role's home, as MainActivity does, and leaves this screen. */
    private void navegarSegunRol() {
        Intent intent = new Intent(this, sessionManager.isEmpleado() ? Emp_InicioActivity.class : Cli_InicioActivity.class);
        // Clearing the task removes login from the back stack, so Back from the home screen exits
        // instead of returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
