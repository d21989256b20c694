/*
 * Lets an employee list, create, edit, activate or deactivate, and delete size records ("tamaños")
 * stored on a backend, after checking the session and a table-level permission list. onCreate
 * validates the session, derives three permission flags, builds the adapter with the edit and
 * delete flags and fires the first GET. The adapter calls back into onToggleActivo, onEditar and
 * onEliminar. The form dialog and the toggle both end in guardarTamano, which POSTs and then
 * reloads the whole list, while deletion POSTs and removes the row locally only on success. Every
 * request goes through one Volley queue that onDestroy stops.
 */
package com.prinolio.prinolio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emp_TamanoActivity extends AppCompatActivity implements EmpTamanosAdapter.TamanoActionListener {

    /**
     * Used both for the login and employee check and for every permission lookup, so it must be
     * set before tienePermisosTabla runs.
     */
    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    private RecyclerView rvTamanos;
    private EmpTamanosAdapter adapter;

    /**
     * Computed once in onCreate; each needs its global session flag to be "1" and "productos" to
     * appear in the permitted table list.
     */
    private boolean canProdAgregar;
    private boolean canProdEditar;
    private boolean canProdEliminar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emp_tamano);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // The return matters because finish() does not end onCreate; without it the rest of the
        // setup would still run for a rejected session.
        if (!sessionManager.isLoggedIn() || !sessionManager.isEmpleado()) {
            finish();
            return;
        }

        // Permisos sobre tabla 'productos'
        canProdAgregar = "1".equals(sessionManager.getPermAdd()) && tienePermisosTabla("productos");
        canProdEditar  = "1".equals(sessionManager.getPermEdit()) && tienePermisosTabla("productos");
        canProdEliminar= "1".equals(sessionManager.getPermDelete()) && tienePermisosTabla("productos");
        // After this check at least one of the three flags is true for the rest of the activity's
        // life.
        if (!canProdAgregar && !canProdEditar && !canProdEliminar) {
            Toast.makeText(this, "No tienes permisos para administrar tamaños.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        requestQueue = Volley.newRequestQueue(this);

        rvTamanos = findViewById(R.id.rvTamanos);
        rvTamanos.setLayoutManager(new LinearLayoutManager(this));
        // Only the edit and delete flags go to the adapter; adding is controlled by the button
        // below.
        adapter = new EmpTamanosAdapter(canProdEditar, canProdEliminar, this);
        rvTamanos.setAdapter(adapter);

        MaterialButton btnRegresar = findViewById(R.id.btnRegresarTamano);
        btnRegresar.setOnClickListener(v -> finish());

        // Botón "+ Nuevo tamaño"
        MaterialButton btnNuevoTamano = findViewById(R.id.btnNuevoTamano);
        // The button is disabled and dimmed when adding is not allowed, and the click handler
        // checks again.
        btnNuevoTamano.setEnabled(canProdAgregar);
        btnNuevoTamano.setAlpha(canProdAgregar ? 1f : 0.5f);
        btnNuevoTamano.setOnClickListener(v -> {
            if (!canProdAgregar) {
                Toast.makeText(Emp_TamanoActivity.this,
                        "No tienes permisos para agregar tamaños.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Null puts the dialog in create mode and makes guardarTamano send id 0.
            mostrarDialogTamano(null);
        });

        cargarTamanosDesdeApi();
    }

    @Override
    protected void onDestroy() {
        // The queue can still be null here, because onCreate may finish and return before creating
        // it, and onDestroy runs anyway.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Returns true when at least one global flag is "1" and the stored table list is "*" or a
     * comma-separated list containing the name, ignoring case and spaces; for example " ventas ,
     * PRODUCTOS " splits into "ventas" and "PRODUCTOS", and the second matches "productos". A
     * null, blank or unmatched list gives false.
     */
    private boolean tienePermisosTabla(String tabla) {
        if (tabla == null || tabla.trim().isEmpty()) return false;

        boolean add = "1".equals(sessionManager.getPermAdd());
        boolean edit = "1".equals(sessionManager.getPermEdit());
        boolean del = "1".equals(sessionManager.getPermDelete());

        if (!add && !edit && !del) return false;

        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;

        tablas = tablas.trim();
        // The wildcard works only when the whole trimmed value is "*"; "*,ventas" is split like
        // any other list and grants only exact names.
        if ("*".equals(tablas)) return true;

        String[] partes = tablas.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase(tabla)) return true;
        }
        return false;
    }

    /**
     * Sends a GET and, when the JSON has ok=true, replaces all adapter rows with the parsed list;
     * otherwise it shows the server's "mensaje" or a default text and leaves the current rows.
     */
    private void cargarTamanosDesdeApi() {
        String url = Constantes.URL_EMP_LISTAR_TAMANOS;

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        boolean ok = response.optBoolean("ok", false);
                        if (!ok) {
                            String msg = response.optString("mensaje", "Error al listar tamaños.");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A missing or non-array "tamanos" gives an empty list, which still clears
                        // the adapter.
                        JSONArray arr = response.optJSONArray("tamanos");
                        List<EmpTamano> lista = new ArrayList<>();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // Throws when an element is not an object; the catch below then
                                // abandons the whole load, so the adapter keeps its previous rows.
                                JSONObject o = arr.getJSONObject(i);
                                EmpTamano t = new EmpTamano();
                                // A missing id becomes 0, the same value guardarTamano sends for a
                                // new record.
                                t.setIdTamano(o.optInt("id_tamano"));
                                t.setNombre(o.optString("nombre", ""));
                                t.setMinReb(o.optInt("min_reb", 0));
                                t.setMaxReb(o.optInt("max_reb", 0));
                                // A missing "activo" counts as active, and any value other than 1,
                                // such as 0 or 2, counts as inactive.
                                t.setActivo(o.optInt("activo", 1) == 1);
                                lista.add(t);
                            }
                        }

                        adapter.setData(lista);

                    } catch (JSONException e) {
                        Toast.makeText(this, "Error al parsear respuesta.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(this, "Error de conexión al cargar tamaños.", Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(req);
    }

    // --------- Callbacks del adapter ----------

    @Override
    public void onToggleActivo(EmpTamano tamano, boolean nuevoValor) {
        // nuevoValor is not read; the POST sends whatever isActivo() the object holds at this
        // moment, and the reload after saving brings the row back in line with the server.
        if (!canProdEditar) {
            Toast.makeText(this, "No tienes permisos para editar tamaños.", Toast.LENGTH_SHORT).show();
            return;
        }
        // false keeps the record's own id in the body, so the server receives an update, not a
        // create.
        guardarTamano(tamano, false);
    }

    @Override
    public void onEditar(EmpTamano tamano) {
        if (!canProdEditar) {
            Toast.makeText(this, "No tienes permisos para editar tamaños.", Toast.LENGTH_SHORT).show();
            return;
        }
        mostrarDialogTamano(tamano);
    }

    @Override
    public void onEliminar(EmpTamano tamano) {
        if (!canProdEliminar) {
            Toast.makeText(this, "No tienes permisos para eliminar tamaños.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reuses the product deletion layout and overwrites all of its texts below.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_eliminar_producto);

        TextView txtTitulo      = dialog.findViewById(R.id.txtTituloEliminar);
        TextView txtDescripcion = dialog.findViewById(R.id.txtDescripcionEliminar);
        TextView txtNombre      = dialog.findViewById(R.id.txtNombreProductoEliminar);
        TextView txtSub         = dialog.findViewById(R.id.txtSubtextoEliminar);
        View btnCancelar        = dialog.findViewById(R.id.btnCancelarEliminar);
        View btnEliminar        = dialog.findViewById(R.id.btnConfirmarEliminar);

        txtTitulo.setText("Eliminar tamaño");
        txtDescripcion.setText("¿Seguro que deseas eliminar");
        // The size name sits on its own line with the question mark appended, finishing the
        // sentence begun in txtDescripcion.
        txtNombre.setText(tamano.getNombre() + "?");
        txtSub.setText("Si está en uso por algún producto, el sistema podría impedir su eliminación.");

        btnCancelar.setOnClickListener(v -> dialog.dismiss());
        btnEliminar.setOnClickListener(v -> {
            // The dialog closes before the request, and the row stays in the list until the server
            // confirms the deletion.
            dialog.dismiss();
            eliminarTamanoEnServidor(tamano);
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    // --------- Dialog de alta / edición ----------

    private void mostrarDialogTamano(EmpTamano existente) {
        // Builds the shared create and edit form; with a non-null existente it fills the fields
        // from that object and edits it in place.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emp_tamano_form);

        EditText inputNombre  = dialog.findViewById(R.id.inputNombreTamano);
        EditText inputMin     = dialog.findViewById(R.id.inputMinReb);
        EditText inputMax     = dialog.findViewById(R.id.inputMaxReb);
        SwitchMaterial swAct  = dialog.findViewById(R.id.switchActivoFormTamano);
        MaterialButton btnCancelar = dialog.findViewById(R.id.btnCancelarDialogTamano);
        MaterialButton btnGuardar  = dialog.findViewById(R.id.btnGuardarDialogTamano);
        TextView txtTitulo = dialog.findViewById(R.id.txtTituloDialogTamano);

        // When editing, this is the same instance the adapter holds, so a valid save changes the
        // displayed object before the server answers.
        final EmpTamano tamano = existente != null ? existente : new EmpTamano();

        if (existente != null) {
            txtTitulo.setText("Editar tamaño");
            inputNombre.setText(existente.getNombre());
            inputMin.setText(String.valueOf(existente.getMinReb()));
            inputMax.setText(String.valueOf(existente.getMaxReb()));
            swAct.setChecked(existente.isActivo());
        } else {
            txtTitulo.setText("Nuevo tamaño");
            // New sizes start active and with empty number fields, which must then be filled to
            // pass validation.
            swAct.setChecked(true);
        }

        btnCancelar.setOnClickListener(v -> dialog.dismiss());
        btnGuardar.setOnClickListener(v -> {
            String nombre    = inputNombre.getText().toString().trim();
            String minStr    = inputMin.getText().toString().trim();
            String maxStr    = inputMax.getText().toString().trim();

            // Every validation failure returns before any setter, so the object and the open
            // dialog stay as they were.
            if (nombre.isEmpty()) {
                Toast.makeText(this, "El nombre es obligatorio.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (minStr.isEmpty() || maxStr.isEmpty()) {
                Toast.makeText(this, "Mínimo y máximo son obligatorios.", Toast.LENGTH_SHORT).show();
                return;
            }

            int min, max;
            try {
                // parseInt rejects decimals such as "3.5", text, and values outside the int range,
                // and all of these lead to the same toast.
                min = Integer.parseInt(minStr);
                max = Integer.parseInt(maxStr);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Valores de rebanadas inválidos.", Toast.LENGTH_SHORT).show();
                return;
            }

            // For example, min=4 and max=2 is rejected, while min=2 and max=2 passes because equal
            // bounds are allowed.
            if (min <= 0 || max <= 0 || min > max) {
                Toast.makeText(this, "Mínimo y máximo deben ser > 0 y Mín ≤ Máx.", Toast.LENGTH_SHORT).show();
                return;
            }

            tamano.setNombre(nombre);
            tamano.setMinReb(min);
            tamano.setMaxReb(max);
            tamano.setActivo(swAct.isChecked());

            boolean esNuevo = (existente == null);
            guardarTamano(tamano, esNuevo);
            // The dialog closes right after the request is queued; the outcome appears only as a
            // toast and a reloaded list.
            dialog.dismiss();
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        // Limitar el alto del diálogo al 40% de la pantalla
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a screen 2400 px tall this gives 960 px; the height is set after show(), once the
        // window exists.
        int maxHeight = (int) (dm.heightPixels * 0.4f);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maxHeight
            );
        }
    }

    // --------- Guardar en backend ----------

    private void guardarTamano(EmpTamano t, boolean esNuevo) {
        // Sends the size as JSON, using id 0 for creation and the stored id otherwise, with activo
        // encoded as 1 or 0 to match the parsing in cargarTamanosDesdeApi.
        String url = Constantes.URL_EMP_GUARDAR_TAMANO;

        JSONObject body = new JSONObject();
        try {
            body.put("id_tamano", esNuevo ? 0 : t.getIdTamano());
            body.put("nombre", t.getNombre());
            body.put("min_reb", t.getMinReb());
            body.put("max_reb", t.getMaxReb());
            body.put("activo", t.isActivo() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    // Whether ok is true or false, the list is reloaded below, so it reflects the
                    // server's state and undoes any local edits made by the form.
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString("mensaje",
                            ok ? "Tamaño guardado." : "No se pudo guardar.");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    cargarTamanosDesdeApi();
                },
                error -> {
                    Toast.makeText(this, "Error de conexión al guardar tamaño.", Toast.LENGTH_SHORT).show();
                    // A network failure also reloads, which resets any field values the form
                    // already wrote into the object.
                    cargarTamanosDesdeApi();
                }
        );

        requestQueue.add(req);
    }

    /**
     * Sends only the id; on ok=true the row is removed locally without a reload, on ok=false the
     * list is reloaded, and a network error leaves the list untouched.
     */
    private void eliminarTamanoEnServidor(EmpTamano t) {
        String url = Constantes.URL_EMP_ELIMINAR_TAMANO;

        JSONObject body = new JSONObject();
        try {
            body.put("id_tamano", t.getIdTamano());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    boolean ok = response.optBoolean("ok", false);
                    String msg = response.optString("mensaje",
                            ok ? "Tamaño eliminado." : "No se pudo eliminar.");
                    if (ok) {
                        adapter.remove(t);
                    } else {
                        cargarTamanosDesdeApi();
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                },
                error -> {
                    Toast.makeText(this, "Error de conexión al eliminar tamaño.", Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(req);
    }
}
