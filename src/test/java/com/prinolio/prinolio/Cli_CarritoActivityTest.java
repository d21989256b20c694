/*
 * Exercises the cart screen under Robolectric against the backend object held by the StandInTest
 * base class. Before each test, a client session is set, two products are added to the cart
 * through the server endpoints, and the screen opens and waits until it shows "Total: $214". Tests
 * click real views and poll with esperar because the screen loads and updates in the background.
 * The PayPal tests deliver deep-link intents through controller.newIntent or a freshly built
 * activity. They mark orders paid by reaching into the backend's private order map through
 * reflection.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinolio.stub.BackendStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The cart, checkout in cash and checkout with PayPal. */
@RunWith(RobolectricTestRunner.class)
public class Cli_CarritoActivityTest extends StandInTest {

    /**
     * Kept so the PayPal tests can deliver new intents to the same running activity.
     */
    private ActivityController<Cli_CarritoActivity> controller;
    private Cli_CarritoActivity activity;
    private RecyclerView rv;

    @Before
    public void carritoConDosProductos() throws Exception {
        sesionCliente();
        // The first product is a size Grande with 8 slices, the second has no options, so the cart
        // holds one line of each kind.
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=1&tamano=Grande&rebanadas=8");
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=5");
        controller = Robolectric.buildActivity(Cli_CarritoActivity.class).setup();
        activity = controller.get();
        rv = activity.findViewById(R.id.rvCarrito);
        // Waits because the cart loads in the background; each test starts only once the screen
        // shows these two lines.
        esperarTotal("Total: $214");
    }

    /**
     * Polls until the total text equals the given string, since each change is confirmed by the
     * server before the screen updates.
     */
    private void esperarTotal(String total) {
        esperar(() -> total.equals(texto(activity, R.id.txtTotal)));
    }

    private View fila(String nombre) {
        // This assumes every row is laid out, so the child order matches the order of the names.
        // An unknown name gives index -1, and getChildAt then returns null.
        int i = textos(rv, R.id.txtNombre).indexOf(nombre);
        return rv.getChildAt(i);
    }

    private String badge() {
        return ((TextView) activity.findViewById(R.id.txtBadgeCarrito)).getText().toString();
    }

    /**
     * Opens the checkout dialog, then clicks the chosen payment card inside it; the dialog must be
     * the latest one shown for the lookup to work.
     */
    private void pagarCon(int tarjeta) {
        activity.findViewById(R.id.btnFinalizarCompra).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(tarjeta).performClick();
    }

    /**
     * The payment chooser is also an alert dialog, so the wait is for the one that contains the
     * order info.
     */
    private AlertDialog esperarPedidoRecibido() {
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtInfoPedido) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cantidadesYEliminarCambianTotalYBadgeHastaElVacio() throws Exception {
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Tamaño: Grande", ((TextView) fila("Hawaiana").findViewById(R.id.txtTamanoChip)).getText().toString());
        assertEquals("2", badge());

        fila("Coca-Cola 600").findViewById(R.id.btnMas).performClick();
        // Worked numbers: one more Coca-Cola raises the total from 214 to 239, so it costs $25;
        // the badge goes from 2 to 3, so it counts units, not lines.
        esperarTotal("Total: $239");
        esperar(() -> "3".equals(badge()));
        assertEquals("2", ((TextView) fila("Coca-Cola 600").findViewById(R.id.txtCantidad)).getText().toString());

        fila("Coca-Cola 600").findViewById(R.id.btnMenos).performClick();
        esperarTotal("Total: $214");
        // At 1 the minus button is off.
        assertTrue(!fila("Coca-Cola 600").findViewById(R.id.btnMenos).isEnabled());

        fila("Hawaiana").findViewById(R.id.btnEliminar).performClick();
        // Removing the Hawaiana line leaves only the $25 drink, so that line was 214 − 25 = 189.
        esperarTotal("Total: $25");
        esperar(() -> "1".equals(badge()));
        assertEquals(1, rv.getAdapter().getItemCount());

        fila("Coca-Cola 600").findViewById(R.id.btnEliminar).performClick();
        esperar(() -> activity.findViewById(R.id.layoutCarritoVacio).getVisibility() == View.VISIBLE);
        // The empty state on screen is confirmed against the server, which must also hold no
        // items.
        assertEquals(0, post("app_get_carrito.php", "id_cliente=1").getJSONArray("items").length());
    }

    @Test
    public void pagoEnEfectivoCreaLaVentaYVaciaElCarrito() throws Exception {
        pagarCon(R.id.cardEfectivo);
        AlertDialog recibido = esperarPedidoRecibido();
        String info = ((TextView) recibido.findViewById(R.id.txtInfoPedido)).getText().toString();
        // The message holds the message itself, so a failure shows the actual text.
        assertTrue(info, info.startsWith("ID de pedido: #6\nTotal: $214 MXN"));

        recibido.findViewById(R.id.btnVerTicket).performClick();
        Intent ticket = shadowOf(activity).getNextStartedActivity();
        assertEquals(Cli_TicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(6, ticket.getIntExtra("id_venta", 0));

        recibido.findViewById(R.id.btnSeguirUbicacion).performClick();
        Intent ubicacion = shadowOf(activity).getNextStartedActivity();
        assertEquals(Cli_UbicacionActivity.class.getName(), ubicacion.getComponent().getClassName());
        // The total travels to the location screen as a double extra, hence the tolerance.
        assertEquals(214.0, ubicacion.getDoubleExtra("total", 0), 0.001);

        // Building that screen with the captured intent checks that the extras sent are the ones
        // it reads.
        Cli_UbicacionActivity pantalla = Robolectric.buildActivity(Cli_UbicacionActivity.class, ubicacion).setup().get();
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.boxInfo).getVisibility());
        assertTrue(texto(pantalla, R.id.txtPaso).startsWith("Pedido #6 · Total: $214 MXN"));

        // A cash purchase empties the cart both on screen and on the server.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCarritoVacio).getVisibility());
        assertEquals(0, post("app_get_carrito.php", "id_cliente=1").getJSONArray("items").length());
    }

    /** As a PayPal capture would: the test marks the client's stored orders paid. */
    @SuppressWarnings("unchecked")
    private void marcarPagadas() throws Exception {
        Field ordenes = BackendStandIn.class.getDeclaredField("ordenesPaypal");
        ordenes.setAccessible(true);
        // Marks every stored order, not only one, since the test cart holds a single pending
        // PayPal order.
        for (JSONObject orden : ((Map<Integer, JSONObject>) ordenes.get(backend)).values()) orden.put("pagado", true);
    }

    @Test
    public void paypalSinPagoConservaElCarritoYPagadoCreaLaVenta() throws Exception {
        pagarCon(R.id.cardPayPal);
        // The browser intent's URL is fetched directly to check that the PayPal page offers the
        // app's cancel return link.
        Intent navegador = esperarInicio(activity);
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        String pagina;
        try (InputStream is = new URL(navegador.getDataString()).openStream()) {
            pagina = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(pagina.contains("reformapp://paypal?status=cancel"));

        // newIntent delivers the deep link to the running screen, as a browser returning to the
        // app would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("reformapp://paypal?status=cancel")));
        esperarToast("Pago cancelado en PayPal.");
        esperarTotal("Total: $214");

        // Unpaid, the success return is refused and the cart stays on the server.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("reformapp://paypal?status=success")));
        esperarToast("No hay un pago de PayPal aprobado para este pedido.");
        assertEquals(2, post("app_get_carrito.php", "id_cliente=1").getJSONArray("items").length());

        // Only after the orders are paid does the same success link create the sale.
        marcarPagadas();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("reformapp://paypal?status=success")));
        AlertDialog recibido = esperarPedidoRecibido();
        assertTrue(((TextView) recibido.findViewById(R.id.txtInfoPedido)).getText().toString().startsWith("ID de pedido: #6"));
        JSONObject venta = post("app_historial_compras.php", "id_cliente=1").getJSONArray("ventas").getJSONObject(0);
        // The newest sale comes first in the history, and it must record PayPal as its payment
        // form.
        assertEquals("paypal", venta.getString("forma_pago"));
    }

    @Test
    public void recrearLaPantallaAbiertaPorPaypalNoRepiteLaCompra() throws Exception {
        pagarCon(R.id.cardPayPal);
        esperarInicio(activity);
        marcarPagadas();
        // A new activity launched straight from the success link covers the case of the app being
        // opened by PayPal's return.
        ActivityController<Cli_CarritoActivity> enlace = Robolectric.buildActivity(Cli_CarritoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("reformapp://paypal?status=success"))).setup();
        esperarPedidoRecibido();

        // A rotation recreates the screen with the same intent; the purchase is not sent again.
        ShadowToast.reset();
        enlace.recreate();
        esperar(() -> enlace.get().findViewById(R.id.layoutCarritoVacio).getVisibility() == View.VISIBLE);
        // Lets pending background work finish, so any message a repeated purchase produced would
        // already be recorded before the check.
        dejarCorrer();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
