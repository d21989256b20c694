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

import java.util.ArrayList;
import java.util.List;

/** J12 and J22: the ticket screens load the stand-in's ticket page and print it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketsTest.ImpresoraDePrueba.class)
public class TicketsTest extends StandInTest {

    /** The device's print service, as the test sees it: it records each job asked for. */
    @Implements(PrintManager.class)
    public static class ImpresoraDePrueba {
        static final List<String> trabajos = new ArrayList<>();

        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            trabajos.add(nombre);
            return null;
        }
    }

    @Before
    public void sinTrabajos() {
        ImpresoraDePrueba.trabajos.clear();
    }

    /** The off-screen web view that each screen loads the thermal ticket into before printing. */
    private static WebView vistaDeImpresion(Object activity) throws Exception {
        java.lang.reflect.Field f = activity.getClass().getDeclaredField("webTicketPrint");
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    @Test
    public void ticketDelClienteCargaSuPaginaEImprime() throws Exception {
        sesionCliente();
        Intent intent = new Intent().putExtra("id_venta", 3);
        Cli_TicketActivity activity = Robolectric.buildActivity(Cli_TicketActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webTicket);
        assertEquals(backend.getBase() + "ticket/app_ticket.php?id=3", shadowOf(web).getLastLoadedUrl());

        WebView termico = vistaDeImpresion(activity);
        // The page loads in full, so the screen's onPageFinished runs.
        shadowOf(termico).performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.btnImprimirPdf).performClick();
        assertEquals(backend.getBase() + "ticket/app_ticket_termico.php?id=3", shadowOf(termico).getLastLoadedUrl());
        esperar(() -> !ImpresoraDePrueba.trabajos.isEmpty());
        assertEquals(List.of("Ticket_3"), ImpresoraDePrueba.trabajos);
    }
}
