/*
 * Stand-in da StorageReference do Firebase Storage (ver FirebaseStorage).
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StorageReference {

    /** Token de download de cada arquivo guardado; como no servidor real, cada envio gera outro. */
    private static final Map<String, String> TOKENS = new HashMap<>();

    private final File arquivo;

    StorageReference(File arquivo) {
        this.arquivo = arquivo;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(arquivo, pathString));
    }

    /** Guarda os bytes no caminho, com um token de download novo. */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        IOException erro = null;
        try {
            arquivo.getParentFile().mkdirs();
            try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                saida.write(bytes);
            }
            synchronized (TOKENS) {
                TOKENS.put(arquivo.getAbsolutePath(), UUID.randomUUID().toString());
            }
        } catch (IOException e) {
            erro = e;
        }
        return entregar(erro == null ? new UploadTask.TaskSnapshot(this) : null, erro);
    }

    /** URL de download do arquivo guardado (aponta para ele e leva o token); falha se não há arquivo. */
    public Task<Uri> getDownloadUrl() {
        if (!arquivo.exists()) return entregar(null, new FileNotFoundException(arquivo.getPath()));
        String token;
        synchronized (TOKENS) {
            token = TOKENS.get(arquivo.getAbsolutePath());
            if (token == null) {
                token = UUID.randomUUID().toString();
                TOKENS.put(arquivo.getAbsolutePath(), token);
            }
        }
        return entregar(Uri.fromFile(arquivo).buildUpon().appendQueryParameter("alt", "media")
                .appendQueryParameter("token", token).build(), null);
    }

    /** Conclui a tarefa pelo looper principal, como o cliente real. */
    private static <T> Task<T> entregar(final T resultado, final Exception falha) {
        final TaskCompletionSource<T> fonte = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (falha == null) fonte.setResult(resultado);
                else fonte.setException(falha);
            }
        });
        return fonte.getTask();
    }
}
