/*
 * Plain product record with public fields; only the price formatting has logic.
 */
package com.prinolio.prinolio;

public class Producto {
    public int idProducto;
    public String nombre;
    public String categoria;

    public String tipo;
    public String unidad;
    public int cantidadUnidad;

    public String ingredientes;
    public double precio;
    public boolean destacado;
    public String imgPrincipal;

    //Devuelve el precio formateado como moneda
    public String getPrecioFormateado(){
        // Formats with the default locale: 12.5 becomes $12.50, or $12,50 where commas mark
        // decimals.
        return "$" + String.format("%.2f", precio) ;
    }
}
