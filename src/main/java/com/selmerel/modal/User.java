/*
 * Profile of the signed-in citizen: id, name, email, CPF, address, phone, notification flag and
 * photo URL. TelaComentarios rebuilds it from stored JSON with Gson, which matches JSON keys to
 * these field names, so renaming a field changes which key fills it.
 */
package com.selmerel.modal;

public class User {

    /**
     * TelaComentarios compares this id with each comment's id_user to tell the citizen's own
     * comments from the rest.
     */
    private String id;
    private String nome;
    private String email;
    private String cpf;
    private String rua;
    /**
     * A String, so a value such as "12A" fits; Endereco and Relatado store numero as int.
     */
    private String numero;
    private String bairro;
    private String cidade;
    private String estado;
    private String telefone;
    /**
     * This class has only a setter for notificacao, but Gson still fills it from JSON because it
     * writes fields directly, not through setters.
     */
    private boolean notificacao;
    private String url_photo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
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

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public void setNotificacao(boolean notificacao) {
        this.notificacao = notificacao;
    }

    public String getUrl_photo() {
        return url_photo;
    }

    public void setUrl_photo(String url_photo) {
        this.url_photo = url_photo;
    }
}
