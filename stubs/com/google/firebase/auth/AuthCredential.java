/*
 * Stand-in da AuthCredential do Firebase Authentication (ver FirebaseAuth): e-mail e senha.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String senha;

    AuthCredential(String email, String senha) {
        this.email = email;
        this.senha = senha;
    }
}
