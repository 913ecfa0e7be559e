/*
 * Shows the coupons of one category in a two-column grid with swipe-to-refresh, reading them from
 * a Firebase Realtime Database. The category comes from the launching intent; reset() listens to
 * the newest 10 keys under the category's index node, and for each key reads the coupon and then
 * its partner before building a Cupom. Entries are merged into mList by key, and the adapter is
 * only told to redraw once the last lookup of a batch arrives. Scrolling to the end appends a null
 * loading row and calls Paginacao() for the next older page, while updateItem() drops coupons
 * deleted from the global list. When there is no connection, the list and spinner are hidden and a
 * refresh button is shown instead.
 */
package com.selmerel.telas;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.CupomAdapter;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.modal.Categoria;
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
 * Being the swipe layout's refresh listener is what makes onRefresh() run on a pull gesture; the
 * two buttons and onCreate repeat the same connection check before loading.
 */
public class TelaFiltroCategoria extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept so the persistent listener on the category index can be detached before a new one is
     * attached, on refresh and in onDestroy.
     */
    private ValueEventListener mListener;
    private DatabaseReference mDatabase;
    private DatabaseReference updateDatabase;
    private ChildEventListener childEventListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CupomAdapter adapter;
    private List<Cupom> mList;
    /**
     * Count finished coupon-plus-partner lookups: index for the batch started by reset(), index2
     * for the page started by Paginacao(); each is set back to 1 when its snapshot arrives.
     */
    private int index;
    private int index2;
    protected Handler handler;
    private Button btVazio;
    private Button btAtualiza;
    private Categoria categoria;
    private RecyclerView mRecyclerView;
    /**
     * Set to true once the first load has finished, whether it found coupons or not.
     */
    private boolean flagInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_filtro_categoria);

        // categoria stays null when the intent carries no extras; the title is only set when it is
        // present.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            categoria = (Categoria) args.getSerializable("categoria");
        }
        if (categoria != null) {
            setTitle(categoria.getNome());
        }

        mList = new ArrayList<>();
        handler = new Handler();
        mRecyclerView = findViewById(R.id.rv_list1);

        mSwipeRefreshLayout = findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        btVazio = findViewById(R.id.button_vazio);
        // Retry from the empty state. It calls only reset(), so the removal listener attached
        // earlier by updateItem() stays in place.
        btVazio.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                // The zero delay runs the check on a later pass of the main loop, after the
                // visibility changes and the spinner above have been applied.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!Util.verifyConnection(TelaFiltroCategoria.this)){
                            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao,
                                    Snackbar.LENGTH_SHORT).show();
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

        btAtualiza = findViewById(R.id.button_atualizar);
        // Shown after a failed connection check; it reloads both the category listener and the
        // removal listener.
        btAtualiza.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!Util.verifyConnection(TelaFiltroCategoria.this)){
                            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao,
                                    Snackbar.LENGTH_SHORT).show();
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

        // The startup load is posted, not run inline, so it executes only after init() below has
        // created the adapter that the database callbacks use.
        mSwipeRefreshLayout.setRefreshing(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!Util.verifyConnection(TelaFiltroCategoria.this)){
                    Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao,
                            Snackbar.LENGTH_SHORT).show();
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

        init();

    }

    private void init() {
        // Two spans here must match the spanCount passed to the decoration, which works out each
        // item's column from its position; the spacing is in pixels.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new CupomAdapter(this, mList, mRecyclerView);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 15, true));

        mRecyclerView.setAdapter(adapter);
        // Load more data for reyclerview
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 10 is the page size reset() asks for, so a first page with fewer coupons never
                // asks for more, and once aux_page_load_fim is set no further page is requested.
                if(!aux_page_load_fim && mList.size() >= 10){
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null entry is the loading row shown at the bottom while the next
                            // page is fetched.
                            mList.add(null);
                            adapter.notifyItemInserted(mList.size() - 1);
                        }
                    });

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The index size-2 skips the null row appended by the post above,
                            // which was queued first, and takes the timestamp of the last coupon
                            // before it as the page boundary.
                            Paginacao(mList.get(mList.size()-2).getTimestamp());
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Set when a page returns no coupon besides the boundary one; while true, onLoadMore requests
     * nothing.
     */
    private boolean aux_page_load_fim = false;

    private void reset() {

        // o ouvinte anterior sai antes de entrar o novo
        if (mListener != null) {
            mDatabase.child("cupons_categorias").child(categoria.getId()).removeEventListener(mListener);
        }
        // Fires on the first read and again whenever the newest 10 index entries change, so every
        // firing restarts the count and merges into the existing mList rather than clearing it.
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                index = 1;
                final long tamanho = dataSnapshot.getChildrenCount();
                // An empty category hides the list and spinner and shows the empty-state button;
                // no lookups are started.
                if (tamanho == 0) {
                    flagInit = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btVazio.setVisibility(View.VISIBLE);
                } else {
                    // Each key starts two chained one-time reads, the coupon and then its partner;
                    // they finish in any order, so the list is only redrawn once all of them have
                    // come back.
                    for (DataSnapshot parceiroSnapshot : dataSnapshot.getChildren()) {
                        final String key_cupom = parceiroSnapshot.getKey();

                        mDatabase.child("cupons").child(key_cupom).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Parceiro

                                final String created_id = dataSnapshot.child("created_id").getValue() != null ?
                                        dataSnapshot.child("created_id").getValue(String.class): null;

                                // String concatenation turns a null created_id into the text
                                // "null" rather than throwing.
                                mDatabase.child("parceiros").child("" + created_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // Cupom
                                        final String subTitle = dataSnapshot.child("title").getValue() != null ?
                                                dataSnapshot.child("title").getValue(String.class): null;
                                        // A missing timestamp or expiry becomes -1.
                                        final long timestamp = dataSnapshot.child("timestamp").getValue() != null ?
                                                dataSnapshot.child("timestamp").getValue(Long.class): -1;
                                        final long validade = dataSnapshot.child("expired").getValue() != null ?
                                                dataSnapshot.child("expired").getValue(Long.class): -1;
                                        final String imagem = dataSnapshot.child("url_photo").getValue() != null ?
                                                        dataSnapshot.child("url_photo").getValue(String.class): null;
                                        final String descricao = dataSnapshot.child("descricao").getValue() != null ?
                                                dataSnapshot.child("descricao").getValue(String.class) : null;

                                        final String nome = snapshot.child("nome").getValue() != null ?
                                                        snapshot.child("nome").getValue(String.class) : null;
                                        final String rua = snapshot.child("rua").getValue() != null ?
                                                snapshot.child("rua").getValue(String.class) : null;
                                        final String numero = snapshot.child("numero").getValue() != null ?
                                                snapshot.child("numero").getValue(String.class) : null;
                                        final String bairro = snapshot.child("bairro").getValue() != null ?
                                                snapshot.child("bairro").getValue(String.class) : null;
                                        final String estado = snapshot.child("estado").getValue() != null ?
                                                snapshot.child("estado").getValue(String.class) : null;
                                        final String cidade = snapshot.child("cidade").getValue() != null ?
                                                snapshot.child("cidade").getValue(String.class) : null;
                                        final String telefone = snapshot.child("telefone").getValue() != null ?
                                                snapshot.child("telefone").getValue(String.class) : null;

                                        // The card's title is the partner's name, while the
                                        // coupon's own title goes into sub_title; the address
                                        // fields come from the partner node.
                                        Cupom cupom = new Cupom();
                                        cupom.setKey(key_cupom);
                                        cupom.setTitle(nome);
                                        cupom.setSub_title(subTitle);
                                        cupom.setValidade(validade);
                                        cupom.setTimestamp(timestamp);
                                        cupom.setImagem(imagem);
                                        cupom.setDescricao(descricao);
                                        // Parceiro
                                        cupom.setRua(rua);
                                        cupom.setNumero(numero);
                                        cupom.setBairro(bairro);
                                        cupom.setEstado(estado);
                                        cupom.setCidade(cidade);
                                        cupom.setTelefone(telefone);

                                        // Merging by key means a repeat firing of the listener, or
                                        // a refresh, replaces a coupon already shown instead of
                                        // adding it twice.
                                        int i = containsPosition(mList, cupom.getKey());
                                        if (i == -1) {
                                            mList.add(cupom);
                                        } else {
                                            mList.set(i, cupom);
                                        }

                                        // With tamanho 3 the lookups finish with index 1, 2 and 3,
                                        // so only the third one redraws; index rises after the
                                        // check, which is why it starts at 1.
                                        if (tamanho == index) {
                                            // a linha de carregamento (null) fica no fim, e a página que ela espera segue carregando
                                            boolean carregando = mList.remove(null);
                                            Collections.sort(mList);
                                            if (carregando) mList.add(null);
                                            adapter.notifyDataSetChanged();
                                            flagInit = true;
                                            // Passes true only while a page's loading row is still
                                            // waiting, so that page's request stays marked in
                                            // progress.
                                            adapter.setLoaded(carregando);
                                            mSwipeRefreshLayout.setRefreshing(false);
                                            btVazio.setVisibility(View.GONE);
                                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                                            mRecyclerView.setVisibility(View.VISIBLE);
                                        }
                                        index++;
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // A failed lookup stops the spinner and shows a message;
                                        // index is not advanced for it.
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                                    }
                                });

                            }


                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                            }
                        });


                    }
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled index listener only resets the adapter's loading flag; the spinner
                // is left as it is.
                adapter.setLoaded(false);
            }
        };

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Ordering by timestamp and keeping the last 10 gives the 10 highest timestamps in the
        // index; addValueEventListener keeps this query live until it is removed.
        mDatabase.child("cupons_categorias").child(categoria.getId()).orderByChild("timestamp").limitToLast(10).addValueEventListener(mListener);


    }

    /**
     * Fetches the page older than the given timestamp with a single read; it expects the null
     * loading row from onLoadMore to be the last entry in mList.
     */
    private void Paginacao(Long timestamp){

        if(!Util.verifyConnection(getApplicationContext())){
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao,
                    Snackbar.LENGTH_SHORT).show();
            // tira a linha de carregamento e deixa pedir a página de novo
            mList.remove(mList.size() - 1);
            // After the removal, size() equals the position the loading row had, which is what
            // notifyItemRemoved needs.
            adapter.notifyItemRemoved(mList.size());
            adapter.setLoaded(false);
            return;
        }

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                index2 = 1;
                final long tamanho2 = dataSnapshot.getChildrenCount();
                // The loading row is dropped as soon as the page arrives, before any lookup
                // starts, so the later sort sees no null.
                mList.remove(mList.size() - 1);
                adapter.notifyItemRemoved(mList.size());
                // The query includes the boundary coupon itself, so a result of one child means
                // nothing older exists; with 11 children, up to 10 new coupons follow.
                if (tamanho2 <= 1) {
                    aux_page_load_fim = true;
                    adapter.setLoaded(false);
                }else{
                    for (DataSnapshot parceiroSnapshot : dataSnapshot.getChildren()) {
                        final String key_cupom = parceiroSnapshot.getKey();

                        // Same coupon-then-partner chain as in reset(), counted with index2
                        // instead of index.
                        mDatabase.child("cupons").child(key_cupom).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Parceiro

                                final String created_id = dataSnapshot.child("created_id").getValue() != null ?
                                        dataSnapshot.child("created_id").getValue(String.class): null;

                                mDatabase.child("parceiros").child("" + created_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // Cupom
                                        final String subTitle = dataSnapshot.child("title").getValue() != null ?
                                                dataSnapshot.child("title").getValue(String.class): null;
                                        final long timestamp = dataSnapshot.child("timestamp").getValue() != null ?
                                                dataSnapshot.child("timestamp").getValue(Long.class): -1;
                                        final long validade = dataSnapshot.child("expired").getValue() != null ?
                                                dataSnapshot.child("expired").getValue(Long.class): -1;
                                        final String imagem = dataSnapshot.child("url_photo").getValue() != null ?
                                                dataSnapshot.child("url_photo").getValue(String.class): null;
                                        final String descricao = dataSnapshot.child("descricao").getValue() != null ?
                                                dataSnapshot.child("descricao").getValue(String.class) : null;

                                        final String nome = snapshot.child("nome").getValue() != null ?
                                                snapshot.child("nome").getValue(String.class) : null;
                                        final String rua = snapshot.child("rua").getValue() != null ?
                                                snapshot.child("rua").getValue(String.class) : null;
                                        final String numero = snapshot.child("numero").getValue() != null ?
                                                snapshot.child("numero").getValue(String.class) : null;
                                        final String bairro = snapshot.child("bairro").getValue() != null ?
                                                snapshot.child("bairro").getValue(String.class) : null;
                                        final String estado = snapshot.child("estado").getValue() != null ?
                                                snapshot.child("estado").getValue(String.class) : null;
                                        final String cidade = snapshot.child("cidade").getValue() != null ?
                                                snapshot.child("cidade").getValue(String.class) : null;
                                        final String telefone = snapshot.child("telefone").getValue() != null ?
                                                snapshot.child("telefone").getValue(String.class) : null;

                                        Cupom cupom = new Cupom();
                                        cupom.setKey(key_cupom);
                                        cupom.setTitle(nome);
                                        cupom.setSub_title(subTitle);
                                        cupom.setValidade(validade);
                                        cupom.setTimestamp(timestamp);
                                        cupom.setImagem(imagem);
                                        cupom.setDescricao(descricao);

                                        // Parceiro
                                        cupom.setRua(rua);
                                        cupom.setNumero(numero);
                                        cupom.setBairro(bairro);
                                        cupom.setEstado(estado);
                                        cupom.setCidade(cidade);
                                        cupom.setTelefone(telefone);

                                        // The boundary coupon returned again by endAt is matched
                                        // by its key and replaced, not duplicated.
                                        int i = containsPosition(mList, cupom.getKey());
                                        if (i == -1) {
                                            mList.add(cupom);
                                        } else {
                                            mList.set(i, cupom);
                                        }
                                        // When the last lookup arrives the list is sorted and
                                        // redrawn, and clearing the loading flag lets the next
                                        // page be requested.
                                        if (tamanho2 == index2) {
                                            Collections.sort(mList);
                                            adapter.notifyDataSetChanged();
                                            adapter.setLoaded(false);
                                        }
                                        index2++;
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        adapter.setLoaded(false);
                                    }
                                });

                            }


                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                adapter.setLoaded(false);
                            }
                        });


                    }
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                adapter.setLoaded(false);
            }
        };
        // endAt(timestamp) keeps entries with timestamps up to and including the boundary, and
        // limitToLast(11) takes the highest 11 of those. For example, after a first page of 10,
        // this returns the boundary coupon plus up to 10 older ones.
        FirebaseDatabase.getInstance().getReference().child("cupons_categorias").child(categoria.getId()).orderByChild("timestamp").endAt(timestamp).limitToLast(11).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Watches the global coupon list so that a coupon deleted there is also taken out of this
     * screen.
     */
    private void updateItem() {

        // o ouvinte anterior sai antes de entrar o novo
        if (childEventListener != null) {
            updateDatabase.child("cupons_list_all").removeEventListener(childEventListener);
        }
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only coupons already in mList are affected; a key not on screen gives -1 and is
                // ignored.
                String key = dataSnapshot.getKey();
                int i = containsPosition(mList, key);
                if (i != -1) {
                    adapter.notifyItemRemoved(i);
                    mList.remove(i);
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };

        updateDatabase = FirebaseDatabase.getInstance().getReference();
        updateDatabase.child("cupons_list_all").addChildEventListener(childEventListener);
    }

    /**
     * Linear search by key that returns the first matching position or -1; compareTo returning 0
     * means the two keys are equal strings.
     */
    private static int containsPosition(@NonNull List<Cupom> mList, String key) {

        for (int i = 0; i < mList.size(); i++) {
            // The null check skips the loading row, which has no key.
            if (mList.get(i) != null && mList.get(i).getKey().compareTo(key) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds equal spacing around grid cells, given the column count and a spacing in pixels;
     * includeEdge decides whether the outer edges get spacing too.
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
            int position = parent.getChildAdapterPosition(view); // item position
            // Position modulo spanCount gives the column, assuming items fill rows left to right
            // with one span each.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 2 and spacing 15, column 0 gets left 15 and right 7, and column 1
                // gets left 8 and right 15 because of integer division, so the inner gap is 7 + 8
                // = 15, matching the outer edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing here; every row gets bottom spacing, so rows
                // are spacing apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // With spanCount 2 and spacing 15, column 0 gets left 0 and right 8, and column 1
                // gets left 7 and right 0, so only the inner gap gets space.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        // The first load sets mDatabase and updateDatabase in the same runnable, so a non-null
        // mDatabase is taken to mean both listeners exist and can be detached before reloading.
        if(mDatabase != null){
            mDatabase.child("cupons_categorias").child(categoria.getId()).removeEventListener(mListener);
            updateDatabase.child("cupons_list_all").removeEventListener(childEventListener);
        }

        // Passes true, the value reset() gives while a page request is still pending.
        adapter.setLoaded(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!Util.verifyConnection(TelaFiltroCategoria.this)){
                    Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao,
                            Snackbar.LENGTH_SHORT).show();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without a connection at start, the references were never created
        if (mDatabase != null) {
            mDatabase.child("cupons_categorias").child(categoria.getId()).removeEventListener(mListener);
        }
        // childEventListener is checked as well because the reference and the listener are only
        // created together in updateItem().
        if (updateDatabase != null && childEventListener != null) {
            updateDatabase.child("cupons_list_all").removeEventListener(childEventListener);
        }
    }
}
