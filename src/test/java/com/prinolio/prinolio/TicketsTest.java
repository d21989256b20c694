/*
 * Robolectric tests for the client and the employee ticket screens. Each test opens a screen with
 * a sale id in its Intent and checks that the web view loaded the ticket page for that id under
 * the backend's base. It then clicks the print button, waits until a print job is recorded, and
 * checks the job's name. It also checks that the second URL loaded was the thermal ticket page.
 * Both shadows keep their records in static lists, so `sinTrabajos` empties them before each test.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The ticket screens load the stand-in's ticket page and print the thermal one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TicketsTest.ImpresoraDePrueba.class, TicketsTest.PaginaCargada.class})
public class TicketsTest extends StandInTest {

    /** The device's print service, as the test sees it: it records each job asked for. */
    @Implements(PrintManager.class)
    public static class ImpresoraDePrueba {
        /**
         * Static, so it outlives each test and is emptied in `sinTrabajos`; names are kept in the
         * order `print` was called.
         */
        static final List<String> trabajos = new ArrayList<>();

        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            trabajos.add(nombre);
            // No `PrintJob` reaches the caller; the tests check only the recorded name.
            return null;
        }
    }

    /** Every page a web view loads finishes loading, so the screens' onPageFinished runs. */
    @Implements(WebView.class)
    public static class PaginaCargada extends ShadowWebView {
        /**
         * Index 0 is the first page a test loads and index 1 the next, which the tests expect to
         * be the thermal ticket page.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // The page-load callbacks run before the URL reaches `ShadowWebView`, so
            // `onPageFinished` fires for every load, nested ones included.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Before
    public void sinTrabajos() {
        ImpresoraDePrueba.trabajos.clear();
        PaginaCargada.urls.clear();
    }

    @Test
    public void ticketDelClienteCargaSuPaginaEImprime() {
        sesionCliente();
        Intent intent = new Intent().putExtra("id_venta", 3);
        Cli_TicketActivity activity = Robolectric.buildActivity(Cli_TicketActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webTicket);
        // Right after `setup`, the last loaded URL is the normal ticket page, built from the
        // `id_venta` extra (3).
        assertEquals(backend.getBase() + "ticket/app_ticket.php?id=3", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.btnImprimirPdf).performClick();
        // The click leads to a print job only after the thermal page has loaded, so the test waits
        // on the recorded jobs before asserting.
        esperar(() -> !ImpresoraDePrueba.trabajos.isEmpty());
        assertEquals(List.of("Ticket_3"), ImpresoraDePrueba.trabajos);
        assertEquals(backend.getBase() + "ticket/app_ticket_termico.php?id=3", PaginaCargada.urls.get(1));
    }

    @Test
    public void ticketDelEmpleadoCargaSuPaginaEImprime() {
        sesionAdmin();
        // `tel_cliente` is passed in but none of the assertions read it.
        Intent intent = new Intent().putExtra("id_venta", 4).putExtra("tel_cliente", "5598765432");
        Emp_TicketActivity activity = Robolectric.buildActivity(Emp_TicketActivity.class, intent).setup().get();
        assertEquals("Ticket venta #4", texto(activity, R.id.txtTituloTicket));
        WebView web = activity.findViewById(R.id.webTicket);
        assertEquals(backend.getBase() + "ticket/app_ticket.php?id=4", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.btnImprimirPdf).performClick();
        esperar(() -> !ImpresoraDePrueba.trabajos.isEmpty());
        // The employee screen names its job "Ticket_termico_4", while the client screen above
        // names its job "Ticket_3".
        assertEquals(List.of("Ticket_termico_4"), ImpresoraDePrueba.trabajos);
        assertEquals(backend.getBase() + "ticket/app_ticket_termico.php?id=4", PaginaCargada.urls.get(1));
    }
}
