/*
 * Exercises the employee home screen under two seeded sessions. The administrator sees every right
 * as "Sí", and each shortcut, the header search and every nav button launches its screen. The
 * cashier sees "No" for what it lacks, finds the search disabled, and gets a toast with no launch
 * for product actions. Launches are read from Robolectric's record of started activities. Each
 * read consumes one intent, so each click that should launch is followed by exactly one read.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The employee home, and the employee header search and bottom nav with their permission gates. */
@RunWith(RobolectricTestRunner.class)
public class Emp_InicioActivityTest extends StandInTest {

    private Emp_InicioActivity abrir() {
        return Robolectric.buildActivity(Emp_InicioActivity.class).setup().get();
    }

    /**
     * Pops the next recorded intent and gives its class name, or null when nothing was started, so
     * a test can prove that a denied click launched nothing.
     */
    private static String siguiente(Emp_InicioActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void adminVeSusDatosYPermisosYLosAccesosAbren() {
        sesionAdmin();
        Emp_InicioActivity activity = abrir();
        assertEquals("Luis Ruiz", texto(activity, R.id.txtNombreEmp));
        assertEquals("administrador", texto(activity, R.id.txtCargoEmp));
        // The id shown is the 1 saved by sesionAdmin, with a leading "#".
        assertEquals("#1", texto(activity, R.id.txtIdEmp));
        assertEquals("Sí", texto(activity, R.id.txtPermUsuariosDelete));
        assertEquals("Sí", texto(activity, R.id.txtPermPromosAdd));

        activity.findViewById(R.id.btnAccesoProductosEmp).performClick();
        assertEquals(Emp_ProductosActivity.class.getName(), siguiente(activity));
        activity.findViewById(R.id.btnAccesoVentasEmp).performClick();
        assertEquals(Emp_VentasActivity.class.getName(), siguiente(activity));

        activity.findViewById(R.id.btnCerrarSesionEmp).performClick();
        assertEquals(LoginActivity.class.getName(), siguiente(activity));
        // The test shares its SessionManager preferences with the activity, so logging out in the
        // app is visible here.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void cajeroSoloEntraAVentas() {
        sesionCajero();
        Emp_InicioActivity activity = abrir();
        assertEquals("No", texto(activity, R.id.txtPermUsuariosEdit));
        assertEquals("No", texto(activity, R.id.txtPermVentasAdd));
        // These texts follow the rights "0" and "1" and the table "ventas" saved by sesionCajero:
        // editing sales is allowed, adding is not.
        assertEquals("Sí", texto(activity, R.id.txtPermVentasEdit));

        activity.findViewById(R.id.btnAccesoProductosEmp).performClick();
        assertEquals("No tienes permisos para administrar productos.", ShadowToast.getTextOfLatestToast());
        // The null proves that the denied click started nothing; the toast alone would not.
        assertNull(siguiente(activity));
        activity.findViewById(R.id.btnAccesoVentasEmp).performClick();
        assertEquals(Emp_VentasActivity.class.getName(), siguiente(activity));
    }

    @Test
    public void busquedaYMenuRespetanLosPermisos() {
        sesionAdmin();
        Emp_InicioActivity activity = abrir();
        EditText buscar = activity.findViewById(R.id.inputBuscarHeaderEmp);
        buscar.setText("pizza");
        // Simulates the keyboard's search key; the typed query travels to the products screen as
        // the "search_query" extra.
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent busqueda = shadowOf(activity).getNextStartedActivity();
        assertEquals(Emp_ProductosActivity.class.getName(), busqueda.getComponent().getClassName());
        assertEquals("pizza", busqueda.getStringExtra("search_query"));

        activity.findViewById(R.id.btnEmpNavInicio).performClick();
        assertEquals("Ya estás en esta pantalla.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnEmpNavAddProducto).performClick();
        Intent agregar = shadowOf(activity).getNextStartedActivity();
        // The add button opens the products screen in add mode, marked by the "modo_agregar"
        // extra.
        assertTrue(agregar.getBooleanExtra("modo_agregar", false));
        activity.findViewById(R.id.btnEmpNavVentas).performClick();
        assertEquals(Emp_VentasActivity.class.getName(), siguiente(activity));
        activity.findViewById(R.id.btnEmpNavPerfil).performClick();
        assertEquals(Emp_PerfilActivity.class.getName(), siguiente(activity));

        // A new activity is opened so that it is built under the cashier session rather than the
        // admin one.
        sesionCajero();
        activity = abrir();
        buscar = activity.findViewById(R.id.inputBuscarHeaderEmp);
        // Without rights the search field is disabled and explains why in its hint instead of
        // showing a toast.
        assertFalse(buscar.isEnabled());
        assertEquals("Sin permisos para buscar productos", buscar.getHint().toString());
        activity.findViewById(R.id.btnEmpNavProductos).performClick();
        assertEquals("No tienes permisos para administrar productos.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnEmpNavAddProducto).performClick();
        assertEquals("No tienes permisos para agregar productos.", ShadowToast.getTextOfLatestToast());
        // One null read after both denied nav clicks covers both, since any launch would have been
        // recorded.
        assertNull(siguiente(activity));
    }
}
