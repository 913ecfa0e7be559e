/*
 * Stand-in do AuthResult do Firebase Authentication (ver FirebaseAuth).
 */
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser usuario;

    AuthResult(FirebaseUser usuario) {
        this.usuario = usuario;
    }

    public FirebaseUser getUser() {
        return usuario;
    }
}
