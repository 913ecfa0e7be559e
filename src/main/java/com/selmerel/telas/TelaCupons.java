/*
 * Shows a two-column grid of coupons read from the Firebase Realtime Database and keeps it in step
 * with the server. reset() listens to the ten entries of the cupons_list_all index with the
 * highest timestamp. For each key it reads the coupon from cupons and then its partner from
 * parceiros, and merges the resulting Cupom into mList. Paginacao() appends older pages when the
 * adapter asks for more, and updateItem() drops coupons that are deleted from the index. mList is
 * shared by all these callbacks and by CupomAdapter, and a null entry at its end stands for the
 * loading row of a pending page.
 */
package com.selmerel.telas;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.CupomAdapter;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.modal.Cupom;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own swipe-to-refresh listener, so a pull on the list runs onRefresh().
 */
public class TelaCupons extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Root reference used by reset() and by the nested coupon and partner reads. It stays null
     * until reset() first runs, which onRefresh and onDestroy use to tell whether a query was ever
     * started.
     */
    private DatabaseReference mDatabase;
    private RecyclerView mRecyclerView;
    /**
     * Created in init(), which onCreate calls before any posted Runnable can reach reset(), so the
     * Firebase callbacks find it set.
     */
    private CupomAdapter adapter;
    private Button btVazio, btAtualiza;
    /**
     * Backing list shared with CupomAdapter. Entries are unique by key because containsPosition
     * makes a repeated key replace the old entry instead of appending. While a page loads, a
     * single null at the end marks the loading row.
     */
    private List<Cupom> mList;
    /**
     * Kept so that a later reset(), onRefresh or onDestroy can detach the live first-page
     * listener.
     */
    private ValueEventListener mListener;
    /**
     * Counts partner reads finished for the current first-page snapshot, starting at 1. The read
     * whose count equals the snapshot's child count runs the final sort and refresh.
     */
    private int index;
    /**
     * Same finish counter, for the page being loaded by Paginacao().
     */
    private int index2;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Reference and listener used only by updateItem() to hear removals from the index. They are
     * kept apart from mDatabase and mListener so both pairs can be detached on refresh and
     * destroy.
     */
    private DatabaseReference updateDatabase;
    private ChildEventListener childListener;

    /**
     * Splits a fixed gap among grid columns so every cell gets the same total horizontal margin.
     * With includeEdge, the outer left and right edges also get the full gap.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // column is the position modulo the span count, so with 2 spans positions 0, 2, 4 fall
            // in column 0 and positions 1, 3, 5 fall in column 1.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer arithmetic, with spacing 15 and 2 spans: column 0 gets left 15 and right
                // 1*15/2 = 7, and column 1 gets left 15 - 15/2 = 8 and right 2*15/2 = 15. The
                // inner gap is then 7 + 8 = 15, matching the outer edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top gap, while every row gets a bottom gap, so
                // consecutive rows are separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, with spacing 15 and 2 spans: column 0 gets left 0 and right 15 -
                // 15/2 = 8, and column 1 gets left 7 and right 0. Only the inner gap of 15
                // remains.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /
                // spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Main-thread Handler. Posting with a zero delay defers the connection check and the first
     * load until onCreate has returned and init() has built the adapter.
     */
    protected Handler handler;

    /**
     * Set to true once the first page has been shown or has been found empty.
     */
    private boolean flagInit = false;
    /**
     * Set when a page request returns nothing older than its cursor. Once it is true, onLoadMore
     * stops adding loading rows and requesting pages.
     */
    private boolean aux_page_load_fim = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_cupons);

        // Must exist before init(), which hands this same list instance to the adapter.
        mList = new ArrayList<>();
        handler = new Handler();

        mRecyclerView = findViewById(R.id.rv_list1);
        mSwipeRefreshLayout = findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Retry button shown when the index is empty. Unlike the other start paths, it calls
        // reset() alone and does not call updateItem().
        btVazio = findViewById(R.id.button_vazio);
        btVazio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides both buttons and shows the spinner before the check, so the retry is
                // visible even when it fails at once.
                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Without a connection, the list and spinner are hidden and the retry
                        // button takes their place, which is the same state a failed first load
                        // leaves.
                        if (!Util.verifyConnection(TelaCupons.this)){
                            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        }
                        reset();
                    }
                }, 0);
            }
        });

        // Retry button shown after a failed connection check. It restarts both the first-page
        // listener and the removal listener.
        btAtualiza = findViewById(R.id.button_atualizar);
        btAtualiza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Util.verifyConnection(TelaCupons.this)){
                            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        }
                        reset();
                        updateItem();
                    }
                }, 0);
            }
        });

        // The spinner starts here, before the posted load below runs.
        mSwipeRefreshLayout.setRefreshing(true);

        // Posted instead of run inline, so that init() below has created the adapter before
        // reset() can trigger callbacks that use it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Util.verifyConnection(TelaCupons.this)){
                    Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                    mRecyclerView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btAtualiza.setVisibility(View.VISIBLE);
                    return;
                }
                reset();
                updateItem();
            }
        }, 0);
        // Runs before the posted Runnable, so the grid and adapter exist for the first load.
        init();
    }

    /**
     * Builds the two-column grid, its spacing and the adapter around the shared mList, and
     * connects infinite scrolling to Paginacao().
     */
    private void init() {

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new CupomAdapter(this, mList, mRecyclerView);
        // Offsets are in pixels, 15 between and around cells. The span count here must match the
        // GridLayoutManager's 2, or column positions are computed wrongly.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 15, true));
        mRecyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Pages are requested only while the end has not been reached and at least a full
                // first page of 10 is shown. A shorter list gets no loading row at all.
                if(!aux_page_load_fim && mList.size() >= 10){
                    // The null entry is the adapter's loading row. It is added through the
                    // RecyclerView's queue instead of directly, which keeps the insert out of the
                    // callback that invoked onLoadMore.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mList.add(null);
                            adapter.notifyItemInserted(mList.size() - 1);
                        }
                    });
                    // Queued after the insert above, so size()-2 is the last real coupon just
                    // before the null row, and its timestamp becomes the page cursor. For example,
                    // with 10 coupons plus the null the size is 11, and index 9 holds the cursor.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Paginacao(mList.get(mList.size()-2).getTimestamp());
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Replaces the first-page listener with a fresh one, and builds each Cupom from two chained
     * single reads. mList is not cleared, so coupons already shown stay, and a coupon whose key
     * matches an existing one overwrites it.
     */
    private void reset() {
        // o ouvinte anterior sai antes de entrar o novo
        if (mListener != null) {
            // Skipped on the first call, when mListener is null, which matters because mDatabase
            // is only assigned further down in this method.
            mDatabase.child("cupons_list_all").removeEventListener(mListener);
        }
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {

                index = 1;
                final long tamanho = snapshot.getChildrenCount();
                // An empty index hides the list and shows the empty-state button, and no coupon
                // reads are started.
                if (tamanho == 0) {
                    flagInit = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btVazio.setVisibility(View.VISIBLE);
                    return;
                }
                // Each key starts its own pair of reads, and these can finish in any order. The
                // shared counter, not this loop, decides when the batch is complete.
                for (DataSnapshot childSnapshot : snapshot.getChildren()) {

                    final String key_cupom = childSnapshot.getKey();
                    mDatabase.child("cupons").child(key_cupom).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot cupomSnapshot) {

                            final String createdId ;
                            if (cupomSnapshot.child("created_id").getValue() != null) {
                                createdId = cupomSnapshot.child("created_id").getValue(String.class);

                            } else {
                                createdId = null;
                            }

                            // A coupon without created_id gives the path segment "null", because
                            // string concatenation turns a null reference into that text.
                            mDatabase.child("parceiros").child("" + createdId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot parceiroSnapshot) {

                                    final String title, sub_title, imagem, descricao, rua, numero, bairro, estado, cidade, telefone;

                                    // The coupon's own title field is stored as sub_title. The
                                    // title shown as the main one comes from the partner's nome.
                                    if (cupomSnapshot.child("title").getValue() != null) {
                                        sub_title = cupomSnapshot.child("title").getValue(String.class);
                                    } else {
                                        sub_title = null;
                                    }

                                    final long timestamp, validade;

                                    // timestamp and expired are unboxed into longs, with -1
                                    // standing in when the field is absent.
                                    if (cupomSnapshot.child("timestamp").getValue() != null) {
                                        timestamp = cupomSnapshot.child("timestamp").getValue(Long.class);
                                    } else {
                                        timestamp = -1L;
                                    }

                                    if (cupomSnapshot.child("expired").getValue() != null) {
                                        validade = cupomSnapshot.child("expired").getValue(Long.class);
                                    } else {
                                        validade = -1L;
                                    }

                                    if (cupomSnapshot.child("url_photo").getValue() != null) {
                                        imagem = cupomSnapshot.child("url_photo").getValue(String.class);
                                    } else {
                                        imagem = null;
                                    }

                                    if (cupomSnapshot.child("descricao").getValue() != null) {
                                        descricao = cupomSnapshot.child("descricao").getValue(String.class);
                                    } else {
                                        descricao = null;
                                    }

                                    // Name, address and phone come from the partner record, and
                                    // any field that is absent stays null.
                                    if (parceiroSnapshot.child("nome").getValue() != null) {
                                        title = parceiroSnapshot.child("nome").getValue(String.class);
                                    } else {
                                        title = null;
                                    }

                                    if (parceiroSnapshot.child("rua").getValue() != null) {
                                        rua = parceiroSnapshot.child("rua").getValue(String.class);
                                    } else {
                                        rua = null;
                                    }

                                    if (parceiroSnapshot.child("numero").getValue() != null) {
                                        numero = parceiroSnapshot.child("numero").getValue(String.class);
                                    } else {
                                        numero = null;
                                    }

                                    if (parceiroSnapshot.child("bairro").getValue() != null) {
                                        bairro = parceiroSnapshot.child("bairro").getValue(String.class);
                                    } else {
                                        bairro = null;
                                    }

                                    if (parceiroSnapshot.child("estado").getValue() != null) {
                                        estado = parceiroSnapshot.child("estado").getValue(String.class);
                                    } else {
                                        estado = null;
                                    }

                                    if (parceiroSnapshot.child("cidade").getValue() != null) {
                                        cidade = parceiroSnapshot.child("cidade").getValue(String.class);
                                    } else {
                                        cidade = null;
                                    }

                                    if (parceiroSnapshot.child("telefone").getValue() != null) {
                                        telefone = parceiroSnapshot.child("telefone").getValue(String.class);
                                    } else {
                                        telefone = null;
                                    }

                                    Cupom cupom = new Cupom();
                                    cupom.setKey(key_cupom);
                                    cupom.setTitle(title);
                                    cupom.setSub_title(sub_title);
                                    cupom.setValidade(validade);
                                    cupom.setTimestamp(timestamp);
                                    cupom.setImagem(imagem);
                                    cupom.setDescricao(descricao);
                                    cupom.setRua(rua);
                                    cupom.setNumero(numero);
                                    cupom.setBairro(bairro);
                                    cupom.setEstado(estado);
                                    cupom.setCidade(cidade);
                                    cupom.setTelefone(telefone);

                                    // Matching by key keeps mList free of duplicates when the
                                    // listener fires again with coupons already present.
                                    int position = containsPosition(mList, cupom.getKey());

                                    if (position == -1) {
                                        mList.add(cupom);
                                    } else {
                                        mList.set(position, cupom);
                                    }

                                    // True only for the read that brings the count up to the child
                                    // count. For example, with 3 children the reads finish at
                                    // index 1, 2 and 3, and only the third runs this block.
                                    if (tamanho == index) {
                                        // a linha de carregamento (null) fica no fim, e a página que ela espera segue carregando
                                        boolean carregando = mList.remove(null);
                                        // Cupom's natural ordering decides the grid order, and
                                        // taking the null row out first keeps it out of the
                                        // comparisons.
                                        Collections.sort(mList);
                                        if (carregando) mList.add(null);
                                        adapter.notifyDataSetChanged();
                                        flagInit = true;
                                        // Passes true only when a loading row was set aside and
                                        // put back, so a pending page keeps its loading state.
                                        adapter.setLoaded(carregando);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        btVazio.setVisibility(View.GONE);
                                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                    }
                                    // Incremented after the check, which is why the counter starts
                                    // at 1 and not 0.
                                    index++;
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A failed partner read stops the spinner and shows a message.
                                    // It does not increment index, so the finish block for this
                                    // snapshot does not run.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                                }

                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only the adapter's loading flag is released when the first-page query is
                // cancelled.
                adapter.setLoaded(false);
            }
        };

        // Definir o node da consulta dentro do firebase
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Consulta
        mDatabase.child("cupons_list_all")
                .orderByChild("timestamp")
                .limitToLast(10)
                .addValueEventListener(mListener);

    }

    /**
     * Loads the entries whose timestamp is at most the given cursor and merges them into mList. It
     * expects the null loading row to be the last element, because both of its paths remove the
     * last element.
     */
    private void Paginacao(Long ultimoTimestamp) {

        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            // tira a linha de carregamento e deixa pedir a página de novo
            mList.remove(mList.size() - 1);
            // Notified with the new size, which equals the index the removed row occupied.
            adapter.notifyItemRemoved(mList.size());
            adapter.setLoaded(false);
            return;

        } else {

            // endAt includes the cursor itself, so up to 11 entries are asked for in order to get
            // 10 new ones. For example, a cursor coupon at timestamp T plus ten older entries
            // gives 11, and the cursor coupon already in mList is replaced in place by key.
            FirebaseDatabase.getInstance().getReference()
                    .child("cupons_list_all")
                    .orderByChild("timestamp")
                    .endAt(ultimoTimestamp)
                    .limitToLast(11)
                    .addListenerForSingleValueEvent(new ValueEventListener() { //ValueEventListener - Consulta ao firebase
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            // Restarts the finish counter for this page's partner reads.
                            index2 = 1;
                            final long tamanho2 = dataSnapshot.getChildrenCount();
                            // The loading row is dropped as soon as the answer arrives, before the
                            // coupon reads below complete.
                            mList.remove(mList.size() - 1);
                            adapter.notifyItemRemoved(mList.size());

                            // A result of one entry or none means nothing older than the cursor
                            // exists. Further page requests stop, and the adapter's loading flag
                            // is released.
                            if (tamanho2 <= 1) {
                                aux_page_load_fim = true;
                                adapter.setLoaded(false);
                            } else {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {

                                    final String key_cupom = childSnapshot.getKey();

                                    // Same two-step read as in reset(): first the coupon by key,
                                    // then its partner by created_id.
                                    mDatabase.child("cupons").child(key_cupom).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(final DataSnapshot cupomSnapshot) {

                                            final String createdId;

                                            if (cupomSnapshot.child("created_id").getValue() != null) {
                                                createdId = cupomSnapshot.child("created_id").getValue(String.class);
                                            } else {
                                                createdId = null;
                                            }

                                            mDatabase.child("parceiros").child("" + createdId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot parceiroSnapshot) {

                                                    final String title, sub_title, imagem, descricao, rua, numero, bairro, estado, cidade, telefone;

                                                    if (cupomSnapshot.child("title").getValue() != null) {
                                                        sub_title = cupomSnapshot.child("title").getValue(String.class);
                                                    } else {
                                                        sub_title = null;
                                                    }

                                                    final long timestamp, validade;

                                                    if (cupomSnapshot.child("timestamp").getValue() != null) {
                                                        timestamp = cupomSnapshot.child("timestamp").getValue(Long.class);
                                                    } else {
                                                        timestamp = -1L;
                                                    }

                                                    if (cupomSnapshot.child("expired").getValue() != null) {
                                                        validade = cupomSnapshot.child("expired").getValue(Long.class);
                                                    } else {
                                                        validade = -1L;
                                                    }

                                                    if (cupomSnapshot.child("url_photo").getValue() != null) {
                                                        imagem = cupomSnapshot.child("url_photo").getValue(String.class);
                                                    } else {
                                                        imagem = null;
                                                    }

                                                    if (cupomSnapshot.child("descricao").getValue() != null) {
                                                        descricao = cupomSnapshot.child("descricao").getValue(String.class);
                                                    } else {
                                                        descricao = null;
                                                    }

                                                    if (parceiroSnapshot.child("nome").getValue() != null) {
                                                        title = parceiroSnapshot.child("nome").getValue(String.class);
                                                    } else {
                                                        title = null;
                                                    }

                                                    if (parceiroSnapshot.child("rua").getValue() != null) {
                                                        rua = parceiroSnapshot.child("rua").getValue(String.class);
                                                    } else {
                                                        rua = null;
                                                    }

                                                    if (parceiroSnapshot.child("numero").getValue() != null) {
                                                        numero = parceiroSnapshot.child("numero").getValue(String.class);
                                                    } else {
                                                        numero = null;
                                                    }

                                                    if (parceiroSnapshot.child("bairro").getValue() != null) {
                                                        bairro = parceiroSnapshot.child("bairro").getValue(String.class);
                                                    } else {
                                                        bairro = null;
                                                    }

                                                    if (parceiroSnapshot.child("estado").getValue() != null) {
                                                        estado = parceiroSnapshot.child("estado").getValue(String.class);
                                                    } else {
                                                        estado = null;
                                                    }

                                                    if (parceiroSnapshot.child("cidade").getValue() != null) {
                                                        cidade = parceiroSnapshot.child("cidade").getValue(String.class);
                                                    } else {
                                                        cidade = null;
                                                    }

                                                    if (parceiroSnapshot.child("telefone").getValue() != null) {
                                                        telefone = parceiroSnapshot.child("telefone").getValue(String.class);
                                                    } else {
                                                        telefone = null;
                                                    }

                                                    // Populando o objeto Cupom
                                                    Cupom cupom = new Cupom();
                                                    cupom.setKey(key_cupom);
                                                    cupom.setTitle(title);
                                                    cupom.setSub_title(sub_title);
                                                    cupom.setValidade(validade);
                                                    cupom.setTimestamp(timestamp);
                                                    cupom.setImagem(imagem);
                                                    cupom.setDescricao(descricao);
                                                    cupom.setRua(rua);
                                                    cupom.setNumero(numero);
                                                    cupom.setBairro(bairro);
                                                    cupom.setEstado(estado);
                                                    cupom.setCidade(cidade);
                                                    cupom.setTelefone(telefone);

                                                    // Deduplication by key absorbs the cursor entry that
                                                    // endAt returns a second time.
                                                    int position = containsPosition(mList, cupom.getKey());

                                                    if (position == -1) {
                                                        mList.add(cupom);
                                                    } else {
                                                        mList.set(position, cupom);
                                                    }

                                                    // The page's last read sorts and refreshes once.
                                                    // Unlike reset(), there is no null row to set aside
                                                    // here, because it was removed when the answer
                                                    // arrived.
                                                    if (tamanho2 == index2) {
                                                        Collections.sort(mList);
                                                        adapter.notifyDataSetChanged();
                                                        // Releases the loading flag, so the next scroll to
                                                        // the end can request another page.
                                                        adapter.setLoaded(false);
                                                    }
                                                    index2++;
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                }

                                            });
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Only the loading flag is released when the page query is cancelled.
                            adapter.setLoaded(false);
                        }
                    });
        }
    }

    /**
     * Watches the whole cupons_list_all index, not just the first page, so a deletion also removes
     * coupons that were loaded by Paginacao().
     */
    private void updateItem() {

        // o ouvinte anterior sai antes de entrar o novo
        if (childListener != null) {
            // Skipped on the first call, which comes before updateDatabase is assigned below.
            updateDatabase.child("cupons_list_all").removeEventListener(childListener);
        }
        childListener = new ChildEventListener() {

            // Additions and changes are ignored here and are left to reset()'s value listener and
            // to paging.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                String keyCupom = dataSnapshot.getKey();
                // A key that is not in mList, such as one from a page that was never loaded, is
                // ignored.
                int position = containsPosition(mList, keyCupom);

                if (position != -1) {
                    // The adapter is notified at the position before the element is taken out of
                    // mList.
                    adapter.notifyItemRemoved(position);
                    mList.remove(position);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        updateDatabase = FirebaseDatabase.getInstance().getReference();
        updateDatabase.child("cupons_list_all").addChildEventListener(childListener);
    }

    /**
     * Linear search for the first non-null entry whose key equals keyCupom, returning -1 when
     * there is none. Null loading rows are skipped so they never match; for example, for [A, B,
     * null] and key B it returns 1.
     */
    private static int containsPosition(List<Cupom> list, String keyCupom) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i).getKey().compareTo(keyCupom) == 0) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Pull-to-refresh detaches both listeners, marks the adapter as loading, and after a
     * connection check restarts the first-page and removal listeners.
     */
    @Override
    public void onRefresh() {
        // mDatabase is only set once reset() has run, which is the case in which there are
        // listeners to detach.
        if (mDatabase != null) {
            mDatabase.child("cupons_list_all").removeEventListener(mListener);
            updateDatabase.child("cupons_list_all").removeEventListener(childListener);
        }

        // Sets the same loading value that reset() passes when a page row is pending, ahead of the
        // reload.
        adapter.setLoaded(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same connection check as at start-up: on failure the list is replaced by the
                // retry button.
                if (!Util.verifyConnection(TelaCupons.this)){
                    Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                    mRecyclerView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btAtualiza.setVisibility(View.VISIBLE);
                    return;
                }
                reset();
                updateItem();
            }
        }, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cupons, menu);
        return true;
    }

    /**
     * The filter item opens TelaCategoria, the home button behaves like Back, and any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.filtro:
                startActivity(new Intent(TelaCupons.this, TelaCategoria.class));
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches both listeners so that no Firebase callback reaches the destroyed screen or its
     * views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // No query was started when the screen opened without a connection
        if (mDatabase != null) {
            mDatabase.child("cupons_list_all").removeEventListener(mListener);
            updateDatabase.child("cupons_list_all").removeEventListener(childListener);
        }
    }
}
