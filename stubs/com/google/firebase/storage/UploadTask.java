/*
 * Stand-in do UploadTask do Firebase Storage (ver FirebaseStorage): só o TaskSnapshot que o app lê.
 */
package com.google.firebase.storage;

public class UploadTask {

    public static class TaskSnapshot {

        private final StorageReference referencia;

        TaskSnapshot(StorageReference referencia) {
            this.referencia = referencia;
        }

        public StorageReference getStorage() {
            return referencia;
        }
    }
}
