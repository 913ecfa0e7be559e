/*
 * Wraps a list of Notificacao that starts empty. setArray replaces it with the caller's list,
 * which may be null.
 */
package com.selmerel.extras;

import com.selmerel.modal.Notificacao;

import java.util.ArrayList;
import java.util.List;

public class ListNotificacao {
    private List<Notificacao> array = new ArrayList<>();

    public List<Notificacao> getArray() {
        return array;
    }

    public void setArray(List<Notificacao> array) {
        this.array = array;
    }
}
