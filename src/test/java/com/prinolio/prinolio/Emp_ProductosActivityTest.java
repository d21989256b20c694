/*
 * Checks the employee product list against the backend's seeded products, logged in as
 * administrator. Setup waits for the full list in its display order, and every later check
 * compares ordered name lists or finds a row by its name. The tests cover filters, search, the
 * visible and featured switches, deleting with confirmation, and the image preview. Another
 * device's changes are made through direct posts to the backend. A last test checks that
 * destroying the screen ends the Volley network threads it started.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The employee product list, its filters, switches, delete and image preview. */
@RunWith(RobolectricTestRunner.class)
public class Emp_ProductosActivityTest extends StandInTest {

    /**
     * Every product name in the order the list shows them; esperarNombres compares ordered lists,
     * so the order matters.
     */
    private static final List<String> TODOS =
            List.of("Agua natural", "Coca-Cola 600", "Dedos de queso", "Alitas BBQ", "Pepperoni", "Hawaiana");

    private Emp_ProductosActivity activity;
    private RecyclerView rv;

    @Before
    public void abrir() {
        sesionAdmin();
        activity = Robolectric.buildActivity(Emp_ProductosActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvEmpProductos);
        // Every test starts from the fully loaded list; the rows are not bound before the network
        // answer arrives.
        esperarNombres(TODOS);
    }

    private void esperarNombres(List<String> nombres) {
        esperar(() -> nombres.equals(textos(rv, R.id.txtNombreProducto)));
    }

    /**
     * Relies on textos laying out every row, so that a name's index in the list equals its child
     * index. An absent name gives -1, and getChildAt then returns null.
     */
    private View fila(String nombre) {
        return rv.getChildAt(textos(rv, R.id.txtNombreProducto).indexOf(nombre));
    }

    @Test
    public void filtrosYBusquedaAcotanLaLista() {
        activity.findViewById(R.id.btnFiltrosProductos).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbCatBebidas).performClick();
        // Picking bebidas together with not-visible leaves only "Agua natural".
        dialog.findViewById(R.id.rbVisNo).performClick();
        dialog.findViewById(R.id.btnAplicarFiltrosProd).performClick();
        // Hidden products are listed for employees.
        esperarNombres(List.of("Agua natural"));

        activity.findViewById(R.id.btnLimpiarFiltrosProductos).performClick();
        // Clearing the filters brings back all six names in the same order.
        esperarNombres(TODOS);

        EditText buscar = activity.findViewById(R.id.inputBuscarHeaderEmp);
        buscar.setText("pepp");
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        esperarNombres(List.of("Pepperoni"));
        // The product's type shows in its own text view on the row.
        assertEquals("Clásica", ((TextView) fila("Pepperoni").findViewById(R.id.txtTipoProducto)).getText().toString());
    }

    @Test
    public void interruptoresGuardanYSeRevierteLoRechazado() throws Exception {
        ((SwitchMaterial) fila("Agua natural").findViewById(R.id.switchVisible)).setChecked(true);
        // The toast confirms that the backend accepted the visibility change.
        esperarToast("Cambios guardados.");
        // Queried as another device, the bebidas listing now counts 2 products, so the product
        // made visible reached the backend.
        assertEquals(2, post("app_listar_productos.php", "cat=bebidas").getJSONArray("productos").length());

        // Another device deletes the product: the stand-in refuses and the switch goes back.
        post("app_emp_producto_eliminar.php", "id_producto=6");
        ((SwitchMaterial) fila("Agua natural").findViewById(R.id.switchDestacado)).setChecked(true);
        // The backend refuses the featured change because the product was deleted.
        esperarToast("El producto no existe.");
        // After the refusal the switch returns to unchecked rather than keeping the failed state.
        assertFalse(((SwitchMaterial) fila("Agua natural").findViewById(R.id.switchDestacado)).isChecked());
    }

    @Test
    public void eliminarConConfirmacionYVistaPrevia() {
        fila("Hawaiana").findViewById(R.id.btnEliminarProducto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarEliminar).performClick();
        // It is in past sales, so the stand-in keeps it.
        esperarToast("No se puede eliminar: el producto está en uso por alguna orden o carrito.");
        // The refused delete leaves the row in place.
        assertTrue(textos(rv, R.id.txtNombreProducto).contains("Hawaiana"));

        fila("Agua natural").findViewById(R.id.btnEliminarProducto).performClick();
        Dialog confirmar = ShadowDialog.getLatestDialog();
        // The confirmation dialog names the product, followed by a question mark.
        assertEquals("Agua natural?", ((TextView) confirmar.findViewById(R.id.txtNombreProductoEliminar)).getText().toString());
        confirmar.findViewById(R.id.btnConfirmarEliminar).performClick();
        esperarNombres(TODOS.subList(1, 6));

        fila("Alitas BBQ").findViewById(R.id.imgProducto2).performClick();
        Dialog vista = ShadowDialog.getLatestDialog();
        assertEquals("Alitas BBQ", ((TextView) vista.findViewById(R.id.txtImgTitulo)).getText().toString());
        // The preview is checked by the URL stored in the view's tag, made from the backend base
        // and "img_productos/alitas_2.png", rather than by a loaded image.
        assertEquals(backend.getBase() + "img_productos/alitas_2.png", vista.findViewById(R.id.imgPreviewGrande).getTag());
    }

    /**
     * Gives the live threads that are Volley NetworkDispatcher instances at the moment of the
     * call.
     */
    private static Set<Thread> despachadoresVolley() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    public void salirDeLaPantallaDetieneSusHilosDeRed() {
        // The screen opened in setup is already running, so its dispatchers fall in this set and
        // are removed below.
        Set<Thread> antes = despachadoresVolley();
        ActivityController<Emp_ProductosActivity> otra = Robolectric.buildActivity(Emp_ProductosActivity.class).setup();
        Set<Thread> suyos = despachadoresVolley();
        // What remains are the dispatchers started by the second activity alone.
        suyos.removeAll(antes);
        assertFalse(suyos.isEmpty());
        otra.pause().stop().destroy();
        // Waits until each of them has ended; esperar fails after 10 s if any stays alive after
        // destroy.
        esperar(() -> suyos.stream().noneMatch(Thread::isAlive));
    }
}
