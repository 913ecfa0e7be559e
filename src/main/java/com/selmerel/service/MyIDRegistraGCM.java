/*
 * IntentService that performs token registration on demand, off the main thread, when the saved
 * login flag is set and a Firebase user is signed in. It stores the current instance token under
 * token_municipes/<uid>/<token>. It also subscribes to the city's feed topic, and to the club
 * topic when the city has one. These are the same steps as
 * MyFirebaseInstanceIDService.onTokenRefresh, except that the database write is skipped while no
 * token exists.
 */
package com.selmerel.service;

import android.app.IntentService;
import android.content.Intent;

import com.selmerel.extras.AplicationID;
import com.selmerel.extras.Preferencias;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class MyIDRegistraGCM extends IntentService {
    private static final String TAG = "LOG";

    private Gson gson = new Gson();
    private DatabaseReference mDatabase;

    /**
     * IntentService needs a no-argument constructor, and the name passed to super names its worker
     * thread.
     */
    public MyIDRegistraGCM() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();

        if (Preferencias.getPrefBoolean(getApplicationContext(), Preferencias.PREF_KEY_LOGADO) && currentUser != null) {

            String token = FirebaseInstanceId.getInstance().getToken();

            // Sem token ainda (primeira vez), o onTokenRefresh grava quando ele chegar
            if (token != null) {
                Map<String, Object> childUpdates = new HashMap<>();

                HashMap map = new HashMap();
                map.put("device", "android");

                // The last path segment is the token itself, so a device with a new token adds a
                // new child beside the old ones.
                childUpdates.put( "/token_municipes/" + currentUser.getUid() + "/" + token, map);

                mDatabase = FirebaseDatabase.getInstance().getReference();
                mDatabase.updateChildren(childUpdates);
            }

            // Topic subscriptions run even when the token is still null, independently of the
            // database write.
            FirebaseMessaging.getInstance().subscribeToTopic(AplicationID.getCity().getFeed_notification());

            if (AplicationID.getCity().getClub())
                FirebaseMessaging.getInstance().subscribeToTopic(AplicationID.getCity().getClub_notification());

        }
    }
}
