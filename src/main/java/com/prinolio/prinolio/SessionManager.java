/*
 * Keeps the logged-in user's session in a private SharedPreferences file. A client or employee
 * login writes the common keys (logged flag, role, id, name, image) plus role-specific ones, and
 * the extra setters add contact data afterward. The getters read values back with fixed defaults
 * when a key is absent. The role decides which id accessor returns the stored id, and logout wipes
 * every key. Writes use apply, so disk writes are asynchronous, but later reads through the same
 * preferences see them.
 */
package com.prinolio.prinolio;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionManager {

    /**
     * File name shared by every instance; changing it would lose existing sessions.
     */
    private static final String PREF = "reforma_session";

    // ===== Flags comunes =====
    private static final String K_LOGGED = "logged";     // boolean
    private static final String K_ROLE   = "role";       // "cliente" | "empleado"
    private static final String K_USER   = "user";       // nombre completo
    private static final String K_IMAGE  = "image";      // URL de imagen
    /**
     * Client and employee share this one id key; getIdCliente and getIdEmpleado decide by role
     * which of them returns it.
     */
    private static final String K_ID     = "id_usuario"; // id del usuario/cliente/empleado
    private static final String K_EMAIL  = "email";      // común para cliente/empleado
    private static final String K_TELEFONO = "telefono"; // común para cliente/empleado
    private static final String K_FECHA_ALTA = "fecha_alta"; // común para cliente/empleado


    // ===== Cliente =====
    private static final String K_ACTIVO = "activo";     //INT 1 = activo , 0 = inactivo
    /**
     * Reset to 0 by saveCliente; saveEmpleado leaves any earlier value in place.
     */
    private static final String K_CART_COUNT = "cart_count"; // cantidad de ítems en el carrito

    // ===== Empleado =====
    private static final String K_TIPO   = "tipo_usuario"; // cargo / tipo_usuario
    private static final String K_ADD    = "perm_add";     // "0" por defecto
    private static final String K_EDIT   = "perm_edit";
    private static final String K_DELETE = "perm_delete";
    private static final String K_TABLE  = "perm_tabla";   // "*" por defecto


    private final SharedPreferences sp;

    public SessionManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // =========================
    //        GUARDAR
    // =========================

    /** Guarda sesión de CLIENTE (nombre completo, imagen como URL). */
    public void saveCliente(int idCliente, String nombreCompleto, String imagenUrl) {
        // Only the keys named here are written; employee keys from an earlier session stay until
        // logout clears them.
        sp.edit()
                .putBoolean(K_LOGGED, true)
                .putString(K_ROLE, "cliente")
                .putInt(K_ID, idCliente)
                .putString(K_USER, nombreCompleto)
                .putString(K_IMAGE, imagenUrl)
                .putInt(K_CART_COUNT, 0)
                .apply();
    }

    /*Para llamar a setDatosClienteExtra despues de llamar a saveCliente*/
    public void setDatosClienteExtra(String email, String telefono, String fechaAlta, int activo) {
        // Writes the same keys as setDatosEmpleadoExtra, so whichever runs last wins.
        sp.edit()
                .putString(K_EMAIL, email)
                .putString(K_TELEFONO, telefono)
                .putString(K_FECHA_ALTA, fechaAlta)
                .putInt(K_ACTIVO, activo)
                .apply();
    }

    /** Guarda sesión de EMPLEADO con su cargo y permisos por tabla. */
    public void saveEmpleado(int idEmpleado,
                             String nombreCompleto,
                             String cargo,
                             String permAdd,
                             String permEdit,
                             String permDelete,
                             String permTabla,
                             String imagenUrl) {
        // Does not reset the activo flag or the contact keys; those come from
        // setDatosEmpleadoExtra.
        sp.edit()
                .putBoolean(K_LOGGED, true)
                .putString(K_ROLE, "empleado")
                .putInt(K_ID, idEmpleado)
                .putString(K_USER, nombreCompleto)
                .putString(K_IMAGE, imagenUrl)
                .putString(K_TIPO, cargo)
                .putString(K_ADD, permAdd)
                .putString(K_EDIT, permEdit)
                .putString(K_DELETE, permDelete)
                .putString(K_TABLE, permTabla)
                .apply();
    }

    public void setDatosEmpleadoExtra(String email, String telefono, String fechaAlta, int activo) {
        sp.edit()
                .putString(K_EMAIL, email)
                .putString(K_TELEFONO, telefono)
                .putString(K_FECHA_ALTA, fechaAlta)
                .putInt(K_ACTIVO, activo)
                .apply();
    }

    // =========================
    //        LEER
    // =========================

    public boolean isLoggedIn() { return sp.getBoolean(K_LOGGED, false); }
    /**
     * Returns an empty string when no session was saved, so isCliente and isEmpleado both return
     * false.
     */
    public String  getRole()    { return sp.getString(K_ROLE, ""); }
    public boolean isCliente()  { return "cliente".equalsIgnoreCase(getRole()); }
    public boolean isEmpleado() { return "empleado".equalsIgnoreCase(getRole()); }

    // ===== Cliente / genérico =====
    public String  getUsuario() { return sp.getString(K_USER, ""); }
    public String  getImagen()  { return sp.getString(K_IMAGE, ""); }

    public int getIdUsuario() {
        return sp.getInt(K_ID, 0);
    }
    /**
     * Returns 0 when the role is the other one or absent. For example, an employee session gives
     * getIdCliente 0 even though id_usuario holds a value.
     */
    public int     getIdCliente()   { return isCliente()  ? getIdUsuario() : 0; }
    public int     getIdEmpleado()  { return isEmpleado() ? getIdUsuario() : 0; }
    /**
     * Defaults to active (1) when no activo value was stored; any value other than 1 counts as
     * inactive.
     */
    public boolean isUsuarioActivo() { return sp.getInt(K_ACTIVO, 1) == 1;      }


    // datos extra de cliente
    public String getEmailCliente()     { return sp.getString(K_EMAIL, ""); }
    public String getTelefonoCliente()  { return sp.getString(K_TELEFONO, ""); }
    public String getFechaAltaCliente() { return sp.getString(K_FECHA_ALTA, ""); }
    /**
     * Returns the same stored image key as getImagen, whichever role saved it.
     */
    public String getFotoCliente()      { return getImagen(); } // alias semántico

    //manejo de cantidad de carrito
    public int getCarritoCount() { return sp.getInt(K_CART_COUNT, 0); }
    /**
     * Negative counts are stored as 0.
     */
    public void setCarritoCount(int count) { sp.edit().putInt(K_CART_COUNT, count < 0 ? 0 : count).apply(); }
    public void addToCarritoCount(int delta) {
        // Clamps at zero: a count of 2 with delta -5 stores 0, not -3.
        int nuevo = getCarritoCount() + delta;
        if (nuevo < 0) nuevo = 0;
        setCarritoCount(nuevo);
    }


    // datos extra de empleado
    public String getEmailEmpleado()     { return sp.getString(K_EMAIL, ""); }
    public String getTelefonoEmpleado()  { return sp.getString(K_TELEFONO, ""); }
    public String getFechaAltaEmpleado() { return sp.getString(K_FECHA_ALTA, ""); }

    // ===== Empleado =====
    public String getCargo()       { return sp.getString(K_TIPO, ""); }
    /**
     * Missing permission keys read as "0"; a missing table key reads as "*".
     */
    public String getPermAdd()     { return sp.getString(K_ADD, "0"); }
    public String getPermEdit()    { return sp.getString(K_EDIT, "0"); }
    public String getPermDelete()  { return sp.getString(K_DELETE, "0"); }
    public String getPermTabla()   { return sp.getString(K_TABLE, "*"); }

    /**
     * Clears every key in this preferences file, including the cart count and role, so isLoggedIn
     * returns false afterwards.
     */
    public void logout() { sp.edit().clear().apply(); }
}
