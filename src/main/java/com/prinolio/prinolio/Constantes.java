/*
 * Central source of server URLs for the app. A HOSTING switch chooses between a hosted base, read
 * from a system property with a default, and a local base. API endpoints hang off the API base,
 * while images and tickets hang off the image base. Helper methods turn stored image paths or file
 * names into absolute URLs and build ticket URLs from a sale id. The endpoint fields are fixed
 * strings, computed once when the class is initialized.
 */
package com.prinolio.prinolio;

import androidx.annotation.Nullable;

public final class Constantes {
    /**
     * Checked by getBaseApi, getBaseImg and both ticket builders to choose the hosted bases over
     * the local ones.
     */
    public static final boolean HOSTING = true;

    private static final String LOCAL_API = "http://192.168.0.104/proyecto/php_app/";
    private static final String LOCAL_IMG = "http://192.168.0.104/proyecto/";

    // The hosting base is a setting (system property prinolio.hosting); by default the shop's server.
    private static final String HOSTING_API = System.getProperty("prinolio.hosting", "https://tienda-app.example/") + "php_app/";
    /**
     * Reads the same property as HOSTING_API but without the php_app/ suffix. The property value
     * must end with a slash, because paths are appended to it directly.
     */
    private static final String HOSTING_IMG = System.getProperty("prinolio.hosting", "https://tienda-app.example/");

    public static String getBaseApi() { return HOSTING ? HOSTING_API : LOCAL_API; }
    public static String getBaseImg() { return HOSTING ? HOSTING_IMG : LOCAL_IMG; }

    /**
     * Devuelve la URL completa de la imagen de un producto; las rutas relativas se colocan bajo img_productos/.
     */
    public static String getUrlImagenProducto(@Nullable String ruta) {
        // Null, empty and whitespace-only paths all yield null, so callers must handle a null URL.
        if (ruta == null) {
            return null;
        }
        String r = ruta.trim();
        if (r.isEmpty()) {
            return null;
        }
        if (r.startsWith("http://") || r.startsWith("https://")) {
            return r;
        }
        // Leading slashes are stripped and the folder is prefixed only once: "/foto.jpg" and
        // "img_productos/foto.jpg" both become the image base plus "img_productos/foto.jpg".
        String path = r.replaceFirst("^/+", "");
        if (!path.startsWith("img_productos/")) {
            path = "img_productos/" + path;
        }
        return getBaseImg() + path;
    }

    public static String getUrlFotoCliente(@Nullable String rutaOFilename) {
        if (rutaOFilename == null || rutaOFilename.trim().isEmpty()) return null;
        // Unlike getUrlImagenProducto, the value is not trimmed or stripped of leading slashes
        // before it is joined: "a.png" becomes the image base plus "img_clientes/a.png".
        if (rutaOFilename.startsWith("http://") || rutaOFilename.startsWith("https://")) return rutaOFilename;
        return getBaseImg() + "img_clientes/" + rutaOFilename;
    }

    /**
     * Alias of getUrlTicketWeb, so both return the same URL for a sale id.
     */
    public static String getUrlTicketVenta(int idVenta) {
        return getUrlTicketWeb(idVenta);
    }

    public static String getUrlTicketWeb(int idVenta) {
        // Tickets live under the image base, not the API base; sale 42 gives the base plus
        // "ticket/app_ticket.php?id=42".
        String base = HOSTING ? HOSTING_IMG : LOCAL_IMG;
        return base + "ticket/app_ticket.php?id=" + idVenta;
    }

    /**
     * Uses the same base as the web ticket but a different script name; the ticket activity loads
     * this URL only into its hidden print WebView.
     */
    public static String getUrlTicketTermico(int idVenta) {
        String base = HOSTING ? HOSTING_IMG : LOCAL_IMG;
        return base + "ticket/app_ticket_termico.php?id=" + idVenta;
    }

    /**
     * Fixed, and not derived from the prinolio.hosting property like the bases above.
     */
    public static final String URL_SITIO_WEB = "https://tienda-app.example/";

    /**
     * These fields are built once during class initialization, after HOSTING_API above. Declared
     * before it, they would read null and become strings such as "nullapp_login.php". A change to
     * the system property after the class has loaded does not reach them.
     */
    public static final String URL_LOGIN             = getBaseApi() + "app_login.php";
    public static final String URL_REGISTRO_CLIENTE  = getBaseApi() + "app_registro_cliente.php";
    public static final String URL_LISTAR_PRODUCTOS  = getBaseApi() + "app_listar_productos.php";
    public static final String URL_DETALLE_PRODUCTO = getBaseApi() + "app_detalle_producto.php";
    public static final String URL_AGREGAR_CARRITO = getBaseApi() + "app_agregar_carrito.php";
    public static final String URL_CARRITO_LISTAR = getBaseApi() + "app_get_carrito.php";
    public static final String URL_CARRITO_UPDATE = getBaseApi() + "app_update_carrito.php";
    public static final String URL_FINALIZAR_COMPRA = getBaseApi() + "app_finalizar_compra.php";
    public static final String URL_PAYPAL_CREAR_ORDEN = getBaseApi() + "app_generar_paypal_order.php";
    public static final String URL_HISTORIAL_COMPRAS = getBaseApi() + "app_historial_compras.php";
    public static final String URL_CANCELAR_VENTA = getBaseApi() + "app_cancelar_venta.php";
    public static final String URL_EMP_LISTAR_PRODUCTOS = getBaseApi() + "app_emp_productos.php";
    public static final String URL_EMP_UPDATE_FLAGS_PRODUCTO = getBaseApi() + "app_emp_producto_flags.php";
    public static final String URL_EMP_ELIMINAR_PRODUCTO = getBaseApi() + "app_emp_producto_eliminar.php";
    public static final String URL_EMP_FORM_PRODUCTO = getBaseApi() + "app_emp_producto_form.php";
    public static final String URL_EMP_GUARDAR_PRODUCTO = getBaseApi() + "app_emp_producto_guardar.php";
    public static final String URL_EMP_LISTAR_TAMANOS = getBaseApi() + "app_emp_tamanos_listar.php";
    public static final String URL_EMP_GUARDAR_TAMANO = getBaseApi() + "app_emp_tamano_guardar.php";
    public static final String URL_EMP_ELIMINAR_TAMANO = getBaseApi() + "app_emp_tamano_eliminar.php";
    public static final String URL_EMP_LISTAR_VENTAS = getBaseApi() + "app_emp_ventas_listar.php";
    public static final String URL_EMP_CAMBIAR_ESTADO_VENTA = getBaseApi() + "app_emp_venta_cambiar_estado.php";
    public static final String URL_EMP_ELIMINAR_VENTA = getBaseApi() + "app_emp_venta_eliminar.php";
    public static final String URL_GET_CART_COUNT = getBaseApi() + "app_cli_get_cart_count.php";
    public static final String URL_EMP_DASHBOARD_STATS = getBaseApi() + "app_emp_dashboard_stats.php";

    /**
     * Private constructor, since the class holds only static members.
     */
    private Constantes() {}
}
