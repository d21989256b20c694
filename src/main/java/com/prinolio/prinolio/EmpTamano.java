/*
 * Holds one size record: an id, a name, an active flag and a pair of int bounds, minReb and
 * maxReb.
 */
package com.prinolio.prinolio;

public class EmpTamano {

    private int idTamano;
    private String nombre;
    /**
     * Both bounds default to 0 and are set independently; no setter checks that minReb does not
     * exceed maxReb.
     */
    private int minReb;
    private int maxReb;
    private boolean activo;

    public int getIdTamano() { return idTamano; }
    public void setIdTamano(int idTamano) { this.idTamano = idTamano; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public int getMinReb() { return minReb; }
    public void setMinReb(int minReb) { this.minReb = minReb; }

    public int getMaxReb() { return maxReb; }
    public void setMaxReb(int maxReb) { this.maxReb = maxReb; }

    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
}
