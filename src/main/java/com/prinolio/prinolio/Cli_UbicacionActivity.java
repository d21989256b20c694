/*
 * Shows the shop's location in an embedded Google Maps iframe inside the client chrome. Like the
 * other client screens, it builds the header and bottom navigation from one SessionManager and
 * sets the cart badge once. It then loads inline HTML that wraps the map URL in a full-size
 * iframe. Last, mostrarPedido reads the launch intent and, only when it carries an order id, fills
 * an info box and an optional WhatsApp button.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The shop's place on a map. Opened from the order dialog with the extras id_venta, total, eta and
 * whatsapp_url, or from the profile with none.
 */
public class Cli_UbicacionActivity extends AppCompatActivity {

    // Same map of the shop as the order dialog shows (Cli_CarritoActivity).
    private static final String MAPA_EMBED = "https://www.google.com/maps/embed?pb=!1m14!1m8!1m3!1d3658.2732944593263!2d-99.875424!3d18.371869!3m2!1i1024!2i768!4f13.1!3m3!1m2!1s0x85cc5700103fafb1%3A0x69234025f2a69583!2sReforma!5e1!3m2!1ses!2smx!4v1764050381519!5m2!1ses!2smx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_ubicacion);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        SessionManager sessionManager = new SessionManager(this);

        CliHeaderHelper headerHelper = new CliHeaderHelper(this, sessionManager, R.id.headerCliente);
        headerHelper.init();
        headerHelper.setupSearch(null);

        // The key "ubicacion" is passed to the bottom nav helper, as each client screen passes its
        // own key.
        CliBottomNavHelper bottomNavHelper = new CliBottomNavHelper(this, R.id.menuInferiorCliente, "ubicacion");
        bottomNavHelper.init();
        bottomNavHelper.setCartCount(sessionManager.getCarritoCount());

        WebView webViewMapa = findViewById(R.id.webViewMapa);
        WebSettings webSettings = webViewMapa.getSettings();
        // The embedded map page runs scripts and stores state in the browser, so both settings are
        // turned on for it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Zero body margins and a 100% iframe make the map fill the WebView without a white
        // border.
        String html = "<html><body style='margin:0;padding:0;'><iframe src=\"" + MAPA_EMBED + "\" "
                + "width=\"100%\" height=\"100%\" style=\"border:0;\" allowfullscreen=\"\" loading=\"lazy\" "
                + "referrerpolicy=\"no-referrer-when-downgrade\"></iframe></body></html>";
        // A base URL gives the inline HTML an https origin instead of the opaque one plain
        // loadData would give.
        webViewMapa.loadDataWithBaseURL("https://www.google.com", html, "text/html", "UTF-8", null);

        // The profile entry sends no extras, so this call then returns at once and the order box
        // keeps its layout state.
        mostrarPedido(getIntent());
    }

    /** The order's details appear only when the order dialog sent them. */
    private void mostrarPedido(Intent intent) {
        // A missing id reads as 0, which the check treats the same as an invalid id.
        int idVenta = intent.getIntExtra("id_venta", 0);
        if (idVenta <= 0) return;

        double total = intent.getDoubleExtra("total", 0.0);
        String eta = intent.getStringExtra("eta");
        String whatsappUrl = intent.getStringExtra("whatsapp_url");

        findViewById(R.id.boxInfo).setVisibility(View.VISIBLE);
        TextView txtPaso = findViewById(R.id.txtPaso);
        // Worked case: id 6, total 214.0 and no eta give "Pedido #6 · Total: $214 MXN" and "Tiempo
        // estimado: 25–35 minutos" on two lines; %.0f drops the cents.
        txtPaso.setText(String.format("Pedido #%d · Total: $%.0f MXN\nTiempo estimado: %s",
                idVenta, total, eta == null || eta.isEmpty() ? "25–35 minutos" : eta));

        // The button stays in its layout state unless a non-empty URL was sent.
        if (whatsappUrl != null && !whatsappUrl.isEmpty()) {
            View btnWhatsapp = findViewById(R.id.btnWhatsapp);
            btnWhatsapp.setVisibility(View.VISIBLE);
            btnWhatsapp.setOnClickListener(v -> {
                try {
                    // The catch covers a device with no app able to open the link, which would
                    // otherwise crash the screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)));
                } catch (Exception e) {
                    Toast.makeText(this, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
