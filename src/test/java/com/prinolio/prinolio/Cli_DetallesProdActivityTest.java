/*
 * Robolectric tests of the product detail screen, each opened through abrir with an "id_producto"
 * extra and checked only once its asynchronous load has filled the name. One test adds a pizza
 * with the second slice option and then checks the saved cart line through the backend, which
 * shows that the chosen option is what gets sent. Other tests cover a drink's unit, thumbnails and
 * complement links, a blank image path after a real one, and a guest being refused when adding to
 * the cart.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The product detail. */
@RunWith(RobolectricTestRunner.class)
public class Cli_DetallesProdActivityTest extends StandInTest {

    /**
     * Polls with esperar until txtNombreProd has text, because asserting right after setup would
     * read the layout before the product answer has bound it.
     */
    private Cli_DetallesProdActivity abrir(int idProducto) {
        Intent intent = new Intent().putExtra("id_producto", idProducto);
        Cli_DetallesProdActivity activity = Robolectric.buildActivity(Cli_DetallesProdActivity.class, intent).setup().get();
        esperar(() -> texto(activity, R.id.txtNombreProd).length() > 0);
        return activity;
    }

    @Test
    public void pizzaSeAgregaConSuTamanoYLasRebanadasElegidas() throws Exception {
        // A client session is needed to add to the cart; invitadoDebeIniciarSesion shows a guest
        // being refused.
        sesionCliente();
        Cli_DetallesProdActivity activity = abrir(1);
        assertEquals("Hawaiana", texto(activity, R.id.txtNombreProd));
        assertEquals("Grande", texto(activity, R.id.txtTamanoPizza));
        LinearLayout chips = activity.findViewById(R.id.containerRebanadas);
        // Two slice chips are built for this pizza, and the first reads "8 pzas"; the cart later
        // reports 10 slices, so the second chip, not the first, decides the saved value.
        assertEquals(2, chips.getChildCount());
        assertEquals("8 pzas", ((Button) chips.getChildAt(0)).getText().toString());

        chips.getChildAt(1).performClick();
        activity.findViewById(R.id.btnAgregarCarrito).performClick();
        esperarToast("Producto agregado al carrito.");

        // The cart is read straight from the backend for client 1 rather than from the screen, and
        // the badge of "1" confirms that this first item is the only line.
        JSONObject item = post("app_get_carrito.php", "id_cliente=1").getJSONArray("items").getJSONObject(0);
        assertEquals("Grande", item.getString("tamano"));
        assertEquals(10, item.getInt("rebanadas"));
        TextView badge = activity.findViewById(R.id.txtBadgeCarrito);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void bebidaMuestraSuCantidadMiniaturasYComplementos() {
        sesionCliente();
        Cli_DetallesProdActivity activity = abrir(5);
        assertEquals("600 ml", texto(activity, R.id.txtDetalleUnidad));
        // Drinks get no size selector; the section is GONE, not just empty.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTamanos).getVisibility());
        assertEquals("Bebida", texto(activity, R.id.txtCategoriaChip));

        RecyclerView minis = activity.findViewById(R.id.rvMiniaturas);
        // RecyclerView only has child views after layout, so the list is laid out before counting
        // or clicking rows.
        disponer(minis);
        assertEquals(3, minis.getChildCount());
        minis.getChildAt(1).performClick();
        // The main image's tag holds the full URL, the backend base plus the relative path, so
        // clicking thumbnail 1 shows the second drink picture.
        assertEquals(backend.getBase() + "img_productos/coca_2.png", activity.findViewById(R.id.imgPrincipal).getTag());

        RecyclerView complementos = activity.findViewById(R.id.rvComplementos);
        String primero = textos(complementos, R.id.txtNombreProducto).get(0);
        assertEquals("Hawaiana", primero);
        complementos.getChildAt(0).performClick();
        // The first complement is product 1, the pizza from the first test, so its row opens the
        // detail with id 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("id_producto", 0));
    }

    @Test
    public void imagenSinRutaNoRecibeLaDescargaAnterior() throws Exception {
        // No session is opened here, so the detail also loads for guests.
        ImageView img = abrir(2).findViewById(R.id.imgPrincipal);
        // A real path and then a blank one are requested for the same view, in that order, so the
        // earlier request is the one still able to answer after the view was reassigned.
        ImageLoader.cargarImagen(img.getContext(), "img_productos/pepperoni_2.png", img);
        ImageLoader.cargarImagen(img.getContext(), " ", img);
        conservaSuImagen(img);
    }

    @Test
    public void invitadoDebeIniciarSesion() {
        Cli_DetallesProdActivity activity = abrir(2);
        activity.findViewById(R.id.btnAgregarCarrito).performClick();
        assertEquals("Inicia sesión como cliente para agregar productos.", ShadowToast.getTextOfLatestToast());
        // A refused tap only shows the toast; the button is not disabled.
        assertTrue(activity.findViewById(R.id.btnAgregarCarrito).isEnabled());
    }
}
