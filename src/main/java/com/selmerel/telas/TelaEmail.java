/*
 * Lets the signed-in user change their sign-in email in Firebase Authentication. It keeps the
 * database profile and the locally cached profile in step with that change. The save button,
 * throttled to one click per second, calls Alterar. Alterar validates the fields, then chains
 * three asynchronous steps, each started only from the previous one's success callback:
 * re-authenticate with the cached email and the entered password, update the auth email, and write
 * the new address to users/<id>/email. The cached profile JSON is rewritten only after all three
 * succeed. A shared progress dialog is shown before the chain and dismissed at every end point,
 * and any failure shows an alert.
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.extras.Validar;
import com.selmerel.modal.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TelaEmail extends AppCompatActivity {

    /**
     * Holds the elapsedRealtime of the last accepted click; ignored clicks do not update it.
     */
    private long lastClickTime = 0;

    //Firebase
    private DatabaseReference mDatabase;

    //View
    private EditText email, senha;
    private Button salvar;
    /**
     * The progress dialog is created just before re-authentication and closed from whichever
     * callback ends the chain.
     */
    private ProgressDialog dialog;

    private Gson gson = new Gson();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_email);

        //View
        email = (EditText) findViewById(R.id.email);
        senha = (EditText) findViewById(R.id.senha);
        salvar = (Button) findViewById(R.id.salvar);
        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent double click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                Alterar();
            }
        });
    }

    private void Alterar() {
        //hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //ocultar teclado
        senha.clearFocus();

        final String temp_email = email.getText().toString();
        final String temp_senha = senha.getText().toString();

        //Get Prefs
        String json_perfil = Preferencias.getPrefString(getApplicationContext(), Preferencias.PREF_KEY_PERFIL);
        // The cached profile supplies the current email, used for the credential and for the
        // no-change check, and the id used for the database path.
        final User usuario = gson.fromJson(json_perfil, User.class);

        //Verifica se a rede está conectada.
        if (! Util.verifyConnection(getApplicationContext())) {
            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT);
            snackbar.show();
            return;
        }

        if (temp_email.length() < 1) {
            email.setError(getResources().getString(R.string.campo_invalido));
        }else if (! Validar.Email(temp_email)) {
            email.setError(getResources().getString(R.string.email_invalido));
        }else if (temp_senha.length() < 1) {
            senha.setError(getResources().getString(R.string.campo_invalido));
        }else if (temp_senha.length() < 6) {
            senha.setError(getResources().getString(R.string.senha_minimo));
        }else if (temp_email.equals(usuario.getEmail())) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.falha7)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            //Nada!
                        }
                    }).show();
        }else{

            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.process), true);

            // The credential pairs the stored current email with the typed password, so the
            // password field must hold the account's existing password, not a new one.
            AuthCredential credential = EmailAuthProvider.getCredential(usuario.getEmail(), temp_senha);

            FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // This runs only after re-authentication succeeded, and uses the email
                        // field's current text as the new address.
                        FirebaseAuth.getInstance().getCurrentUser().updateEmail(email.getText().toString())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    // Atualiza no banco de dados.
                                    Map<String, Object> childUpdates = new HashMap<>();
                                    // Mirrors the new address into the user's database node
                                    // through a single-path multi-update.
                                    childUpdates.put("/users/" + usuario.getId() + "/email", email.getText().toString());

                                    mDatabase = FirebaseDatabase.getInstance().getReference();
                                    mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                            //Dialog
                                            dialog.dismiss();

                                            //Salva preferencias: o e-mail já mudou na autenticação
                                            usuario.setEmail(email.getText().toString());
                                            String json = gson.toJson(usuario);
                                            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_PERFIL, json);

                                            if (databaseError != null) {
                                                new AlertDialog.Builder(TelaEmail.this, R.style.AppCompatAlertDialogStyle)
                                                        .setTitle(R.string.alert)
                                                        .setMessage(R.string.falha7)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {
                                                                //Nada!
                                                            }
                                                        }).show();
                                                return;
                                            }

                                            //Sucesso ao alterar.
                                            //Alert.
                                            new AlertDialog.Builder(TelaEmail.this, R.style.AppCompatAlertDialogStyle)
                                                    .setMessage(R.string.descricao4)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int i) {
                                                            // Confirming the success alert leaves the screen.
                                                            onBackPressed();
                                                        }
                                                    }).show();

                                            //Limpa os campos.
                                            email.setText("");
                                            senha.setText("");
                                        }
                                    });

                                } else if (!task.isSuccessful()) {
                                    // A failed email update in Authentication ends the chain here
                                    // and leaves both the database and the cached profile
                                    // unchanged.
                                    dialog.dismiss();

                                    new AlertDialog.Builder(TelaEmail.this, R.style.AppCompatAlertDialogStyle)
                                            .setTitle(R.string.alert)
                                            .setMessage(R.string.falha7)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int i) {
                                                    //Nada!
                                                }
                                            }).show();
                                }
                            }
                        });

                    } else if (!task.isSuccessful()) {
                        // Reauth ERROR
                        dialog.dismiss();

                        new AlertDialog.Builder(TelaEmail.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(R.string.alert)
                                .setMessage(R.string.falha8)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        //Nada!
                                    }
                                }).show();

                    } else {
                        //Auth Erro.
                        dialog.dismiss();

                        new AlertDialog.Builder(TelaEmail.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(R.string.alert)
                                .setMessage(R.string.falha7)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        //Nada!
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    //Menu Toolbar
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
