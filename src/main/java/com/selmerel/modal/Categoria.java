/*
 * Category with an id and a name. It is Serializable and sorts by name with a pt-BR Collator.
 */
package com.selmerel.modal;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

public class Categoria implements Serializable, Comparable<Categoria> {

    private static final long serialVersionUID = 1L;

    private String id;
    private String nome;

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

    @Override
    public int compareTo(Categoria c) {
        // The pt-BR Collator ranks accented letters with their base letter, so "Água" sorts before
        // "Barro", where plain String order would put it after. A Collator is fetched on every
        // comparison.
        Collator collator = Collator.getInstance(new Locale("pt", "BR"));

        // A null argument compares as equal instead of throwing.
        if (c == null)
            return 0;
        else
            return(collator.compare(getNome(), c.getNome()));
    }
}
