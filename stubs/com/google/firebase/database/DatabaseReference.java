/*
 * Stand-in da DatabaseReference do Firebase Realtime Database (ver FirebaseDatabase).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase banco, List<String> caminho) {
        super(banco, caminho);
    }

    public DatabaseReference child(String pathString) {
        List<String> novo = new ArrayList<>(caminho);
        novo.addAll(segmentos(pathString));
        return new DatabaseReference(banco, novo);
    }

    /** Filho com uma chave nova, única e em ordem de tempo. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.novaChave());
    }

    @Override
    public String getKey() {
        return super.getKey();
    }

    /** Grava vários caminhos de uma vez; null apaga. */
    public void updateChildren(Map<String, Object> update) {
        banco.atualizar(this, update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        banco.atualizar(this, update, listener);
    }
}
