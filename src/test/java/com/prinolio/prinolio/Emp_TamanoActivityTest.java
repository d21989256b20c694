/*
 * Checks the pizza size screen with an administrator session against four seeded sizes. One test
 * takes a new size through creation, editing, switching off and deletion, then tries to delete a
 * size still in use. The other checks that a range with the minimum above the maximum is refused
 * with a toast before anything reaches the backend. Dialogs are filled through llenar, and results
 * are checked both in the list rows and through the backend's size listing.
 */
package com.prinolio.prinolio;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Pizza sizes: create, edit, switch off and delete, with the range check. */
@RunWith(RobolectricTestRunner.class)
public class Emp_TamanoActivityTest extends StandInTest {

    /**
     * Set by each test once its activity is built; fila and the waits read it.
     */
    private RecyclerView rv;

    /**
     * Needs textos to lay out every row so the name index matches the child index; an unknown name
     * gives -1 and a null row.
     */
    private View fila(String nombre) {
        return rv.getChildAt(textos(rv, R.id.txtNombreTamano).indexOf(nombre));
    }

    /**
     * Fills the latest dialog and presses save. It returns the dialog so that a caller can check
     * whether it stayed open.
     */
    private static Dialog llenar(String nombre, String min, String max) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNombreTamano)).setText(nombre);
        ((EditText) dialog.findViewById(R.id.inputMinReb)).setText(min);
        ((EditText) dialog.findViewById(R.id.inputMaxReb)).setText(max);
        dialog.findViewById(R.id.btnGuardarDialogTamano).performClick();
        return dialog;
    }

    /**
     * Takes element id - 1, so it only matches when sizes are listed in id order with no gaps:
     * tamano(5) reads index 4.
     */
    private JSONObject tamano(int id) throws Exception {
        return post("app_emp_tamanos_listar.php", "").getJSONArray("tamanos").getJSONObject(id - 1);
    }

    @Test
    public void crearEditarDesactivarYEliminarUnTamano() throws Exception {
        sesionAdmin();
        Emp_TamanoActivity activity = Robolectric.buildActivity(Emp_TamanoActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvTamanos);
        // The four seeded sizes must be loaded before the new-size button is used.
        esperar(() -> rv.getAdapter().getItemCount() == 4);

        activity.findViewById(R.id.btnNuevoTamano).performClick();
        llenar("Mini", "2", "4");
        esperar(() -> textos(rv, R.id.txtNombreTamano).contains("Mini"));
        // The range reads min–max with an en dash: inputs 2 and 4 give "2–4 rebanadas".
        assertEquals("2–4 rebanadas", ((TextView) fila("Mini").findViewById(R.id.txtRangoReb)).getText().toString());

        fila("Mini").findViewById(R.id.btnEditarTamano).performClick();
        // Editing reuses the same dialog with the name kept and the minimum raised from 2 to 3.
        llenar("Mini", "3", "4");
        esperar(() -> "3–4 rebanadas".equals(((TextView) fila("Mini").findViewById(R.id.txtRangoReb)).getText().toString()));

        ((SwitchMaterial) fila("Mini").findViewById(R.id.switchActivoTamano)).setChecked(false);
        esperar(() -> "Inactivo".equals(((TextView) fila("Mini").findViewById(R.id.txtEstadoTamano)).getText().toString()));
        // The new size is the fifth in the listing, and switching it off set its "activo" to 0 on
        // the backend.
        assertEquals(0, tamano(5).getInt("activo"));

        fila("Mini").findViewById(R.id.btnEliminarTamano).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarEliminar).performClick();
        // After deletion only the four seeded sizes remain, in their original order.
        esperar(() -> textos(rv, R.id.txtNombreTamano).equals(List.of("Chica", "Mediana", "Grande", "Familiar")));

        // A size that a product uses stays.
        fila("Grande").findViewById(R.id.btnEliminarTamano).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmarEliminar).performClick();
        esperarToast("No se puede eliminar: el tamaño está en uso por algún producto.");
        // The refused delete keeps all four rows.
        assertEquals(4, rv.getAdapter().getItemCount());
    }

    @Test
    public void rangoConMinimoMayorSeRechaza() throws Exception {
        sesionAdmin();
        Emp_TamanoActivity activity = Robolectric.buildActivity(Emp_TamanoActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvTamanos);
        esperar(() -> rv.getAdapter().getItemCount() == 4);
        activity.findViewById(R.id.btnNuevoTamano).performClick();
        // 9 above 5 breaks the rule Mín ≤ Máx.
        Dialog dialog = llenar("Rara", "9", "5");
        // The toast is read without waiting, so the check happens before any request is sent.
        assertEquals("Mínimo y máximo deben ser > 0 y Mín ≤ Máx.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, dialog.isShowing());
        // The backend still lists four sizes: nothing was created.
        assertEquals(4, post("app_emp_tamanos_listar.php", "").getJSONArray("tamanos").length());
    }
}
