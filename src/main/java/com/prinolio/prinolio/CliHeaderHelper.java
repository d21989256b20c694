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

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CliHeaderHelper {

    private final AppCompatActivity activity;
    private final SessionManager sessionManager;

    private final ImageView imgAvatarHeader;
    private final TextView txtNombreHeader;
    private final EditText inputBuscarHeader;   // <-- BUSCADOR EN EL HEADER

    // Listener de búsqueda (lo usará Cli_ProductosActivity)
    private SearchListener searchListener;

    public interface SearchListener {
        void onSearch(String query);
        void onSearchCleared();
    }

    /**
     * Must be called after setContentView. If the include id is not found, header is null and the
     * lookups below throw.
     */
    public CliHeaderHelper(AppCompatActivity activity, SessionManager sessionManager,
                           int headerIncludeId) {

        this.activity = activity;
        this.sessionManager = sessionManager;

        // 1) Referencia al include del header
        View header = activity.findViewById(headerIncludeId);

        // 2) Referencias a las vistas dentro del include
        imgAvatarHeader    = header.findViewById(R.id.imgAvatarHeader);
        txtNombreHeader    = header.findViewById(R.id.txtNombreClienteHeader);
        inputBuscarHeader  = header.findViewById(R.id.inputBuscarHeader);
    }

    /**
     * Carga nombre + foto del usuario logueado.
     */
    public void init() {
        // A null or empty name or photo falls back to the default text or icon.
        String nombre = sessionManager.getUsuario();
        String fotoUrl = sessionManager.getImagen();

        // --- Nombre en el header ---
        if (TextUtils.isEmpty(nombre)) {
            txtNombreHeader.setText("Cliente");
        } else {
            txtNombreHeader.setText(nombre);
        }

        // --- Foto / avatar ---
        if (TextUtils.isEmpty(fotoUrl)) {
            imgAvatarHeader.setImageResource(R.drawable.ic_person);
        } else {
            cargarAvatarCliente(fotoUrl);
        }
    }

    /**
     * Configura el buscador del header.
     *
     * - Enter en el teclado     -> search
     * - Botón "Buscar" (lupa)   -> search
     * - Campo vaciado           -> searchCleared (mostrar todo)
     *
     * Cada Activity puede pasar null si no quiere hacer nada al buscar.
     */
    public void setupSearch(SearchListener listener) {
        this.searchListener = listener;

        // The listener is still stored, but with no input field nothing ever calls it.
        if (inputBuscarHeader == null) return;

        // IME_ACTION_SEARCH en el teclado
        inputBuscarHeader.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputBuscarHeader.setSingleLine(true);

        // Escuchar Enter / acción del teclado / botón Search
        inputBuscarHeader.setOnEditorActionListener((v, actionId, event) -> {
            // The IME search action and a hardware Enter key are both accepted. Only ACTION_DOWN
            // counts, so one Enter press is not handled twice, once on key down and once on key
            // up.
            boolean isSearchAction = (actionId == EditorInfo.IME_ACTION_SEARCH);

            boolean isEnterKey = (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);

            if (isSearchAction || isEnterKey) {
                String q = v.getText().toString().trim();

                // Si estamos en Productos, usamos el callback
                if (activity instanceof Cli_ProductosActivity) {
                    if (searchListener != null) {
                        searchListener.onSearch(q);
                    }
                } else {
                    // En cualquier otra pantalla, enviamos a Productos con el texto
                    Intent i = new Intent(activity, Cli_ProductosActivity.class);
                    i.putExtra("search_query", q);
                    activity.startActivity(i);
                }
                return true; // ya manejado
            }

            return false;
        });

        // limpiar / mostrar todos -> vamos al listener directamente
        inputBuscarHeader.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires on any edit that leaves the field empty, including clearSearch(), so
                // clearing the text programmatically also calls onSearchCleared.
                if (s.length() == 0 && searchListener != null) {
                    searchListener.onSearchCleared();
                }
            }
        });
    }

    /** Útil para clearFocus(), etc. si lo necesitas en Productos */
    public EditText getInputBuscarHeader() {
        return inputBuscarHeader;
    }

    /** Vacía el texto del buscador */
    public void clearSearch() {
        if (inputBuscarHeader != null) {
            inputBuscarHeader.setText("");
        }
    }

    /**
     * Descarga la imagen de la URL y la pone en el ImageView.
     * Si falla, se queda el icono por defecto.
     */
    private void cargarAvatarCliente(String urlFoto) {
        // The download runs off the main thread, and the result is posted back with runOnUiThread.
        // Nothing is cached, so every init downloads the image again.
        new Thread(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;

            try {
                URL url = new URL(urlFoto);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.connect();

                // Any status other than 200 leaves bmp null, so the default icon is shown.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which also ends with
                    // the default icon.
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            Bitmap finalBmp = bmp;

            activity.runOnUiThread(() -> {
                if (finalBmp != null) {
                    imgAvatarHeader.setImageBitmap(finalBmp);
                } else {
                    imgAvatarHeader.setImageResource(R.drawable.ic_person);
                }
            });
        }).start();
    }
}
