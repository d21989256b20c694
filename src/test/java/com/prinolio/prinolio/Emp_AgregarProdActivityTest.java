/*
 * Tests the employee product form: creating a pizza with a size and three pictures, creating a
 * drink with a quantity in ml, editing an existing product by replacing one picture, and the order
 * of the checks made before sending. Helpers open the form and wait for its sizes, and register
 * picture content in Robolectric's content resolver. They also answer the picker's result with
 * those URIs and look products up through the backend's product list. Saved results are checked
 * through the backend endpoints, and for the pizza also through the employee product list screen.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The product form, adding a pizza and a drink, editing, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class Emp_AgregarProdActivityTest extends StandInTest {

    /**
     * Sizes arrive asynchronously, so abrir waits until the size rows exist, whatever product the
     * form is for.
     */
    private Emp_AgregarProdActivity abrir(Intent intent) {
        Emp_AgregarProdActivity activity = Robolectric.buildActivity(Emp_AgregarProdActivity.class, intent).setup().get();
        LinearLayout tamanos = activity.findViewById(R.id.rgTamanosPizza);
        esperar(() -> tamanos.getChildCount() > 0);
        return activity;
    }

    private static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** A picture in the device's gallery, as the picker hands it back. */
    private Uri foto(Activity activity, String nombre) throws Exception {
        byte[] png;
        // The same PNG test resource supplies the bytes for every URI, and try-with-resources
        // closes the stream once it has been read.
        try (InputStream is = getClass().getResourceAsStream("/stubdata/img_productos/dedos_1.png")) {
            png = is.readAllBytes();
        }
        Uri uri = Uri.parse("content://galeria/" + nombre);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return uri;
    }

    /**
     * Taps the picture button, takes the intent sent with startActivityForResult, and answers it
     * with RESULT_OK and three URIs in ClipData, the form a multi-select picker returns.
     */
    private void elegirTresFotos(Activity activity) throws Exception {
        activity.findViewById(R.id.btnSeleccionarImgsProd).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData fotos = ClipData.newRawUri("fotos", foto(activity, "a.png"));
        fotos.addItem(new ClipData.Item(foto(activity, "b.png")));
        fotos.addItem(new ClipData.Item(foto(activity, "c.png")));
        Intent resultado = new Intent();
        resultado.setClipData(fotos);
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, resultado);
    }

    /**
     * The list is searched with q and the first match is returned, so "Dedos" finds "Dedos de
     * queso".
     */
    private JSONObject productoEnLista(String nombre) throws Exception {
        JSONArray lista = post("app_emp_productos.php", "q=" + nombre).getJSONArray("productos");
        return lista.getJSONObject(0);
    }

    @Test
    public void pizzaNuevaConTamanoYTresImagenesApareceEnLaLista() throws Exception {
        sesionAdmin();
        Emp_AgregarProdActivity activity = abrir(new Intent());
        // Without an id extra the form is in create mode.
        assertEquals("NUEVO PRODUCTO", texto(activity, R.id.txtTituloEmpProd));
        escribir(activity, R.id.inputNombreProd, "Mexicana");
        escribir(activity, R.id.inputPrecioProd, "175");
        escribir(activity, R.id.inputTipoProd, "Especialidad");
        escribir(activity, R.id.inputIngredientesProd, "Chorizo y jalapeño");
        // Sizes: Chica, Mediana, Grande (the inactive Familiar is not offered); Grande is chosen.
        LinearLayout tamanos = activity.findViewById(R.id.rgTamanosPizza);
        assertEquals(3, tamanos.getChildCount());
        ((ViewGroup) tamanos.getChildAt(2)).getChildAt(1).performClick();
        elegirTresFotos(activity);
        // The status line counts the three chosen pictures.
        assertEquals("3 imagen(es) actuales", texto(activity, R.id.txtEstadoImgsProd));

        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        esperarToast("Producto creado.");
        // On success the form finishes with RESULT_OK for the screen that opened it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject guardado = productoEnLista("Mexicana");
        assertEquals(3, guardado.getJSONArray("imagenes").length());
        // The form endpoint returns every size with a selected flag; index 2 is Grande and its
        // flag is 1.
        JSONObject grande = post("app_emp_producto_form.php", "id=" + guardado.getInt("id_producto"))
                .getJSONArray("tamanos").getJSONObject(2);
        assertEquals("Grande", grande.getString("nombre"));
        assertEquals(1, grande.getInt("selected"));

        // The new product also appears in the employee list screen, which loads it asynchronously.
        Emp_ProductosActivity lista = Robolectric.buildActivity(Emp_ProductosActivity.class).setup().get();
        RecyclerView rv = lista.findViewById(R.id.rvEmpProductos);
        esperar(() -> textos(rv, R.id.txtNombreProducto).contains("Mexicana"));
    }

    @Test
    public void bebidaNuevaGuardaSuCantidadEnMl() throws Exception {
        sesionAdmin();
        Emp_AgregarProdActivity activity = abrir(new Intent());
        activity.findViewById(R.id.selectorCategoriaProd).performClick();
        // Choosing drinks in the category dialog switches the unit selector to Mililitros.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rbBebidas).performClick();
        assertEquals("Mililitros", texto(activity, R.id.selectorUnidadProd));
        escribir(activity, R.id.inputNombreProd, "Limonada");
        escribir(activity, R.id.inputPrecioProd, "30");
        escribir(activity, R.id.inputCantidadProd, "500");
        escribir(activity, R.id.inputIngredientesProd, "Limón natural");
        elegirTresFotos(activity);

        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        esperarToast("Producto creado.");
        JSONObject guardado = productoEnLista("Limonada");
        // The stored category is "bebidas", and the quantity is saved at the start of the detail
        // as "500 ml".
        assertEquals("bebidas", guardado.getString("categoria"));
        assertTrue(guardado.getString("detalle").startsWith("500 ml"));
    }

    @Test
    public void editarConservaLasImagenesNoReemplazadas() throws Exception {
        sesionAdmin();
        // An id extra opens edit mode, so the test waits until the product's name has loaded into
        // the form.
        Emp_AgregarProdActivity activity = abrir(new Intent().putExtra("id_producto", 4));
        esperar(() -> "Dedos de queso".equals(texto(activity, R.id.inputNombreProd)));
        assertEquals("EDITAR PRODUCTO", texto(activity, R.id.txtTituloEmpProd));
        escribir(activity, R.id.inputPrecioProd, "95");

        activity.findViewById(R.id.btnReplace2).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replacing one slot returns a single URI through setData rather than ClipData.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(foto(activity, "nueva.png")));

        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        esperarToast("Producto actualizado.");
        JSONObject guardado = productoEnLista("Dedos");
        assertEquals(95.0, guardado.getDouble("precio"), 0.001);
        JSONArray imgs = guardado.getJSONArray("imagenes");
        // Slots 1 and 3 keep their stored paths, and only slot 2 gets a new name, prefixed "p4_".
        assertEquals("img_productos/dedos_1.png", imgs.getString(0));
        assertTrue(imgs.getString(1).startsWith("img_productos/p4_"));
        assertEquals("img_productos/dedos_3.png", imgs.getString(2));
    }

    @Test
    public void faltantesSeRechazanAntesDeEnviar() throws Exception {
        sesionAdmin();
        Emp_AgregarProdActivity activity = abrir(new Intent());
        escribir(activity, R.id.inputPrecioProd, "120");
        escribir(activity, R.id.inputIngredientesProd, "Queso");
        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        assertEquals("El nombre del producto es obligatorio.", ShadowToast.getTextOfLatestToast());

        escribir(activity, R.id.inputNombreProd, "Cuatro quesos");
        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        assertEquals("Debes subir exactamente 3 imágenes del producto.", ShadowToast.getTextOfLatestToast());

        elegirTresFotos(activity);
        activity.findViewById(R.id.btnGuardarEmpProd).performClick();
        // With no category chosen, the pizza type field is still required.
        assertEquals("Tipo de pizza es obligatorio.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The backend list still holds six products, so none of the refused taps created one.
        assertEquals(6, post("app_emp_productos.php", "").getJSONArray("productos").length());
    }
}
