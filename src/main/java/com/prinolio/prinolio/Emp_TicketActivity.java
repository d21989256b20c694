/*
 * Shows a sale's ticket page in an embedded WebView, using the "id_venta" and "tel_cliente" intent
 * extras, and offers two actions: a WhatsApp chat link to the customer and printing of a separate
 * thermal ticket page. Printing loads that second page in an off-screen WebView and passes it to
 * the system print service only after the page finishes loading. The back action first steps back
 * through the WebView history and closes the screen once there is none.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.net.URLEncoder;

public class Emp_TicketActivity extends AppCompatActivity {

    private ProgressBar progressTicket;
    private WebView webTicket;
    // Held here so the off-screen print WebView is not collected before its page finishes.
    private WebView webPrint;

    /**
     * Set to -1 when the extra is missing; cargarTicketApp closes the screen for any value of 0 or
     * less.
     */
    private int idVenta;
    private String telCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_ticket);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Recibir parámetros
        idVenta = getIntent().getIntExtra("id_venta", -1);
        telCliente = getIntent().getStringExtra("tel_cliente");

        ImageView btnBack = findViewById(R.id.btnBackTicket);
        TextView txtTitulo = findViewById(R.id.txtTituloTicket);
        progressTicket = findViewById(R.id.progressTicket);
        webTicket = findViewById(R.id.webTicket);

        MaterialButton btnImprimirPdf = findViewById(R.id.btnImprimirPdf);
        MaterialButton btnWhatsappTicket = findViewById(R.id.btnWhatsappTicket);
        MaterialButton btnRegresarTicket = findViewById(R.id.btnRegresarTicket);

        // For an invalid id the title keeps the layout's default text, and the screen closes
        // shortly afterwards.
        if (idVenta > 0) {
            txtTitulo.setText("Ticket venta #" + idVenta);
        }

        View.OnClickListener backListener = v -> finish();
        btnBack.setOnClickListener(backListener);
        btnRegresarTicket.setOnClickListener(backListener);

        // Manejo atrás
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webTicket != null && webTicket.canGoBack()) {
                    webTicket.goBack();
                } else {
                    finish();
                }
            }
        });

        // Habilitar / deshabilitar WhatsApp según teléfono
        if (TextUtils.isEmpty(telCliente) || telCliente.replaceAll("\\D+", "").length() == 0) {
            // The button is disabled when the phone is null, empty, or has no digits at all, such
            // as "( - )".
            btnWhatsappTicket.setEnabled(false);
            btnWhatsappTicket.setAlpha(0.4f);
        } else {
            // The listener is attached only when there are digits; abrirWhatsAppCliente still
            // checks again on its own.
            btnWhatsappTicket.setOnClickListener(v -> abrirWhatsAppCliente());
        }

        // PDF → imprimir ticket térmico
        btnImprimirPdf.setOnClickListener(v -> imprimirTicketTermico());

        // Configurar WebView principal
        setupWebViewPrincipal();
        // Runs after the WebView clients are set, so progress updates from the first load reach
        // the progress bar.
        cargarTicketApp();
    }

    private void setupWebViewPrincipal() {
        WebSettings ws = webTicket.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);

        webTicket.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar on completion as well, in addition to onProgressChanged
                // reaching 100.
                progressTicket.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webTicket.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    progressTicket.setVisibility(View.VISIBLE);
                    progressTicket.setProgress(newProgress);
                } else {
                    progressTicket.setVisibility(View.GONE);
                }
            }
        });
    }

    private void cargarTicketApp() {
        if (idVenta <= 0) {
            Toast.makeText(this, "ID de venta inválido.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String url = Constantes.getUrlTicketVenta(idVenta);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "No se pudo generar el ticket.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        webTicket.loadUrl(url);
    }

    private void abrirWhatsAppCliente() {
        // Strips every non-digit, so "55 1234 5678" becomes "5512345678", which then gets the
        // prefix and becomes "525512345678"; "+52 55 1234 5678" already starts with 52 and stays
        // "525512345678".
        String digits = telCliente == null ? "" : telCliente.replaceAll("\\D+", "");
        if (TextUtils.isEmpty(digits)) {
            Toast.makeText(this, "El cliente no tiene teléfono válido.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Asumimos MX → agregar 52 si no lo tiene
        if (!digits.startsWith("52")) {
            digits = "52" + digits;
        }

        String mensaje = "Hola, soy de Casa Ejemplo. Sobre tu pedido #" + idVenta +
                ", necesito ponerme en contacto contigo.";
        try {
            // URLEncoder applies form encoding, so spaces become "+", and accented characters are
            // sent as UTF-8 percent escapes.
            String textoCodificado = URLEncoder.encode(mensaje, "UTF-8");
            Uri uri = Uri.parse("https://wa.me/" + digits + "?text=" + textoCodificado);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
        }
    }

    // ==== IMPRESIÓN TÉRMICO ====

    private void imprimirTicketTermico() {
        String urlTermico = Constantes.getUrlTicketTermico(idVenta);
        if (TextUtils.isEmpty(urlTermico)) {
            Toast.makeText(this, "No se encontró URL del ticket térmico.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each tap creates a new WebView and replaces the previous reference, so only the latest
        // print page is held.
        webPrint = new WebView(this);
        WebSettings ws = webPrint.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        webPrint.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing starts only from here, once the thermal page has loaded, so the printed
                // document contains the rendered content.
                crearTrabajoImpresion(view);
            }
        });

        webPrint.loadUrl(urlTermico);
    }

    private void crearTrabajoImpresion(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            // For sale 15 the job is named "Ticket_termico_15".
            String jobName = "Ticket_termico_" + idVenta;

            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
            // Letter size, portrait and monochrome are passed as the initial print attributes for
            // the job.
            printManager.print(jobName, adapter,
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER.asPortrait())
                            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                            .build()
            );
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo iniciar la impresión.", Toast.LENGTH_SHORT).show();
        }
    }
}
