package com.prinolio.prinolio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prinolio.stub.BackendStandIn;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Base of the tests that run the app against the backend's stand-in, started in-process. */
public abstract class StandInTest {

    protected BackendStandIn backend;
    protected SessionManager session;

    @Before
    public void iniciarBackend() throws Exception {
        backend = BackendStandIn.iniciar();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** Lets the main looper run while background threads and Volley answer, up to 10 s. */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("time-out waiting for the app");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one, and gives that intent. */
    protected static Intent esperarInicio(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        esperar(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Saves a client session exactly as LoginActivity does for Ana (seed client 1). */
    protected void sesionCliente() {
        session.saveCliente(1, "Ana López Pérez", Constantes.getUrlFotoCliente("c1.png"));
        session.setDatosClienteExtra("ana@correo.mx", "5512345678", "2025-01-10 12:00:00", 1);
    }
}
