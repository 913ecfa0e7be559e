/*
 * Shows one refreshable list built from two one-time reads of Firebase Realtime Database:
 * download1 reads active entries under "problemas", then starts download2 for "links", which calls
 * printView. printView sorts both lists and merges them under section headers into mData, putting
 * a coupon row first when the city's club flag is set. arrayFilter holds the rows the adapter
 * currently shows, and click positions index into it. Search text narrows arrayFilter after a 300
 * ms pause. Tapping a row opens a coupon, map, share or link screen, depending on the row's
 * fields.
 */
package com.selmerel.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.DividerItemDecoration;
import com.selmerel.adapter.MyRecycler;
import com.selmerel.extras.AplicationID;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.RemoverAcentos;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Endereco;
import com.selmerel.modal.Problema;
import com.selmerel.modal.SectionOrRow;
import com.selmerel.modal.User;
import com.selmerel.telas.TelaAcesso;
import com.selmerel.telas.TelaCupons;
import com.selmerel.telas.TelaLink;
import com.selmerel.telas.TelaMapa;
import com.selmerel.telas.TelaPartilhar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelatarFragment extends Fragment implements SearchView.OnQueryTextListener, RecyclerViewOnClickListenerHack, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so every instance of this fragment shares it. Only its problem id and name are set,
     * in onClickListener, just before it is sent as an extra to TelaMapa or TelaPartilhar.
     */
    private static Endereco mEndereco = new Endereco();
    /**
     * Time of the last accepted tap, from elapsedRealtime. Taps less than 1000 ms after it are
     * ignored.
     */
    private long lastClickTime = 0;
    private boolean previouslyInBackground;
    /**
     * Set to true only when printView has built a non-empty list. On a later onCreateView for the
     * same instance, it stops the data from loading again.
     */
    private boolean flagInit = false;
    private RecyclerView recyclerview;
    private static ProgressDialog dialog;
    /**
     * Static lists that onCreate replaces with new empty ones. array_manif and array_links hold
     * the raw results of the two reads.
     */
    private static List<Problema> array_manif;
    private static List<Problema> array_links;
    /**
     * The merged list with section headers and rows. The adapter is always built on this object.
     */
    private static List<SectionOrRow> mData;
    /**
     * Either the same object as mData or a filtered copy of it. Taps read positions from it, so it
     * must match what the adapter is showing.
     */
    private static List<SectionOrRow> arrayFilter;
    /**
     * Request code passed with the map and share screens. onActivityResult only passes the result
     * on to super.
     */
    private static final int REQUEST_EXIT = 1;
    /**
     * Runs the first load and the delayed search filter. onQueryTextChange clears every callback
     * still pending on it.
     */
    private Handler mHandler;
    private String mBusca;
    private TextView nenhum;
    private SwipeRefreshLayout refresh;
    private DatabaseReference mDatabase;
    private Gson gson = new Gson();
    /**
     * Parsed from the stored profile in onCreate. Its id is the key of the users_clube read in
     * CheckClub.
     */
    private User usuario;
    private MyRecycler adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so it posts to the main thread, where the views can be touched.
        mHandler = new Handler();
        array_manif = new ArrayList<Problema>();
        array_links = new ArrayList<Problema>();
        mData = new ArrayList<SectionOrRow>();
        arrayFilter = new ArrayList<SectionOrRow>();

        // The profile is stored in preferences as JSON, and Gson turns it back into a User.
        String dados = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(dados, User.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_relatar, container, false);

        setHasOptionsMenu(true);

        nenhum = (TextView) view.findViewById(R.id.info_problemas);
        recyclerview = (RecyclerView) view.findViewById(R.id.rv_problemas);

        refresh = view.findViewById(R.id.swipeRefreshLayout);
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(this);

        // On the first load, the spinner is shown and the load is posted with zero delay. The
        // Runnable therefore runs after this method returns and init has attached the adapter,
        // which printView needs.
        if (!flagInit) {
            refresh.setRefreshing(true);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    boolean conexao = Util.verifyConnection(getContext().getApplicationContext());

                    // With no connection, a snackbar is shown and the spinner stops. Nothing is
                    // read, and mData keeps whatever it held.
                    if (!conexao) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                        refresh.setRefreshing(false);
                    } else {

                        download1();

                    }
                }
            }, 0);
        } else if (flagInit) {
            // After a successful load, nothing is fetched again, and init below shows the mData
            // already loaded.
            if (mData.size() == 0) {
                refresh.setRefreshing(false);
            }
        }

        // Runs on every inflation, so each new RecyclerView gets a new adapter and a single
        // divider decoration.
        init();

        return view;
    }

    /**
     * Builds the adapter on the shared mData list. printView later passes the rebuilt list to it
     * through setFilter.
     */
    private void init() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerview.setLayoutManager(llm);
        adapter = new MyRecycler(mData);
        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerview.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerview.setAdapter(adapter);
    }

    /**
     * Decides on the size of mData, not on the filtered list. A search with no matches still
     * leaves the list visible and the info text hidden.
     */
    private void ViewTela() {
        if (mData.size() == 0) {
            recyclerview.setVisibility(View.GONE);
            nenhum.setVisibility(View.VISIBLE);
        } else {
            recyclerview.setVisibility(View.VISIBLE);
            nenhum.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_problemas, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView;
        // Both branches get the item's action view. The compat call handles the branch for older
        // API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) searchItem.getActionView();
        } else {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search4));

        // Links the search view to the searchable configuration of the host activity.
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text and shows the whole list again. arrayFilter is made the same
                // object as mData, not a copy.
                EditText et = (EditText) getActivity().findViewById(R.id.search_src_text);
                et.setText("");
                arrayFilter = mData;
                adapter.setFilter(arrayFilter);
                ViewTela();
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            // On collapse, the last arrayFilter is applied again, not cleared. A filter still in
            // use stays in place after the search closes.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.setFilter(arrayFilter);
                ViewTela();
                return true;
            }

            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    /**
     * Reads the children of "problemas" whose "ativo" is true, once. If the read is cancelled, the
     * spinner stops, an alert is shown, and download2 never runs.
     */
    private void download1() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("problemas").orderByChild("ativo").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Emptied first, so a pull to refresh replaces the old rows instead of adding to
                // them.
                array_manif.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String id = postSnapshot.getKey();
                    String nome = postSnapshot.child("nome").getValue(String.class);
                    String label_app = null;
                    String logo = null;
                    // Each optional field keeps its default when it is absent: logo and label_app
                    // are null, geo and anonimo are false, and photo is true.
                    Boolean geo = false;
                    Boolean photo = true;
                    Boolean anonimo = false;

                    if (postSnapshot.child("logo").getValue() != null) {
                        logo = postSnapshot.child("logo").getValue(String.class);
                    }

                    if (postSnapshot.child("label_app").getValue() != null) {
                        label_app = postSnapshot.child("label_app").getValue(String.class);
                    }

                    if (postSnapshot.child("geo").getValue() != null) {
                        geo = postSnapshot.child("geo").getValue(Boolean.class);
                    }

                    if (postSnapshot.child("photo").getValue() != null) {
                        photo = postSnapshot.child("photo").getValue(Boolean.class);
                    }

                    if (postSnapshot.child("anonimo").getValue() != null) {
                        anonimo = postSnapshot.child("anonimo").getValue(Boolean.class);
                    }

                    // Rows are created with type 1. onClickListener sends these to the map screen
                    // when geo is set, and to the share screen otherwise.
                    array_manif.add(new Problema(1, id, nome, false, null, label_app, geo, photo, logo, anonimo, false));

                }

                // Starts only after this read has succeeded, so printView sees both lists filled
                // by the same refresh.
                download2();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                refresh.setRefreshing(false);
                new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.descricao15)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reads every child of "links", ordered by "nome", once. A missing url stays null and a
     * missing intern stays false. Rows are created with type 2.
     */
    private void download2() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("links").orderByChild("nome").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                array_links.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String id = postSnapshot.getKey();
                    String nome = postSnapshot.child("nome").getValue(String.class);
                    String url = null;
                    Boolean intern = false;

                    if (postSnapshot.child("url").getValue() != null) {
                        url = postSnapshot.child("url").getValue(String.class);
                    }

                    if (postSnapshot.child("intern").getValue() != null) {
                        intern = postSnapshot.child("intern").getValue(Boolean.class);
                    }

                    array_links.add(new Problema(2, id, nome, true, url, null, false, false, null, false, intern));
                }

                // Runs only after both reads have succeeded. A cancelled read shows the alert
                // instead.
                printView();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                refresh.setRefreshing(false);
                new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.descricao15)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }

    private void printView() {

        // a tela já saiu: não há onde mostrar a lista nem o aviso
        if (getContext() == null) return;

        // When both reads return nothing, an alert is shown, but mData and flagInit are left as
        // they were. Any earlier list stays on screen.
        if (array_manif.size() == 0 && array_links.size() == 0) {
            refresh.setRefreshing(false);
            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setMessage(R.string.descricao49)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {

            // Cleared in place, so the adapter, which holds this same object, sees the rebuilt
            // rows.
            mData.clear();

            // The coupon row goes first, with type 0 and id "-1". A tap on it goes to CheckClub
            // instead of opening a screen.
            if (AplicationID.getCity().getClub()) {
                mData.add(SectionOrRow.createSection("CLUBE DE DESCONTOS"));
                mData.add(SectionOrRow.createRow(new Problema(0, "-1", "Cupons", true, "", null, false, false, null, false, false)));
            }

            if (array_manif.size() > 0) {
                // Sorted by Problema's own ordering before the header and rows are added.
                Collections.sort(array_manif);
                mData.add(SectionOrRow.createSection("MANIFESTAÇÕES"));

                for (int i = 0; i < array_manif.size(); i++) {
                    mData.add(SectionOrRow.createRow(array_manif.get(i)));

                }
            }

            if (array_links.size() > 0) {
                Collections.sort(array_links);
                mData.add(SectionOrRow.createSection("LINKS ÚTEIS"));

                for (int i = 0; i < array_links.size(); i++) {
                    mData.add(SectionOrRow.createRow(array_links.get(i)));
                }
            }

            // Resets the filter to the full list. Any text still in the search view is not applied
            // again until it changes.
            arrayFilter = mData;
            adapter.setFilter(arrayFilter);
            ViewTela();

            refresh.setRefreshing(false);
            // Set here, after a non-empty build, so a recreated view skips the reload.
            flagInit = true;
        }
    }

    @Override
    public void onClickListener(View view, int position) {
        // Example: a tap accepted at 5000 ms and another at 5600 ms give a gap of 600, less than
        // 1000, so the second tap is ignored. lastClickTime stays at 5000, so a tap at 6100 ms is
        // accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();

        // Any exception from the lookup or from starting a screen is printed, and the tap then
        // does nothing.
        try {
            Problema problema = arrayFilter.get(position).getProblema();

            mEndereco.setIdProblema(problema.getId());
            mEndereco.setNomeProblema(problema.getNome());

            // Routing order: type 0 goes to CheckClub; a row with geo set goes to TelaMapa; a row
            // that is not a link goes to TelaPartilhar; a link with intern set opens its url
            // through ACTION_VIEW; any other link opens in TelaLink.
            if (problema.getTipo() == 0) {

                CheckClub();

            } else {

                if (problema.getGeo()) {

                    Intent intent = new Intent(getContext(), TelaMapa.class);
                    intent.putExtra("mEndereco", mEndereco);
                    intent.putExtra("mProblema", problema);
                    startActivityForResult(intent, REQUEST_EXIT);

                } else {

                    if (!problema.getLink()) {
                        Intent intent = new Intent(getContext(), TelaPartilhar.class);
                        intent.putExtra("mEndereco", mEndereco);
                        intent.putExtra("mProblema", problema);
                        startActivityForResult(intent, REQUEST_EXIT);
                    } else {
                        if (problema.getIntern()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(problema.getUrl())));
                        } else {

                            Intent intent = new Intent(getContext(), TelaLink.class);
                            intent.putExtra("link", problema);
                            startActivity(intent);

                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the coupons directly when the city's login-club flag is false. Otherwise it reads the
     * user's "status" under users_clube and chooses a screen or message from that value.
     */
    private void CheckClub() {
        boolean conexao = Util.verifyConnection(getContext().getApplicationContext());

        if (!conexao) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            refresh.setRefreshing(false);
        } else {

            if (!AplicationID.getCity().getLoginClub()) {
                startActivity(new Intent(getContext(), TelaCupons.class));
            } else {

                // Blocks the screen until the read finishes. Both callbacks dismiss it.
                dialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.process), true);

                mDatabase = FirebaseDatabase.getInstance().getReference();
                mDatabase.child("users_clube").child(usuario.getId()).addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dialog.dismiss();

                        // -1 stands for a missing status. Status -1 or 0 opens TelaAcesso, 1 opens
                        // TelaCupons, and 2 and 3 show two different messages that cannot be
                        // dismissed by cancelling. Any other value does nothing.
                        int status = -1;

                        if (dataSnapshot.child("status").getValue() != null) {
                            status = dataSnapshot.child("status").getValue(Integer.class);
                        }

                        if (status == -1 || status == 0) {
                            startActivity(new Intent(getContext(), TelaAcesso.class));
                        } else if (status == 1) {
                            startActivity(new Intent(getContext(), TelaCupons.class));
                        } else if (status == 2) {
                            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(getResources().getString(R.string.descricao133))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else if (status == 3) {
                            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(getResources().getString(R.string.descricao134))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        dialog.dismiss();
                        new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao15)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });

            }
        }
    }

    /**
     * Pull to refresh uses the same connection check as the first load, then runs the whole chain
     * again from download1.
     */
    @Override
    public void onRefresh() {
        boolean conexao = Util.verifyConnection(getContext().getApplicationContext());

        if (!conexao) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            refresh.setRefreshing(false);
        } else {

            download1();
        }
    }

    /**
     * Returning false leaves the submit to the SearchView's default handling.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String mBusca) {
        this.mBusca = mBusca;
        // Clears every pending callback on mHandler, not only earlier filter runs.
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Runnable reads the parameter, not the field, so each run uses the text
                    // it was posted with.
                    if (mBusca.length() > 0) {
                        arrayFilter = verificaString(mData, mBusca);
                        adapter.setFilter(arrayFilter);
                        ViewTela();
                    } else {
                        // Empty text brings back the full list. ViewTela is not called on this
                        // branch.
                        arrayFilter = mData;
                        adapter.setFilter(mData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);

        return true;
    }

    /**
     * Keeps only rows, never section headers. A row is kept when its name contains the query after
     * both are passed through RemoverAcentos and upper-cased. Example: "bur" matches "Buraco",
     * since "BURACO" contains "BUR". The result is a new list, so mData is left unchanged.
     */
    private List<SectionOrRow> verificaString(List<SectionOrRow> nList, String texto) {

        List<SectionOrRow> listaEscolhida = new ArrayList<>();

        for (int i = 0; i < nList.size(); i++) {
            if (nList.get(i).isRow()) {
                if (RemoverAcentos.remover(nList.get(i).getProblema().getNome()).toUpperCase().contains(RemoverAcentos.remover(texto).toUpperCase())) {
                    listaEscolhida.add(nList.get(i));
                }
            }
        }

        return listaEscolhida;
    }

    /**
     * No request code is handled here. Results from the map and share screens go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
