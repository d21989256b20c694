/*
 * Stand-in for the app's PHP backend, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) that serves the paths the app calls under its hosting base: the JSON
 * endpoints php_app/*.php, the image folders img_productos/, img_clientes/, img_empleados/ and the
 * ticket pages ticket/*.php. Everything is computed from its own data, held in memory and seeded
 * from stubs/data/seed.json at each start or reset.
 *
 * PayPal is a billing service and is not rebuilt: the order endpoint answers an approve page on
 * this server that answers unpaid, and a PayPal checkout is refused while no order of that client
 * is marked paid, which only test code can do.
 *
 * Start alone: see README.md. It listens on the host and port of the setting prinolio.hosting.
 */
package com.prinolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Serves every request from one context at the base path and dispatches on the path left after the
 * base. The JSON endpoints go through the `endpoints` map, and any other path is tried as a ticket
 * page, then as the approve page, then as an image. Rows are kept as `JSONObject`s in id-keyed
 * tables. Endpoint calls, ticket pages and `reiniciar` all lock the instance, so a reset never
 * interleaves with a handler.
 */
public final class BackendStandIn {

    /**
     * Dates are stored as text in this pattern and parsed back in `minutosDesde` and `historial`.
     * A seed date in any other form throws there, and `atender` turns that into an error answer.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * `empCambiarEstado` checks only that the state is in this list, so any state may be set from
     * any other.
     */
    private static final List<String> ESTADOS = List.of("pendiente", "preparando", "lista", "entregada", "cancelada");
    /**
     * The only categories `empGuardarProducto` accepts; `listarProductos` also reads "pizzas" as
     * "pizza".
     */
    private static final List<String> CATEGORIAS = List.of("pizza", "alitas", "dedos", "bebidas");

    /**
     * Created once, in `iniciar`, under the class lock.
     */
    private static BackendStandIn instancia;

    /** One JSON endpoint: the merged request parameters in, the answer out. */
    private interface Endpoint {
        /**
         * Any exception thrown here reaches `atender`, which answers `ok` false with status 200.
         */
        JSONObject atender(JSONObject p) throws Exception;
    }

    /**
     * Always ends with '/', so `base` plus a relative path such as "paypal/aprobar.php" forms a
     * full address.
     */
    private final String base;
    /**
     * The path part of `base`. For a base ending in "/app/", a request to
     * "/app/php_app/app_login.php" leaves the key "php_app/app_login.php".
     */
    private final String prefijo;
    /**
     * Filled once in the constructor before the server starts, and only read afterwards.
     */
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    // ===== Estado en memoria =====
    private final TreeMap<Integer, JSONObject> clientes = new TreeMap<>();
    /**
     * Like `clientes`, keyed by id in ascending order: `lastKey()+1` gives the next id for a new
     * row, and `descendingMap` lists the newest first.
     */
    private final TreeMap<Integer, JSONObject> empleados = new TreeMap<>();
    private final TreeMap<Integer, JSONObject> productos = new TreeMap<>();
    private final TreeMap<Integer, JSONObject> tamanos = new TreeMap<>();
    private final TreeMap<Integer, JSONObject> ventas = new TreeMap<>();
    /**
     * Cart lines of all clients together, keyed by `id_item`; `carritoDe` picks out one client's
     * lines.
     */
    private final TreeMap<Integer, JSONObject> carrito = new TreeMap<>();
    /**
     * Ids come from `siguienteId`, as cart lines do, so an order id and a cart line id differ
     * within one run.
     */
    private final TreeMap<Integer, JSONObject> ordenesPaypal = new TreeMap<>();
    /** Uploaded images, by path under the hosting base. */
    private final Map<String, byte[]> archivos = new HashMap<>();
    /**
     * When empty, `finalizarCompra` answers an empty `whatsapp_url`.
     */
    private String whatsappTienda;
    /**
     * One counter for cart lines, orders and uploaded product image names. It is reset to 1000, so
     * the first id given is 1001.
     */
    private int siguienteId;

    private BackendStandIn(String base) throws Exception {
        // Adds a missing trailing slash, so the prefix and every built address end in one.
        this.base = base.endsWith("/") ? base : base + "/";
        URI uri = URI.create(this.base);
        this.prefijo = uri.getPath();
        // A backlog of 0 lets the JDK use its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        // Each request may run on its own pool thread, hence the locking around the shared tables.
        server.setExecutor(Executors.newCachedThreadPool());
        // One context at the prefix receives every path under it; `atender` does all the routing.
        server.createContext(prefijo, this::atender);
        // The endpoints and seed data are in place before `start`, so the first request finds
        // them.
        registrarEndpoints();
        reiniciar();
        server.start();
    }

    /** Starts the stand-in on the setting's address once per process, and gives it fresh data. */
    public static synchronized BackendStandIn iniciar() throws Exception {
        // Only the first call reads `prinolio.hosting`; later calls reuse that server and its
        // address.
        if (instancia == null) {
            instancia = new BackendStandIn(System.getProperty("prinolio.hosting", "http://127.0.0.1:8089/"));
        }
        // Every call reseeds, so each caller starts from the seed data even when the server
        // already runs.
        instancia.reiniciar();
        return instancia;
    }

    public static void main(String[] args) throws Exception {
        // `iniciar` returns once the server has started; the server's threads keep the process
        // alive after `main` ends.
        BackendStandIn s = iniciar();
        System.out.println("Backend stand-in listening on " + s.base + " (Ctrl+C stops it)");
    }

    /** Drops every change and loads the seed data again. */
    public synchronized void reiniciar() throws Exception {
        JSONObject seed;
        // If the resource is absent, `is` is null and `readAllBytes` throws a
        // `NullPointerException` out of `reiniciar`.
        try (InputStream is = BackendStandIn.class.getResourceAsStream("/stubdata/seed.json")) {
            seed = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
        // No store number in the seed leaves this empty.
        whatsappTienda = seed.optString("whatsapp_tienda", "");
        // Each `cargar` empties its table before loading, so rows added since the last start are
        // dropped.
        cargar(clientes, seed.getJSONArray("clientes"), "id_cliente");
        cargar(empleados, seed.getJSONArray("empleados"), "id_empleado");
        cargar(tamanos, seed.getJSONArray("tamanos"), "id_tamano");
        cargar(productos, seed.getJSONArray("productos"), "id_producto");
        cargar(ventas, seed.getJSONArray("ventas"), "id_venta");
        // The seed is parsed anew on every call, so each plain seed password is hashed exactly
        // once, and `login` compares hashes.
        for (JSONObject u : clientes.values()) u.put("contrasena", hash(u.getString("contrasena")));
        for (JSONObject u : empleados.values()) u.put("contrasena", hash(u.getString("contrasena")));
        // These tables have no seed data, so they just empty.
        carrito.clear();
        ordenesPaypal.clear();
        archivos.clear();
        // `siguienteId` restarts at 1000 on every reset.
        siguienteId = 1000;
    }

    /**
     * A later row with the same key replaces the earlier one; a row without the key throws
     * `JSONException`.
     */
    private static void cargar(Map<Integer, JSONObject> tabla, JSONArray filas, String clave) throws Exception {
        tabla.clear();
        for (int i = 0; i < filas.length(); i++) {
            JSONObject fila = filas.getJSONObject(i);
            tabla.put(fila.getInt(clave), fila);
        }
    }

    public String getBase() {
        return base;
    }

    // =====================================================================
    //                              HTTP
    // =====================================================================

    private void atender(HttpExchange ex) throws IOException {
        try {
            // The context guarantees that the path starts with the prefix, so `substring` leaves
            // the relative route.
            String ruta = ex.getRequestURI().getPath().substring(prefijo.length());
            // The body is read for every request, including image and page requests.
            JSONObject p = parametros(ex);
            Endpoint e = endpoints.get(ruta);
            if (e != null) {
                JSONObject resp;
                // Same lock as `reiniciar` and the other handlers, so one endpoint runs at a time
                // against consistent tables.
                synchronized (this) {
                    resp = e.atender(p);
                }
                responder(ex, 200, "application/json; charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
            } else if (ruta.equals("ticket/app_ticket.php") || ruta.equals("ticket/app_ticket_termico.php")) {
                String html;
                synchronized (this) {
                    // A missing or unreadable `id` reads as 0, which finds no sale and gives the
                    // not-found page.
                    html = ticket(p.optInt("id"), ruta.contains("termico"));
                }
                responder(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (ruta.equals("paypal/aprobar.php")) {
                // This page never approves anything and marks no order as paid; its link sends the
                // app back with status=cancel.
                String html = "<html><body><h2>Pago no completado</h2><p>PayPal no aprobó este pago.</p>"
                        + "<a href=\"reformapp://paypal?status=cancel\">Volver a la app</a></body></html>";
                responder(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                // Every other path is tried as an image, and anything not found answers 404.
                byte[] img = imagen(ruta);
                if (img == null) {
                    responder(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
                } else {
                    // Any image whose path does not end in ".png" is served as JPEG.
                    responder(ex, 200, ruta.endsWith(".png") ? "image/png" : "image/jpeg", img);
                }
            }
        } catch (Exception e) {
            // Failures on any path, pages and images included, answer 200 with a JSON error body
            // instead of an HTTP error status.
            e.printStackTrace();
            byte[] body = error("Error del servidor: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            responder(ex, 200, "application/json; charset=utf-8", body);
        }
    }

    /**
     * The headers must be set before `sendResponseHeaders`, which fixes the length that the body
     * must then match.
     */
    private static void responder(HttpExchange ex, int code, String tipo, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // The JDK reads a length of 0 as chunked encoding, so an empty image is sent chunked;
        // closing the stream ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query, form and JSON body, merged into one bag, as each caller sends them. */
    private static JSONObject parametros(HttpExchange ex) throws Exception {
        JSONObject p = new JSONObject();
        // The query is read first, so a body key with the same name overwrites it. JSON bodies
        // keep their types, such as the nested `tamano` or the `imagenes` array, while form values
        // are all strings that `optInt` and `optDouble` parse.
        agregarUrlEncoded(p, ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Only a body whose trimmed text starts with "{" is read as JSON; anything else is parsed
        // as form data.
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, json.get(k));
            }
        } else {
            agregarUrlEncoded(p, body);
        }
        return p;
    }

    private static void agregarUrlEncoded(JSONObject p, String texto) throws Exception {
        // No query or an empty body adds nothing.
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            // Pairs with no '=' or an empty name are skipped; "a=" gives "a" an empty string.
            if (i <= 0) continue;
            // A repeated name keeps its last value.
            p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
    }

    private byte[] imagen(String ruta) throws IOException {
        // Only paths starting with "img_" are images; every other path gets null and so a 404.
        if (!ruta.startsWith("img_")) return null;
        // Uploaded bytes come first, so an upload at the same path as a seed image replaces it.
        if (archivos.containsKey(ruta)) return archivos.get(ruta);
        // Seed images are classpath resources under /stubdata/; an absent one gives null.
        try (InputStream is = BackendStandIn.class.getResourceAsStream("/stubdata/" + ruta)) {
            return is == null ? null : is.readAllBytes();
        }
    }

    // =====================================================================
    //                            Helpers
    // =====================================================================

    private static JSONObject ok(String mensaje) throws Exception {
        // The text goes under both "mensaje" and "message".
        return new JSONObject().put("ok", true).put("mensaje", mensaje).put("message", mensaje);
    }

    /**
     * Rethrows the checked exception of `put` unchecked, so `error` can be called without a throws
     * clause, as in `atender`'s catch.
     */
    private static JSONObject error(String mensaje) {
        try {
            return new JSONObject().put("ok", false).put("mensaje", mensaje).put("message", mensaje);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject necesitaLogin() throws Exception {
        // Adds `need_login` true to the usual error answer.
        return error("Inicia sesión para continuar.").put("need_login", true);
    }

    /**
     * Local time with no zone; `minutosDesde` compares against the same clock.
     */
    private static String ahora() {
        return LocalDateTime.now().format(FECHA);
    }

    /**
     * Truncates toward zero: 15 min 59 s gives 15. A date in the future gives a negative count.
     */
    private static long minutosDesde(String fecha) {
        return Duration.between(LocalDateTime.parse(fecha, FECHA), LocalDateTime.now()).toMinutes();
    }

    /**
     * Unsalted SHA-256 as 64 lower-case hex characters; the same text always gives the same
     * string, which is what `login` compares.
     */
    private static String hash(String texto) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Lenient number: "99,5" reads as 99.5; anything unreadable gives null. */
    private static Double numero(String texto) {
        try {
            // Trims the text and turns commas into dots. "99,5" gives 99.5, but "1,234.5" becomes
            // "1.234.5", which fails to parse and gives null. Blank or null text also gives null.
            return texto == null || texto.trim().isEmpty() ? null : Double.parseDouble(texto.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean contiene(String texto, String q) {
        // Lowers only `texto`, so callers must pass `q` already lower-cased, as the listing
        // endpoints do.
        return texto != null && texto.toLowerCase().contains(q);
    }

    private JSONObject clienteActivo(JSONObject p) {
        // A missing `id_cliente` reads as 0. An unknown id, or a client whose `activo` is not 1,
        // gives null, which the client endpoints answer with `necesitaLogin`.
        JSONObject c = clientes.get(p.optInt("id_cliente"));
        return c != null && c.optInt("activo") == 1 ? c : null;
    }

    /**
     * Scans every line of every client. The list holds the stored objects, so changing an entry
     * changes the cart.
     */
    private List<JSONObject> carritoDe(int idCliente) {
        List<JSONObject> filas = new ArrayList<>();
        for (JSONObject it : carrito.values()) if (it.optInt("id_cliente") == idCliente) filas.add(it);
        return filas;
    }

    private static double subtotal(JSONObject linea) {
        // Price times quantity; `precio_unit` 89.5 with `cantidad` 2 gives 179.0. A missing price
        // reads as NaN through `optDouble`.
        return linea.optDouble("precio_unit") * linea.optInt("cantidad");
    }

    /**
     * An empty cart sums to 0, which `ordenPaypal` reads as empty.
     */
    private double totalCarrito(int idCliente) {
        double total = 0;
        for (JSONObject it : carritoDe(idCliente)) total += subtotal(it);
        return total;
    }

    /**
     * Recomputed from the items on every call; a sale stores no total.
     */
    private static double totalVenta(JSONObject v) {
        double total = 0;
        JSONArray items = v.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) total += subtotal(items.optJSONObject(i));
        return total;
    }

    /**
     * An unknown state comes back as given.
     */
    private static String etiquetaEstado(String estado) {
        switch (estado) {
            case "pendiente": return "Pendiente";
            case "preparando": return "En preparación";
            case "lista": return "Lista para recoger";
            case "entregada": return "Entregada";
            case "cancelada": return "Cancelada";
            default: return estado;
        }
    }

    /** A client may cancel within 15 minutes a sale that is neither delivered nor cancelled. */
    private static boolean cancelable(JSONObject v) {
        // Truncation in `minutosDesde` makes the limit reach 15:59. For a sale at 12:00:00,
        // 12:15:59 gives 15 and is cancelable, while 12:16:00 gives 16 and is not.
        String estado = v.optString("estado");
        return !estado.equals("cancelada") && !estado.equals("entregada") && minutosDesde(v.optString("fecha_venta")) <= 15;
    }

    private static String imgPrincipal(JSONObject prod) {
        // The first stored image path, or "" when the product has none.
        JSONArray imgs = prod.optJSONArray("imagenes");
        return imgs == null || imgs.length() == 0 ? "" : imgs.optString(0);
    }

    /**
     * Builds a new object with only the catalog fields, leaving out `visible`, the image list, the
     * dates and `tamano`.
     */
    private static JSONObject productoCliente(JSONObject prod) throws Exception {
        return new JSONObject()
                .put("id_producto", prod.getInt("id_producto"))
                .put("nombre", prod.optString("nombre"))
                .put("categoria", prod.optString("categoria"))
                .put("tipo", prod.optString("tipo"))
                .put("ingredientes", prod.optString("ingredientes"))
                .put("unidad", prod.optString("unidad"))
                .put("cantidad_unidad", prod.optInt("cantidad_unidad"))
                .put("precio", prod.optDouble("precio"))
                .put("destacado", prod.optInt("destacado"))
                .put("img_principal", imgPrincipal(prod));
    }

    /**
     * In use when any cart line or any sale item names it; cancelled sales count too.
     */
    private boolean productoEnUso(int idProducto) {
        for (JSONObject it : carrito.values()) if (it.optInt("id_producto") == idProducto) return true;
        for (JSONObject v : ventas.values()) {
            JSONArray items = v.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.optJSONObject(i).optInt("id_producto") == idProducto) return true;
            }
        }
        return false;
    }

    // =====================================================================
    //                           Endpoints
    // =====================================================================

    private void registrarEndpoints() {
        // Keys are relative to the prefix; a path not listed here falls through to the ticket,
        // approve or image branches.
        endpoints.put("php_app/app_login.php", this::login);
        endpoints.put("php_app/app_registro_cliente.php", this::registro);
        endpoints.put("php_app/app_cli_get_cart_count.php", this::cuentaCarrito);
        endpoints.put("php_app/app_listar_productos.php", this::listarProductos);
        endpoints.put("php_app/app_detalle_producto.php", this::detalleProducto);
        endpoints.put("php_app/app_agregar_carrito.php", this::agregarCarrito);
        endpoints.put("php_app/app_get_carrito.php", this::verCarrito);
        endpoints.put("php_app/app_update_carrito.php", this::actualizarCarrito);
        endpoints.put("php_app/app_generar_paypal_order.php", this::ordenPaypal);
        endpoints.put("php_app/app_finalizar_compra.php", this::finalizarCompra);
        endpoints.put("php_app/app_historial_compras.php", this::historial);
        endpoints.put("php_app/app_cancelar_venta.php", this::cancelarVenta);
        endpoints.put("php_app/app_emp_productos.php", this::empProductos);
        endpoints.put("php_app/app_emp_producto_flags.php", this::empFlags);
        endpoints.put("php_app/app_emp_producto_eliminar.php", this::empEliminarProducto);
        endpoints.put("php_app/app_emp_producto_form.php", this::empFormProducto);
        endpoints.put("php_app/app_emp_producto_guardar.php", this::empGuardarProducto);
        endpoints.put("php_app/app_emp_tamanos_listar.php", this::empTamanos);
        endpoints.put("php_app/app_emp_tamano_guardar.php", this::empGuardarTamano);
        endpoints.put("php_app/app_emp_tamano_eliminar.php", this::empEliminarTamano);
        endpoints.put("php_app/app_emp_ventas_listar.php", this::empVentas);
        endpoints.put("php_app/app_emp_venta_cambiar_estado.php", this::empCambiarEstado);
        endpoints.put("php_app/app_emp_venta_eliminar.php", this::empEliminarVenta);
        endpoints.put("php_app/app_emp_dashboard_stats.php", this::estadisticas);
    }

    // ---------- Sesión ----------

    private JSONObject login(JSONObject p) throws Exception {
        // Accepts `correo` or `email` and `contrasena` or `password`; the email is trimmed, the
        // password is not.
        String correo = p.optString("correo", p.optString("email", "")).trim();
        String clave = hash(p.optString("contrasena", p.optString("password", "")));
        // Clients are searched before employees, and the first row matching both the email
        // (case-insensitive) and the hash decides.
        for (Map<Integer, JSONObject> tabla : List.of(clientes, empleados)) {
            for (JSONObject u : tabla.values()) {
                if (!u.optString("correo").equalsIgnoreCase(correo) || !u.optString("contrasena").equals(clave)) continue;
                // An inactive match ends the search with this error; employees are not tried.
                if (u.optInt("activo") != 1) return error("Tu cuenta está inactiva.");
                // Works on a copy, so removing the password leaves the stored row intact.
                JSONObject usuario = new JSONObject(u.toString());
                usuario.remove("contrasena");
                // The trim keeps an empty `apellidos` from leaving a trailing space.
                usuario.put("nombre_completo", (u.optString("nombre") + " " + u.optString("apellidos")).trim());
                // Compares map identity to name the role.
                return ok("Bienvenido").put("rol", tabla == clientes ? "cliente" : "empleado").put("usuario", usuario);
            }
        }
        return error("Correo o contraseña incorrectos.");
    }

    private JSONObject registro(JSONObject p) throws Exception {
        // Takes `nombres`, falling back to `nombre`.
        String nombres = p.optString("nombres", p.optString("nombre", "")).trim();
        String apellidos = p.optString("apellidos", "").trim();
        String telefono = p.optString("telefono", "").trim();
        String correo = p.optString("correo", "").trim();
        String clave = p.optString("contrasena", "");
        if (nombres.isEmpty() || apellidos.isEmpty() || telefono.isEmpty()) return error("Completa todos los campos.");
        if (!correo.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("El correo no es válido.");
        // At least 8 characters with an upper-case letter, a digit and a symbol. "Abcdefg1!"
        // passes; "abcdefg1!" fails for the missing upper-case letter.
        if (clave.length() < 8 || !clave.matches(".*[A-Z].*") || !clave.matches(".*[0-9].*") || !clave.matches(".*[^A-Za-z0-9].*")) {
            return error("La contraseña debe tener 8 caracteres, una mayúscula, un número y un carácter especial.");
        }
        // The confirmation is compared only when it is sent.
        if (p.has("confirmar") && !clave.equals(p.optString("confirmar"))) return error("Las contraseñas no coinciden.");
        // An email may exist only once across clients and employees together, ignoring case.
        for (Map<Integer, JSONObject> tabla : List.of(clientes, empleados)) {
            for (JSONObject u : tabla.values()) {
                if (u.optString("correo").equalsIgnoreCase(correo)) return error("El correo ya está registrado.");
            }
        }
        // The new id is one past the highest client id, 1 when there are none.
        int id = clientes.isEmpty() ? 1 : clientes.lastKey() + 1;
        String foto = "";
        String base64 = p.optString("foto_base64", p.optString("imagen", ""));
        if (!base64.isEmpty()) {
            // Bad base64 throws `IllegalArgumentException` before the client is stored; `atender`
            // answers it as an error.
            foto = "c" + id + ".jpg";
            archivos.put("img_clientes/" + foto, Base64.getDecoder().decode(base64));
        }
        // The password is stored hashed and the account is active at once.
        clientes.put(id, new JSONObject().put("id_cliente", id).put("nombre", nombres).put("apellidos", apellidos)
                .put("telefono", telefono).put("correo", correo).put("contrasena", hash(clave)).put("foto", foto)
                .put("fecha_alta", ahora()).put("activo", 1));
        return ok("Cuenta creada. Ya puedes iniciar sesión.").put("id_cliente", id);
    }

    // ---------- Catálogo ----------

    private JSONObject listarProductos(JSONObject p) throws Exception {
        String cat = p.optString("cat", "all");
        // "pizzas" is read as the stored category "pizza"; "all" or no `cat` skips the category
        // filter.
        if (cat.equals("pizzas")) cat = "pizza";
        // Lower-cased here because `contiene` lowers only the product text.
        String q = p.optString("q", "").trim().toLowerCase();
        // A blank or unreadable bound is null and does not filter.
        Double min = numero(p.optString("min", null));
        Double max = numero(p.optString("max", null));

        List<JSONObject> lista = new ArrayList<>();
        for (JSONObject prod : productos.values()) {
            // Products whose `visible` is not 1 never reach clients.
            if (prod.optInt("visible") != 1) continue;
            if (!cat.equals("all") && !cat.equals(prod.optString("categoria"))) continue;
            // The query matches the name, the ingredients or the type.
            if (!q.isEmpty() && !contiene(prod.optString("nombre"), q) && !contiene(prod.optString("ingredientes"), q)
                    && !contiene(prod.optString("tipo"), q)) continue;
            double precio = prod.optDouble("precio");
            // Both bounds are inclusive: a price equal to `min` is kept.
            if ((min != null && precio < min) || (max != null && precio > max)) continue;
            lista.add(prod);
        }
        Comparator<JSONObject> orden;
        // An unknown or missing sort falls to relevance. "nuevos" compares the creation dates as
        // text, which follows time order because of the yyyy-MM-dd HH:mm:ss pattern.
        switch (p.optString("sort", "relevancia")) {
            case "precio_asc": orden = Comparator.comparingDouble(o -> o.optDouble("precio")); break;
            case "precio_desc": orden = Comparator.comparingDouble((JSONObject o) -> o.optDouble("precio")).reversed(); break;
            case "nuevos": orden = Comparator.comparing((JSONObject o) -> o.optString("fecha_creacion")).reversed(); break;
            // Negating `destacado` puts featured products (1) before the others (0), then sorts by
            // name.
            default: orden = Comparator.comparingInt((JSONObject o) -> -o.optInt("destacado"))
                    .thenComparing(o -> o.optString("nombre"));
        }
        lista.sort(orden);
        JSONArray arr = new JSONArray();
        for (JSONObject prod : lista) arr.put(productoCliente(prod));
        return ok("").put("productos", arr);
    }

    private JSONObject detalleProducto(JSONObject p) throws Exception {
        // The id is found even when the product is hidden.
        JSONObject prod = productos.get(p.optInt("id"));
        if (prod == null) return error("No se pudo cargar el producto.");
        JSONArray tams = new JSONArray();
        JSONObject tp = prod.optJSONObject("tamano");
        // Offers at most the product's own size, and only while that size still exists.
        if (tp != null && tamanos.containsKey(tp.optInt("id_tamano"))) {
            tams.put(new JSONObject().put("nombre", tamanos.get(tp.optInt("id_tamano")).optString("nombre"))
                    .put("min_reb", tp.optInt("min_reb")).put("max_reb", tp.optInt("max_reb")));
        }
        JSONArray complementos = new JSONArray();
        // The first four visible products of other categories, in id order.
        for (JSONObject otro : productos.values()) {
            if (complementos.length() < 4 && otro.optInt("visible") == 1
                    && !otro.optString("categoria").equals(prod.optString("categoria"))) {
                complementos.put(productoCliente(otro));
            }
        }
        // When the product has no image array, `put` with null leaves "imagenes" out of the
        // answer.
        return ok("").put("producto", productoCliente(prod)).put("imagenes", prod.optJSONArray("imagenes"))
                .put("tamanos", tams).put("complementos", complementos);
    }

    // ---------- Carrito ----------

    private JSONObject cuentaCarrito(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        int total = 0;
        // Counts units, not lines: lines of 2 and 3 give 5.
        for (JSONObject it : carritoDe(c.getInt("id_cliente"))) total += it.optInt("cantidad");
        return ok("").put("total_items", total);
    }

    private JSONObject agregarCarrito(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        JSONObject prod = productos.get(p.optInt("id_producto"));
        // Unknown and hidden products are refused alike.
        if (prod == null || prod.optInt("visible") != 1) return error("El producto no está disponible.");
        // A missing, zero or negative quantity becomes 1.
        int cantidad = Math.max(1, p.optInt("cantidad", 1));
        String tamano = p.optString("tamano", "");
        int rebanadas = p.optInt("rebanadas", 0);
        // The same product, size and slice count adds to the existing line; any difference opens a
        // new line.
        for (JSONObject it : carritoDe(c.getInt("id_cliente"))) {
            if (it.optInt("id_producto") == prod.getInt("id_producto") && it.optString("tamano").equals(tamano)
                    && it.optInt("rebanadas") == rebanadas) {
                it.put("cantidad", it.optInt("cantidad") + cantidad);
                return ok("Producto agregado al carrito.");
            }
        }
        int id = ++siguienteId;
        // The price is copied now, so a later price change leaves the line's price as it was.
        carrito.put(id, new JSONObject().put("id_item", id).put("id_cliente", c.getInt("id_cliente"))
                .put("tipo_item", "producto").put("id_producto", prod.getInt("id_producto"))
                .put("nombre", prod.optString("nombre")).put("img", imgPrincipal(prod))
                .put("ingredientes", prod.optString("ingredientes")).put("tamano", tamano).put("rebanadas", rebanadas)
                .put("precio_unit", prod.optDouble("precio")).put("cantidad", cantidad).put("nota", "")
                .put("mitades_text", ""));
        return ok("Producto agregado al carrito.");
    }

    private JSONObject verCarrito(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        JSONArray items = new JSONArray();
        for (JSONObject it : carritoDe(c.getInt("id_cliente"))) {
            // Copies each line, so `destacado` and `subtotal` go only into the answer.
            items.put(new JSONObject(it.toString()).put("destacado", false).put("subtotal", subtotal(it)));
        }
        return ok("").put("items", items).put("total_cart", totalCarrito(c.getInt("id_cliente")));
    }

    private JSONObject actualizarCarrito(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        JSONObject it = carrito.get(p.optInt("id_item"));
        // A line of another client is answered as if it were absent.
        if (it == null || it.optInt("id_cliente") != c.getInt("id_cliente")) return error("El producto no está en tu carrito.");
        // Any action other than "remove" is read as a quantity change.
        if ("remove".equals(p.optString("action"))) {
            carrito.remove(it.getInt("id_item"));
            return ok("Producto eliminado.").put("total_cart", totalCarrito(c.getInt("id_cliente")));
        }
        int qty = p.optInt("qty", 0);
        // A missing quantity or one below 1 is refused; there is no upper limit.
        if (qty < 1) return error("La cantidad mínima es 1.");
        it.put("cantidad", qty);
        return ok("Cantidad actualizada.").put("qty", qty).put("subtotal_line", subtotal(it))
                .put("total_cart", totalCarrito(c.getInt("id_cliente")));
    }

    // ---------- Compra ----------

    private JSONObject ordenPaypal(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        // The order keeps this amount, and `finalizarCompra` matches it against the cart total at
        // checkout.
        double monto = totalCarrito(c.getInt("id_cliente"));
        if (monto <= 0) return error("Tu carrito está vacío.");
        int id = ++siguienteId;
        ordenesPaypal.put(id, new JSONObject().put("id", id).put("id_cliente", c.getInt("id_cliente"))
                .put("monto", monto).put("pagado", false).put("usada", false));
        // Points to this server's own approve page, carrying the order id.
        return ok("").put("approve_url", base + "paypal/aprobar.php?orden=" + id);
    }

    private JSONObject finalizarCompra(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        int idCliente = c.getInt("id_cliente");
        List<JSONObject> lineas = carritoDe(idCliente);
        if (lineas.isEmpty()) return error("Tu carrito está vacío.");
        double total = totalCarrito(idCliente);
        // Defaults to "efectivo"; any other text is accepted and stored as `forma_pago`.
        String metodo = p.optString("payment_method", "efectivo");

        if (metodo.equals("paypal")) {
            JSONObject pagada = null;
            // The loop does not stop at a match, so the last qualifying order in id order is used.
            // The amount must be within half a cent: an order of 179.50 fits a cart of 179.504,
            // but not one changed after the order was made.
            for (JSONObject o : ordenesPaypal.values()) {
                if (o.getInt("id_cliente") == idCliente && o.optBoolean("pagado") && !o.optBoolean("usada")
                        && Math.abs(o.optDouble("monto") - total) < 0.005) pagada = o;
            }
            if (pagada == null) return error("No hay un pago de PayPal aprobado para este pedido.");
            // Marked used, so one paid order backs one sale.
            pagada.put("usada", true);
        }

        JSONArray items = new JSONArray();
        for (JSONObject it : lineas) {
            // Size "Grande" with 8 slices and no note gives "Tamaño: Grande · 8 rebanadas"; with
            // no size the text starts with " · 8 rebanadas".
            String desc = it.optString("tamano").isEmpty() ? "" : "Tamaño: " + it.optString("tamano");
            if (it.optInt("rebanadas") > 0) desc += " · " + it.optInt("rebanadas") + " rebanadas";
            if (!it.optString("nota").isEmpty()) desc += " | Nota: " + it.optString("nota");
            items.put(new JSONObject().put("tipo_item", it.optString("tipo_item")).put("id_producto", it.optInt("id_producto"))
                    .put("titulo", it.optString("nombre")).put("descripcion", desc)
                    .put("cantidad", it.optInt("cantidad")).put("precio_unit", it.optDouble("precio_unit")));
            // `lineas` is its own list, so removing from `carrito` does not disturb this loop; the
            // cart is emptied as the items are copied.
            carrito.remove(it.getInt("id_item"));
        }
        // Sale ids are one past the highest, not from `siguienteId`, so deleting the newest sale
        // frees its id for the next one.
        int id = ventas.isEmpty() ? 1 : ventas.lastKey() + 1;
        ventas.put(id, new JSONObject().put("id_venta", id).put("id_cliente", idCliente).put("fecha_venta", ahora())
                .put("fecha_actualizacion", ahora()).put("estado", "pendiente").put("forma_pago", metodo)
                .put("tipo_retiro", "sucursal").put("notas_cliente", "").put("items", items));

        // `URLEncoder` turns spaces into '+', which is replaced by %20; '#' is encoded as %23.
        String texto = URLEncoder.encode("Hola, quiero saber de mi pedido #" + id, "UTF-8").replace("+", "%20");
        return ok("Compra realizada.").put("id_venta", id).put("total", total).put("eta", "25–35 minutos")
                .put("whatsapp_url", whatsappTienda.isEmpty() ? "" : "https://wa.me/" + whatsappTienda + "?text=" + texto);
    }

    private JSONObject historial(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        // Used only for `fecha_formato`; `fecha_venta` keeps the stored pattern.
        DateTimeFormatter corto = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        JSONArray arr = new JSONArray();
        // Newest sale first.
        for (JSONObject v : ventas.descendingMap().values()) {
            if (v.optInt("id_cliente") != c.getInt("id_cliente")) continue;
            JSONArray items = new JSONArray();
            JSONArray orig = v.optJSONArray("items");
            for (int i = 0; i < orig.length(); i++) {
                JSONObject it = orig.getJSONObject(i);
                // Item ids are positions counted from 1, made for this answer and not stored.
                items.put(new JSONObject().put("id_detalle", i + 1).put("titulo", it.optString("titulo"))
                        .put("descripcion", it.optString("descripcion")).put("cantidad", it.optInt("cantidad"))
                        .put("precio_unit", it.optDouble("precio_unit")).put("subtotal", subtotal(it)));
            }
            arr.put(new JSONObject().put("id_venta", v.getInt("id_venta"))
                    .put("fecha_formato", LocalDateTime.parse(v.optString("fecha_venta"), FECHA).format(corto))
                    .put("fecha_venta", v.optString("fecha_venta")).put("estado", v.optString("estado"))
                    .put("total", totalVenta(v)).put("forma_pago", v.optString("forma_pago"))
                    .put("tipo_retiro", v.optString("tipo_retiro")).put("mins_transcurridos", minutosDesde(v.optString("fecha_venta")))
                    .put("cancelable", cancelable(v)).put("items", items));
        }
        return ok("").put("ventas", arr);
    }

    private JSONObject cancelarVenta(JSONObject p) throws Exception {
        JSONObject c = clienteActivo(p);
        if (c == null) return necesitaLogin();
        JSONObject v = ventas.get(p.optInt("id_venta"));
        if (v == null || v.optInt("id_cliente") != c.getInt("id_cliente")) return error("El pedido no existe.");
        // Final states get their own message before the time check.
        if (v.optString("estado").equals("cancelada") || v.optString("estado").equals("entregada")) {
            return error("Este pedido ya no se puede cancelar.");
        }
        if (!cancelable(v)) return error("Después de 15 minutos no se puede cancelar el pedido.");
        v.put("estado", "cancelada").put("fecha_actualizacion", ahora());
        return ok("Pedido cancelado correctamente.");
    }

    // ---------- Empleados: productos ----------

    private JSONObject empProductos(JSONObject p) throws Exception {
        String q = p.optString("q", "").trim().toLowerCase();
        JSONArray arr = new JSONArray();
        // Employees see hidden products too, highest id first.
        for (JSONObject prod : productos.descendingMap().values()) {
            if (!q.isEmpty() && !contiene(prod.optString("nombre"), q) && !contiene(prod.optString("ingredientes"), q)
                    && !contiene(prod.optString("tipo"), q)) continue;
            // Each filter applies only when its key is sent; a `categoria` sent empty keeps only
            // products with an empty category.
            if (p.has("categoria") && !p.optString("categoria").equals(prod.optString("categoria"))) continue;
            if (p.has("destacado") && p.optInt("destacado") != prod.optInt("destacado")) continue;
            if (p.has("visible") && p.optInt("visible") != prod.optInt("visible")) continue;
            // With a unit count, the detail reads like "6 piezas · ingredients"; without one, it
            // is the ingredients alone.
            String detalle = prod.optInt("cantidad_unidad") > 0
                    ? prod.optInt("cantidad_unidad") + " " + prod.optString("unidad") + " · " + prod.optString("ingredientes")
                    : prod.optString("ingredientes");
            arr.put(new JSONObject().put("id_producto", prod.getInt("id_producto")).put("nombre", prod.optString("nombre"))
                    .put("categoria", prod.optString("categoria")).put("tipo", prod.optString("tipo"))
                    .put("detalle", detalle).put("precio", prod.optDouble("precio")).put("visible", prod.optInt("visible"))
                    .put("destacado", prod.optInt("destacado")).put("fecha_creacion", prod.optString("fecha_creacion"))
                    .put("fecha_actualizacion", prod.optString("fecha_actualizacion"))
                    .put("imagenes", prod.optJSONArray("imagenes")));
        }
        return ok("").put("productos", arr);
    }

    private JSONObject empFlags(JSONObject p) throws Exception {
        JSONObject prod = productos.get(p.optInt("id_producto"));
        String campo = p.optString("campo");
        if (prod == null) return error("El producto no existe.");
        // Only these two flags can be set; a `valor` of 1 stores 1, and anything else stores 0.
        if (!campo.equals("visible") && !campo.equals("destacado")) return error("Campo no válido.");
        prod.put(campo, p.optInt("valor") == 1 ? 1 : 0).put("fecha_actualizacion", ahora());
        return ok("Cambios guardados.").put("fecha_actualizacion", prod.optString("fecha_actualizacion"));
    }

    private JSONObject empEliminarProducto(JSONObject p) throws Exception {
        JSONObject prod = productos.get(p.optInt("id_producto"));
        if (prod == null) return error("El producto no existe.");
        // Any cart line or sale item naming the product blocks the deletion, cancelled sales
        // included.
        if (productoEnUso(prod.getInt("id_producto"))) {
            return error("No se puede eliminar: el producto está en uso por alguna orden o carrito.");
        }
        productos.remove(prod.getInt("id_producto"));
        JSONArray imgs = prod.optJSONArray("imagenes");
        // Only uploaded images are dropped from `archivos`; seed images are resources and stay
        // served at their paths.
        for (int i = 0; i < imgs.length(); i++) archivos.remove(imgs.optString(i));
        return ok("Producto eliminado.");
    }

    private JSONObject empFormProducto(JSONObject p) throws Exception {
        // A missing `id` reads as 0 and finds nothing, so the answer carries only sizes, as for a
        // new product.
        JSONObject prod = productos.get(p.optInt("id"));
        JSONObject resp = ok("");
        JSONObject tp = prod == null ? null : prod.optJSONObject("tamano");
        JSONArray tams = new JSONArray();
        for (JSONObject t : tamanos.values()) {
            boolean sel = tp != null && tp.optInt("id_tamano") == t.getInt("id_tamano");
            // Inactive sizes are skipped unless this product uses them.
            if (t.optInt("activo") != 1 && !sel) continue;
            // Each size is copied; the selected one carries the product's slice range, and the
            // others JSON null.
            tams.put(new JSONObject(t.toString()).put("selected", sel ? 1 : 0)
                    .put("min_sel", sel ? tp.optInt("min_reb") : JSONObject.NULL)
                    .put("max_sel", sel ? tp.optInt("max_reb") : JSONObject.NULL));
        }
        resp.put("tamanos", tams);
        if (prod != null) {
            resp.put("producto", new JSONObject().put("nombre", prod.optString("nombre")).put("precio", prod.optDouble("precio"))
                    .put("tipo", prod.optString("tipo")).put("ingredientes", prod.optString("ingredientes"))
                    .put("cantidad_unidad", prod.optInt("cantidad_unidad") > 0 ? String.valueOf(prod.optInt("cantidad_unidad")) : "")
                    .put("categoria", prod.optString("categoria")).put("unidad", prod.optString("unidad"))
                    .put("destacado", prod.optInt("destacado")).put("visible", prod.optInt("visible")));
            resp.put("imagenes", prod.optJSONArray("imagenes"));
        }
        return resp;
    }

    private JSONObject empGuardarProducto(JSONObject p) throws Exception {
        int id = p.optInt("id", 0);
        // `id` 0 creates a new product; an unknown positive id is refused.
        JSONObject prod = id > 0 ? productos.get(id) : new JSONObject();
        if (prod == null) return error("El producto no existe.");
        String nombre = p.optString("nombre", "").trim();
        String categoria = p.optString("categoria", "");
        // A missing price reads as -1 and is refused; a price of 0 is accepted.
        double precio = p.optDouble("precio", -1);
        if (nombre.isEmpty() || precio < 0) return error("Nombre y precio son obligatorios.");
        if (!CATEGORIAS.contains(categoria)) return error("Categoría no válida.");

        JSONObject tamano = null;
        if (categoria.equals("pizza")) {
            JSONObject t = p.optJSONObject("tamano");
            if (p.optString("tipo", "").trim().isEmpty()) return error("El tipo de pizza es obligatorio.");
            if (t == null || !tamanos.containsKey(t.optInt("id_tamano"))) return error("Selecciona un tamaño de pizza.");
            // Needs 1 ≤ min ≤ max: 6 to 8 passes, while 0 to 8 and 9 to 8 are refused.
            if (t.optInt("min_reb") < 1 || t.optInt("min_reb") > t.optInt("max_reb")) return error("Rango de rebanadas no válido.");
            tamano = new JSONObject().put("id_tamano", t.optInt("id_tamano")).put("min_reb", t.optInt("min_reb"))
                    .put("max_reb", t.optInt("max_reb"));
        } else if (p.optInt("cantidad", 0) <= 0) {
            return error("La cantidad debe ser mayor a 0.");
        }

        if (id == 0) {
            // A new product takes one past the highest id, a creation date and an empty image
            // list, so the loop over `antes` has an array to read.
            id = productos.isEmpty() ? 1 : productos.lastKey() + 1;
            prod.put("id_producto", id).put("fecha_creacion", ahora()).put("imagenes", new JSONArray());
        }

        // Slot by slot: the new image of that order, else the next kept path.
        Map<Integer, String> nuevas = new LinkedHashMap<>();
        JSONArray imgs = p.optJSONArray("imagenes");
        for (int i = 0; imgs != null && i < imgs.length(); i++) {
            JSONObject im = imgs.getJSONObject(i);
            // Every upload gets a new path from the product id and the shared counter, such as
            // "img_productos/p12_1005.jpg".
            String ruta = "img_productos/p" + id + "_" + (++siguienteId) + ".jpg";
            archivos.put(ruta, Base64.getDecoder().decode(im.optString("base64")));
            // Keyed by its `orden`; a repeated `orden` keeps the later path.
            nuevas.put(im.optInt("orden"), ruta);
        }
        JSONArray keep = p.optJSONArray("keep_rutas");
        List<String> finales = new ArrayList<>();
        int k = 0;
        // Fills three slots: slot n takes the upload whose `orden` is n, or else the next path in
        // `keep_rutas` order. An upload for slot 2 with kept [a, b] gives [a, new, b]. Uploads
        // outside 1 to 3 and kept paths left over are not placed.
        for (int slot = 1; slot <= 3; slot++) {
            if (nuevas.containsKey(slot)) finales.add(nuevas.get(slot));
            else if (keep != null && k < keep.length()) finales.add(keep.optString(k++));
        }
        JSONArray antes = prod.optJSONArray("imagenes");
        for (int i = 0; i < antes.length(); i++) {
            // Old paths missing from the final list are dropped from `archivos`, so their uploads
            // stop being served.
            if (!finales.contains(antes.optString(i))) archivos.remove(antes.optString(i));
        }

        boolean pizza = categoria.equals("pizza");
        // Pizzas get an empty unit and a count of 0. Other products default to "ml" for drinks and
        // "piezas" otherwise, and `visible` defaults to 1.
        prod.put("nombre", nombre).put("categoria", categoria).put("precio", precio)
                .put("tipo", pizza ? p.optString("tipo").trim() : "")
                .put("ingredientes", p.optString("ingredientes", "")).put("destacado", p.optInt("destacado") == 1 ? 1 : 0)
                .put("visible", p.optInt("visible", 1) == 1 ? 1 : 0)
                .put("unidad", pizza ? "" : p.optString("unidad", categoria.equals("bebidas") ? "ml" : "piezas"))
                .put("cantidad_unidad", pizza ? 0 : p.optInt("cantidad")).put("imagenes", new JSONArray(finales))
                .put("fecha_actualizacion", ahora());
        // A product that is no longer a pizza loses its size.
        if (tamano != null) prod.put("tamano", tamano); else prod.remove("tamano");
        productos.put(id, prod);
        // Reads the id from the request, since the local `id` was replaced for new products.
        return ok(p.optInt("id", 0) == 0 ? "Producto creado." : "Producto actualizado.");
    }

    // ---------- Empleados: tamaños ----------

    private JSONObject empTamanos(JSONObject p) throws Exception {
        JSONArray arr = new JSONArray();
        // Lists the stored objects in id order, inactive sizes included.
        for (JSONObject t : tamanos.values()) arr.put(t);
        return ok("").put("tamanos", arr);
    }

    private JSONObject empGuardarTamano(JSONObject p) throws Exception {
        int id = p.optInt("id_tamano", 0);
        String nombre = p.optString("nombre", "").trim();
        int min = p.optInt("min_reb", 0);
        int max = p.optInt("max_reb", 0);
        if (nombre.isEmpty()) return error("El nombre es obligatorio.");
        // Needs 1 ≤ min ≤ max.
        if (min < 1 || max < min) return error("Rango de rebanadas no válido.");
        // An unknown positive id is refused; 0 creates a size with one past the highest id.
        if (id > 0 && !tamanos.containsKey(id)) return error("El tamaño no existe.");
        if (id == 0) id = tamanos.isEmpty() ? 1 : tamanos.lastKey() + 1;
        // Replaces the whole row; `activo` defaults to 1.
        tamanos.put(id, new JSONObject().put("id_tamano", id).put("nombre", nombre).put("min_reb", min)
                .put("max_reb", max).put("activo", p.optInt("activo", 1) == 1 ? 1 : 0));
        return ok("Tamaño guardado.");
    }

    private JSONObject empEliminarTamano(JSONObject p) throws Exception {
        int id = p.optInt("id_tamano");
        if (!tamanos.containsKey(id)) return error("El tamaño no existe.");
        // Only product rows are checked; sale items do not refer to sizes by id.
        for (JSONObject prod : productos.values()) {
            JSONObject tp = prod.optJSONObject("tamano");
            if (tp != null && tp.optInt("id_tamano") == id) return error("No se puede eliminar: el tamaño está en uso por algún producto.");
        }
        tamanos.remove(id);
        return ok("Tamaño eliminado.");
    }

    // ---------- Empleados: ventas ----------

    private JSONObject empVentas(JSONObject p) throws Exception {
        String q = p.optString("q", "").trim().toLowerCase();
        String fpago = p.optString("fpago", "");
        JSONArray arr = new JSONArray();
        for (JSONObject v : ventas.descendingMap().values()) {
            JSONObject c = clientes.get(v.optInt("id_cliente"));
            // A sale whose client no longer exists gets empty client fields.
            if (c == null) c = new JSONObject();
            String forma = v.optString("forma_pago");
            // The state and pickup filters apply only when their keys are sent.
            if (p.has("estado") && !p.optString("estado").equals(v.optString("estado"))) continue;
            if (p.has("retiro") && !p.optString("retiro").equals(v.optString("tipo_retiro"))) continue;
            // "otro" matches any method other than "efectivo" and "tarjeta"; any other value must
            // match exactly.
            if (!fpago.isEmpty() && !(fpago.equals("otro") ? !forma.equals("efectivo") && !forma.equals("tarjeta") : fpago.equals(forma))) continue;
            // The query matches the client's name, surname, email or phone as text, or the sale id
            // exactly: "12" finds sale 12 but not 120.
            if (!q.isEmpty() && !contiene(c.optString("nombre"), q) && !contiene(c.optString("apellidos"), q)
                    && !contiene(c.optString("correo"), q) && !contiene(c.optString("telefono"), q)
                    && !String.valueOf(v.getInt("id_venta")).equals(q)) continue;
            JSONArray items = new JSONArray();
            JSONArray orig = v.optJSONArray("items");
            for (int i = 0; i < orig.length(); i++) {
                JSONObject it = orig.getJSONObject(i);
                items.put(new JSONObject().put("titulo", it.optString("titulo")).put("cantidad", it.optInt("cantidad"))
                        .put("subtotal", subtotal(it)).put("descripcion", it.optString("descripcion"))
                        .put("tipo_item", it.optString("tipo_item")));
            }
            arr.put(new JSONObject().put("id_venta", v.getInt("id_venta")).put("fecha_venta", v.optString("fecha_venta"))
                    .put("fecha_actualizacion", v.optString("fecha_actualizacion"))
                    .put("mins_transcurridos", minutosDesde(v.optString("fecha_venta")))
                    .put("estado", v.optString("estado")).put("estado_label", etiquetaEstado(v.optString("estado")))
                    .put("forma_pago", forma).put("tipo_retiro", v.optString("tipo_retiro")).put("total", totalVenta(v))
                    .put("notas_cliente", v.optString("notas_cliente")).put("cli_nombre", c.optString("nombre"))
                    .put("cli_apellidos", c.optString("apellidos")).put("cli_correo", c.optString("correo"))
                    .put("cli_tel", c.optString("telefono")).put("items", items));
        }
        return ok("").put("ventas", arr);
    }

    private JSONObject empCambiarEstado(JSONObject p) throws Exception {
        JSONObject v = ventas.get(p.optInt("id_venta"));
        String estado = p.optString("estado");
        if (v == null) return error("La venta no existe.");
        // Only membership is checked; any state may follow any other.
        if (!ESTADOS.contains(estado)) return error("Estado no válido.");
        v.put("estado", estado).put("fecha_actualizacion", ahora());
        return ok("Estado actualizado.").put("estado", estado).put("estado_label", etiquetaEstado(estado))
                .put("updated_at", v.optString("fecha_actualizacion"));
    }

    private JSONObject empEliminarVenta(JSONObject p) throws Exception {
        JSONObject v = ventas.get(p.optInt("id_venta"));
        if (v == null) return error("La venta no existe.");
        // Only cancelled sales can be deleted.
        if (!v.optString("estado").equals("cancelada")) return error("Solo se pueden eliminar ventas canceladas.");
        ventas.remove(v.getInt("id_venta"));
        return ok("Venta eliminada.");
    }

    // ---------- Estadísticas ----------

    private JSONObject estadisticas(JSONObject p) throws Exception {
        // The employee id comes from the request; only a `cargo` of "administrador", in any case,
        // passes.
        JSONObject emp = empleados.get(p.optInt("id_empleado"));
        if (emp == null || !emp.optString("cargo").equalsIgnoreCase("administrador")) {
            return error("Solo los administradores pueden ver estadísticas.");
        }
        int total = 0, pendientes = 0, canceladas = 0, activos = 0;
        double ingresos = 0;
        Map<String, Double> porDia = new TreeMap<>();
        Map<String, Integer> porEstado = new LinkedHashMap<>();
        Map<String, double[]> porPago = new LinkedHashMap<>();
        Map<String, Integer> top = new HashMap<>();
        // Cancelled sales count in the per-state table and in `canceladas`, but not in totals,
        // income, days, payment methods or top products.
        for (JSONObject v : ventas.values()) {
            String estado = v.optString("estado");
            porEstado.merge(estado, 1, Integer::sum);
            if (estado.equals("pendiente")) pendientes++;
            if (estado.equals("cancelada")) {
                canceladas++;
                continue;
            }
            double t = totalVenta(v);
            total++;
            ingresos += t;
            // The first 10 characters are the yyyy-MM-dd day; the `TreeMap` lists days in
            // ascending order.
            porDia.merge(v.optString("fecha_venta").substring(0, 10), t, Double::sum);
            // Each payment method keeps [count, total].
            double[] fp = porPago.computeIfAbsent(v.optString("forma_pago"), x -> new double[2]);
            fp[0]++;
            fp[1] += t;
            JSONArray items = v.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Quantities add up per title, so the same product saved under two titles counts
                // twice.
                top.merge(items.getJSONObject(i).optString("titulo"), items.getJSONObject(i).optInt("cantidad"), Integer::sum);
            }
        }
        for (JSONObject c : clientes.values()) if (c.optInt("activo") == 1) activos++;

        JSONArray dias = new JSONArray();
        for (Map.Entry<String, Double> e : porDia.entrySet()) dias.put(new JSONObject().put("dia", e.getKey()).put("total_dia", e.getValue()));
        JSONArray estados = new JSONArray();
        for (Map.Entry<String, Integer> e : porEstado.entrySet()) estados.put(new JSONObject().put("estado", e.getKey()).put("num", e.getValue()));
        JSONArray pagos = new JSONArray();
        for (Map.Entry<String, double[]> e : porPago.entrySet()) {
            pagos.put(new JSONObject().put("forma_pago", e.getKey()).put("num", (int) e.getValue()[0]).put("total_fp", e.getValue()[1]));
        }
        List<Map.Entry<String, Integer>> orden = new ArrayList<>(top.entrySet());
        // Highest quantity first, ties by title in alphabetical order, then the first five.
        orden.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JSONArray productosTop = new JSONArray();
        for (Map.Entry<String, Integer> e : orden.subList(0, Math.min(5, orden.size()))) {
            productosTop.put(new JSONObject().put("titulo", e.getKey()).put("total_cant", e.getValue()));
        }
        return ok("").put("stats", new JSONObject().put("total_ventas", total).put("total_ingresos", ingresos)
                        .put("ventas_pendientes", pendientes).put("ventas_canceladas", canceladas)
                        .put("total_clientes_activos", activos))
                .put("ventas_por_dia", dias).put("ventas_por_estado", estados).put("ventas_por_pago", pagos)
                .put("top_productos", productosTop);
    }

    // ---------- Ticket ----------

    private String ticket(int idVenta, boolean termico) throws Exception {
        JSONObject v = ventas.get(idVenta);
        // Any unknown id, 0 included, gives this short page.
        if (v == null) return "<html><body><h3>Ticket no encontrado</h3></body></html>";
        JSONObject c = clientes.get(v.optInt("id_cliente"));
        // A sale whose client no longer exists shows "Cliente sin registrar".
        String cliente = c == null ? "Cliente sin registrar" : c.optString("nombre") + " " + c.optString("apellidos");
        // The thermal layout is 58 mm wide with small text; the other is centred at up to 480 px.
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>body{font-family:monospace;")
                .append(termico ? "width:58mm;font-size:11px;" : "max-width:480px;margin:auto;")
                .append("}td{padding:2px 4px;}</style></head><body>")
                .append("<h3>Ticket #").append(idVenta).append("</h3>")
                .append("<p>Fecha: ").append(v.optString("fecha_venta")).append("<br>Cliente: ").append(escapar(cliente))
                .append("<br>Estado: ").append(etiquetaEstado(v.optString("estado")))
                .append("<br>Pago: ").append(escapar(v.optString("forma_pago")))
                .append("<br>Retiro: ").append(escapar(v.optString("tipo_retiro"))).append("</p><table>");
        JSONArray items = v.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            sb.append("<tr><td>").append(it.optInt("cantidad")).append(" × ").append(escapar(it.optString("titulo")));
            if (!it.optString("descripcion").isEmpty()) sb.append("<br><small>").append(escapar(it.optString("descripcion"))).append("</small>");
            // Two decimals: a price of 89.5 with 2 units shows "$89.50" and "$179.00".
            sb.append("</td><td>$").append(String.format("%.2f", it.optDouble("precio_unit")))
                    .append("</td><td>$").append(String.format("%.2f", subtotal(it))).append("</td></tr>");
        }
        return sb.append("</table><h3>Total: $").append(String.format("%.2f", totalVenta(v))).append(" MXN</h3></body></html>").toString();
    }

    private static String escapar(String s) {
        // '&' is replaced first, so the entities added for '<' and '>' are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
