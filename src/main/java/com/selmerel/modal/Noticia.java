/*
 * Serializable news item with a key, title, description, long timestamp and optional photo URL;
 * NoticiasAdapter hides the photo when url_photo is null.
 */
package com.selmerel.modal;

import java.io.Serializable;

public class Noticia implements Serializable, Comparable<Noticia> {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String descricao;
    private long timestamp;
    private String url_photo;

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

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUrl_photo() {
        return url_photo;
    }

    public void setUrl_photo(String url_photo) {
        this.url_photo = url_photo;
    }

    /** Mais recente primeiro. */
    @Override
    public int compareTo(Noticia n) {
        // The arguments are swapped for descending order. If this has timestamp 50 and n has 80,
        // Long.compare(80, 50) is 1, so n comes first.
        return Long.compare(n.timestamp, timestamp);
    }
}
