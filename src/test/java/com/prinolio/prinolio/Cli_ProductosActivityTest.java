/*
 * Tests the client catalogue, opened in @Before on the "pizzas" category with a client session.
 * esperarNombres polls until the visible names match a list exactly, so each check covers which
 * products appear and in what order. The tests cover category chips, the filter dialog's sort and
 * price range and their removal, a recycled card that loses its image path, and a search with no
 * results followed by clearing the box.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The client catalogue, its categories, search, filters and empty state. */
@RunWith(RobolectricTestRunner.class)
public class Cli_ProductosActivityTest extends StandInTest {

    private Cli_ProductosActivity activity;
    private RecyclerView rv;

    @Before
    public void abrirPizzas() {
        sesionCliente();
        Intent intent = new Intent().putExtra("categoria", "pizzas");
        activity = Robolectric.buildActivity(Cli_ProductosActivity.class, intent).setup().get();
        rv = activity.findViewById(R.id.rvProductos);
    }

    /**
     * Equality on the whole list means an extra, missing or reordered product keeps the poll
     * waiting until esperar fails.
     */
    private void esperarNombres(List<String> nombres) {
        esperar(() -> nombres.equals(textos(rv, R.id.txtNombreProducto)));
    }

    /**
     * Opens the filter dialog, picks the sort radio button, fills both price bounds and applies;
     * an empty string leaves that bound open.
     */
    private void filtrar(int orden, String min, String max) {
        activity.findViewById(R.id.btnFiltro).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(orden).performClick();
        ((EditText) dialog.findViewById(R.id.inputPrecioMin)).setText(min);
        ((EditText) dialog.findViewById(R.id.inputPrecioMax)).setText(max);
        dialog.findViewById(R.id.btnDlgAplicar).performClick();
    }

    @Test
    public void categoriaDelInicioYChipsMuestranSusProductos() {
        // The client's "pizzas" is the stored "pizza"; featured first.
        esperarNombres(List.of("Hawaiana", "Pepperoni"));
        // The drinks chip replaces the pizza list with the single visible drink.
        activity.findViewById(R.id.btnCatBebidas).performClick();
        // Hidden products are not offered.
        esperarNombres(List.of("Coca-Cola 600"));
        // The row's click sends the product id, 5 for the drink, to the detail screen.
        rv.getChildAt(0).performClick();
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, detalle.getIntExtra("id_producto", 0));
    }

    @Test
    public void filtrosOrdenanYAcotanYLimpiarLosQuita() {
        esperarNombres(List.of("Hawaiana", "Pepperoni"));
        // The all chip is chosen first so the filters act on all five visible products.
        activity.findViewById(R.id.btnCatAll).performClick();
        filtrar(R.id.rbPrecioAsc, "", "");
        // Ascending price puts the drink first and the Hawaiana last.
        esperarNombres(List.of("Coca-Cola 600", "Dedos de queso", "Alitas BBQ", "Pepperoni", "Hawaiana"));
        // A range of 100 to 170 with descending order leaves two products, Pepperoni above the
        // wings.
        filtrar(R.id.rbPrecioDesc, "100", "170");
        esperarNombres(List.of("Pepperoni", "Alitas BBQ"));

        activity.findViewById(R.id.btnLimpiarFiltros).performClick();
        // Clearing restores the default order, which is not the price order seen above.
        esperarNombres(List.of("Hawaiana", "Alitas BBQ", "Coca-Cola 600", "Dedos de queso", "Pepperoni"));
    }

    @Test
    public void tarjetaRecicladaSinImagenNoRecibeLaDescargaAnterior() throws Exception {
        esperarNombres(List.of("Hawaiana", "Pepperoni"));
        Producto conImagen = new Producto();
        conImagen.nombre = "Pepperoni";
        conImagen.imgPrincipal = "img_productos/pepperoni_1.png";
        Producto sinImagen = new Producto();
        sinImagen.nombre = "Sin imagen";
        sinImagen.imgPrincipal = "";
        // The card is bound again before the first product's download answers.
        CliProductosAdapter.ViewHolder tarjeta = (CliProductosAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        tarjeta.bind(conImagen, null);
        tarjeta.bind(sinImagen, null);
        conservaSuImagen(tarjeta.imgProducto);
    }

    @Test
    public void busquedaSinResultadosMuestraElVacio() {
        esperarNombres(List.of("Hawaiana", "Pepperoni"));
        EditText buscar = activity.findViewById(R.id.inputBuscarHeader);
        buscar.setText("sushi");
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The empty state is shown and the adapter holds no rows.
        esperar(() -> activity.findViewById(R.id.layoutEmptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());

        // Emptying the box brings the category back.
        buscar.setText("");
        esperarNombres(List.of("Hawaiana", "Pepperoni"));
    }
}
