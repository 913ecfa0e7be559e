/*
 * Shows a discount coupon passed in by the launching screen and, on every load or refresh, issues
 * a fresh discount code for it before showing anything. onCreate binds the views and calls reset.
 * reset checks the network and builds a code from the current year plus 13 random digits. It then
 * writes a record under descontos_gerados keyed by that code and, only once the write succeeds,
 * stores the code in the coupon and calls UpdateView to fill the screen, draw the QR code and
 * start the image download. On any failure the swipe layout is hidden and a retry button appears
 * that runs reset again.
 */
package com.selmerel.telas;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.modal.Cupom;
import com.selmerel.modal.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

public class TelaDesconto extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private DatabaseReference mDatabase;

    private ImageView img, qrcode;
    private Button baixar;
    private TextView descricao, title, subtitle, code, validade, endereco, phone;

    private Cupom cupom;

    private ProgressBar progress;

    private ScrollView scrollView;

    private Button button_atualizar;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Gson gson = new Gson();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each loop appends one decimal digit from 0 to 9, so the result always has exactly quantidade
     * characters and keeps leading zeros; 13 gives a string such as "0481937265013", and 0 gives
     * an empty string.
     */
    private static String digitosAleatorios(int quantidade) {
        StringBuilder sb = new StringBuilder(quantidade);
        for (int i = 0; i < quantidade; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_desconto);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The coupon arrives as a Serializable extra under "cupom"; reset later sets its
            // discount code, so the same object carries both the coupon data and the generated
            // code.
            cupom = (Cupom) extras.getSerializable("cupom");
        }

        //View
        button_atualizar = (Button) findViewById(R.id.button_atualizar);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        img = (ImageView) findViewById(R.id.iv);
        baixar = (Button) findViewById(R.id.baixar);
        progress = (ProgressBar) findViewById(R.id.loading);
        qrcode = (ImageView) findViewById(R.id.qrcode);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        validade = (TextView) findViewById(R.id.data);
        endereco = (TextView) findViewById(R.id.endereco);
        phone = (TextView) findViewById(R.id.phone);
        code = (TextView) findViewById(R.id.id_cupom);
        descricao = (TextView) findViewById(R.id.descricao);

        baixar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DowloadImage();
            }
        });

        button_atualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry has to show the swipe layout again because the failure paths in reset
                // hide it, and its refresh spinner is the only loading indicator.
                scrollView.setVisibility(View.GONE);
                button_atualizar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                reset();
            }
        });

        // Content stays hidden until a code has been recorded; only UpdateView makes the scroll
        // view visible.
        scrollView.setVisibility(View.GONE);
        reset();
    }

    /**
     * Keeps one of three states: loading shows only the progress bar, success shows only the
     * image, and failure shows only the baixar button, which calls this method again to retry. A
     * coupon without an image URL hides all three.
     */
    private void DowloadImage() {
        // Carrega a imagem do negócio.
        if (cupom.getImagem() != null) {
            baixar.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            Picasso.with(this).load(cupom.getImagem()).into(img, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                    baixar.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);
                    baixar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            progress.setVisibility(View.GONE);
            baixar.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
        }
    }

    private void UpdateView() {
        DowloadImage();

        title.setText(cupom.getTitle());

        subtitle.setText(cupom.getDescricao());

        // The formatted validity date becomes the format argument of the validade string resource;
        // the empty-string concatenation only turns it into a String.
        validade.setText(getResources().getString(R.string.validade, "" + Util.getFormatDate(this, cupom.getValidade())));

        //Endereco
        endereco.setText(getResources().getString(R.string.no_address));
        phone.setText(getResources().getString(R.string.no_phone));
        if (cupom.getRua() != null) {
            endereco.setText(cupom.getRua());

            if (cupom.getNumero() != null) {
                // Each part is appended to the text already shown. With rua "Rua A", no numero,
                // cidade "X", estado "Y" and bairro "Z", the result is "Rua A, s/n - X, Y - Z".
                endereco.setText(endereco.getText() + ", " + cupom.getNumero());
            } else {
                endereco.setText(endereco.getText() + ", s/n");
            }

            if (cupom.getCidade() != null) {
                endereco.setText(endereco.getText() + " - " + cupom.getCidade() + ", " + cupom.getEstado());
            }

            if (cupom.getBairro() != null) {
                endereco.setText(endereco.getText() + " - " + cupom.getBairro());
            }

            if (cupom.getTelefone() != null) {
                phone.setText(Util.setMaskPhone(cupom.getTelefone()));
            }
        }

        code.setText(cupom.getCode_desconto());

        //Qrcode
        Bitmap bitmap = QRCode.from(cupom.getCode_desconto()).bitmap();
        qrcode.setImageBitmap(bitmap);

        descricao.setText(cupom.getDescricao());

        button_atualizar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // Stops the spinner that reset started, since reaching here means the write succeeded.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void reset() {
        // The spinner is started here because both onCreate and pull-to-refresh enter through this
        // method.
        mSwipeRefreshLayout.setRefreshing(true);

        //Verifica se a rede está conectada.
        if (! Util.verifyConnection(getApplicationContext())) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            button_atualizar.setVisibility(View.VISIBLE);

            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT);
            snackbar.show();
            return;
        }

        // The profile is cached as JSON in preferences; only its id is used here, stored under
        // "code" in the record.
        String json_perfil = Preferencias.getPrefString(this, Preferencias.PREF_KEY_PERFIL);
        final User usuario = gson.fromJson(json_perfil, User.class);

        //Codigo de desconto
        final String desconto_key = ""+ Calendar.getInstance().get(Calendar.YEAR) + digitosAleatorios(13);

        //Timestamp
        Map<String, String> timestamp = ServerValue.TIMESTAMP;

        //Gera o desconto.
        HashMap<String, Object> Mapdesconto = new HashMap<>();
        Mapdesconto.put("code", usuario.getId()); //salva id do usuário
        Mapdesconto.put("id_cupom", cupom.getKey()); //salva id do cupom
        Mapdesconto.put("timestamp", timestamp); //salva o timestamp

        Map<String, Object> childUpdates = new HashMap<>();
        // The generated code is the child key, so each code becomes its own record, and
        // updateChildren writes only that path.
        childUpdates.put("/descontos_gerados/" + desconto_key, Mapdesconto);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                if (databaseError != null) {

                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    button_atualizar.setVisibility(View.VISIBLE);

                    //Snackbar
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), R.string.descricao118, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    return;
                }

                // The code is attached to the coupon only after the write is confirmed, so the
                // screen never shows a code that was not recorded.
                cupom.setCode_desconto(desconto_key);
                UpdateView();
            }
        });
    }

    @Override
    public void onRefresh() {
        reset();
    }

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
