/*
 * Checks the employee profile. The screen shows the stored employee data and one permission icon
 * per right, compared by the drawable resource each background was created from. It also has
 * navigation options and log out. The administrator can open every option, checked through
 * parallel arrays of button ids and target classes. The cashier sees disabled or toast-only
 * options for the screens it may not use, while sales still opens.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The employee's profile, permission icons, options gated by rights, and log out. */
@RunWith(RobolectricTestRunner.class)
public class Emp_PerfilActivityTest extends StandInTest {

    /**
     * Compares backgrounds by the resource id Robolectric recorded at creation, so the test does
     * not depend on pixels or drawable identity.
     */
    private static int fondo(Emp_PerfilActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Gives the class of the next started activity, or null when none was started; each call
     * consumes one intent.
     */
    private static String siguiente(Emp_PerfilActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void adminVeSusDatosYCadaOpcionAbre() {
        sesionAdmin();
        Emp_PerfilActivity activity = Robolectric.buildActivity(Emp_PerfilActivity.class).setup().get();
        assertEquals("Luis Ruiz", texto(activity, R.id.txtNombreCompletoEmp));
        assertEquals("Ruiz", texto(activity, R.id.txtApellidosEmp));
        assertEquals("administrador", texto(activity, R.id.txtRolEmp));
        // Only the date part of the "2024-06-01 09:00:00" saved by sesionAdmin is shown, after the
        // "Alta: " prefix.
        assertEquals("Alta: 2024-06-01", texto(activity, R.id.badgeFechaAltaEmp));
        assertEquals(R.drawable.bg_perm_on, fondo(activity, R.id.imgPermUsrDel));

        int[] opciones = {R.id.btnEmpIrInicio, R.id.btnEmpIrProductos, R.id.btnEmpIrTamanos, R.id.btnEmpIrVentas,
                R.id.btnEmpIrEstadisticas};
        Class<?>[] destinos = {Emp_InicioActivity.class, Emp_ProductosActivity.class, Emp_TamanoActivity.class,
                Emp_VentasActivity.class, Emp_DashboardEstadisticasActivity.class};
        // opciones[i] must start destinos[i]; each click is read right away so that the intents
        // don't pile up out of order.
        for (int i = 0; i < opciones.length; i++) {
            activity.findViewById(opciones[i]).performClick();
            assertEquals(destinos[i].getName(), siguiente(activity));
        }

        activity.findViewById(R.id.btnCerrarSesionEmp).performClick();
        assertEquals(LoginActivity.class.getName(), siguiente(activity));
        // Logging out clears the preferences that the test's SessionManager reads too.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void cajeroTieneApagadoLoQueNoPuede() {
        sesionCajero();
        Emp_PerfilActivity activity = Robolectric.buildActivity(Emp_PerfilActivity.class).setup().get();
        assertEquals(R.drawable.bg_perm_on, fondo(activity, R.id.imgPermVenEdit));
        assertEquals(R.drawable.bg_perm_off, fondo(activity, R.id.imgPermVenDel));
        assertEquals(R.drawable.bg_perm_off, fondo(activity, R.id.imgPermProdEdit));
        // The products option is disabled outright, while the two options below stay clickable and
        // answer with a toast.
        assertFalse(activity.findViewById(R.id.btnEmpIrProductos).isEnabled());

        activity.findViewById(R.id.btnEmpIrTamanos).performClick();
        assertEquals("No tienes permisos para administrar tamaños.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnEmpIrEstadisticas).performClick();
        assertEquals("Solo los administradores pueden ver las estadísticas.", ShadowToast.getTextOfLatestToast());
        // A single null read after the two denied clicks shows neither of them started an
        // activity.
        assertNull(siguiente(activity));
        activity.findViewById(R.id.btnEmpIrVentas).performClick();
        assertEquals(Emp_VentasActivity.class.getName(), siguiente(activity));
    }
}
