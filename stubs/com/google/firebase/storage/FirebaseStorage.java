/*
 * Stand-in do Firebase Storage (cliente Android), que não é servido aqui. Os arquivos ficam na
 * pasta "firebase-storage" do app, cada um no seu caminho.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"));
    }
}
