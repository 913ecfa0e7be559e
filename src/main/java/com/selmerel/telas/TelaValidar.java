/*
 * Confirms a six-digit SMS code and then records a club membership entry for the current user.
 * onCreate copies holder data from the intent extras and draws the resend countdown from the
 * PREF_KEY_CODE_SMS send time. Confirming runs Check, then SendCode, which reads users_sms/<user
 * id> and compares the stored code; on a match Save writes users_clube/<user id> and finishes with
 * RESULT_OK. Reenviar stores a new random code, stamps the send time and restarts the 60 s
 * countdown. While the screen is resumed, a chain of one-shot threads refreshes the countdown once
 * per second.
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.modal.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TelaValidar extends AppCompatActivity {

    private DatabaseReference mDatabase;
    private Gson gson = new Gson();

    /**
     * These six fields are copied from the intent extras in onCreate. Without extras the strings
     * stay null and the flag stays false, and Save writes them as they are.
     */
    private boolean flag_titular;
    private String titulo;
    private String nome_titular;
    private String nome_dependente;
    private String cpf;
    private String phone;

    /**
     * One progress dialog is shared by the asynchronous steps. SendCode opens it, and either its
     * own failure paths or Save dismiss it.
     */
    private ProgressDialog dialog;

    private EditText code;
    private TextView contador;
    private Button reenviar;

    //Thread
    private static boolean IS_ON_TOP;
    /**
     * IS_ON_TOP is set in onResume and cleared in onPause. Together with mThread, which holds the
     * newest tick thread, it decides whether a tick schedules the next one.
     */
    private static Thread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_validar);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            flag_titular = extras.getBoolean("titular");
            titulo = extras.getString("titulo");
            nome_titular = extras.getString("nome_titular");
            nome_dependente = extras.getString("nome_dependente");
            cpf = extras.getString("cpf");
            phone = extras.getString("phone");
        }

        contador = (TextView)findViewById(R.id.contador);
        code = (EditText)findViewById(R.id.code);
        reenviar = (Button)findViewById(R.id.reenviar);
        // Sets the countdown or resend button right away, before the first one-second tick.
        UpdateCount();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void UpdateCount() {
        long codeSms = Preferencias.getPrefLong(getApplicationContext(), Preferencias.PREF_KEY_CODE_SMS);
        long now = Calendar.getInstance().getTime().getTime();

        // getDateDiff's result is compared with 60000 and divided by 1000, so it is treated as
        // milliseconds. If the code was sent 45300 ms ago, 45300 / 1000 = 45 and 60 - 45 = 15
        // seconds are shown. At 59500 ms the value is 1, which picks the time8 string.
        if (Util.getDateDiff(codeSms, now) < 60000) {
            long diff = 60 - (Util.getDateDiff(codeSms, now) / 1000);

            String text = "";

            if (diff < 2) {
                text = getResources().getString(R.string.time8, Long.toString(diff));
            } else {
                text = getResources().getString(R.string.time9, Long.toString(diff));
            }

            contador.setText(text);
            contador.setVisibility(View.VISIBLE);
            reenviar.setVisibility(View.GONE);
        } else {
            contador.setVisibility(View.GONE);
            reenviar.setVisibility(View.VISIBLE);
        }
    }

    private void Check() {

        Util.hideSoftKeyboard(TelaValidar.this);

        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        } else if (code.length() < 6) {
            code.setError(getResources().getString(R.string.code_invalido));
        } else {
            SendCode();
        }

    }

    private void SendCode() {
        dialog = ProgressDialog.show(TelaValidar.this, "", getResources().getString(R.string.process), true);

        String jsonPerfil = Preferencias.getPrefString(TelaValidar.this, Preferencias.PREF_KEY_PERFIL);
        User user = gson.fromJson(jsonPerfil,User.class);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users_sms").child(user.getId()).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A user with no users_sms entry gets the same message as a wrong code.
                if (dataSnapshot.getValue() == null) {
                    dialog.dismiss();
                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // -1 stands for no stored code, a value outside the range Reenviar generates.
                int code_val = -1;

                if (dataSnapshot.child("code").getValue() != null) {
                    code_val = dataSnapshot.child("code").getValue(Integer.class);
                }

                // The comparison is between integers, so the typed text is parsed. For example,
                // "0123456" parses to 123456.
                if (code_val != Integer.parseInt(code.getText().toString())) {
                    dialog.dismiss();
                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                } else {
                    // The progress dialog stays open here, and Save dismisses it when its write
                    // completes.
                    Save();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                dialog.dismiss();
                Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
            }

        });
    }

    private void Save() {
        String jsonPerfil = Preferencias.getPrefString(TelaValidar.this, Preferencias.PREF_KEY_PERFIL);
        User user = gson.fromJson(jsonPerfil,User.class);

        // Server-side timestamp placeholder, filled in with the server's time when the write is
        // applied.
        Map<String, String> date = ServerValue.TIMESTAMP;

        HashMap<String, Object> dados = new HashMap<>();
        dados.put("status", 3);
        dados.put("titular", flag_titular);
        dados.put("titulo", titulo);
        dados.put("nome_titular", nome_titular);
        // The dependent name is included only when it is non-empty. Because the update sets the
        // whole node at /users_clube/<id>, a dependent name stored earlier is not kept.
        if (nome_dependente != null && !nome_dependente.isEmpty()) {
            dados.put("nome_dependente", nome_dependente);
        }
        dados.put("cpf", cpf);
        dados.put("phone", phone);
        dados.put("timestamp", date);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/users_clube/" + user.getId(), dados);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                dialog.dismiss();

                if (error != null) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao118, Snackbar.LENGTH_SHORT).show();
                } else {

                    // The alert cannot be cancelled, so OK is the only way out. OK returns
                    // RESULT_OK to the caller before closing.
                    new AlertDialog.Builder(TelaValidar.this,
                            R.style.AppCompatAlertDialogStyle)
                            .setTitle(null)
                            .setMessage(getResources().getString(R.string.descricao131))
                            .setCancelable(false)
                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK,null);
                                    onBackPressed();
                                }
                            }).show();

                }
            }
        });
    }

    private void Reenviar() {
        dialog = ProgressDialog.show(TelaValidar.this, "", getResources().getString(R.string.process), true);

        String jsonPerfil = Preferencias.getPrefString(TelaValidar.this, Preferencias.PREF_KEY_PERFIL);
        User user = gson.fromJson(jsonPerfil,User.class);

        // nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999, which
        // always has six digits and fits the length check in Check.
        int randomNumber = new SecureRandom().nextInt(900000) + 100000;

        HashMap<String, Object> dados = new HashMap<>();
        dados.put("code", randomNumber);
        dados.put("phone", phone);

        Map<String, Object> childUpdates = new HashMap<>();
        // Replaces the user's previous entry, so only the newest code will match in SendCode.
        childUpdates.put("/users_sms/" + user.getId(), dados);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                dialog.dismiss();

                if (error != null) {

                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao118, Snackbar.LENGTH_SHORT).show();

                } else {

                    Date dateNow = Calendar.getInstance().getTime();
                    // The send time is saved only after the write succeeds. UpdateCount then hides
                    // the resend button and starts the 60 s countdown.
                    Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_CODE_SMS, dateNow.getTime());
                    UpdateCount();

                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao132, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    public void onClickConfirmar(View view) {
        Check();
    }

    /**
     * No throttle is needed here: while the countdown runs, UpdateCount hides the resend button,
     * which limits resends to one per 60 s.
     */
    public void onClickReenviar(View view) {
        Reenviar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before runClock so the first tick sees the screen as resumed.
        IS_ON_TOP = true;
        runClock();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the flag is cleared, a tick already sleeping wakes, skips the update and schedules
        // no further tick.
        IS_ON_TOP = false;
    }

    private void runClock() {

        // Each thread sleeps one second and then posts UpdateCount plus runClock to the UI thread.
        // That post creates the next thread, forming a chain of single-tick threads rather than
        // one looping thread.
        mThread = new Thread() {
            @Override public void run() {
                {
                    SystemClock.sleep(1000);
                    // só a corrente mais nova segue: uma volta ao onResume começa outra
                    if (IS_ON_TOP && mThread == this) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateCount();
                                runClock();
                            }
                        });
                    }
                }
            }
        };

        mThread.start();
    }

}
