/*
 * Tests the client profile screen: it shows the logged-in client's data, and each of its six
 * options starts its own screen. Logout ends the session and clears the task on the way to the
 * login screen. The location and about screens reached from the profile reuse the client header
 * and bottom nav.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The client profile, and the location and about pages opened from it. */
@RunWith(RobolectricTestRunner.class)
public class Cli_PerfilActivityTest extends StandInTest {

    @Test
    public void perfilMuestraLosDatosYCadaOpcionAbreSuPantalla() {
        sesionCliente();
        Cli_PerfilActivity activity = Robolectric.buildActivity(Cli_PerfilActivity.class).setup().get();
        // The full name is built from the name and surnames fields shown separately below it.
        assertEquals("Ana López Pérez", texto(activity, R.id.txtNombreCompleto));
        assertEquals("Ana", texto(activity, R.id.txtNombre));
        assertEquals("López Pérez", texto(activity, R.id.txtApellidos));
        assertEquals("5512345678", texto(activity, R.id.txtTelefono));
        // The sign-up date is shown with the "Alta: " prefix.
        assertEquals("Alta: 2025-01-10", texto(activity, R.id.badgeFechaAlta));

        // opciones and destinos are parallel arrays; option i must open screen i.
        int[] opciones = {R.id.btnIrInicio, R.id.btnIrProductos, R.id.btnIrCarrito, R.id.btnIrMisCompras,
                R.id.btnIrUbicacion, R.id.btnIrConocenos};
        Class<?>[] destinos = {Cli_InicioActivity.class, Cli_ProductosActivity.class, Cli_CarritoActivity.class,
                Cli_HistorialActivity.class, Cli_UbicacionActivity.class, Cli_ConocenosActivity.class};
        for (int i = 0; i < opciones.length; i++) {
            activity.findViewById(opciones[i]).performClick();
            assertEquals(destinos[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Logout is checked last because it ends the session used by the checks above.
        activity.findViewById(R.id.btnCerrarSesion).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK starts the login screen in a new task, so the back button
        // cannot return to client screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void ubicacionYConocenosTienenCabeceraYMenu() {
        sesionCliente();
        Cli_UbicacionActivity ubicacion = Robolectric.buildActivity(Cli_UbicacionActivity.class).setup().get();
        assertEquals("Ana López Pérez", texto(ubicacion, R.id.txtNombreClienteHeader));
        // The location screen hides its info box.
        assertEquals(View.GONE, ubicacion.findViewById(R.id.boxInfo).getVisibility());
        WebView mapa = ubicacion.findViewById(R.id.webViewMapa);
        // The map is loaded as HTML through loadDataWithBaseURL, and the shadow keeps the last
        // call, so the test checks that the HTML holds the embedded map address.
        assertTrue(shadowOf(mapa).getLastLoadDataWithBaseURL().data.contains("google.com/maps/embed"));
        ubicacion.findViewById(R.id.btnNavInicio).performClick();
        assertEquals(Cli_InicioActivity.class.getName(), shadowOf(ubicacion).getNextStartedActivity().getComponent().getClassName());

        Cli_ConocenosActivity conocenos = Robolectric.buildActivity(Cli_ConocenosActivity.class).setup().get();
        assertEquals("Ana López Pérez", texto(conocenos, R.id.txtNombreClienteHeader));
        // In the about screen, the nav button in the history position opens the profile, as it
        // does on the home screen.
        conocenos.findViewById(R.id.btnNavHistorial).performClick();
        assertEquals(Cli_PerfilActivity.class.getName(), shadowOf(conocenos).getNextStartedActivity().getComponent().getClassName());
    }
}
