/*
 * Checks login against the backend with seeded accounts. A client is sent to the client home and
 * an employee to the employee home, each with their data stored in the session. A wrong password
 * shows the backend's message and stores nothing, and an empty field is caught before any request.
 * Each test drives a fresh activity through entrar, then waits for the launch or the toast, since
 * the answer comes back asynchronously.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in as a client or an employee against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    /**
     * Builds a new login screen, types both fields and presses the button; the request it starts
     * is answered later.
     */
    private LoginActivity entrar(String correo, String clave) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputCorreo)).setText(correo);
        ((EditText) activity.findViewById(R.id.inputContrasena)).setText(clave);
        activity.findViewById(R.id.btnEntrar).performClick();
        return activity;
    }

    @Test
    public void clienteEntraASuInicioConLaSesionGuardada() {
        LoginActivity activity = entrar("ana@correo.mx", "Pizza#2024");
        // esperarInicio waits for the launch, which happens only after the backend has answered.
        assertEquals(Cli_InicioActivity.class.getName(), esperarInicio(activity).getComponent().getClassName());
        assertTrue(session.isCliente());
        assertEquals(1, session.getIdCliente());
        assertEquals("Ana López Pérez", session.getUsuario());
        assertEquals("ana@correo.mx", session.getEmailCliente());
        // The stored photo URL is built from the backend base and the client's image name.
        assertEquals(backend.getBase() + "img_clientes/c1.png", session.getFotoCliente());
    }

    @Test
    public void empleadoEntraConCargoYPermisos() {
        LoginActivity activity = entrar("marta@prinolio.mx", "Caja#2024");
        assertEquals(Emp_InicioActivity.class.getName(), esperarInicio(activity).getComponent().getClassName());
        assertTrue(session.isEmpleado());
        assertEquals(2, session.getIdEmpleado());
        assertEquals("cajero", session.getCargo());
        // Rights are kept as strings: "0" and "1" for add and edit, and the table name for the
        // table right.
        assertEquals("0", session.getPermAdd());
        assertEquals("1", session.getPermEdit());
        assertEquals("ventas", session.getPermTabla());
    }

    @Test
    public void contrasenaIncorrectaMuestraElMensajeYNoGuardaSesion() {
        entrar("ana@correo.mx", "Otra#2024");
        esperarToast("Correo o contraseña incorrectos.");
        // A failed login stores no session.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void campoVacioNoEnviaNada() {
        LoginActivity activity = entrar("ana@correo.mx", "");
        // The toast is read without waiting, so the empty field is caught before any request.
        assertEquals("Ingresa tu correo y tu contraseña.", ShadowToast.getTextOfLatestToast());
        // The button is disabled only while a request runs.
        assertTrue(activity.findViewById(R.id.btnEntrar).isEnabled());
    }
}
