/*
 * Tests client sign-up: registrar fills the form with fixed name, surnames and phone plus the
 * given email and passwords, then taps create. One test registers and then logs in with the same
 * credentials. Another shows the password-rules dialog, which is raised before anything is sent. A
 * third shows the server's rejection of an email that is already in use.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Client sign-up against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Cli_RegistroActivityTest extends StandInTest {

    /**
     * The activity is returned right after the click, so callers check the toast, dialog or
     * started screen that follows.
     */
    private Cli_RegistroActivity registrar(String correo, String clave, String confirmar) {
        Cli_RegistroActivity activity = Robolectric.buildActivity(Cli_RegistroActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputNombres)).setText("Diego");
        ((EditText) activity.findViewById(R.id.inputApellidos)).setText("Soto Luna");
        ((EditText) activity.findViewById(R.id.inputTelefono)).setText("5533334444");
        ((EditText) activity.findViewById(R.id.inputCorreoReg)).setText(correo);
        ((EditText) activity.findViewById(R.id.inputContrasenaReg)).setText(clave);
        ((EditText) activity.findViewById(R.id.inputConfirmarContrasena)).setText(confirmar);
        activity.findViewById(R.id.btnCrearCuenta).performClick();
        return activity;
    }

    @Test
    public void nuevoClienteSeRegistraYLuegoEntra() {
        Cli_RegistroActivity activity = registrar("diego@correo.mx", "Masa#2025", "Masa#2025");
        // A successful sign-up leads to the login screen rather than logging the client in.
        assertEquals(LoginActivity.class.getName(), esperarInicio(activity).getComponent().getClassName());

        // A new login screen with the same email and password opens the client home.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.inputCorreo)).setText("diego@correo.mx");
        ((EditText) login.findViewById(R.id.inputContrasena)).setText("Masa#2025");
        login.findViewById(R.id.btnEntrar).performClick();
        assertEquals(Cli_InicioActivity.class.getName(), esperarInicio(login).getComponent().getClassName());
        // The session stores the user as the names and surnames joined with a space.
        assertEquals("Diego Soto Luna", session.getUsuario());
    }

    @Test
    public void reglasDeContrasenaSeRevisanAntesDeEnviar() {
        // "masa2025" has no uppercase letter and no special character, but both fields match.
        Cli_RegistroActivity activity = registrar("diego@correo.mx", "masa2025", "masa2025");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("✗ Una letra mayúscula", ((TextView) dialog.findViewById(R.id.txtReqUpper)).getText().toString());
        assertEquals("✗ Un carácter especial", ((TextView) dialog.findViewById(R.id.txtReqSpecial)).getText().toString());
        assertEquals("✓ Las contraseñas coinciden", ((TextView) dialog.findViewById(R.id.txtReqMatch)).getText().toString());
        // A rejected attempt leaves the create button enabled for another try.
        assertTrue(activity.findViewById(R.id.btnCrearCuenta).isEnabled());

        // A new activity is built here, so the latest dialog is its own; the passwords differ only
        // in the last digit, so only the match rule fails.
        registrar("diego@correo.mx", "Masa#2025", "Masa#2026");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("✓ Una letra mayúscula", ((TextView) dialog.findViewById(R.id.txtReqUpper)).getText().toString());
        assertEquals("✗ Las contraseñas coinciden", ((TextView) dialog.findViewById(R.id.txtReqMatch)).getText().toString());
    }

    @Test
    public void correoUsadoMuestraElRechazoDelServidor() {
        // The local rules pass here, and the email belongs to the client that already exists, so
        // the refusal comes back from the server as a toast.
        registrar("ana@correo.mx", "Masa#2025", "Masa#2025");
        esperarToast("El correo ya está registrado.");
    }
}
