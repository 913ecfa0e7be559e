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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class StorageReference {

    private final File arquivo;

    StorageReference(File arquivo) {
        this.arquivo = arquivo;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(arquivo, pathString));
    }

    /**
     * Guarda os bytes no caminho; a sessão de envio aponta para o arquivo guardado e, como no
     * cliente real, é outra a cada envio.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> fonte = new TaskCompletionSource<>();
        UploadTask.TaskSnapshot snapshot = null;
        IOException erro = null;
        try {
            arquivo.getParentFile().mkdirs();
            try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                saida.write(bytes);
            }
            snapshot = new UploadTask.TaskSnapshot(Uri.fromFile(arquivo).buildUpon()
                    .appendQueryParameter("upload_id", UUID.randomUUID().toString()).build());
        } catch (IOException e) {
            erro = e;
        }
        final UploadTask.TaskSnapshot resultado = snapshot;
        final IOException falha = erro;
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
