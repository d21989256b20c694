/*
 * Public-field holder for one history line: title, quantity, prices, description.
 */
package com.prinolio.prinolio;

public class HistorialItem {
    public int idDetalle;
    public String titulo;
    public int cantidad;
    public double precioUnit;
    public double subtotal;
    public String descripcion;
}
