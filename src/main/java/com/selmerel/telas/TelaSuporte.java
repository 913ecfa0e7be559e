/*
 * Sends a free-text suggestion from the user to Firebase Realtime Database. A tap on the send
 * button is throttled to one per second and then runs Enviar. Enviar checks connectivity and
 * non-empty text, then writes one new record under the sugestao node. The record holds the user id
 * from the stored profile, the message and a server timestamp. The write's completion listener
 * dismisses the progress dialog and shows a success or failure alert.
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.modal.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TelaSuporte extends AppCompatActivity {

    private EditText sugestao;
    private Button enviar;

    private DatabaseReference mDatabase;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds. Taps less than 1000 ms after
     * it are ignored.
     */
    private long lastClickTime = 0;
    private Gson gson = new Gson();

    /**
     * Held so the completion listener can dismiss the dialog opened in Enviar.
     */
    private static ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_suporte);

        sugestao = (EditText)findViewById(R.id.input_sugestao);

        enviar = (Button)findViewById(R.id.sugestao_enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Enviar();
            }
        });

    }

    private void Enviar() {

        Util.hideSoftKeyboard(TelaSuporte.this);
        sugestao.clearFocus();

        String mensagem = sugestao.getText().toString();

        if (!Util.verifyConnection(TelaSuporte.this)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        } else if (mensagem.length() < 1) {
            sugestao.setError(getResources().getString(R.string.campo_invalido));
        } else {
            // Shown before the profile is read and the write is started. It stays up until the
            // completion listener runs.
            dialog = ProgressDialog.show(TelaSuporte.this, "", getResources().getString(R.string.process), true);

            String jsonPerfil = Preferencias.getPrefString(TelaSuporte.this, Preferencias.PREF_KEY_PERFIL);
            User user = gson.fromJson(jsonPerfil,User.class);

            mDatabase = FirebaseDatabase.getInstance().getReference();

            // push() creates a new unique key on the client, so each suggestion gets its own child
            // and earlier ones are left as they are.
            String key = mDatabase.child("sugestao").push().getKey();

            HashMap<String, Object> map = new HashMap<>();
            map.put("id_user", user.getId());
            map.put("descricao", mensagem);
            // Placeholder that the server replaces with its own time in epoch milliseconds when
            // the write is applied.
            map.put("timestamp", ServerValue.TIMESTAMP);

            Map<String, Object> childUpdates = new HashMap<>();
            // Multi-path update keyed by the full path, so only /sugestao/<key> is written.
            childUpdates.put("/sugestao/" + key, map);

            mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    dialog.dismiss();

                    // A null error means the write succeeded.
                    if (error != null) {

                        new AlertDialog.Builder(TelaSuporte.this, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.service_indisponivel)
                                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                    } else {

                        // The text is cleared only on success, so after a failure the user can
                        // retry without typing it again.
                        sugestao.setText("");

                        new AlertDialog.Builder(TelaSuporte.this, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao6)
                                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                    }
                }

            });
        }

    }

}
