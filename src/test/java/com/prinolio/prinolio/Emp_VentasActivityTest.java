/*
 * Checks the employees' sales list with an administrator session against five seeded sales, which
 * setup waits for in descending id order. Rows are found by their "#id" text. The tests check a
 * row's client, payment, total, state and product lines with their note, and narrow the list
 * through a filter dialog and the header search. They also change a sale's state and try deletion
 * on both a non-cancelled and a cancelled sale.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The employees' sales list, its filters, state changes, notes and deleting cancelled sales. */
@RunWith(RobolectricTestRunner.class)
public class Emp_VentasActivityTest extends StandInTest {

    private Emp_VentasActivity activity;
    private RecyclerView rv;

    @Before
    public void abrir() {
        sesionAdmin();
        activity = Robolectric.buildActivity(Emp_VentasActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvEmpVentas);
        // Sales are listed newest id first; every wait below compares ordered lists.
        esperarVentas(List.of("#5", "#4", "#3", "#2", "#1"));
    }

    private void esperarVentas(List<String> ids) {
        esperar(() -> ids.equals(textos(rv, R.id.txtIdVenta)));
    }

    /**
     * Depends on textos laying out all rows; an absent id gives -1 and a null row.
     */
    private View fila(String id) {
        return rv.getChildAt(textos(rv, R.id.txtIdVenta).indexOf(id));
    }

    private static String en(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * Picks one state radio and one payment radio in the latest filter dialog and applies both at
     * once.
     */
    private void filtrar(int estado, int formaPago) {
        activity.findViewById(R.id.btnFiltrosVentas).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(estado).performClick();
        dialog.findViewById(formaPago).performClick();
        dialog.findViewById(R.id.btnAplicarFiltros).performClick();
    }

    @Test
    public void listaMuestraClienteProductosYNota() {
        View venta = fila("#3");
        assertEquals("Ana López Pérez", en(venta, R.id.txtNombreCliente));
        assertEquals("Pago: Tarjeta • Retiro: Recoger en sucursal", en(venta, R.id.txtMetaVenta));
        assertEquals("$288.00 MXN", en(venta, R.id.txtTotalVenta));
        // The state shows as a pill with its readable name.
        assertEquals("En preparación", en(venta, R.id.txtEstadoPill));

        ViewGroup productos = venta.findViewById(R.id.layoutProductos);
        // Sale #3 has two product lines; the first is a custom pizza whose layout holds its text
        // row at child 0 and a note button at child 1.
        assertEquals(2, productos.getChildCount());
        ViewGroup personalizada = (ViewGroup) productos.getChildAt(0);
        assertEquals("• Pizza personalizada × 1 — $199.00",
                ((TextView) ((ViewGroup) personalizada.getChildAt(0)).getChildAt(0)).getText().toString());
        // Tapping the note button opens a dialog that shows the item's note.
        personalizada.getChildAt(1).performClick();
        assertEquals("sin cebolla",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtNotaContenido)).getText().toString());
    }

    @Test
    public void filtrosYBusquedaAcotan() {
        filtrar(R.id.rbEstadoCancelada, R.id.rbFpTodos);
        esperarVentas(List.of("#2"));
        filtrar(R.id.rbEstadoTodos, R.id.rbFpTarjeta);
        esperarVentas(List.of("#3"));
        activity.findViewById(R.id.btnLimpiarFiltrosVentas).performClick();
        // Clearing the filters restores all five sales.
        esperarVentas(List.of("#5", "#4", "#3", "#2", "#1"));

        EditText buscar = activity.findViewById(R.id.inputBuscarHeaderEmp);
        buscar.setText("beto");
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search keeps the matching sales in the same descending order.
        esperarVentas(List.of("#4", "#2"));
    }

    @Test
    public void cambiarEstadoYEliminarSoloCanceladas() throws Exception {
        fila("#4").findViewById(R.id.btnCambiarEstado).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbEntregada).performClick();
        dialog.findViewById(R.id.btnAplicarEstado).performClick();
        esperar(() -> "Entregada".equals(en(fila("#4"), R.id.txtEstadoPill)));
        // Queried as another device, the entregada listing now has sale 4 first, so the change
        // reached the backend.
        assertEquals(4, post("app_emp_ventas_listar.php", "estado=entregada").getJSONArray("ventas")
                .getJSONObject(0).getInt("id_venta"));

        fila("#1").findViewById(R.id.btnEliminarVenta).performClick();
        // The refusal arrives on the first click, with no confirmation pressed.
        esperarToast("No se puede eliminar la venta si no está cancelada.");
        assertTrue(textos(rv, R.id.txtIdVenta).contains("#1"));

        fila("#2").findViewById(R.id.btnEliminarVenta).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarEliminar).performClick();
        // #2, the only cancelled sale, can be deleted after confirmation; the others keep their
        // order.
        esperarVentas(List.of("#5", "#4", "#3", "#1"));
    }
}
