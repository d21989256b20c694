package com.prinolio.prinolio;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinolio.stub.BackendStandIn;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main looper run for a second, for what must not happen. */
    protected static void dejarCorrer() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A late download must leave the view's image as it is. */
    protected static void conservaSuImagen(ImageView img) throws InterruptedException {
        Drawable antes = img.getDrawable();
        dejarCorrer();
        assertSame(antes, img.getDrawable());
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

    /** Saves the session of Luis (seed employee 1, administrador, every right) as LoginActivity does. */
    protected void sesionAdmin() {
        session.saveEmpleado(1, "Luis Ruiz", "administrador", "1", "1", "1", "*",
                backend.getBase() + "img_empleados/e1.png");
        session.setDatosEmpleadoExtra("luis@prinolio.mx", "5500001111", "2024-06-01 09:00:00", 1);
    }

    /** Saves the session of Marta (seed employee 2, cajero: edit on sales only) as LoginActivity does. */
    protected void sesionCajero() {
        session.saveEmpleado(2, "Marta Gómez", "cajero", "0", "1", "0", "ventas",
                backend.getBase() + "img_empleados/e2.png");
        session.setDatosEmpleadoExtra("marta@prinolio.mx", "5500002222", "2024-09-15 10:00:00", 1);
    }

    /** Calls the stand-in as another device would, form-encoded, and gives its answer. */
    protected JSONObject post(String php, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.getBase() + "php_app/" + php).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream is = conn.getInputStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Lays a list out on a tall screen, so that every row is bound. */
    protected static void disponer(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
    }

    /** The text of one view in each row of a list. */
    protected static List<String> textos(RecyclerView rv, int idTexto) {
        disponer(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(idTexto)).getText().toString());
        }
        return out;
    }

    protected static String texto(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
