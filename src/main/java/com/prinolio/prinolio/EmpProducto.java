/*
 * Carries one product row for the employee product list: identity, name, category, type, detail
 * text and price. It also holds visibility and featured flags, creation and update timestamps, and
 * image paths. Each of the eleven fields has a matching getter and setter with no checks, so any
 * value, including null strings or a negative price, is stored as given.
 */
package com.prinolio.prinolio;

import java.util.List;

/**
 * A product as the employee list shows it. Plain data holder; the id is an int because
 * Emp_AgregarProdActivity reads it back with getIntExtra.
 */
public class EmpProducto {

    private int id;
    private String nombre;
    private String categoria;
    private String tipo;
    private String detalle;
    private double precio;
    private boolean visible;
    private boolean destacado;
    /**
     * Both timestamps are kept as the strings received; nothing here parses or compares them.
     */
    private String fechaCreacion;
    private String fechaActualizacion;
    /**
     * The setter stores the list reference itself and the getter returns it, so changes made
     * through either reference show up in this object.
     */
    private List<String> imagenesRutas;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }

    public String getTipo() { return tipo; }
    public void setTipo(String tipo) { this.tipo = tipo; }

    public String getDetalle() { return detalle; }
    public void setDetalle(String detalle) { this.detalle = detalle; }

    public double getPrecio() { return precio; }
    public void setPrecio(double precio) { this.precio = precio; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isDestacado() { return destacado; }
    public void setDestacado(boolean destacado) { this.destacado = destacado; }

    public String getFechaCreacion() { return fechaCreacion; }
    public void setFechaCreacion(String fechaCreacion) { this.fechaCreacion = fechaCreacion; }

    public String getFechaActualizacion() { return fechaActualizacion; }
    public void setFechaActualizacion(String fechaActualizacion) { this.fechaActualizacion = fechaActualizacion; }

    public List<String> getImagenesRutas() { return imagenesRutas; }
    public void setImagenesRutas(List<String> imagenesRutas) { this.imagenesRutas = imagenesRutas; }
}
