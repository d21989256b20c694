/*
 * Shows the ticket for one sale, identified by an int extra, in a visible WebView, and prints a
 * separate thermal layout of the same ticket through the system print service. onCreate validates
 * the id, builds both URLs from Constantes, configures the visible WebView and an off-screen
 * WebView, and wires the buttons. Printing is a two-step chain: the print button loads the thermal
 * URL into the off-screen WebView, and its onPageFinished callback hands that WebView to the
 * PrintManager. Back navigation walks the visible WebView's history before closing the screen, and
 * both WebViews are destroyed with the activity.
 */
package com.prinolio.prinolio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

public class Cli_TicketActivity extends AppCompatActivity {

    /**
     * Intent extra key for the sale id. Callers must put a positive int under it, because a
     * missing extra reads as 0 and closes the screen.
     */
    public static final String EXTRA_ID_VENTA = "id_venta";

    private WebView webTicket;
    private ProgressBar progressBar;
    private ImageView btnBack;
    private MaterialButton btnImprimirPdf;

    private MaterialButton btnRegresarTicket;
    private MaterialButton btnSeguirExplorandoTicket;

    private MaterialButton btnWhatsappTicket;

    private WebView webTicketPrint; // oculto para cargar el térmico e imprimir
    /**
     * Stays 0 until onCreate reads the extra; the print job name and the WhatsApp message both
     * embed it.
     */
    private int idVenta = 0;

    private String urlTicketNormal;

    private String urlTicketTermico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cli_ticket);

        // Pads the root by the system-bar insets, since EdgeToEdge lets content draw under the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // ID de venta
        idVenta = getIntent().getIntExtra(EXTRA_ID_VENTA, 0);
        // Rejects zero and negative ids. The return after finish() keeps the rest of onCreate from
        // loading a ticket URL for an invalid sale, and the fields it leaves null are why
        // onDestroy checks for null.
        if (idVenta <= 0) {
            Toast.makeText(this, "ID de ticket inválido.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // URLs (ajustables en Constantes)
        urlTicketNormal  = Constantes.getUrlTicketWeb(idVenta);
        urlTicketTermico = Constantes.getUrlTicketTermico(idVenta);

        // Views
        webTicket = findViewById(R.id.webTicket);
        progressBar = findViewById(R.id.progressTicket);
        btnBack = findViewById(R.id.btnBackTicket);
        btnImprimirPdf = findViewById(R.id.btnImprimirPdf);
        btnWhatsappTicket = findViewById(R.id.btnWhatsappTicket);
        btnRegresarTicket = findViewById(R.id.btnRegresarTicket);
        btnSeguirExplorandoTicket = findViewById(R.id.btnSeguirExplorandoTicket);

        // Botón "atrás" (flecha) y botón inferior "Regresar"
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
        btnBack.setOnClickListener(v -> handleBackNavigation());
        btnRegresarTicket.setOnClickListener(v -> handleBackNavigation());

        // WebView principal (ticket normal)
        WebSettings ws = webTicket.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser, which builds the history that handleBackNavigation walks.
        webTicket.setWebViewClient(new WebViewClient());
        webTicket.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows partial progress and hides at 100, so it appears again for each
                // later page loaded inside the WebView.
                if (newProgress < 100) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        webTicket.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webTicket.loadUrl(urlTicketNormal);

        // WebView oculto para cargar el térmico e imprimir
        webTicketPrint = new WebView(this);
        WebSettings wsPrint = webTicketPrint.getSettings();
        wsPrint.setJavaScriptEnabled(true);
        wsPrint.setDomStorageEnabled(true);
        wsPrint.setUseWideViewPort(true);
        wsPrint.setLoadWithOverviewMode(true);

        // Botón imprimir
        btnImprimirPdf.setOnClickListener(v -> prepararTermicoEImprimir());

        btnWhatsappTicket.setOnClickListener(v -> abrirWhatsapp());

        // finish() removes the ticket from the back stack, so pressing back from the product list
        // does not return here.
        btnSeguirExplorandoTicket.setOnClickListener(v -> {
            Intent i = new Intent(this, Cli_ProductosActivity.class);
            startActivity(i);
            finish();
        });
    }

    /**
     * Steps back through pages visited inside the ticket WebView first, and closes the activity
     * only when there is no history left.
     */
    private void handleBackNavigation() {
        if (webTicket != null && webTicket.canGoBack()) {
            webTicket.goBack();
        } else {
            finish();
        }
    }

    private void prepararTermicoEImprimir() {
        progressBar.setVisibility(View.VISIBLE);

        // A new client is installed on every click before loadUrl. Printing starts from
        // onPageFinished, so the adapter is created only after the thermal page has loaded, and
        // the progress bar shown above is hidden there as well.
        webTicketPrint.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                imprimirDesdeWebView(webTicketPrint);
            }
        });

        webTicketPrint.loadUrl(urlTicketTermico);
    }

    private void imprimirDesdeWebView(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager == null) {
                Toast.makeText(this, "No se pudo acceder al servicio de impresión.", Toast.LENGTH_SHORT).show();
                return;
            }

            // For sale 42 the job is named Ticket_42; the same name goes to both the adapter and
            // the print job.
            String jobName = "Ticket_" + idVenta;
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
            // An empty PrintAttributes.Builder leaves page size, margins and color mode unset, so
            // the print dialog supplies them.
            printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo iniciar la impresión.", Toast.LENGTH_SHORT).show();
        }
    }

    private void abrirWhatsapp() {
        String waNumber = "520000000000"; // número con código país (52) y sin espacios
        String mensaje = "Hola, quiero consultar el estado de mi pedido ID " + idVenta + ".";
        // Uri.encode percent-encodes the message so its spaces and accented text survive as the
        // text query parameter; for sale 42 the message ends with "pedido ID 42.".
        String url = "https://wa.me/" + waNumber + "?text=" + Uri.encode(mensaje);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Both WebViews are destroyed before super.onDestroy(). The null checks cover the early
        // finish() in onCreate, which leaves them unset.
        if (webTicket != null) webTicket.destroy();
        if (webTicketPrint != null) webTicketPrint.destroy();
        super.onDestroy();
    }
}
