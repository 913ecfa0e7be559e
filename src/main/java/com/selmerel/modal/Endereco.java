/*
 * Serializable address of a reported problem: the problem's id and name, street, number, district,
 * city, state and coordinates.
 */
package com.selmerel.modal;

import java.io.Serializable;

public class Endereco implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idProblema;
    private String nomeProblema;
    private String rua;
    /**
     * An instance that is never given a number reports -1 rather than 0, unlike Relatado, whose
     * numero starts at 0.
     */
    private int numero = -1;
    private String bairro;
    private String cidade;
    private String estado;
    /**
     * lat and lng start at 0.0 when never set; that is also a real coordinate, so these two fields
     * carry no unset marker.
     */
    private double lat;
    private double lng;

    public String getIdProblema() {
        return idProblema;
    }

    public void setIdProblema(String idProblema) {
        this.idProblema = idProblema;
    }

    public String getNomeProblema() {
        return nomeProblema;
    }

    public void setNomeProblema(String nomeProblema) {
        this.nomeProblema = nomeProblema;
    }

    public String getRua() {
        return rua;
    }

    public void setRua(String rua) {
        this.rua = rua;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
