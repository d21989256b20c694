/*
 * Lets a new client create an account. When the create button is pressed, crearCuenta checks the
 * form in order and stops at the first failure: filled fields, then email format, then the
 * password rules in mostrarRequisitosSiFaltan. Once every check passes, it disables the button
 * and, on a worker thread, builds a JSON body with the optional photo as base64. It posts that
 * body with LoginActivity.postJson. The reply is handled on the UI thread: success goes to login,
 * and anything else turns the button back on. The show-password toggles reuse LoginActivity's
 * static helper.
 */
package com.prinolio.prinolio;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public class Cli_RegistroActivity extends AppCompatActivity {

    /**
     * Used both by the length check and by the dialog's text, so the rule and its label always
     * agree.
     */
    private static final int MIN_CHARS = 8;

    private EditText inputNombres;
    private EditText inputApellidos;
    private EditText inputTelefono;
    private EditText inputCorreoReg;
    private EditText inputContrasenaReg;
    private EditText inputConfirmarContrasena;

    private ImageView imgFotoPerfil;
    private View layoutAvatarPlaceholder;
    private TextView txtEstadoImagen;
    private MaterialButton btnCrearCuenta;

    /**
     * Each password field keeps its own flag, so its eye button toggles it independently; both
     * start false, so the first click shows the text.
     */
    private boolean passwordVisible = false;
    private boolean confirmVisible = false;

    // Foto opcional elegida por el usuario (null = sin foto)
    private Uri fotoUri;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires. A null uri means the picker was left without choosing, so any earlier
     * photo and its preview stay.
     */
    private final ActivityResultLauncher<String> selectorFoto =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                fotoUri = uri;
                imgFotoPerfil.setImageURI(uri);
                layoutAvatarPlaceholder.setVisibility(View.GONE);
                txtEstadoImagen.setText("Imagen seleccionada");
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_registro);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        inputNombres = findViewById(R.id.inputNombres);
        inputApellidos = findViewById(R.id.inputApellidos);
        inputTelefono = findViewById(R.id.inputTelefono);
        inputCorreoReg = findViewById(R.id.inputCorreoReg);
        inputContrasenaReg = findViewById(R.id.inputContrasenaReg);
        inputConfirmarContrasena = findViewById(R.id.inputConfirmarContrasena);
        imgFotoPerfil = findViewById(R.id.imgFotoPerfil);
        layoutAvatarPlaceholder = findViewById(R.id.layoutAvatarPlaceholder);
        txtEstadoImagen = findViewById(R.id.txtEstadoImagen);
        btnCrearCuenta = findViewById(R.id.btnCrearCuenta);

        ImageButton btnVerPasswordReg = findViewById(R.id.btnVerPasswordReg);
        // Flip first, then apply, so the flag always matches what the field shows.
        btnVerPasswordReg.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            LoginActivity.mostrarPassword(inputContrasenaReg, btnVerPasswordReg, passwordVisible);
        });
        ImageButton btnVerPasswordConfirm = findViewById(R.id.btnVerPasswordConfirm);
        btnVerPasswordConfirm.setOnClickListener(v -> {
            confirmVisible = !confirmVisible;
            LoginActivity.mostrarPassword(inputConfirmarContrasena, btnVerPasswordConfirm, confirmVisible);
        });

        // The MIME filter limits the picker to images of any type.
        findViewById(R.id.btnSeleccionarImagen).setOnClickListener(v -> selectorFoto.launch("image/*"));
        findViewById(R.id.btnTabAcceder).setOnClickListener(v -> irALogin());
        findViewById(R.id.btnRegresarReg).setOnClickListener(v -> finish());
        btnCrearCuenta.setOnClickListener(v -> crearCuenta());
    }

    /**
     * Finishing here keeps registration off the back stack under login, mirroring the login
     * screen's tab that finishes itself to open this one.
     */
    private void irALogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void crearCuenta() {
        // Names, phone and email are trimmed; the passwords are read untrimmed, so spaces count
        // toward length and matching.
        String nombres = inputNombres.getText().toString().trim();
        String apellidos = inputApellidos.getText().toString().trim();
        String telefono = inputTelefono.getText().toString().trim();
        String correo = inputCorreoReg.getText().toString().trim();
        String pass = inputContrasenaReg.getText().toString();
        String confirmar = inputConfirmarContrasena.getText().toString();

        // Everything is checked here, before any request.
        if (nombres.isEmpty() || apellidos.isEmpty() || telefono.isEmpty() || correo.isEmpty()) {
            Toast.makeText(this, "Completa todos los campos.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A well-formed address is required before the password is even checked; for example
        // "ana@" fails here.
        if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
            Toast.makeText(this, "Ingresa un correo válido.", Toast.LENGTH_SHORT).show();
            return;
        }
        // On failure the dialog has already been shown, so only the return is left to do.
        if (!mostrarRequisitosSiFaltan(pass, confirmar)) return;

        // Disabled so a second tap can't send a duplicate request while this one runs; only the
        // failure paths enable it again.
        btnCrearCuenta.setEnabled(false);
        // Copied into a local so the worker uses the photo chosen at click time, even if the field
        // changes while the request runs.
        Uri foto = fotoUri;

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("nombres", nombres);
                body.put("apellidos", apellidos);
                body.put("telefono", telefono);
                body.put("correo", correo);
                body.put("contrasena", pass);
                // Both the password and its confirmation go to the server, even though they were
                // matched locally.
                body.put("confirmar", confirmar);
                if (foto != null) {
                    // If encoding gives null, the key is left out and the account is still
                    // requested without a photo.
                    String base64 = Emp_AgregarProdActivity.encodeImageToBase64(getContentResolver(), foto);
                    if (base64 != null) body.put("foto_base64", base64);
                }

                JSONObject json = LoginActivity.postJson(Constantes.URL_REGISTRO_CLIENTE, body);
                // A reply without "ok" counts as failure, and each outcome has its own default
                // message for when the server sends no "mensaje".
                boolean ok = json.optBoolean("ok", false);
                String msg = json.optString("mensaje", ok ? "Cuenta creada. Ya puedes iniciar sesión." : "No se pudo crear la cuenta.");
                runOnUiThread(() -> {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    if (ok) {
                        // On success no session is saved; the user must sign in on the login
                        // screen.
                        irALogin();
                    } else {
                        btnCrearCuenta.setEnabled(true);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    btnCrearCuenta.setEnabled(true);
                    Toast.makeText(this, "Error de conexión al crear la cuenta.", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Returns true when the password meets every rule and the confirmation matches; otherwise
     * shows the requirements dialog, each rule marked met or not, and returns false.
     */
    private boolean mostrarRequisitosSiFaltan(String pass, String confirmar) {
        // Worked case: "Abcdef1!" has 8 characters, an uppercase A, the digit 1 and "!", so with a
        // matching confirmation it passes. "abcdefgh" fails the uppercase, number and special
        // rules.
        boolean largo = pass.length() >= MIN_CHARS;
        boolean mayuscula = pass.matches(".*[A-Z].*");
        boolean numero = pass.matches(".*[0-9].*");
        // Anything outside ASCII letters and digits counts as special, so a space or an accented
        // letter meets this rule.
        boolean especial = pass.matches(".*[^A-Za-z0-9].*");
        // An empty password fails even when the confirmation is also empty, so two blank fields
        // can't pass as "matching".
        boolean coincide = !pass.isEmpty() && pass.equals(confirmar);
        if (largo && mayuscula && numero && especial && coincide) return true;

        // Inflated without a parent, because the dialog becomes its container through setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_password_requirements, null);
        marcarRequisito(view.findViewById(R.id.txtReqMinChars), largo, "Al menos " + MIN_CHARS + " caracteres");
        marcarRequisito(view.findViewById(R.id.txtReqUpper), mayuscula, "Una letra mayúscula");
        marcarRequisito(view.findViewById(R.id.txtReqNumber), numero, "Un número");
        marcarRequisito(view.findViewById(R.id.txtReqSpecial), especial, "Un carácter especial");
        marcarRequisito(view.findViewById(R.id.txtReqMatch), coincide, "Las contraseñas coinciden");

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Clearing the window background leaves only what the inflated layout draws; the null
        // check covers a dialog with no window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The dialog only informs; closing it leaves the form as typed so the user can correct it.
        view.findViewById(R.id.btnCerrarReq).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        return false;
    }

    /**
     * Prefixes a check or cross and colors the line green or red, so met and unmet rules are told
     * apart by both symbol and color.
     */
    private void marcarRequisito(TextView txt, boolean cumple, String texto) {
        txt.setText((cumple ? "✓ " : "✗ ") + texto);
        txt.setTextColor(ContextCompat.getColor(this, cumple ? R.color.whatsapp_green : R.color.rojo_delete));
    }
}
