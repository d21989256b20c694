/*
 * Tests the client home screen and the header and bottom navigation it shares with other client
 * screens. Cart lines are added through the backend before the activity starts, so the badge shows
 * them on first load. Category cards and nav buttons are clicked in turn, and each started intent
 * is read back. The search intent from the header is then fed into a real catalogue activity to
 * check the receiving end.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The client home, and the client header and bottom nav. */
@RunWith(RobolectricTestRunner.class)
public class Cli_InicioActivityTest extends StandInTest {

    @Test
    public void tarjetasAbrenSuCategoriaYElBadgeCuentaElCarrito() throws Exception {
        sesionCliente();
        // Two units of product 5 and one of product 3 give a badge of "3", so the badge counts
        // units, not distinct products.
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=5");
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=5");
        post("app_agregar_carrito.php", "id_cliente=1&id_producto=3");
        Cli_InicioActivity activity = Robolectric.buildActivity(Cli_InicioActivity.class).setup().get();

        TextView badge = activity.findViewById(R.id.txtBadgeCarrito);
        // The count arrives asynchronously, so the test polls before checking visibility.
        esperar(() -> "3".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // tarjetas and categorias are parallel arrays: card i must send category i, including
        // "menu_completo" for the full menu.
        int[] tarjetas = {R.id.btnCategoriaMenuCompleto, R.id.btnCategoriaPizzas, R.id.btnCategoriaAlitas,
                R.id.btnCategoriaDedos, R.id.btnCategoriaBebidas};
        String[] categorias = {"menu_completo", "pizzas", "alitas", "dedos", "bebidas"};
        for (int i = 0; i < tarjetas.length; i++) {
            activity.findViewById(tarjetas[i]).performClick();
            // getNextStartedActivity consumes the intent, so each iteration reads only the one its
            // own click started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Cli_ProductosActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(categorias[i], next.getStringExtra("categoria"));
        }
    }

    @Test
    public void cabeceraBuscaEnElCatalogoYElMenuInferiorNavega() {
        sesionCliente();
        Cli_InicioActivity activity = Robolectric.buildActivity(Cli_InicioActivity.class).setup().get();
        assertEquals("Ana López Pérez", texto(activity, R.id.txtNombreClienteHeader));

        EditText buscar = activity.findViewById(R.id.inputBuscarHeader);
        buscar.setText("piña");
        // Sending IME_ACTION_SEARCH runs the search as the keyboard's search key would; the text
        // goes out as "search_query".
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent busqueda = shadowOf(activity).getNextStartedActivity();
        assertEquals("piña", busqueda.getStringExtra("search_query"));

        // Building the catalogue from the captured intent checks that the query is applied there:
        // "piña" leaves exactly one product.
        Cli_ProductosActivity catalogo = Robolectric.buildActivity(Cli_ProductosActivity.class, busqueda).setup().get();
        RecyclerView rv = catalogo.findViewById(R.id.rvProductos);
        esperar(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Hawaiana"), textos(rv, R.id.txtNombreProducto));

        activity.findViewById(R.id.btnNavInicio).performClick();
        // Tapping the current screen's button shows a toast and starts nothing.
        assertEquals("Ya estás en esta pantalla.", ShadowToast.getTextOfLatestToast());
        int[] botones = {R.id.btnNavProductos, R.id.btnNavMenuCentral, R.id.btnNavCarrito, R.id.btnNavHistorial};
        // destinos pairs with botones by index: Productos opens the catalogue, MenuCentral the
        // cart, Carrito the history, and Historial the profile.
        Class<?>[] destinos = {Cli_ProductosActivity.class, Cli_CarritoActivity.class, Cli_HistorialActivity.class,
                Cli_PerfilActivity.class};
        for (int i = 0; i < botones.length; i++) {
            activity.findViewById(botones[i]).performClick();
            assertEquals(destinos[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
