package com.prinolio.prinolio;

import java.util.ArrayList;
import java.util.List;

/** Un pedido completo con todos sus ítems + metadatos de cancelación. */
public class HistorialPedido {
    public int    idVenta;
    public String fecha;
    public String estado;
    public double total;
    public String formaPago;
    public String tipoRetiro;
    public boolean cancelable;
    public int    minsTranscurridos;

    public List<HistorialItem> items = new ArrayList<>();

    /** Indica si la venta está marcada como cancelada. */
    public boolean estaCancelada() {
        return "cancelada".equalsIgnoreCase(estado);
    }

    /** Indica si la venta se puede cancelar (respeta el flag recibido). */
    public boolean esCancelable() {
        if (cancelable) return true;
        if (estaCancelada()) return false;
        if ("entregada".equalsIgnoreCase(estado)) return false;
        // Otherwise only orders at most 15 minutes old can be cancelled, e.g. 15 minutes is
        // allowed and 16 is not.
        return minsTranscurridos <= 15;
    }
}
