/*
 * Data holder for one citizen report: a status code, street address and reference point,
 * coordinates, the problem, an image, the citizen's id, a count_mg counter and an anonymity flag.
 * Unlike Cupom, Noticia and Endereco, it is not Serializable. compareTo sorts reports by
 * timestamp, with larger values first.
 */
package com.selmerel.modal;

public class Relatado implements Comparable<Relatado> {

    private String key;
    /**
     * status is a bare int code, and this class keeps no mapping from codes to labels.
     */
    private int status;
    private String rua;
    /**
     * numero starts at 0 here, whereas Endereco starts its numero at -1.
     */
    private int numero;
    private String bairro;
    private String estado;
    private String cidade;
    private String referencia;
    /**
     * timestamp is the only field compareTo reads.
     */
    private long timestamp;
    private double lat;
    private double lng;
    private String problema;
    private String img;
    private String id_municipe;
    private long count_mg;
    /**
     * anonimo is read through isAnonimo, the boolean getter form.
     */
    private boolean anonimo;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public String getProblema() {
        return problema;
    }

    public void setProblema(String problema) {
        this.problema = problema;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getId_municipe() {
        return id_municipe;
    }

    public void setId_municipe(String id_municipe) {
        this.id_municipe = id_municipe;
    }

    public long getCount_mg() {
        return count_mg;
    }

    public void setCount_mg(long count_mg) {
        this.count_mg = count_mg;
    }

    public boolean isAnonimo() {
        return anonimo;
    }

    public void setAnonimo(boolean anonimo) {
        this.anonimo = anonimo;
    }

    /** Mais recente primeiro. */
    @Override
    public int compareTo(Relatado r) {
        // For this.timestamp 10 and r.timestamp 30, Long.compare(30, 10) is 1, so r sorts ahead of
        // this.
        return Long.compare(r.timestamp, timestamp);
    }
}
