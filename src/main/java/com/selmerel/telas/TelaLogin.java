/*
 * Signs a citizen in with email and password, then loads their profile and opens MainActivity.
 * onCreate skips the form when the logged flag is already stored in Preferencias. Otherwise Entrar
 * validates the fields and calls Firebase Auth. On success CarregarPerfil reads users/<uid> once,
 * saves the profile as JSON with the logged flag and opens MainActivity. The static progress
 * dialog is shown by Entrar and must be dismissed by whichever callback ends the attempt, and
 * registration runs in TelaCadastrar for a result that also opens MainActivity.
 */
package com.selmerel.telas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

public class TelaLogin extends AppCompatActivity
{
    /**
     * Request code that lets onActivityResult recognise the answer from TelaCadastrar.
     */
    private static final int REQUEST_CADASTRO = 1;
    /**
     * Time of the last accepted click in elapsedRealtime milliseconds; starting at 0 lets the
     * first click through.
     */
    private long lastClickTime = 0;
    private EditText email;
    private EditText senha;
    private static ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //já logado: direto para as abas
        if (Preferencias.getPrefBoolean(getApplicationContext(), Preferencias.PREF_KEY_LOGADO))
        {
            // abrirPrincipal finishes this activity, and the return keeps the login layout from
            // being inflated and its views from being looked up.
            abrirPrincipal();
            return;
        }

        setContentView(R.layout.activity_tela_login);

        email = (EditText) findViewById(R.id.email);
        senha = (EditText) findViewById(R.id.senha);

        Button entrar = (Button) findViewById(R.id.entrar);
        entrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                {
                    return;
                }
                // The stamp moves only on accepted clicks: after a click at 5000 ms, one at 5600
                // ms is ignored and one at 6100 ms passes.
                lastClickTime = SystemClock.elapsedRealtime();

                Entrar();
            }
        });

        TextView cadastrar = (TextView) findViewById(R.id.cadastrar);
        cadastrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(new Intent(TelaLogin.this, TelaCadastrar.class), REQUEST_CADASTRO);
            }
        });
    }

    /**
     * The checks run in a fixed order and only the first failure is shown. With no connection, no
     * field error appears at all. With a valid email and the password "abc", the length 3 passes
     * the empty check but fails the 6-character minimum, so senha_minimo is set.
     */
    private void Entrar()
    {
        String str_email = email.getText().toString();
        String str_senha = senha.getText().toString();

        if (!Util.verifyConnection(getApplicationContext()))
        {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        }
        else if (str_email.length() < 1)
        {
            email.setError(getResources().getString(R.string.campo_invalido));
        }
        else if (!Validar.Email(str_email))
        {
            email.setError(getResources().getString(R.string.email_invalido));
        }
        else if (str_senha.length() < 1)
        {
            senha.setError(getResources().getString(R.string.campo_invalido));
        }
        else if (str_senha.length() < 6)
        {
            senha.setError(getResources().getString(R.string.senha_minimo));
        }
        else
        {
            //Iniciar o progresso da janela
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.process), true);

            // The listener is registered with this activity as its scope, and it handles both
            // outcomes of the sign-in task.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(str_email, str_senha)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete(Task<AuthResult> task)
                        {
                            if (task.isSuccessful())
                            {
                                // On success the dialog stays open, because CarregarPerfil still
                                // has to read the profile and closes it there.
                                CarregarPerfil(task.getResult().getUser().getUid());
                            }
                            else
                            {
                                dialog.dismiss();
                                Alerta(R.string.falha3);
                            }
                        }
                    });
        }
    }

    //lê users/<uid> e guarda o perfil como o TelaCadastrar guarda
    private void CarregarPerfil(final String uid)
    {
        // A single-value listener reads the node once and then stops listening, so later changes
        // to the profile do not call back here.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                dialog.dismiss();

                // The flag is read as a Boolean object so that a missing child gives null instead
                // of failing.
                Boolean notificacao = dataSnapshot.child("notificacao").getValue(Boolean.class);

                User user = new User();
                user.setId(uid);
                user.setNome(dataSnapshot.child("nome").getValue(String.class));
                user.setCpf(dataSnapshot.child("cpf").getValue(String.class));
                user.setRua(dataSnapshot.child("rua").getValue(String.class));
                user.setNumero(dataSnapshot.child("numero").getValue(String.class));
                user.setBairro(dataSnapshot.child("bairro").getValue(String.class));
                user.setCidade(dataSnapshot.child("cidade").getValue(String.class));
                user.setTelefone(dataSnapshot.child("telefone").getValue(String.class));
                user.setEmail(dataSnapshot.child("email").getValue(String.class));
                // A missing flag counts as enabled: null gives true, true gives true, and only a
                // stored false gives false.
                user.setNotificacao(notificacao == null || notificacao);
                user.setUrl_photo(dataSnapshot.child("url_photo").getValue(String.class));

                // The profile is stored as Gson JSON under PREF_KEY_PERFIL, and TelaPartilhar
                // reads that key back into a User.
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_PERFIL, new Gson().toJson(user));
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_SINCRONIZACAO, "");
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_IMAGEM, "");
                // The logged flag is written last, after the profile. onCreate checks it to skip
                // this screen on the next start.
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_LOGADO, true);

                abrirPrincipal();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                dialog.dismiss();
                // If the profile read is cancelled, the Auth session is ended and the logged flag
                // is never set, so the next start shows this form again.
                FirebaseAuth.getInstance().signOut();
                Alerta(R.string.descricao15);
            }
        });
    }

    /**
     * Modal alert whose OK button only closes it and leaves the form as it was.
     */
    private void Alerta(int mensagem)
    {
        new AlertDialog.Builder(TelaLogin.this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.alert)
                .setMessage(mensagem)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .show();
    }

    private void abrirPrincipal()
    {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so pressing back in MainActivity does not
        // return to the login form.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        //conta criada e perfil salvo pelo TelaCadastrar
        if (requestCode == REQUEST_CADASTRO && resultCode == Activity.RESULT_OK)
        {
            // Only RESULT_OK from registration leaves this screen; cancelling registration keeps
            // the form open.
            abrirPrincipal();
        }
    }
}
