/*
 * Serializable value object for one entry, holding a name, a string id, a numeric tipo and an
 * optional URL, app label and logo. It also holds Boolean flags for link, geolocation, photo,
 * anonymity and internal use. Instances order by name through compareTo. compareTo uses a
 * Brazilian Portuguese Collator, so accents and case follow that locale's rules rather than raw
 * character codes. SectionOrRow wraps these objects as list rows.
 */
package com.selmerel.modal;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

public class Problema implements Serializable, Comparable<Problema> {

    /**
     * Fixed, so a serialized instance stays readable while the fields keep compatible shapes.
     */
    private static final long serialVersionUID = 1L;

    private int tipo;
    private String id;
    private String nome;
    /**
     * The flags are Boolean wrappers, so each may hold null, and unboxing a null one to boolean
     * throws NullPointerException.
     */
    private Boolean geo;
    private Boolean photo;
    private String logo;
    private Boolean link;
    private String url;
    private String labelApp;
    private Boolean anonimo;
    private Boolean intern;

    /**
     * The argument order differs from the field order: link, url and labelApp come before geo,
     * photo and logo.
     */
    public Problema(int tipo, String id, String nome, Boolean link, String url, String labelApp, Boolean geo, Boolean photo, String logo, Boolean anonimo, Boolean intern) {
        this.tipo = tipo;
        this.id = id;
        this.nome = nome;
        this.link = link;
        this.url = url;
        this.labelApp = labelApp;
        this.geo = geo;
        this.photo = photo;
        this.logo = logo;
        this.anonimo = anonimo;
        this.intern = intern;
    }

    public Boolean getIntern() {
        return intern;
    }

    public void setIntern(Boolean intern) {
        this.intern = intern;
    }

    public Boolean getAnonimo() {
        return anonimo;
    }

    public void setAnonimo(Boolean anonimo) {
        this.anonimo = anonimo;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public Boolean getLink() {
        return link;
    }

    public void setLink(Boolean link) {
        this.link = link;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabelApp() {
        return labelApp;
    }

    public void setLabelApp(String labelApp) {
        this.labelApp = labelApp;
    }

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

    public Boolean getGeo() {
        return geo;
    }

    public void setGeo(Boolean geo) {
        this.geo = geo;
    }

    public Boolean getPhoto() {
        return photo;
    }

    public void setPhoto(Boolean photo) {
        this.photo = photo;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public int compareTo(Problema p) {
        // A new Collator is fetched on every comparison. Its locale sorts, for example, "Água"
        // among the names that start with "A" instead of after "Z".
        Collator c = Collator.getInstance(new Locale("pt", "BR"));

        // A null argument compares as equal (0) instead of throwing. The names themselves are not
        // null-checked before they reach the Collator.
        if (p == null)
            return 0;
        else
            return(c.compare(getNome(), p.getNome()));
    }
}
