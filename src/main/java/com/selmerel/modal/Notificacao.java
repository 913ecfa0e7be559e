/*
 * ORMLite-mapped record of one stored notification in table Notificacao, holding a title, a text
 * and a date. The database generates the id on insert. The no-argument constructor lets ORMLite
 * build objects from rows it reads back. The three-argument constructor leaves id unset so the
 * DAO's create() can assign it.
 */
package com.selmerel.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "Notificacao")
public class Notificacao implements Serializable{

    /**
     * Stays 0 until the DAO inserts the row and writes the generated key back.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String titleNotificacao;

    @DatabaseField
    private String textoNotificacao;

    /**
     * Queries sort on this field by its name, newest first, so renaming it changes the column they
     * order by.
     */
    @DatabaseField
    private Date dataNotificacao;

    public Notificacao() {}

    public Notificacao(String titleNotificacao, String textoNotificacao, Date dataNotificacao) {
        this.titleNotificacao = titleNotificacao;
        this.textoNotificacao = textoNotificacao;
        this.dataNotificacao = dataNotificacao;
    }

    public Date getDataNotificacao() {
        return dataNotificacao;
    }

    public void setDataNotificacao(Date dataNotificacao) {
        this.dataNotificacao = dataNotificacao;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitleNotificacao() {
        return titleNotificacao;
    }

    public void setTitleNotificacao(String titleNotificacao) {
        this.titleNotificacao = titleNotificacao;
    }

    public String getTextoNotificacao() {
        return textoNotificacao;
    }

    public void setTextoNotificacao(String textoNotificacao) {
        this.textoNotificacao = textoNotificacao;
    }
}
