/*
 * Stand-in do Firebase Cloud Messaging (cliente Android), que não é servido aqui. As inscrições
 * nos tópicos ficam gravadas nas preferências "firebase_messaging" do app.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
        gravar(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        gravar(topic, false);
    }

    private static synchronized void gravar(String topico, boolean inscrever) {
        if (topico == null || !topico.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Nome de tópico inválido: " + topico);
        }
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", 0);
        Set<String> topicos = new HashSet<>(prefs.getStringSet("topicos", new HashSet<String>()));
        if (inscrever) topicos.add(topico);
        else topicos.remove(topico);
        prefs.edit().putStringSet("topicos", topicos).commit();
    }
}
