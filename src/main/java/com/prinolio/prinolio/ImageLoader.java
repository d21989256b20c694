package com.prinolio.prinolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Descarga imágenes simples (sin librerías). */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Sets a placeholder right away and downloads the bitmap on a new thread. The result is
     * applied only if the view still shows the same URL.
     */
    public static void cargarImagen(Context ctx, String ruta, ImageView target) {
        if (target == null) return;

        // A null or blank path never starts a download and shows the placeholder. The tag is
        // cleared, so an earlier download still running for this view is not applied.
        if (ruta == null || ruta.trim().isEmpty()) {
            target.setTag(null);
            target.setImageResource(R.drawable.ic_image_up);
            return;
        }

        // ✅ Resolver URL final
        final String urlFinal = Constantes.getUrlImagenProducto(ruta);

        if (urlFinal == null) {
            target.setTag(null);
            target.setImageResource(R.drawable.ic_image_up);
            return;
        }

        // (token anti-parpadeo por reciclado)
        target.setTag(urlFinal);

        // placeholder inmediato
        target.setImageResource(R.drawable.ic_image_up);

        // descarga en background
        new Thread(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlFinal);

                conn = (HttpURLConnection) url.openConnection();
                // The connect and read limits are 10 seconds each. A slow server gives the
                // placeholder instead of blocking the thread forever.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.connect();

                int code = conn.getResponseCode();
                // Only a 200 response is decoded. Any other code leaves the bitmap null, which
                // shows the placeholder below.
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = conn.getInputStream()) {
                        bmp = BitmapFactory.decodeStream(is);
                    }
                } else {
                    // log técnico no visible para usuario
                    Log.e(TAG, "HTTP " + code + " al cargar imagen: " + urlFinal);
                }
            } catch (Exception e) {
                // no se muestra al usuario; sí log para debugging
                Log.e(TAG, "Error cargando imagen: " + urlFinal, e);
            } finally {
                if (conn != null) conn.disconnect();
            }

            final Bitmap finalBmp = bmp;

            // asignar en UI thread validando el tag (evita parpadeos por reciclado)
            target.post(() -> {
                Object tag = target.getTag();
                if (tag instanceof String && urlFinal.equals(tag)) {
                    if (finalBmp != null) {
                        target.setImageBitmap(finalBmp);
                    } else {
                        target.setImageResource(R.drawable.ic_image_up);
                    }
                }
            });
        }).start();
    }
}
