/*
 * Holds one sale for the employee sales list: id, sale and update times, minutes elapsed, state
 * code and its display label, payment form, pickup type and total. It also holds customer notes,
 * the customer's name, email and phone, and the list of lines. Setters store values as given with
 * no checks.
 */
package com.prinolio.prinolio;

import java.util.List;

/**
 * A sale as the employee list shows it. Plain data holder; the id is an int because
 * Emp_TicketActivity reads it back with getIntExtra.
 */
public class EmpVenta {

    private int idVenta;
    private String fechaVenta;
    private String fechaActualizacion;
    /**
     * Stored as received, not computed from fechaVenta, so the two can differ if one is set
     * without the other.
     */
    private int minsTranscurridos;
    private String estado;
    /**
     * The state code and its display label are separate fields; nothing keeps the label in step
     * when estado changes.
     */
    private String estadoLabel;
    private String formaPago;
    private String tipoRetiro;
    /**
     * Not derived from items; whoever fills this object must keep total and the lines' subtotals
     * consistent.
     */
    private double total;
    private String notasCliente;
    private String clienteNombre;
    private String clienteCorreo;
    private String clienteTelefono;
    /**
     * The list reference is stored and returned as is, so callers share it with this object.
     */
    private List<EmpVentaItem> items;

    public int getIdVenta() { return idVenta; }
    public void setIdVenta(int idVenta) { this.idVenta = idVenta; }

    public String getFechaVenta() { return fechaVenta; }
    public void setFechaVenta(String fechaVenta) { this.fechaVenta = fechaVenta; }

    public String getFechaActualizacion() { return fechaActualizacion; }
    public void setFechaActualizacion(String fechaActualizacion) { this.fechaActualizacion = fechaActualizacion; }

    public int getMinsTranscurridos() { return minsTranscurridos; }
    public void setMinsTranscurridos(int minsTranscurridos) { this.minsTranscurridos = minsTranscurridos; }

    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }

    public String getEstadoLabel() { return estadoLabel; }
    public void setEstadoLabel(String estadoLabel) { this.estadoLabel = estadoLabel; }

    public String getFormaPago() { return formaPago; }
    public void setFormaPago(String formaPago) { this.formaPago = formaPago; }

    public String getTipoRetiro() { return tipoRetiro; }
    public void setTipoRetiro(String tipoRetiro) { this.tipoRetiro = tipoRetiro; }

    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }

    public void setNotasCliente(String notasCliente) { this.notasCliente = notasCliente; }

    public String getClienteNombre() { return clienteNombre; }
    public void setClienteNombre(String clienteNombre) { this.clienteNombre = clienteNombre; }

    public String getClienteCorreo() { return clienteCorreo; }
    public void setClienteCorreo(String clienteCorreo) { this.clienteCorreo = clienteCorreo; }

    public String getClienteTelefono() { return clienteTelefono; }
    public void setClienteTelefono(String clienteTelefono) { this.clienteTelefono = clienteTelefono; }

    public List<EmpVentaItem> getItems() { return items; }
    public void setItems(List<EmpVentaItem> items) { this.items = items; }
}
