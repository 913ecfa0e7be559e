/*
 * Stand-in do Firebase Authentication (cliente Android), que não é servido aqui. Guarda contas
 * reais no processo: o cadastro recusa e-mail usado ou mal formado e senha com menos de 6
 * caracteres, a entrada confere a senha, e o usuário atual vale até signOut. Os resultados são
 * Tasks reais, concluídas pelo looper principal.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instancia;
    private static Object processo;

    final Map<String, FirebaseUser> contas = new HashMap<>();
    private FirebaseUser atual;

    /** Um conjunto de contas por processo do app. */
    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instancia == null || processo != app) {
            instancia = new FirebaseAuth();
            processo = app;
        }
        return instancia;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return atual;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!emailValido(email)) return concluir(null, new IllegalArgumentException("E-mail mal formado"));
        if (contas.containsKey(email.toLowerCase())) return concluir(null, new IllegalStateException("E-mail já cadastrado"));
        if (password == null || password.length() < 6) return concluir(null, new IllegalArgumentException("Senha fraca"));

        FirebaseUser usuario = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
        contas.put(email.toLowerCase(), usuario);
        atual = usuario;
        return concluir(new AuthResult(usuario), null);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser usuario = email == null ? null : contas.get(email.toLowerCase());
        if (usuario == null || !usuario.senha.equals(password)) {
            return concluir(null, new IllegalArgumentException("E-mail ou senha incorretos"));
        }
        atual = usuario;
        return concluir(new AuthResult(usuario), null);
    }

    public synchronized void signOut() {
        atual = null;
    }

    static boolean emailValido(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Conclui a Task pelo looper principal, como a resposta do servidor chegaria. */
    static <T> Task<T> concluir(final T resultado, final Exception erro) {
        final TaskCompletionSource<T> fonte = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (erro == null) fonte.setResult(resultado);
                else fonte.setException(erro);
            }
        });
        return fonte.getTask();
    }
}
