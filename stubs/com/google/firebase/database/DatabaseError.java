/*
 * Stand-in do DatabaseError do Firebase Realtime Database (ver FirebaseDatabase). A árvore local
 * não tem regras de acesso, então o stand-in não produz erros.
 */
package com.google.firebase.database;

public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;

    private final int codigo;

    DatabaseError(int codigo) {
        this.codigo = codigo;
    }

    public int getCode() {
        return codigo;
    }
}
