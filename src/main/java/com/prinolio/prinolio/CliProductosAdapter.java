package com.prinolio.prinolio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows product cards. Each bind fetches the product image on its own background thread with no
 * caching, so rebinding the same product downloads it again.
 */
public class CliProductosAdapter extends RecyclerView.Adapter<CliProductosAdapter.ViewHolder> {

    public interface OnProductoClick {
        void onClick(Producto producto);
    }

    /**
     * Holds its own copy of the list. Passing null to setProductos empties it.
     */
    private final List<Producto> productos = new ArrayList<>();
    private final OnProductoClick listener;

    public CliProductosAdapter(OnProductoClick listener) {
        this.listener = listener;
    }

    public void setProductos(List<Producto> lista) {
        productos.clear();
        if (lista != null) {
            productos.addAll(lista);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cli_producto, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Producto p = productos.get(position);
        holder.bind(p, listener);
    }

    @Override
    public int getItemCount() {
        return productos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProducto;
        TextView txtNombre;
        TextView txtPrecio;
        LinearLayout layoutDestacado;
        MaterialCardView cardRoot;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProducto = itemView.findViewById(R.id.imgProducto);
            txtNombre = itemView.findViewById(R.id.txtNombreProducto);
            txtPrecio = itemView.findViewById(R.id.txtPrecioProducto);
            layoutDestacado = itemView.findViewById(R.id.layoutDestacado);

            // The cast throws ClassCastException if the layout root is not a MaterialCardView.
            cardRoot = (MaterialCardView) itemView; // item_cli_producto.xml tiene MaterialCardView como raíz
        }

        /**
         * The placeholder is set before the download starts, so a recycled card does not show the
         * previous product's image while this one loads.
         */
        void bind(Producto p, OnProductoClick listener) {
            txtNombre.setText(p.nombre);
            txtPrecio.setText(String.format(Locale.getDefault(), "$%.2f", p.precio));

            // Badge destacado
            layoutDestacado.setVisibility(p.destacado ? View.VISIBLE : View.GONE);

            // Imagen por defecto mientras se descarga
            imgProducto.setImageResource(R.drawable.ic_image_up);

            // Cargar imagen principal desde URL si viene en img_principal
            cargarImagenProducto(p);

            // Click en el item
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onClick(p);
            });

        }

        /**
         * Descarga la imagen desde la ruta almacenada en img_principal,
         * construyendo la URL con Constantes.getBaseImg().
         */
        private void cargarImagenProducto(Producto p) {
            String ruta = p.imgPrincipal;

            // A blank path clears the tag and downloads nothing, so a late download for this
            // recycled card is not applied.
            if (ruta == null || ruta.trim().isEmpty()) {
                imgProducto.setTag(null);
                return; // se queda con el ic_image_up
            }

            ruta = ruta.trim();

            String urlFinal;

            // Si ya es una URL completa (http/https), úsala tal cual
            if (ruta.startsWith("http://") || ruta.startsWith("https://")) {
                urlFinal = ruta;
            } else {
                // Quitar slashes iniciales
                ruta = ruta.replaceFirst("^/+", "");

                // Si ya viene con "img_productos/xxx.jpg"
                if (ruta.startsWith("img_productos/")) {
                    urlFinal = Constantes.getBaseImg() + ruta;
                } else {
                    // Si solo viene "xxxx.jpg" -> forzamos img_productos/
                    urlFinal = Constantes.getBaseImg() + "img_productos/" + ruta;
                }
            }

            // Guardar la URL en tag, por si la celda se recicla
            // The tag holds the URL last requested for this view. A result is applied only if it
            // still matches.
            imgProducto.setTag(urlFinal);

            // Network calls are not allowed on the main thread, so the download runs on a separate
            // thread.
            new Thread(() -> {
                Bitmap bmp = null;
                HttpURLConnection conn = null;

                try {
                    URL url = new URL(urlFinal);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10 s. A timeout lands in the catch and
                    // leaves the placeholder.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    conn.connect();

                    int code = conn.getResponseCode();
                    // Only a 200 response is decoded. Any other code is logged and leaves bmp
                    // null.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream input = conn.getInputStream();
                        // decodeStream returns null for data it cannot decode, which also ends in
                        // the placeholder.
                        bmp = BitmapFactory.decodeStream(input);
                        input.close();
                    } else {
                        Log.e("CliProductosAdapter", "HTTP " + code + " al cargar imagen: " + urlFinal);
                    }

                } catch (Exception e) {
                    Log.e("CliProductosAdapter", "Error cargando imagen: " + urlFinal, e);
                } finally {
                    if (conn != null) conn.disconnect();
                }

                final Bitmap finalBmp = bmp;

                // Views may only be touched on the main thread, so the result is posted back to
                // it.
                imgProducto.post(() -> {
                    // Verificar que no se haya reciclado el item para otro producto
                    if (!urlFinal.equals(imgProducto.getTag())) return;

                    if (finalBmp != null) {
                        imgProducto.setImageBitmap(finalBmp);
                    } else {
                        imgProducto.setImageResource(R.drawable.ic_image_up); // seguimos con placeholder
                    }
                });

            }).start();
        }
    }
}
