/*
 * Shows the details of one service record from the Firebase Realtime Database, chosen by the
 * "idServico" extra. onCreate binds the views and passes the id to init, which checks connectivity
 * and then attaches a persistent listener on servicos/<id>. Each time that node changes, a
 * one-shot read of problemas/<id_problema> follows, and its callback fills every view from the
 * service snapshot plus the problem's name. The listener and mDatabase are kept in fields so the
 * refresh menu item and onDestroy can detach the listener. The last status read is kept in mStatus
 * and is passed, with the id, to TelaComentarios.
 */
package com.selmerel.telas;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class TelaPonto extends AppCompatActivity {

    /**
     * Status code copied from the latest service snapshot, or -1 when the record has none. It
     * stays at its default 0 until the first data callback arrives.
     */
    private int mStatus;
    public TextView comments, protocolo;
    /**
     * Key of the service node under "servicos". It stays null if the launching Intent carried no
     * "idServico" extra.
     */
    private String idServico;
    private TextView problema, status, data,referencia;
    private TextView endereco, cidade;
    public LinearLayout layout_comments;
    private ImageView image, map;
    private Button mBaixar;
    /**
     * Placeholder shown only when the record has no photo URL. It is hidden while a photo loads
     * and after a load finishes, whether it succeeds or fails.
     */
    private View view;
    /**
     * Photo area made visible before every Picasso load. It is hidden only when the record has no
     * photo URL; a finished load leaves it visible.
     */
    private RelativeLayout carregar;

    private ProgressBar mProgressaBar, loadingImg;
    private ScrollView mScrollView;

    /**
     * Handle to the persistent listener on the service node. Refresh and onDestroy need it to
     * detach the listener; without that, each refresh would add another listener on top of the old
     * one.
     */
    private ValueEventListener mListener;
    /**
     * Root database reference, assigned in init only when a connection is available, so it can
     * still be null when the listener is removed. Because it is static, every instance of this
     * screen shares it.
     */
    private static DatabaseReference mDatabase;
    /**
     * Street and coordinates are fields rather than locals because the map click listener and its
     * popup read them after the data callback has returned.
     */
    private String fla_rua;
    private double fla_lat, fla_lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_ponto);

        // idServico is assigned only when the key is present, so a missing extra leaves it null
        // when init is called.
        Bundle extras = getIntent().getExtras();
        if (getIntent().hasExtra("idServico")) {
            idServico = extras.getString("idServico");
        }

        mProgressaBar = (ProgressBar) findViewById(R.id.progressBar);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        carregar = (RelativeLayout) findViewById(R.id.carregando);
        loadingImg = (ProgressBar) findViewById(R.id.loading);
        view = findViewById(R.id.view);
        mBaixar = (Button) findViewById(R.id.baixar);
        problema = (TextView) findViewById(R.id.problema);
        status = (TextView) findViewById(R.id.status);
        map = (ImageView) findViewById(R.id.map);
        image = (ImageView) findViewById(R.id.iv);
        endereco = (TextView) findViewById(R.id.endereco);
        cidade = (TextView) findViewById(R.id.cidade);
        referencia = (TextView) findViewById(R.id.referencia);
        data = (TextView) findViewById(R.id.data);
        protocolo = (TextView) findViewById(R.id.protocolo);
        comments = (TextView) findViewById(R.id.comments);

        layout_comments = (LinearLayout) findViewById(R.id.layout_comments);
        // Passes the id and the last status read to the comments screen. If tapped before any data
        // arrives, mStatus is still 0.
        layout_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TelaPonto.this, TelaComentarios.class);
                intent.putExtra("idServico", idServico);
                intent.putExtra("mStatus", mStatus);
                startActivity(intent);
            }
        });

        // The refresh menu item also calls init, so all loading-state view changes happen there
        // rather than here.
        init(idServico);
    }

    /**
     * Shows the progress bar and hides the content, then either shows a no-connection alert or
     * attaches the listener. On the no-connection path the progress bar stays visible and
     * mListener keeps its previous value. Callers must detach any earlier listener first, as
     * onOptionsItemSelected does.
     */
    private void init(final String idservico) {

        mProgressaBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);

        // The OK button on this alert only dismisses it; nothing is retried until the user
        // refreshes.
        if(!Util.verifyConnection(getApplicationContext())){
            AlertDialog.Builder alert1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alert1.setTitle(R.string.alert).setMessage(R.string.sem_conexao).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alert1.show();

        }else {

            mDatabase = FirebaseDatabase.getInstance().getReference();

            // addValueEventListener fires once with the current data and again on every later
            // change. The whole view population below therefore runs again each time the record
            // changes remotely.
            mListener = mDatabase.child("servicos").child(idservico).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    // A null value means no node exists for this id. The alert's OK button leaves
                    // the screen through onBackPressed.
                    if (dataSnapshot.getValue() == null) {

                        AlertDialog.Builder alert1 = new AlertDialog.Builder(TelaPonto.this, R.style.AppCompatAlertDialogStyle);
                        alert1.setTitle(R.string.alert).setMessage(R.string.descricao46).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onBackPressed();
                            }
                        });
                        alert1.show();

                    } else {

                        // The snapshot key is the service id itself; it is shown later as the
                        // protocol number.
                        final String key_servido = dataSnapshot.getKey();
                        final String id_problema;

                        if (dataSnapshot.child("id_problema").getValue() != null) {
                            id_problema = dataSnapshot.child("id_problema").getValue(String.class);
                        } else {
                            id_problema = null;
                        }

                        // The problem type lives in a separate node. The id read from the service
                        // is used for a single-value lookup of its name, and each service change
                        // issues a fresh lookup.
                        mDatabase.child("problemas").child("" + id_problema).addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                // The content is revealed only after both reads have returned, so
                                // it never appears half-filled.
                                mProgressaBar.setVisibility(View.GONE);
                                mScrollView.setVisibility(View.VISIBLE);

                                // Each optional child is read behind a null check and falls back
                                // to a sentinel: -1 for numbers, null for strings, 0 for
                                // coordinates. The display code below tests these sentinels to
                                // decide what to show.
                                final int fla_status;
                                if (dataSnapshot.child("status").getValue() != null) {
                                    fla_status = dataSnapshot.child("status").getValue(Integer.class);
                                } else {
                                    fla_status = -1;
                                }
                                // Reset on every callback so a street from an earlier snapshot
                                // does not carry over into a later one that lacks it.
                                fla_rua = null;
                                if (dataSnapshot.child("rua").getValue() != null) {
                                    fla_rua = dataSnapshot.child("rua").getValue(String.class);
                                }
                                final int fla_numero;
                                if (dataSnapshot.child("numero").getValue() != null) {
                                    fla_numero = dataSnapshot.child("numero").getValue(Integer.class);
                                } else {
                                    fla_numero = -1;
                                }
                                final String fla_bairro;
                                if (dataSnapshot.child("bairro").getValue() != null) {
                                    fla_bairro = dataSnapshot.child("bairro").getValue(String.class);
                                } else {
                                    fla_bairro = null;
                                }
                                final String fla_estado;
                                if (dataSnapshot.child("estado").getValue() != null) {
                                    fla_estado = dataSnapshot.child("estado").getValue(String.class);
                                } else {
                                    fla_estado = null;
                                }
                                final String fla_cidade;
                                if (dataSnapshot.child("cidade").getValue() != null) {
                                    fla_cidade = dataSnapshot.child("cidade").getValue(String.class);
                                } else {
                                    fla_cidade = null;
                                }
                                final String fla_referencia;
                                if (dataSnapshot.child("descricao").getValue() != null) {
                                    fla_referencia = dataSnapshot.child("descricao").getValue(String.class);
                                } else {
                                    fla_referencia = null;
                                }
                                final String fla_url_photo;
                                if (dataSnapshot.child("url_photo").getValue() != null) {
                                    fla_url_photo = dataSnapshot.child("url_photo").getValue(String.class);
                                } else {
                                    fla_url_photo = null;
                                }
                                final long fla_timestamp;
                                if (dataSnapshot.child("timestamp").getValue() != null) {
                                    fla_timestamp = dataSnapshot.child("timestamp").getValue(Long.class);
                                } else {
                                    fla_timestamp = -1;
                                }
                                // Coordinates are reset the same way. A snapshot without "lat" or
                                // "lng" leaves 0 for navigation.
                                fla_lat = 0;
                                if (dataSnapshot.child("lat").getValue() != null) {
                                    fla_lat = dataSnapshot.child("lat").getValue(Double.class);
                                }
                                fla_lng = 0;
                                if (dataSnapshot.child("lng").getValue() != null) {
                                    fla_lng = dataSnapshot.child("lng").getValue(Double.class);
                                }

                                // The count is the number of children under "count_mg", not a
                                // stored number. For example, three child entries give 3.
                                final long comentarios;
                                if (dataSnapshot.child("count_mg").getValue() != null) {
                                    comentarios = dataSnapshot.child("count_mg").getChildrenCount();
                                } else {
                                    comentarios = 0;
                                }

                                String tipo_problema = snapshot.child("nome").getValue(String.class);
                                problema.setText(tipo_problema);

                                // Updated here so a comments screen opened afterwards receives the
                                // code currently shown.
                                mStatus = fla_status;

                                // Maps status codes to labels. Codes 3 and 5 share one label, and
                                // any other value, including the missing-status -1, falls back to
                                // the label used for 2.
                                if (mStatus == 0) {
                                    status.setText(R.string.descricao104);
                                } else if (mStatus == 1) {
                                    status.setText(R.string.descricao105);
                                } else if (mStatus == 2) {
                                    status.setText(R.string.descricao106);
                                } else if (mStatus == 3 || mStatus == 5) {
                                    status.setText(R.string.descricao107);
                                } else if (mStatus == 4) {
                                    status.setText(R.string.descricao108);
                                } else if (mStatus == 6) {
                                    status.setText(R.string.descricao109);
                                }else {
                                    status.setText(R.string.descricao106);
                                }

                                // The address is built only when a street exists. For example, rua
                                // "Rua A", numero 120 and bairro "Centro" give "Rua A, 120 -
                                // Centro"; with no number, ", s/n" is appended instead. The city
                                // line gets ", " plus the state only when a state is present.
                                if (fla_rua != null) {

                                    endereco.setVisibility(View.VISIBLE);
                                    cidade.setVisibility(View.VISIBLE);
                                    endereco.setText(fla_rua);
                                    if (fla_numero != -1) {
                                        endereco.setText(endereco.getText() + ", " + fla_numero);
                                    } else {
                                        endereco.setText(endereco.getText() + ", s/n");
                                    }
                                    if (fla_bairro != null) {
                                        endereco.setText(endereco.getText() + " - " + fla_bairro);
                                    }
                                    cidade.setText(fla_cidade);
                                    if (fla_estado != null) {
                                        cidade.setText(cidade.getText() + ", " + fla_estado);
                                    }

                                } else {
                                    // Without a street, neither address line is shown.
                                    endereco.setVisibility(View.GONE);
                                    cidade.setVisibility(View.GONE);
                                }

                                // A missing description and an empty one both show the nenhuma3
                                // string. Only a non-empty description gets the referencia prefix.
                                if (fla_referencia != null) {
                                    if (fla_referencia.length() > 0) {
                                        referencia.setText(getResources().getString(R.string.referencia)+": "+fla_referencia);
                                    } else {
                                        referencia.setText(R.string.nenhuma3);
                                    }
                                } else {
                                    referencia.setText(R.string.nenhuma3);
                                }
                                // The timestamp, or -1 when absent, is turned into display text by
                                // Util.getTimeAgoPedro.
                                data.setText(Util.getTimeAgoPedro(TelaPonto.this, fla_timestamp));
                                // The service key fills the placeholder in the protocolo format
                                // string.
                                protocolo.setText(String.format(getResources().getString(R.string.protocolo), "" + key_servido));

                                // There are three wordings: one for zero, one for exactly one, and
                                // a formatted count for anything higher. For example, 5 fills
                                // descricao123 with "5".
                                if (comentarios == 0) {
                                    comments.setText(getResources().getString(R.string.descricao121));
                                } else if (comentarios == 1) {
                                    comments.setText(getResources().getString(R.string.descricao122));
                                } else {
                                    comments.setText(String.format(getResources().getString(R.string.descricao123), "" + comentarios));
                                }

                                // While the photo loads, the retry button, placeholder and image
                                // are hidden and the spinner is shown. Picasso's callback then
                                // shows the image on success, or the retry button on failure.
                                if (fla_url_photo != null) {

                                    mBaixar.setVisibility(View.GONE);
                                    view.setVisibility(View.GONE);
                                    image.setVisibility(View.GONE);
                                    loadingImg.setVisibility(View.VISIBLE);
                                    carregar.setVisibility(View.VISIBLE);

                                    Picasso.with(TelaPonto.this)
                                            .load(fla_url_photo)
                                            .into(image, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    loadingImg.setVisibility(View.GONE);
                                                    mBaixar.setVisibility(View.GONE);
                                                    view.setVisibility(View.GONE);
                                                    image.setVisibility(View.VISIBLE);
                                                }
                                                @Override
                                                public void onError() {
                                                    loadingImg.setVisibility(View.GONE);
                                                    view.setVisibility(View.GONE);
                                                    image.setVisibility(View.GONE);
                                                    mBaixar.setVisibility(View.VISIBLE);
                                                }
                                            });

                                } else {
                                    loadingImg.setVisibility(View.GONE);
                                    mBaixar.setVisibility(View.GONE);
                                    image.setVisibility(View.GONE);
                                    carregar.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                }

                                // The retry button repeats the same load. Its listener is
                                // reassigned on every data callback, so it always uses the URL
                                // from the latest snapshot.
                                mBaixar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (fla_url_photo != null) {
                                            mBaixar.setVisibility(View.GONE);
                                            view.setVisibility(View.GONE);
                                            image.setVisibility(View.GONE);
                                            loadingImg.setVisibility(View.VISIBLE);
                                            carregar.setVisibility(View.VISIBLE);

                                            Picasso.with(TelaPonto.this)
                                                    .load(fla_url_photo)
                                                    .into(image, new Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            loadingImg.setVisibility(View.GONE);
                                                            mBaixar.setVisibility(View.GONE);
                                                            view.setVisibility(View.GONE);
                                                            image.setVisibility(View.VISIBLE);
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            loadingImg.setVisibility(View.GONE);
                                                            view.setVisibility(View.GONE);
                                                            image.setVisibility(View.GONE);
                                                            mBaixar.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                        } else {
                                            loadingImg.setVisibility(View.GONE);
                                            mBaixar.setVisibility(View.GONE);
                                            image.setVisibility(View.GONE);
                                            carregar.setVisibility(View.GONE);
                                            view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                                // The map icon is shown only when a street exists. The popup also
                                // hides its gps item in that case, using the current value of the
                                // field.
                                if(fla_rua != null) {
                                    map.setVisibility(View.VISIBLE);
                                }else {
                                    map.setVisibility(View.GONE);
                                }
                                map.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        PopupMenu popup = new PopupMenu(TelaPonto.this, v);
                                        popup.inflate(R.menu.popmenu_ponto);
                                        Menu menu_i = popup.getMenu();
                                        if(fla_rua == null) {
                                            menu_i.findItem(R.id.gps).setVisible(false);
                                        }else {
                                            menu_i.findItem(R.id.gps).setVisible(true);
                                        }
                                        popup.show();
                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {

                                                switch (item.getItemId()) {
                                                    case R.id.gps:
                                                        // Builds a navigation URI from the stored
                                                        // coordinates. For example, lat -23.5 and lng -46.6
                                                        // give "google.navigation:q=-23.5,-46.6".
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+fla_lat+","+fla_lng));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        break;
                                                }
                                                // Returns true for every item, marking the click as
                                                // handled even when it is not gps.
                                                return true;
                                            }
                                        });
                                    }
                                });

                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                // The type name could not be read: the spinner stops and the alert
                                // leaves the screen, as when the service itself cannot be read.
                                mProgressaBar.setVisibility(View.GONE);
                                AlertDialog.Builder alert1 = new AlertDialog.Builder(TelaPonto.this, R.style.AppCompatAlertDialogStyle);
                                alert1.setTitle(R.string.alert).setMessage(R.string.descricao47).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        onBackPressed();
                                    }
                                });
                                alert1.show();
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    // Only the progress bar is hidden; the content stays hidden behind the alert.
                    mProgressaBar.setVisibility(View.GONE);

                    if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED) {

                        // Both branches show an alert whose OK button leaves the screen; only the
                        // message differs.
                        AlertDialog.Builder alert1 = new AlertDialog.Builder(TelaPonto.this, R.style.AppCompatAlertDialogStyle);
                        alert1.setTitle(R.string.alert).setMessage(R.string.descricao46).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onBackPressed();
                            }
                        });
                        alert1.show();

                    } else {

                        AlertDialog.Builder alert1 = new AlertDialog.Builder(TelaPonto.this, R.style.AppCompatAlertDialogStyle);
                        alert1.setTitle(R.string.alert).setMessage(R.string.descricao47).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onBackPressed();
                            }
                        });
                        alert1.show();

                    }
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home falls through to the final return true. Refresh detaches the current listener
        // before init attaches a new one, so updates are not delivered twice.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:

                onBackPressed();

                break;
            case R.id.refresh:
                if (mDatabase != null && mListener != null) {
                    mDatabase.child("servicos").child(idServico).removeEventListener(mListener);
                }
                init(idServico);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ponto, menu);
        return true;
    }

    /**
     * Detaches the listener so database callbacks stop updating this activity's views after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDatabase != null && mListener != null) {
            mDatabase.child("servicos").child(idServico).removeEventListener(mListener);
        }
    }
}
