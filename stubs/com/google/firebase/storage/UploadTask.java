/*
 * Stand-in do UploadTask do Firebase Storage (ver FirebaseStorage): só o TaskSnapshot que o app lê.
 */
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask {

    public static class TaskSnapshot {

        private final Uri sessao;

        TaskSnapshot(Uri sessao) {
            this.sessao = sessao;
        }

        public Uri getUploadSessionUri() {
            return sessao;
        }
    }
}
