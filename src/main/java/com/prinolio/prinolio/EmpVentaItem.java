/*
 * Holds one line of a sale: title, quantity, subtotal, description and item type. Setters store
 * values as given. The subtotal is kept as received and is not computed from cantidad, so a caller
 * changing the quantity must also set the subtotal.
 */
package com.prinolio.prinolio;

/** One line of a sale in the employee list. Plain data holder. */
public class EmpVentaItem {

    private String titulo;
    private int cantidad;
    private double subtotal;
    private String descripcion;
    private String tipoItem;

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }

    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }

    public double getSubtotal() { return subtotal; }
    public void setSubtotal(double subtotal) { this.subtotal = subtotal; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public String getTipoItem() { return tipoItem; }
    public void setTipoItem(String tipoItem) { this.tipoItem = tipoItem; }
}
