/*
 * Checks the launcher screen. Without a saved session its buttons open login, sign-up or a web
 * page. With a saved client or employee session it goes straight to that role's home and finishes.
 * It does not start the backend and builds its own SessionManager on the application's
 * preferences, which the launcher reads when it is created.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher, with and without a saved session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assumes an activity was started; with no recorded intent the call fails with a
     * NullPointerException.
     */
    private static String siguiente(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void sinSesionSusBotonesAbrenLoginRegistroYWeb() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnIniciar).performClick();
        assertEquals(LoginActivity.class.getName(), siguiente(activity));

        activity.findViewById(R.id.btnRegistrar).performClick();
        assertEquals(Cli_RegistroActivity.class.getName(), siguiente(activity));

        activity.findViewById(R.id.btnIrWeb).performClick();
        // The web button starts an ACTION_VIEW intent rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void conSesionSaltaAlInicioDeSuRol() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The session is saved before the launcher is built, so the launcher finds it at creation.
        session.saveCliente(1, "Ana López", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Cli_InicioActivity.class.getName(), siguiente(activity));
        // The launcher finishes, so going back does not return to it.
        assertTrue(activity.isFinishing());

        // After an employee session is saved to the same preferences, a new launcher goes to the
        // employee home.
        session.saveEmpleado(2, "Luis Ruiz", "administrador", "1", "1", "1", "*", "");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Emp_InicioActivity.class.getName(), siguiente(activity));
    }
}
