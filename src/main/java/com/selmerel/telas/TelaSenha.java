/*
 * Lets the signed-in user change their Firebase Authentication password. A tap on the save button
 * is throttled to one per second and then runs Alterar. Alterar hides the keyboard and checks the
 * new, confirmation and current password fields in a fixed order. When every check passes, it
 * shows a blocking progress dialog and reauthenticates with the email from the stored profile and
 * the typed current password. Only a successful reauthentication leads to updatePassword, and each
 * outcome dismisses the dialog before showing its own alert.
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
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;

public class TelaSenha extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    private EditText nova;
    private EditText confirmar;
    private EditText atual;
    private Button salvar;

    private ProgressDialog dialog;

    /**
     * Time of the last accepted tap, taken from SystemClock.elapsedRealtime, which counts from
     * boot. Starting at 0 lets the first tap through.
     */
    private long lastClickTime = 0;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_senha);

        nova = (EditText)findViewById(R.id.nova);
        confirmar = (EditText)findViewById(R.id.confirmar);
        atual = (EditText)findViewById(R.id.atual);

        salvar = (Button)findViewById(R.id.salvar);
        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap at 5400 ms after one accepted at 5000 ms returns here. A tap at
                // 6000 ms passes and becomes the new reference.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Alterar();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void Alterar() {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null when no view holds focus, so the keyboard is hidden only
        // when there is a focused window token.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        atual.clearFocus();

        String password = nova.getText().toString();
        String confirmPass = confirmar.getText().toString();
        String atualSenha = atual.getText().toString();

        // Only the first failing check reports an error. For example, a 4-character new password
        // marks the new-password field, and the current password is not examined at all.
        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        } else if (password.length() < 1) {
            nova.setError(getResources().getString(R.string.campo_invalido));
        } else if (password.length() < 6) {
            nova.setError(getResources().getString(R.string.senha_minimo));
        } else if (!Validar.Senha(password, confirmPass)) {
            confirmar.setError(getResources().getString(R.string.senha_distinc));
        } else if (atualSenha.length() < 1) {
            atual.setError(getResources().getString(R.string.campo_invalido));
        } else if (atualSenha.length() < 6) {
            atual.setError(getResources().getString(R.string.senha_minimo));
        } else {

            // Indeterminate progress dialog. It is kept in a field so the asynchronous callbacks
            // below can dismiss it.
            dialog = ProgressDialog.show(TelaSenha.this, "", getResources().getString(R.string.process), true);

            // The email comes from the profile JSON saved in preferences, not from the
            // FirebaseAuth user, so that saved profile must be present here.
            String jsonPerfil = Preferencias.getPrefString(getApplicationContext(), Preferencias.PREF_KEY_PERFIL);
            User user = gson.fromJson(jsonPerfil,User.class);
            // Firebase can refuse updatePassword unless the sign-in is recent, so the account is
            // reauthenticated first with the current password.
            AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), atualSenha);
            FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // The new password is read from the field again when the callback runs,
                        // instead of using the local captured earlier.
                        FirebaseAuth.getInstance().getCurrentUser().updatePassword(nova.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The dialog is dismissed on both the success and the failure path
                                // of the update, before any alert appears.
                                dialog.dismiss();
                                if (task.isSuccessful()) {
                                    // On success, pressing OK leaves the screen. The fields are
                                    // cleared just after the alert is shown, so they are already
                                    // empty beneath it.
                                    new AlertDialog.Builder(TelaSenha.this, R.style.AppCompatAlertDialogStyle)
                                            .setMessage(R.string.descricao3)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    onBackPressed();
                                                }
                                            }).show();
                                    nova.setText("");
                                    confirmar.setText("");
                                    atual.setText("");
                                } else if (!task.isSuccessful()) {
                                    // Reauthentication worked but the password update failed, so
                                    // this alert uses the falha4 message.
                                    new AlertDialog.Builder(TelaSenha.this, R.style.AppCompatAlertDialogStyle)
                                            .setTitle(R.string.alert)
                                            .setMessage(R.string.falha4)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).show();
                                }
                            }
                        });
                    } else if (!task.isSuccessful()) {
                        // Reauthentication itself failed, for example because of a wrong current
                        // password, so this alert uses the falha5 message rather than falha4.
                        dialog.dismiss();

                        new AlertDialog.Builder(TelaSenha.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(R.string.alert)
                                .setMessage(R.string.falha5)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                    } else {
                        dialog.dismiss();

                        new AlertDialog.Builder(TelaSenha.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(R.string.alert)
                                .setMessage(R.string.falha4)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                    }
                }
            });

        }
    }

}
