/*
 * Message shown by MensagensAdapter: key, title, body, a service id and a boxed timestamp, sorted
 * by timestamp with larger values first.
 */
package com.selmerel.modal;

public class Mensagem implements Comparable<Mensagem> {

    private String key;
    private String title;
    private String body;
    private String id_servico;
    /**
     * Boxed, so it can be null. compareTo unboxes both sides, so every message being sorted needs
     * a timestamp or the sort throws NullPointerException.
     */
    private Long timestamp;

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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getId_servico() {
        return id_servico;
    }

    public void setId_servico(String id_servico) {
        this.id_servico = id_servico;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /** Mais recente primeiro. */
    @Override
    public int compareTo(Mensagem m) {
        return Long.compare(m.timestamp, timestamp);
    }
}
