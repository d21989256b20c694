package com.prinolio.prinolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;

public class MainActivity extends AppCompatActivity {

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ✅ Fija el color de la barra (abajo del teléfono)
        getWindow().setNavigationBarColor(
                ContextCompat.getColor(this, R.color.black_bg)
        );

        WindowInsetsControllerCompat insetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());

        if (insetsController != null) {
            // ✅ False = usa ícones/texto CLAROS (ideal para fondo negro)
            //    True sería para fondo blanco.
            insetsController.setAppearanceLightNavigationBars(false);
        }

        // The layout is inflated before the session check, so this screen is built even when it
        // redirects right away.
        setContentView(R.layout.activity_main);

        session = new SessionManager(this);

        // ✅ Si ya hay sesión activa, saltar directo a la pantalla correspondiente
        if (session.isLoggedIn()) {
            // finish() after the redirect keeps this welcome screen out of the back stack, so Back
            // does not return here.
            navegarSegunRol();
            finish();
            return;
        }

        // Manejo de eventos
        MaterialButton btnIniciar = findViewById(R.id.btnIniciar);
        // These listeners are only set when there is no active session. A logged-in user never
        // reaches this point.
        btnIniciar.setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class)));

        MaterialButton btnRegistrar = findViewById(R.id.btnRegistrar);
        btnRegistrar.setOnClickListener(v ->
                startActivity(new Intent(this, Cli_RegistroActivity.class)));

        MaterialButton btnWeb = findViewById(R.id.btnIrWeb);
        btnWeb.setOnClickListener(v -> {
            Uri url = Uri.parse("https://sitio-web.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        });
    }

    /** Redirige a la pantalla principal según el rol guardado en sesión. */
    private void navegarSegunRol() {
        String rol = session.getRole();
        if ("cliente".equals(rol)) {
            startActivity(new Intent(this, Cli_InicioActivity.class));
        } else if ("empleado".equals(rol)) {
            startActivity(new Intent(this, Emp_InicioActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
