/*
 * Sends one free-text suggestion to Firebase Realtime Database. A button tap, accepted at most
 * once per second, runs Enviar. Enviar checks the connection and non-empty text, then writes a
 * record under a new push key in "sugestao" with the stored user's id, the text and a server
 * timestamp. The completion callback dismisses the progress dialog and shows an error or a success
 * message, clearing the field on success.
 */
package com.selmerel.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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

public class SugestaoFragment extends Fragment {
    private ProgressDialog dialog;
    private long lastClickTime = 0;
    private EditText sugestao;
    private Button enviar;
    private DatabaseReference mDatabase;
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is only logged. No field is restored from it.
        if (savedInstanceState != null) {
            Log.d("LOG", "TAM: " + savedInstanceState.getString("teste"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sugestao, container, false);

        sugestao = (EditText) view.findViewById(R.id.input_sugestao);

        enviar = (Button) view.findViewById(R.id.sugestao_enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 1000 ms after the last accepted tap are dropped, so a double tap
                // cannot send twice.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                Enviar();
            }
        });

        return view;
    }

    private void Enviar() {

        // The keyboard is hidden and focus cleared before any check, whatever the outcome.
        Util.hideSoftKeyboard(getActivity());
        sugestao.clearFocus();

        String mensagem = sugestao.getText().toString();

        // Connection is checked before the text, so empty input while offline shows the snackbar,
        // not the field error.
        boolean conexao = Util.verifyConnection(getContext());

        if (!conexao) {

            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();

        } else {

            // Only an empty string is rejected. Text made only of spaces is sent.
            if (mensagem.length() < 1) {
                sugestao.setError(getResources().getString(R.string.campo_invalido));
            } else {

                dialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.process), true);

                String dados = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_PERFIL);
                User usuario = gson.fromJson(dados, User.class);

                mDatabase = FirebaseDatabase.getInstance().getReference();
                // push().getKey() makes a unique key on the client without writing anything.
                String chave = mDatabase.child("sugestao").push().getKey();

                HashMap<String, Object> map = new HashMap<>();
                map.put("id_user", usuario.getId());
                map.put("descricao", mensagem);
                // The placeholder is replaced with the server's own time when the write is stored.
                map.put("timestamp", ServerValue.TIMESTAMP);

                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/sugestao/" + chave, map);

                // The path map writes the whole record at /sugestao/<key> in one update.
                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        // a tela já saiu: o diálogo foi com ela e não há onde avisar
                        if (getContext() == null) return;

                        dialog.dismiss();

                        // A non-null error leaves the text in the field so it can be sent again.
                        if (error != null) {
                            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(R.string.service_indisponivel)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            sugestao.setText("");
                            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(R.string.descricao6)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }
                });

            }

        }

    }


}
