package com.prinolio.prinolio;

/**
 * Plain data holder for one cart row; every field is public and is read and written directly, with
 * no validation.
 */
public class CarritoItem {

    public int idItem;          // id del item en el carrito
    public int idPps;           // pizza personalizada
    public int idProducto;      // producto
    public int idPromocion;     // promoción
    public String tipoItem;     // 'personalizada' | 'promocion' | otro
    public String nombre;       // nombre del producto
    public String imagenUrl;    // URL de la imagen
    public String ingredientes; // ingredientes
    public double precioUnit;   // precio unitario
    public int cantidad;        // cantidad
    public double subtotal;     // subtotal

    // Pizzas personalizadas
    public String tamano;       // "Mediana", "Grande", etc.
    public String nota;         // texto de nota (si existe en carrito)

    // Pizzas personalizadas - despiece (mitades)
    public String mitadesText;  // texto extra con mitades (solo para personalizadas)
    public int rebanadas;       // número de rebanadas (si viene en carrito)
    public boolean destacado;   // ingredientes destacados

    // Helpers
    public boolean isPersonalizada() {
        // The literal is the receiver, so a null tipoItem gives false instead of throwing, and
        // "Personalizada" matches the same as "personalizada".
        return "personalizada".equalsIgnoreCase(tipoItem);
    }

    public boolean isPromocion() {
        return "promocion".equalsIgnoreCase(tipoItem);
    }
}
