/*
 * Stand-in do RemoteMessage do Firebase Cloud Messaging (ver FirebaseMessaging): o mapa de dados.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> dados = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String chave : bundle.keySet()) {
                Object valor = bundle.get(chave);
                if (valor != null) dados.put(chave, valor.toString());
            }
        }
    }

    public Map<String, String> getData() {
        return dados;
    }
}
