/*
 * Registers a new account from a name, email and password. The button handler validates the fields
 * and the terms checkbox, creates the Firebase Auth user, then writes that user's node to the
 * Realtime Database. Only when both steps succeed is the profile saved locally as Gson JSON with
 * the logged-in flag, RESULT_OK set and the screen finished. A failure at either step shows an
 * alert and leaves the screen open. The three click listeners share one lastClickTime, and the
 * toolbar home item closes the screen without a result.
 */
package com.selmerel.telas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TelaCadastrar extends AppCompatActivity
{
    /**
     * Obtained only when a registration is actually submitted.
     */
    private FirebaseAuth mAuth;
    /**
     * Shared by the button, privacy link and terms checkbox listeners, so one 1000 ms window spans
     * all three: a tap on any of them within a second of another accepted tap is ignored.
     */
    private long lastClickTime = 0;
    private EditText email;
    private EditText nome;
    private EditText senha;
    private EditText senha_confirma;
    private Button cadastrar;
    private CheckBox confirma_termos;
    /**
     * Progress shown from submit until one of the auth or database callbacks dismisses it.
     */
    private ProgressDialog dialog;
    private DatabaseReference mDatabase;
    private TextView politica_privacidade;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_cadastrar);

        nome = (EditText) findViewById(R.id.nome);
        email = (EditText) findViewById(R.id.email);
        senha = (EditText) findViewById(R.id.senha);
        senha_confirma = (EditText) findViewById(R.id.confirmar_senha);

        cadastrar = (Button)findViewById(R.id.cadastrar);
        // Debounced against the shared lastClickTime before running the full validation and
        // sign-up.
        cadastrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Cadastrar();
            }
        });

        politica_privacidade = (TextView)findViewById(R.id.politica_privacidade);
        // Opens TelaPrivacidade; it uses the same debounce, so opening it and then tapping the
        // button within a second drops the button tap.
        politica_privacidade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                startActivity(new Intent(TelaCadastrar.this, TelaPrivacidade.class));
            }
        });

        confirma_termos = (CheckBox)findViewById(R.id.confirmaTermos);
        // Checking the box clears the error set by Cadastrar, while unchecking leaves any error in
        // place. The box toggles before this listener runs, so a tap inside the debounce window
        // still changes the check state but skips clearing the error.
        confirma_termos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                if(confirma_termos.isChecked())
                {
                    confirma_termos.setError(null);
                }
            }
        });
    }

    /**
     * Validation order is connection, name, email present, email format, password present, at
     * least 6 characters, Validar.Senha on password and confirmation, then terms accepted. Only
     * the first failing check reports anything, and nothing is sent unless all pass.
     */
    private void Cadastrar()
    {

        //ocultando teclado
        Util.hideSoftKeyboard(this);

        // Values are taken exactly as typed, with no trimming, so surrounding spaces count toward
        // the length checks and are sent to Auth.
        String str_email = email.getText().toString();
        String str_nome = nome.getText().toString();
        String str_senha = senha.getText().toString();
        String str_senha_confirma = senha_confirma.getText().toString();

        if(!Util.verifyConnection(getApplicationContext()))
        {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        }
        else if(str_nome.length() < 1)
        {
            nome.setError(getResources().getString(R.string.campo_invalido));
        }
        else if(str_email.length() < 1)
        {
            email.setError(getResources().getString(R.string.campo_invalido));
        }
        else if(!Validar.Email(str_email))
        {
            email.setError(getResources().getString(R.string.email_invalido));
        }
        else if(str_senha.length() < 1)
        {
            senha.setError(getResources().getString(R.string.campo_invalido));
        }
        else if(str_senha.length() < 6)
        {
            senha.setError(getResources().getString(R.string.senha_minimo));
        }
        else if(!Validar.Senha(str_senha, str_senha_confirma))
        {
            // The error goes on the confirmation field when Validar.Senha rejects the pair of
            // password and confirmation.
            senha_confirma.setError(getResources().getString(R.string.senha_distinc));
        }
        else if(!confirma_termos.isChecked())
        {
            confirma_termos.setError("");
            // The checkbox gets an error as well as the snackbar; the checkbox listener clears it
            // once the box is checked.
            Snackbar.make(findViewById(android.R.id.content), R.string.descricao120, Snackbar.LENGTH_SHORT).show();
        }
        else
        {
            //Iniciar o progresso da janela
            dialog =ProgressDialog.show(this, "", getResources().getString(R.string.process), true);

            mAuth = FirebaseAuth.getInstance();

            // The listener is bound to this activity, so the Tasks API drops it if the activity
            // stops before auth completes.
            mAuth.createUserWithEmailAndPassword(str_email, str_senha)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task)
                        {
                            // On success the new user's uid names the database node; it is final
                            // so the nested database callback can use it.
                            if (task.isSuccessful())
                            {
                                //Capturando o id do usuario
                                final String uid_user = task.getResult().getUser().getUid();

                                // Field values are read again from the views here rather than from
                                // the validated strings; notifications start enabled.
                                HashMap<String, Object> dados = new HashMap<>();
                                dados.put("nome", nome.getText().toString());
                                dados.put("email", email.getText().toString());
                                dados.put("notificacao", true);

                                Map<String, Object> childUpdates = new HashMap<>();
                                // updateChildren sets users/<uid> to this map, so the node holds
                                // exactly nome, email and notificacao.
                                childUpdates.put("/users/" + uid_user, dados); //upload
                                mDatabase = FirebaseDatabase.getInstance().getReference();

                                //fazer o upload os dados
                                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener()
                                {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                                    {
                                        //Encerrar o progresso da janela
                                        dialog.dismiss();

                                        // Local login state is written only after the database
                                        // write succeeds, so a failed write never marks the user
                                        // as logged in.
                                        if (databaseError == null)
                                        {
                                            //instanciando novo objeto
                                            User user = new User();

                                            user.setId(uid_user.toString());
                                            user.setNome(nome.getText().toString());
                                            // The email is lower-cased in the stored profile,
                                            // while the database node keeps it as typed.
                                            user.setEmail(email.getText().toString().toLowerCase());
                                            user.setNotificacao(true);

                                            String json = new Gson().toJson(user);

                                            // TelaAcesso later parses this profile JSON into User
                                            // to get the id; the sync and image preferences are
                                            // overwritten with empty strings for the new account.
                                            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_PERFIL, json);
                                            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_SINCRONIZACAO, "");
                                            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_IMAGEM, "");
                                            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_LOGADO, true);

                                            // RESULT_OK tells the caller that registration
                                            // completed; leaving any other way returns without it.
                                            setResult(Activity.RESULT_OK, null);
                                            finish();
                                        }
                                        else
                                        {
                                            //avisando o usuario que o perfil nao foi gravado
                                            new AlertDialog.Builder(TelaCadastrar.this, R.style.AppCompatAlertDialogStyle)
                                                    .setTitle(R.string.alert)
                                                    .setMessage(R.string.falha1)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        // OK only closes the alert; the screen stays open
                                                        // with the entered values so the user can retry.
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                });
                            }
                            else if (!task.isSuccessful())
                            {
                                //Encerrar o progresso da janela
                                dialog.dismiss();

                                //configurando a janela para avisar o usuario sobre status do aplicativo
                                AlertDialog.Builder builder = new AlertDialog.Builder(TelaCadastrar.this, R.style.AppCompatAlertDialogStyle);
                                // Auth failures, such as an email already in use, get falha2,
                                // which differs from falha1 used when the profile write fails.
                                builder.setTitle(R.string.alert)
                                        .setMessage(R.string.falha2)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });

                                //mostranto a janela
                                builder.show();
                            }
                            else
                            {
                                //Encerrar o progresso da janela
                                dialog.dismiss();

                                //configurando a janela para avisar o usuario sobre status do aplicativo
                                AlertDialog.Builder builder = new AlertDialog.Builder(TelaCadastrar.this, R.style.AppCompatAlertDialogStyle);
                                builder.setTitle(R.string.alert)
                                        .setMessage(R.string.falha1)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });

                                //mostranto a janela
                                builder.show();
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates menu_cadastrar; the home item is handled below and every other item goes to the
        // superclass.
        getMenuInflater().inflate(R.menu.menu_cadastrar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            //**********************************************************************************************
            //*                                  BOTÃO DE BACK
            //**********************************************************************************************
            case android.R.id.home:

                // The toolbar home item behaves like the back key, finishing the screen without
                // RESULT_OK.
                onBackPressed();

                break;

            default: return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
