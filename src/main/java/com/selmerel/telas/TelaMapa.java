/*
 * Place of a geo report. The citizen types an address; the Geocoder (pt-BR) looks for it in the
 * city of AplicationID and the matches are listed with SearchAdapter. A match outside the covered
 * cities is refused; one inside fills mEndereco and opens TelaPartilhar, and when the report is
 * sent this screen ends with RESULT_OK too. Extras: "mEndereco" and "mProblema".
 */
package com.selmerel.telas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.adapter.DividerItemDecoration;
import com.selmerel.adapter.SearchAdapter;
import com.selmerel.extras.AplicationID;
import com.selmerel.extras.RemoverAcentos;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Endereco;
import com.selmerel.modal.Problema;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TelaMapa extends AppCompatActivity implements RecyclerViewOnClickListenerHack {

    /**
     * Request code for TelaPartilhar, checked in onActivityResult.
     */
    private static final int REQUEST_EXIT = 1;
    /**
     * Progress dialog shown by Buscar and dismissed in mostrar, on both success and error.
     */
    private static ProgressDialog dialog;
    /**
     * Shared by the search button and list taps, so a tap within one second of a search is ignored
     * as well.
     */
    private long lastClickTime = 0;
    private Endereco mEndereco;
    private Problema mProblema;
    private EditText busca;
    private SearchAdapter adapter;
    /**
     * Replaced with each new result list by mostrar. onClickListener indexes it by adapter
     * position, so it must be the same list that was handed to the adapter.
     */
    private List<Address> enderecos = new ArrayList<>();
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_mapa);

        mEndereco = (Endereco) getIntent().getSerializableExtra("mEndereco");
        mProblema = (Problema) getIntent().getSerializableExtra("mProblema");
        setTitle(mProblema.getNome());

        busca = (EditText) findViewById(R.id.busca);
        // With the pt-BR locale the returned Address fields come in Portuguese.
        geocoder = new Geocoder(this, new Locale("pt", "BR"));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new SearchAdapter(this, enderecos);
        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerView.setAdapter(adapter);

        Button buscar = (Button) findViewById(R.id.buscar);
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Buscar();
            }
        });
    }

    private void Buscar() {
        String texto = busca.getText().toString();

        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
        } else if (texto.length() < 1) {
            busca.setError(getResources().getString(R.string.campo_invalido));
        } else {
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.process), true);

            // Only the first covered city is appended to the query. For example, "Rua A 10"
            // becomes "Rua A 10, <city> - <uf>", and 10 is the most results the geocoder is asked
            // for.
            AplicationID.City cidade = AplicationID.getCity().getCobertura().get(0);
            final String local = texto + ", " + cidade.getCity() + " - " + cidade.getUf();

            // From API 33 the geocoder answers through a listener. Before that, the call blocks,
            // so it runs on its own thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(local, 10, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        mostrar(addresses);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // An error is shown the same way as no match: an empty list and the
                        // nenhum_endereco snackbar.
                        mostrar(new ArrayList<Address>());
                    }
                });
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            mostrar(geocoder.getFromLocationName(local, 10));
                        } catch (IOException e) {
                            mostrar(new ArrayList<Address>());
                        }
                    }
                }.start();
            }
        }
    }

    private void mostrar(final List<Address> lista) {
        // mostrar can be reached from the worker thread or the geocoder callback, so the UI work
        // is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // Each search replaces the previous results rather than adding to them.
                enderecos = lista;
                adapter.setFilter(enderecos);
                if (enderecos.isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.nenhum_endereco, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClickListener(View view, int position) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();

        Address endereco = enderecos.get(position);
        // When the locality is null, the sub-admin area is used as the city, both for the coverage
        // check and for the saved address.
        String cidade = endereco.getLocality() != null ? endereco.getLocality() : endereco.getSubAdminArea();

        // Matches outside the covered cities get only an alert; mEndereco is left unchanged and no
        // screen opens.
        if (!coberta(cidade)) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.fora_cobertura)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return;
        }

        // When the street is null, the first full address line is stored as the street.
        mEndereco.setRua(endereco.getThoroughfare() != null ? endereco.getThoroughfare() : endereco.getAddressLine(0));
        // A missing or non-numeric house number becomes -1, which TelaPartilhar shows as "s/n" and
        // leaves out of the saved report.
        mEndereco.setNumero(numero(endereco.getSubThoroughfare()));
        mEndereco.setBairro(endereco.getSubLocality());
        mEndereco.setCidade(cidade);
        mEndereco.setEstado(endereco.getAdminArea());
        mEndereco.setLat(endereco.getLatitude());
        mEndereco.setLng(endereco.getLongitude());

        Intent intent = new Intent(this, TelaPartilhar.class);
        intent.putExtra("mEndereco", mEndereco);
        intent.putExtra("mProblema", mProblema);
        startActivityForResult(intent, REQUEST_EXIT);
    }

    /**
     * Compares the city with each covered city after passing both through RemoverAcentos.remover,
     * ignoring case, so "CIDADE" matches "cidade". A null city is never covered.
     */
    private static boolean coberta(String cidade) {
        if (cidade == null) return false;
        for (AplicationID.City c : AplicationID.getCity().getCobertura()) {
            if (RemoverAcentos.remover(c.getCity()).equalsIgnoreCase(RemoverAcentos.remover(cidade))) return true;
        }
        return false;
    }

    // "120" vira 120; sem número, ou "120-A", fica -1
    private static int numero(String texto) {
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT && resultCode == Activity.RESULT_OK) {
            // The RESULT_OK is passed on so the screen that opened this one also learns the report
            // was sent. Other results keep this list open for another pick.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up/home action behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
