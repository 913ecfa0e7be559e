/*
 * Stand-in do Firebase Instance ID, que não é servido aqui: um token por instalação, criado no
 * primeiro pedido e guardado nas preferências "firebase_iid" do app. Como o cliente real, ao criar o
 * token entrega INSTANCE_ID_EVENT ao serviço que o manifesto registra para essa ação.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public class FirebaseInstanceId {

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            Application app = ActivityThread.currentApplication();
            SharedPreferences prefs = app.getSharedPreferences("firebase_iid", 0);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
                Intent evento = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
                ResolveInfo servico = app.getPackageManager().resolveService(evento, 0);
                if (servico != null) {
                    app.startService(evento.setClassName(app, servico.serviceInfo.name));
                }
            }
            return token;
        }
    }
}
