/*
 * Stand-in do EmailAuthProvider do Firebase Authentication (ver FirebaseAuth).
 */
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
