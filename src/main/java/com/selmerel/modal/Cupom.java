/*
 * Data holder for one discount coupon: display text, a validity value, an image URL, the shop's
 * address and phone, and the discount code. It is Serializable so CupomAdapter can put it in an
 * Intent. compareTo orders coupons by timestamp, with larger values first.
 */
package com.selmerel.modal;

import java.io.Serializable;

public class Cupom implements Serializable, Comparable<Cupom> {

    /**
     * Pinning serialVersionUID at 1 means adding a field does not by itself make earlier
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String sub_title;
    /**
     * validade is the long that CupomAdapter hands to Util.getFormatDate; timestamp is separate
     * and is the only field compareTo reads.
     */
    private long validade;
    private long timestamp;
    /**
     * A null imagem makes CupomAdapter clear the image view instead of loading one.
     */
    private String imagem;
    private String descricao;
    private String rua;
    /**
     * numero is a String here, unlike the int numero of Endereco and Relatado.
     */
    private String numero;
    private String bairro;
    private String estado;
    private String cidade;
    private String telefone;
    private String code_desconto;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public long getValidade() {
        return validade;
    }

    public void setValidade(long validade) {
        this.validade = validade;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getRua() {
        return rua;
    }

    public void setRua(String rua) {
        this.rua = rua;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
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

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCode_desconto() {
        return code_desconto;
    }

    public void setCode_desconto(String code_desconto) {
        this.code_desconto = code_desconto;
    }

    /** Mais recente primeiro. */
    @Override
    public int compareTo(Cupom c) {
        // The arguments are swapped. For this.timestamp 200 and c.timestamp 100, Long.compare(100,
        // 200) is -1, so this coupon sorts ahead.
        return Long.compare(c.timestamp, timestamp);
    }
}
