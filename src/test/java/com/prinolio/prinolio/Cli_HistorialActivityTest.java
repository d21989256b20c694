/*
 * Tests the client's order history: an order is first created through the cart and checkout
 * endpoints, then the newest row is checked for its number, state, payment, total and products.
 * The cancel dialog is exercised twice: keeping the order leaves its state unchanged, and
 * confirming cancels it, after which the row's buttons change.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The client's order history and cancelling within 15 minutes. */
@RunWith(RobolectricTestRunner.class)
public class Cli_HistorialActivityTest extends StandInTest {

    /**
     * Reads the text of one view inside a row; it also reads btnCancelar, whose label shows
     * whether cancelling is still possible.
     */
    private static String en(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void pedidoRecienteSeCancelaConElDialogoYConservarLoMantiene() throws Exception {
        sesionCliente();
        // One drink in the cart and a cash checkout create order #6, which becomes the newest of
        // four rows.
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=5");
        post("app_finalizar_compra.php", "id_cliente=1&payment_method=efectivo");
        Cli_HistorialActivity activity = Robolectric.buildActivity(Cli_HistorialActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvHistorial);
        esperar(() -> rv.getAdapter().getItemCount() == 4);

        disponer(rv);
        // Newest orders come first, so position 0 is the order just placed.
        View nueva = rv.getChildAt(0);
        assertEquals("Pedido #6", en(nueva, R.id.txtPedidoId));
        assertEquals("Pendiente", en(nueva, R.id.txtEstado));
        assertEquals("Pago: Efectivo en sucursal", en(nueva, R.id.txtFormaPago));
        assertEquals("Total: $25.00 MXN", en(nueva, R.id.txtTotal));
        assertTrue(en(nueva, R.id.txtDetalleProductos).contains("Coca-Cola 600"));
        // Older orders can no longer be cancelled; a delivered one neither.
        assertEquals("No cancelable", en(rv.getChildAt(3), R.id.btnCancelar));

        nueva.findViewById(R.id.btnCancelar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Conservar closes the dialog without sending anything, so the state stays Pendiente.
        dialog.findViewById(R.id.btnConservar).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Pendiente", en(nueva, R.id.txtEstado));

        nueva.findViewById(R.id.btnCancelar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
        esperarToast("Pedido cancelado correctamente.");
        // The list is laid out again on every poll because the row is rebound once the
        // cancellation answer arrives.
        esperar(() -> {
            disponer(rv);
            return "Cancelada".equals(en(rv.getChildAt(0), R.id.txtEstado));
        });
        assertEquals("Pedido cancelado", en(rv.getChildAt(0), R.id.btnCancelar));
        // A cancelled order also loses its ticket button.
        assertFalse(rv.getChildAt(0).findViewById(R.id.btnVerTicket).isEnabled());
    }
}
