/*
 * Immutable pair of a count and a tipo, both fixed in the constructor and exposed only through
 * getters.
 */
package com.selmerel.modal;

public class MessageEvent {

    private final int count;
    private final int tipo;

    public MessageEvent(int count, int tipo) {
        this.count = count;
        this.tipo = tipo;
    }

    public int getCount() {
        return count;
    }

    public int getTipo() {
        return tipo;
    }
}
