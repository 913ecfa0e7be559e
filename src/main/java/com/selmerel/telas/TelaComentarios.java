/*
 * Comments on one report: the children of servicos/<idServico>/count_mg, each {mensagem, id_user,
 * timestamp}, oldest first, the signed-in citizen's own ones apart from the city hall's. The list
 * follows the database live until the screen is destroyed. The status label follows the 0..6
 * mapping of TelaPonto. Extras: "idServico", "mStatus" and "anonimo".
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

/**
 * mListener and comentarios are kept in fields because onDestroy detaches the listener and Enviar
 * pushes new keys from comentarios.
 */
public class TelaComentarios extends AppCompatActivity {

    /**
     * Shown by Enviar and dismissed in its completion callback; being static, it is one slot
     * shared by every instance of this screen, and each send overwrites it.
     */
    private static ProgressDialog dialog;
    /**
     * Updated only when a tap is accepted.
     */
    private long lastClickTime = 0;
    private String idServico;
    private boolean anonimo;
    private User usuario;
    private LinearLayout lista;
    private EditText mensagem;
    private DatabaseReference comentarios;
    private ValueEventListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_comentarios);

        idServico = getIntent().getStringExtra("idServico");
        anonimo = getIntent().getBooleanExtra("anonimo", false);
        // mostrar calls usuario.getId(), so a profile must already be stored under PREF_KEY_PERFIL
        // before this screen opens.
        usuario = new Gson().fromJson(Preferencias.getPrefString(this, Preferencias.PREF_KEY_PERFIL), User.class);

        ((TextView) findViewById(R.id.status)).setText(status(getIntent().getIntExtra("mStatus", -1)));
        lista = (LinearLayout) findViewById(R.id.lista);
        mensagem = (EditText) findViewById(R.id.mensagem);

        Button enviar = (Button) findViewById(R.id.enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce on the monotonic clock. Taps at 5000 ms and 5600 ms are 600 apart, so
                // the second is ignored; a third at 6100 is 1100 after the last accepted tap and
                // sends.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Enviar();
            }
        });

        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every change redraws the whole thread, clearing it and re-adding each child,
                // including right after the citizen's own send.
                lista.removeAllViews();
                // Children of a snapshot from an ordered query arrive in that query's order, here
                // ascending timestamp.
                for (DataSnapshot comentario : dataSnapshot.getChildren()) {
                    mostrar(comentario);
                }
            }

            // When the read is cancelled, the list keeps whatever was drawn last.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // For idServico "s1" this is servicos/s1/count_mg. Enviar rebuilds the same path as a
        // string, so the two must change together.
        comentarios = FirebaseDatabase.getInstance().getReference().child("servicos").child(idServico).child("count_mg");
        comentarios.orderByChild("timestamp").addValueEventListener(mListener);
    }

    /**
     * Status codes 3 and 5 share one label. Code 2, the -1 default used when "mStatus" is missing,
     * and any other value all fall to descricao106.
     */
    private static int status(int mStatus) {
        switch (mStatus) {
            case 0: return R.string.descricao104;
            case 1: return R.string.descricao105;
            case 3:
            case 5: return R.string.descricao107;
            case 4: return R.string.descricao108;
            case 6: return R.string.descricao109;
            default: return R.string.descricao106;
        }
    }

    // Os do cidadão ficam à direita; os da prefeitura, à esquerda
    private void mostrar(DataSnapshot comentario) {
        // Inflating with lista as parent but without attaching gives the view
        // LinearLayout.LayoutParams, which mostrar casts to set gravity before addView.
        View item = LayoutInflater.from(this).inflate(R.layout.item_comentario, lista, false);
        // Calling equals on the user's id means a comment with no id_user gives false and is shown
        // as the city hall's.
        boolean meu = usuario.getId().equals(comentario.child("id_user").getValue(String.class));
        // A comment with no timestamp child gets empty date text instead of a relative time.
        Long timestamp = comentario.child("timestamp").getValue(Long.class);

        ((TextView) item.findViewById(R.id.title)).setText(meu ? (anonimo ? R.string.anonimo : R.string.voce) : R.string.prefeitura);
        ((TextView) item.findViewById(R.id.descricao)).setText(comentario.child("mensagem").getValue(String.class));
        ((TextView) item.findViewById(R.id.data)).setText(timestamp != null ? Util.getTimeAgoPedro(this, timestamp) : "");
        // Own comments and the city hall's also differ in background color.
        item.setBackgroundResource(meu ? R.color.comentarioMeu : R.color.comentarioPrefeitura);
        ((LinearLayout.LayoutParams) item.getLayoutParams()).gravity = meu ? Gravity.END : Gravity.START;
        lista.addView(item);
    }

    private void Enviar() {
        // The text is not trimmed, so a single space passes the length check below.
        String texto = mensagem.getText().toString();

        // Connectivity is checked first, so with no connection an empty field shows only the
        // snackbar.
        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        } else if (texto.length() < 1) {
            mensagem.setError(getResources().getString(R.string.campo_invalido));
        } else {
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.process), true);

            HashMap<String, Object> comentario = new HashMap<>();
            comentario.put("mensagem", texto);
            comentario.put("id_user", usuario.getId());
            // ServerValue.TIMESTAMP is replaced by the server's own clock in milliseconds, so
            // ordering by timestamp does not depend on the phone's clock.
            comentario.put("timestamp", ServerValue.TIMESTAMP);

            Map<String, Object> childUpdates = new HashMap<>();
            // push().getKey() creates a new, time-ordered unique key on the device without writing
            // anything; the comment is then written under that key.
            childUpdates.put("/servicos/" + idServico + "/count_mg/" + comentarios.push().getKey(), comentario);

            FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Dismissed before the error check, so the progress dialog closes on both
                    // outcomes.
                    dialog.dismiss();
                    if (databaseError != null) {
                        new AlertDialog.Builder(TelaComentarios.this, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao20)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else {
                        // The field is cleared only on success, so the text stays in place after a
                        // failure for another attempt.
                        mensagem.setText("");
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here stops database updates from redrawing a destroyed screen.
        comentarios.removeEventListener(mListener);
    }
}
