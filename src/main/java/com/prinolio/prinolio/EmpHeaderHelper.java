/*
 * Drives the employee screen header: it shows the session user's name and avatar, and it decides
 * whether the search box works on sales or on products. That choice depends on the hosting
 * activity and the screen tag. The constructor looks up the header views, init fills the name and
 * avatar and disables the box when the session lacks permission, and setupSearch installs the
 * editor and text listeners. A submitted query goes to the SearchListener when the host is the
 * products or sales activity; on any other screen it starts one of those activities with a
 * "search_query" extra. Permission checks read the session flags again on every call.
 */
package com.prinolio.prinolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper del HEADER superior para el panel de empleados.
 * Con callback opcional para que Productos/Ventas puedan filtrar su listado.
 */
public class EmpHeaderHelper {

    /**
     * Serves as the context for toasts and intents and as the UI-thread target for the avatar. Its
     * runtime type decides whether a search calls the listener or starts a new screen.
     */
    private final AppCompatActivity activity;
    private final SessionManager sessionManager;
    /**
     * Compared case-insensitively with "ventas" and "estadisticas". Any other value, including
     * null, falls into the products scope unless the host is the sales activity.
     */
    private final String currentScreen;

    private final TextView txtNombreEmpHeader;
    private final ImageView imgAvatarHeaderEmp;
    private final EditText  inputBuscarHeaderEmp;

    /**
     * Set by setupSearch and null until then; while it is null, clearSearchField, setSearchText
     * and the text watcher skip notification.
     */
    private SearchListener searchListener;

    /**
     * onSearch receives the submitted text, which may be empty; onSearchCleared fires whenever the
     * box ends up empty.
     */
    public interface SearchListener {
        void onSearch(String query);
        void onSearchCleared();
    }

    public EmpHeaderHelper(AppCompatActivity activity,
                           SessionManager sessionManager,
                           int headerIncludeId,
                           String currentScreen) {
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.currentScreen = currentScreen;

        // The included header must already be in the activity's content view; otherwise header is
        // null and the lookups below throw.
        View header = activity.findViewById(headerIncludeId);

        imgAvatarHeaderEmp    = header.findViewById(R.id.imgAvatarHeaderEmp);
        txtNombreEmpHeader    = header.findViewById(R.id.txtNombreEmpHeader);
        inputBuscarHeaderEmp  = header.findViewById(R.id.inputBuscarHeaderEmp);
    }

    /** Inicializa header y configura permisos de búsqueda/avatar. */
    public void init() {
        // Nombre / avatar
        String nombre  = sessionManager.getUsuario();
        String fotoUrl = sessionManager.getImagen();

        // A null or empty user name shows the fixed label "Empleado".
        txtNombreEmpHeader.setText(TextUtils.isEmpty(nombre) ? "Empleado" : nombre);

        if (TextUtils.isEmpty(fotoUrl)) {
            imgAvatarHeaderEmp.setImageResource(R.drawable.ic_person);
        } else {
            // An empty URL starts no network request and shows the placeholder at once; otherwise
            // the current image stays until the background load finishes.
            cargarAvatarEmpleado(fotoUrl);
        }

        // Definir scope de búsqueda según la pantalla/actividad
        boolean usaBusquedaVentas =
                (activity instanceof Emp_VentasActivity)
                        || "ventas".equalsIgnoreCase(currentScreen)
                        || "estadisticas".equalsIgnoreCase(currentScreen);

        // Search is scoped to sales when hosted by the sales activity or tagged "ventas" or
        // "estadisticas", and to products otherwise. Only the permission for that scope decides
        // whether the box is usable.
        boolean tienePermisosBusqueda =
                usaBusquedaVentas ? tienePermisosVentas() : tienePermisosProductos();

        if (!tienePermisosBusqueda) {
            // This disabled state is what the editor listener later tests with isEnabled, so init
            // has to run for that blocking branch to apply.
            inputBuscarHeaderEmp.setEnabled(false);
            inputBuscarHeaderEmp.setFocusable(false);
            inputBuscarHeaderEmp.setBackgroundResource(R.drawable.st_input_disabled);
            inputBuscarHeaderEmp.setHint(
                    usaBusquedaVentas
                            ? "Sin permisos para buscar ventas"
                            : "Sin permisos para buscar productos"
            );
        } else {
            if (usaBusquedaVentas) {
                inputBuscarHeaderEmp.setHint("Buscar por nombre, correo o teléfono…");
            } else {
                inputBuscarHeaderEmp.setHint("Buscar productos…");
            }
        }
    }

    /**
     * Configura la búsqueda del header con callback.
     * Si la activity es Emp_ProductosActivity o Emp_VentasActivity,
     * NO navega: llama al listener.
     */
    public void setupSearch(SearchListener listener) {
        this.searchListener = listener;

        if (inputBuscarHeaderEmp == null) return;

        // The keyboard shows a search action, and single-line mode keeps Enter from inserting a
        // newline so the press reaches the editor action listener.
        inputBuscarHeaderEmp.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputBuscarHeaderEmp.setSingleLine(true);

        inputBuscarHeaderEmp.setOnEditorActionListener((v, actionId, event) -> {
            boolean isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH;
            // For a hardware Enter only the key-down counts, so one press and release triggers one
            // search, not two.
            boolean isEnterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;

            // Returning false leaves any other editor action to its default handling.
            if (!isSearchAction && !isEnterKey) return false;

            // Ver si tiene permiso para buscar “en este módulo”
            if (!inputBuscarHeaderEmp.isEnabled()) {
                boolean usaVentas =
                        (activity instanceof Emp_VentasActivity)
                                || "ventas".equalsIgnoreCase(currentScreen)
                                || "estadisticas".equalsIgnoreCase(currentScreen);

                Toast.makeText(
                        activity,
                        usaVentas
                                ? "No tienes permisos para buscar ventas."
                                : "No tienes permisos para buscar productos.",
                        Toast.LENGTH_SHORT
                ).show();
                return true;
            }

            // The query is trimmed, so "  pizza " becomes "pizza"; an empty string is still
            // dispatched.
            String q = v.getText().toString().trim();

            // Si ya estamos en Productos → sólo avisamos al callback
            if (activity instanceof Emp_ProductosActivity) {
                if (searchListener != null) {
                    searchListener.onSearch(q);
                }
                return true;
            }

            // Si ya estamos en Ventas → misma idea
            if (activity instanceof Emp_VentasActivity) {
                if (searchListener != null) {
                    searchListener.onSearch(q);
                }
                return true;
            }

            // Si estamos en otra pantalla (principal, estadísticas, etc.),
            // navegar y pasar search_query
            if ("estadisticas".equalsIgnoreCase(currentScreen)) {
                // Sales permission is read from the session again at submit time before the sales
                // list opens with the query.
                if (!tienePermisosVentas()) {
                    Toast.makeText(activity, "No tienes permisos para ver ventas.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent i = new Intent(activity, Emp_VentasActivity.class);
                i.putExtra("search_query", q);
                activity.startActivity(i);
                return true;
            }

            // Reached only when the tag is "ventas" but the host is not the sales activity; it
            // behaves like the statistics branch.
            if ("ventas".equalsIgnoreCase(currentScreen)) {
                if (!tienePermisosVentas()) {
                    Toast.makeText(activity, "No tienes permisos para ver ventas.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent i = new Intent(activity, Emp_VentasActivity.class);
                i.putExtra("search_query", q);
                activity.startActivity(i);
                return true;
            }

            // Cualquier otra pantalla → ir a Productos
            if (!tienePermisosProductos()) {
                Toast.makeText(activity, "No tienes permisos para administrar productos.", Toast.LENGTH_SHORT).show();
                return true;
            }

            Intent i = new Intent(activity, Emp_ProductosActivity.class);
            i.putExtra("search_query", q);
            activity.startActivity(i);
            return true;
        });

        // Avisar al listener cuando se borra todo el texto
        inputBuscarHeaderEmp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on any change that leaves the box empty, including setText("") from
                // clearSearchField or setSearchText.
                if (s.length() == 0 && searchListener != null) {
                    searchListener.onSearchCleared();
                }
            }
        });
    }

    /** Permite limpiar el campo desde afuera. */
    public void clearSearchField(boolean notifyListener) {
        if (inputBuscarHeaderEmp == null) return;
        // Once setupSearch has run, this setText already reaches onSearchCleared through the
        // watcher, so notifyListener adds a second, direct call.
        inputBuscarHeaderEmp.setText("");
        if (notifyListener && searchListener != null) {
            searchListener.onSearchCleared();
        }
    }

    public void setSearchText(String text, boolean notifyListener) {
        if (inputBuscarHeaderEmp == null) return;
        inputBuscarHeaderEmp.setText(text);
        if (notifyListener && searchListener != null) {
            // Passes the text as given, without the trimming the editor path applies.
            searchListener.onSearch(text);
        }
    }

    // ===================== Helpers permisos =====================

    private boolean tienePermisosProductos() {
        // Access needs at least one of the add, edit or delete flags to equal exactly "1", plus a
        // table list naming "productos" or equal to "*". For example, "clientes, Productos" splits
        // into "clientes" and " Productos", and after trimming the second matches
        // case-insensitively, so the result is true.
        boolean puedeAgregar = "1".equals(sessionManager.getPermAdd());
        boolean puedeEditar  = "1".equals(sessionManager.getPermEdit());
        boolean puedeEliminar = "1".equals(sessionManager.getPermDelete());

        if (!puedeAgregar && !puedeEditar && !puedeEliminar) return false;

        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;

        // Only a list that is exactly "*" after trimming acts as a wildcard. "*,ventas" is scanned
        // entry by entry, so it grants ventas but not productos.
        if ("*".equals(tablas.trim())) return true;

        String[] partes = tablas.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase("productos")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as the products check, but the list must contain the entry "ventas".
     */
    private boolean tienePermisosVentas() {
        boolean puedeAgregar = "1".equals(sessionManager.getPermAdd());
        boolean puedeEditar  = "1".equals(sessionManager.getPermEdit());
        boolean puedeEliminar = "1".equals(sessionManager.getPermDelete());

        if (!puedeAgregar && !puedeEditar && !puedeEliminar) return false;

        String tablas = sessionManager.getPermTabla();
        if (tablas == null || tablas.trim().isEmpty()) return false;

        if ("*".equals(tablas.trim())) return true;

        String[] partes = tablas.split(",");
        for (String t : partes) {
            if (t.trim().equalsIgnoreCase("ventas")) {
                return true;
            }
        }
        return false;
    }

    // ===================== Avatar =====================

    private void cargarAvatarEmpleado(String urlFoto) {
        // The download runs on its own thread because Android rejects network I/O on the main
        // thread. The result goes back through runOnUiThread, since views may only be changed
        // there.
        new Thread(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlFoto);
                conn = (HttpURLConnection) url.openConnection();
                // The connect step and the read step each wait up to 10 seconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.connect();

                // Only HTTP 200 is decoded. Any other status, a malformed URL, an I/O error or an
                // undecodable body leaves bmp null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            final Bitmap finalBmp = bmp;
            // A null bitmap puts the placeholder back.
            activity.runOnUiThread(() -> {
                if (finalBmp != null) {
                    imgAvatarHeaderEmp.setImageBitmap(finalBmp);
                } else {
                    imgAvatarHeaderEmp.setImageResource(R.drawable.ic_person);
                }
            });
        }).start();
    }
}
