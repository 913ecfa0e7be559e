/*
 * Stand-in do FirebaseUser do Firebase Authentication (ver FirebaseAuth): uma conta do processo.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    String email;
    String senha;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String senha) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.senha = senha;
    }

    public String getUid() {
        return uid;
    }

    /** Confere e-mail e senha da credencial com os desta conta. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            if (credential.email == null || !credential.email.equalsIgnoreCase(email) || !credential.senha.equals(senha)) {
                return FirebaseAuth.concluir(null, new IllegalArgumentException("Credencial inválida"));
            }
            return FirebaseAuth.concluir(null, null);
        }
    }

    public Task<Void> updateEmail(String novo) {
        synchronized (auth) {
            // Errors here are plain IllegalArgumentException or IllegalStateException, unlike
            // Firebase, which raises FirebaseAuthInvalidCredentialsException or
            // FirebaseAuthUserCollisionException, and no recent sign-in is ever demanded, though
            // Firebase can refuse with FirebaseAuthRecentLoginRequiredException.
            if (!FirebaseAuth.emailValido(novo)) return FirebaseAuth.concluir(null, new IllegalArgumentException("E-mail mal formado"));
            FirebaseUser dono = auth.contas.get(novo.toLowerCase());
            if (dono != null && dono != this) return FirebaseAuth.concluir(null, new IllegalStateException("E-mail já cadastrado"));
            auth.contas.remove(email.toLowerCase());
            email = novo;
            auth.contas.put(novo.toLowerCase(), this);
            return FirebaseAuth.concluir(null, null);
        }
    }

    public Task<Void> updatePassword(String nova) {
        synchronized (auth) {
            if (nova == null || nova.length() < 6) return FirebaseAuth.concluir(null, new IllegalArgumentException("Senha fraca"));
            senha = nova;
            return FirebaseAuth.concluir(null, null);
        }
    }
}
