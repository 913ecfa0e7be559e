/*
 * Shows the signed-in user's reported services as a paged list read from Firebase Realtime
 * Database. onCreateView posts a first load that runs reset. reset keeps a value listener on the
 * newest ten keys under servicos_per_municipes/<user id> and, for each key, reads servicos/<key>
 * and then problemas/<id_problema> to build a Relatado. updateItem separately watches servicos
 * entries whose id_municipe is the user, patching status and count_mg or dropping removed rows.
 * Older pages come from Paginacao when the adapter asks for more, with a null entry at the end of
 * the list standing for the loading row; all of these share mListRelatados with the adapter, and
 * runClock redraws the list every minute while the fragment is resumed.
 */
package com.selmerel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.RelatadosAdapter;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.modal.Relatado;
import com.selmerel.modal.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own swipe listener, so a pull to refresh detaches both database listeners and
 * attaches new ones through reset and updateItem.
 */
public class RelatadosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Root references assigned in reset and updateItem respectively; Paginacao and the nested
     * reads in updateItem also go through mDatabase, so reset must have run before either of them.
     */
    private DatabaseReference mDatabase, updateDatabase;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerViewOrdem;
    /**
     * The same list object is passed to the adapter in init; code here mutates it and then calls
     * the adapter's notify methods. Besides real rows it may hold one null at the end while a page
     * is loading.
     */
    private List<Relatado> mListRelatados;
    private RelatadosAdapter relatadosAdapter;
    private Button btVazio, btAtualiza;
    /**
     * Created in onCreate on the main thread, so runnables posted with zero delay run on the UI
     * thread after the current callback returns.
     */
    protected Handler handler;
    /**
     * Profile parsed from the stored JSON preference; its getId is the path key for every query
     * here, so it has to be non-null before reset, updateItem or onRefresh run.
     */
    private  User usuario;
    private ValueEventListener mListener;
    private ChildEventListener updateListener;
    private Gson gson = new Gson();
    /**
     * Static, so shared by every instance of this fragment: it holds the newest clock thread, and
     * older threads compare themselves with it and stop.
     */
    private static Thread mThread;
    /**
     * Static visibility flag set in onResume and cleared in onPause; the clock thread only redraws
     * while it is true.
     */
    private static boolean IS_ON_TOP;
    /**
     * Completion counters for reset and Paginacao respectively: each starts at 1 per snapshot and
     * goes up once per finished problem read, so reaching the snapshot's child count marks the
     * last read.
     */
    private int index, index2;
    /**
     * Static end-of-history flag: set once a page query returns no older entry, which stops
     * onLoadMore from asking again; onResume clears it.
     */
    private static boolean page_load_fim;
    /**
     * False until the first reset snapshot is handled, empty or not; onCreateView uses it to tell
     * a first creation from a view rebuilt on this same instance.
     */
    private boolean flagInit = false ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the profile saved as JSON and turns it into a User with Gson.
        String profile = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(profile, User.class);

        // The list is created here rather than in onCreateView, so it outlives a destroyed view
        // and keeps its rows when the view is rebuilt.
        mListRelatados = new ArrayList<>();
        handler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_relatados, container, false);

        mRecyclerViewOrdem = (RecyclerView) view.findViewById(R.id.rv_list1);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull to refresh calls onRefresh on this fragment.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        btVazio = view.findViewById(R.id.button_vazio);
        // Empty-state button: hides itself, shows the spinner and reloads through reset only,
        // unlike the retry button, which also re-attaches updateItem.
        btVazio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btVazio.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);

                // Runs after this click callback returns, so the visibility changes above take
                // effect before the connection check and the reload.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Without a connection the list and spinner are hidden, only the retry
                        // button is shown, and no query is started.
                        if (!Util.verifyConnection(getContext().getApplicationContext())) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerViewOrdem.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;

                        }

                        // Only the list listener is re-attached here; updateItem's listener, if
                        // present, stays as it was.
                        reset();
                    }
                }, 0);
            }
        });

        btAtualiza = view.findViewById(R.id.button_atualizar);
        // Retry button, shown whenever a connection check fails; it reloads both the list listener
        // and the change listener.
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

                        // Same connection guard as the empty-state button: on failure the retry
                        // button stays the only control shown.
                        if (!Util.verifyConnection(getContext().getApplicationContext())) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerViewOrdem.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;

                        }

                        // reset goes first because it assigns mDatabase, which updateItem's nested
                        // reads use.
                        reset();
                        updateItem();
                    }
                }, 0);
            }
        });


        // First creation on this instance: start the spinner and post the initial load.
        if (!flagInit) {
            mSwipeRefreshLayout.setRefreshing(true);

            // The post runs after onCreateView returns, so init below has already created
            // relatadosAdapter, which reset's callbacks use.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // No connection at start means reset never runs, so mListener and
                    // updateListener stay null until a button or a refresh succeeds.
                    if (!Util.verifyConnection(getContext().getApplicationContext())) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                        mRecyclerViewOrdem.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        btAtualiza.setVisibility(View.VISIBLE);
                        return;

                    }

                    reset();
                    updateItem();
                }
            }, 0);

        } else if (flagInit && mListRelatados.size() == 0) {
            // A rebuilt view on an instance whose earlier load found nothing goes straight to the
            // empty state without querying; with rows present nothing is reloaded here and init
            // rebinds the kept list.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            btVazio.setVisibility(View.VISIBLE);
        }

        // Runs on every creation, after the posts above are queued but before they run.
        init();

        return view;
    }

    /**
     * Builds a vertical list on a fresh adapter over mListRelatados and registers the load-more
     * hook. The hook starts a page only when the end flag is clear and there are at least 10
     * entries, the size of a full first page; it appends a null row for the loading indicator and
     * then asks Paginacao for entries up to the timestamp of the last real row.
     */
    private void init(){
        mRecyclerViewOrdem.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewOrdem.setLayoutManager(layoutManager);
        relatadosAdapter = new RelatadosAdapter(getActivity(), mListRelatados, mRecyclerViewOrdem);
        mRecyclerViewOrdem.setAdapter(relatadosAdapter);


        relatadosAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fewer than 10 entries means the first query, limited to 10, already returned
                // everything, so no page is asked for.
                if (!page_load_fim &&  mListRelatados.size() >= 10) {
                    // The null row is added on a later pass of the main thread, queued before the
                    // handler post below, so that post finds it already at the end.
                    mRecyclerViewOrdem.post(new Runnable() {
                        @Override
                        public void run() {
                            mListRelatados.add(null);
                            relatadosAdapter.notifyItemInserted(mListRelatados.size() - 1);
                        }
                    });

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // size - 2 skips the null row just appended: with 10 rows plus the
                            // null, index 9 supplies the timestamp passed as the end point of the
                            // page.
                            long ultimo = mListRelatados.get(mListRelatados.size() - 2).getTimestamp();
                            Paginacao(ultimo);
                        }
                    }, 0);
                }
            }
        });

    }

    /**
     * Attaches a value listener to the newest 10 keys of servicos_per_municipes/<user id>, ordered
     * by timestamp, and on every snapshot rebuilds or replaces the matching rows. Because the
     * listener stays attached, any later change in that window reruns the whole chain of service
     * and problem reads; rows are replaced by key and none are removed here.
     */
    private void reset() {

        // o ouvinte anterior sai antes de entrar o novo
        if (mListener != null) {
            mDatabase.child("servicos_per_municipes").child(usuario.getId()).removeEventListener(mListener);
        }
        // Kept in a field so later resets, onRefresh and onDestroy can detach this same listener
        // object.
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The counter restarts for each snapshot, since this listener can fire many times.
                index = 1;
                long tamanho = dataSnapshot.getChildrenCount();

                // No reported services: mark the first load as done and show the empty-state
                // button instead of the list.
                if (tamanho == 0) {
                    flagInit = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btVazio.setVisibility(View.VISIBLE);
                    return;
                }

                // Each key under the user's node is a service id; reads for all keys are started
                // at once and can finish in any order.
                for (DataSnapshot childSnapshot: dataSnapshot.getChildren()) {

                    final String idService = childSnapshot.getKey();

                    //obtem servico para cada relatoado
                    mDatabase.child("servicos").child(idService)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot servicoSnapshot) {
                                    // id_problema is optional; its absence leaves problemaId null.
                                    final String problemaId;
                                    if (servicoSnapshot.child("id_problema").getValue() != null) {
                                        problemaId = servicoSnapshot.child("id_problema").getValue(String.class);
                                    } else problemaId = null;



                                    //Resgatar nome de problemas
                                    mDatabase.child("problemas").child("" + problemaId)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    String id, rua, bairro, estado, cidade, referencia, img, id_municipe;
                                                    int status, numero;
                                                    long timestamp, count_mg;
                                                    double lat, lng;
                                                    Boolean anonimo;


                                                    // The row's key is the service's own key, the same
                                                    // id listed under servicos_per_municipes.
                                                    id = servicoSnapshot.getKey();

                                                    // Every optional field falls back to a marker when
                                                    // absent: -1 for status, numero and timestamp, null
                                                    // for text, 0 for coordinates and count_mg, false
                                                    // for anonimo.
                                                    if (servicoSnapshot.child("status").getValue() != null) {
                                                        status = servicoSnapshot.child("status").getValue(Integer.class);
                                                    } else status = -1;
                                                    if (servicoSnapshot.child("rua").getValue() != null) {
                                                        rua = servicoSnapshot.child("rua").getValue(String.class);
                                                    } else rua = null;
                                                    if (servicoSnapshot.child("numero").getValue() != null) {
                                                        numero = servicoSnapshot.child("numero").getValue(Integer.class);
                                                    } else numero = -1;
                                                    if (servicoSnapshot.child("bairro").getValue() != null) {
                                                        bairro = servicoSnapshot.child("bairro").getValue(String.class);
                                                    } else bairro = null;
                                                    if (servicoSnapshot.child("estado").getValue() != null) {
                                                        estado = servicoSnapshot.child("estado").getValue(String.class);
                                                    } else estado = null;
                                                    if (servicoSnapshot.child("cidade").getValue() != null) {
                                                        cidade = servicoSnapshot.child("cidade").getValue(String.class);
                                                    } else cidade = null;
                                                    if (servicoSnapshot.child("descricao").getValue() != null) {
                                                        referencia = servicoSnapshot.child("descricao").getValue(String.class);
                                                    } else referencia = null;

                                                    if (servicoSnapshot.child("url_photo").getValue() != null) {
                                                        img = servicoSnapshot.child("url_photo").getValue(String.class);
                                                    } else img = null;
                                                    // timestamp is what onLoadMore later passes to
                                                    // Paginacao as the end point of a page; a missing
                                                    // one becomes -1.
                                                    if (servicoSnapshot.child("timestamp").getValue() != null) {
                                                        timestamp = servicoSnapshot.child("timestamp").getValue(Long.class);
                                                    } else timestamp = -1;

                                                    if (servicoSnapshot.child("lat").getValue() != null) {
                                                        lat = servicoSnapshot.child("lat").getValue(Double.class);
                                                    } else lat = 0;
                                                    if (servicoSnapshot.child("lng").getValue() != null) {
                                                        lng = servicoSnapshot.child("lng").getValue(Double.class);
                                                    } else lng = 0;

                                                    if (servicoSnapshot.child("count_mg").getValue() != null) {
                                                        // count_mg is a node whose number of children is the
                                                        // value kept, so a node with 3 child keys gives 3.
                                                        count_mg = servicoSnapshot.child("count_mg").getChildrenCount();
                                                    } else count_mg = 0;

                                                    if (servicoSnapshot.child("anonimo").getValue() != null) {
                                                        anonimo = servicoSnapshot.child("anonimo").getValue(Boolean.class);
                                                    } else anonimo = false;

                                                    if (servicoSnapshot.child("id_municipe").getValue() != null) {
                                                        id_municipe = servicoSnapshot.child("id_municipe").getValue(String.class);
                                                    } else id_municipe = null;

                                                    // The problem's name comes from the second read; it
                                                    // is null when that node has no nome.
                                                    String nome = dataSnapshot.child("nome").getValue(String.class);


                                                    Relatado relatado = new Relatado();
                                                    relatado.setKey(id);
                                                    relatado.setStatus(status);
                                                    relatado.setRua(rua);
                                                    relatado.setNumero(numero);
                                                    relatado.setBairro(bairro);
                                                    relatado.setEstado(estado);
                                                    relatado.setCidade(cidade);
                                                    relatado.setReferencia(referencia);
                                                    relatado.setTimestamp(timestamp);
                                                    relatado.setLat(lat);
                                                    relatado.setLng(lng);
                                                    relatado.setProblema(nome);
                                                    relatado.setImg(img);
                                                    relatado.setId_municipe(id_municipe);
                                                    relatado.setCount_mg(count_mg);
                                                    relatado.setAnonimo(anonimo);

                                                    // Replacing by key keeps a service from appearing
                                                    // twice when the listener fires again or a page has
                                                    // already brought it in.
                                                    int pos = containsPosition(mListRelatados, relatado.getKey());
                                                    if (pos==-1) mListRelatados.add(relatado);
                                                    else mListRelatados.set(pos, relatado);

                                                    // Completions, not positions, are counted: with 3
                                                    // keys, the third problem read to finish, whichever
                                                    // it is, sees index 3 and runs the final step. That
                                                    // step waits for every problem read to reach
                                                    // onDataChange.
                                                    if (tamanho == index) {
                                                        // a linha de carregamento (null) fica no fim, e a página que ela espera segue carregando
                                                        boolean carregando = mListRelatados.remove(null);
                                                        // Relatado's natural ordering sorts the rows; the
                                                        // null row was taken out first because compareTo
                                                        // cannot be applied to a null entry.
                                                        Collections.sort(mListRelatados);
                                                        if (carregando) mListRelatados.add(null);
                                                        relatadosAdapter.notifyDataSetChanged();
                                                        flagInit = true;
                                                        // setLoaded receives true only when a loading row
                                                        // was present and put back.
                                                        relatadosAdapter.setLoaded(carregando);

                                                        // Leaves any empty or retry state: list and swipe
                                                        // layout visible, spinner stopped.
                                                        btVazio.setVisibility(View.GONE);
                                                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                                                        mSwipeRefreshLayout.setRefreshing(false);
                                                        mRecyclerViewOrdem.setVisibility(View.VISIBLE);
                                                    }
                                                    index++;

                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    mSwipeRefreshLayout.setRefreshing(false);
                                                    Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                                                }
                                            });
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                }
            }

            // A failed read at any of the three levels stops the spinner and shows an error
            // snackbar; the list is left as it is.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                mSwipeRefreshLayout.setRefreshing(false);
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
            }
        };

        // The root reference is assigned here, so the removal above uses the reference from the
        // previous call; on the first call mListener is null and mDatabase is not touched before
        // this line.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Ordering by timestamp with limitToLast(10) keeps the window to the 10 entries with the
        // highest timestamp values.
        mDatabase.child("servicos_per_municipes").child(usuario.getId())
                .orderByChild("timestamp").limitToLast(10).addValueEventListener(mListener);
    }

    /**
     * Loads one older page ending at the given timestamp, then runs the same service and problem
     * reads as reset for each key. The null loading row must already be at the end of the list,
     * since each path here removes the last entry.
     */
    private void Paginacao(long last) {

        if (!Util.verifyConnection(getContext().getApplicationContext())) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            // tira a linha de carregamento e deixa pedir a página de novo
            mListRelatados.remove(mListRelatados.size() - 1);
            // Example: 10 rows plus the null make 11; removing the last leaves 10, which is the
            // position reported as removed.
            relatadosAdapter.notifyItemRemoved(mListRelatados.size());
            relatadosAdapter.setLoaded(false);
            return;

        }

        // endAt(last) includes the entry whose timestamp equals last, which is already in the
        // list, so 10 + 1 are asked for to get up to 10 older ones.
        FirebaseDatabase.getInstance().getReference().child("servicos_per_municipes").child(usuario.getId())
                .orderByChild("timestamp").endAt(last).limitToLast(10+1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                index2 = 1;
                long tamanho2 = dataSnapshot.getChildrenCount();

                //removendo o ultimo elemento para inserir o resto da lista
                if (tamanho2 <= 1) {
                    // One entry or none means only the boundary row came back: history is
                    // exhausted, so the end flag is set and the loading row is taken out.
                    page_load_fim = true;
                    mListRelatados.remove(mListRelatados.size() - 1);
                    relatadosAdapter.notifyItemRemoved(mListRelatados.size());
                    relatadosAdapter.setLoaded(false);
                    return;
                }


                // The loading row is removed before any read finishes, so rows added below land
                // after the real ones and no null is present when the list is sorted.
                mListRelatados.remove(mListRelatados.size() - 1);
                relatadosAdapter.notifyItemRemoved(mListRelatados.size());


                // The boundary entry is read again too; containsPosition below replaces its row
                // instead of adding a copy.
                for (DataSnapshot childSnapshot: dataSnapshot.getChildren()) {
                    final String idService = childSnapshot.getKey();

                    //obtem servico para cada relatoado
                    mDatabase.child("servicos").child(idService)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot servicoSnapshot) {
                                    final String problemaId;
                                    if (servicoSnapshot.child("id_problema").getValue() != null) {
                                        problemaId = servicoSnapshot.child("id_problema").getValue(String.class);
                                    } else problemaId = null;

                                    //Resgatar nome de problemas
                                    mDatabase.child("problemas").child(""+problemaId)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    String id, rua, bairro, estado, cidade, referencia, img, id_municipe;
                                                    int status, numero;
                                                    long timestamp, count_mg;
                                                    double lat, lng;

                                                    Boolean anonimo;


                                                    id = servicoSnapshot.getKey();
                                                    if (servicoSnapshot.child("status").getValue() != null) {
                                                        status = servicoSnapshot.child("status").getValue(Integer.class);
                                                    } else status = -1;
                                                    if (servicoSnapshot.child("rua").getValue() != null) {
                                                        rua = servicoSnapshot.child("rua").getValue(String.class);
                                                    } else rua = null;
                                                    if (servicoSnapshot.child("numero").getValue() != null) {
                                                        numero = servicoSnapshot.child("numero").getValue(Integer.class);
                                                    } else numero = -1;
                                                    if (servicoSnapshot.child("bairro").getValue() != null) {
                                                        bairro = servicoSnapshot.child("bairro").getValue(String.class);
                                                    } else bairro = null;
                                                    if (servicoSnapshot.child("estado").getValue() != null) {
                                                        estado = servicoSnapshot.child("estado").getValue(String.class);
                                                    } else estado = null;
                                                    if (servicoSnapshot.child("cidade").getValue() != null) {
                                                        cidade = servicoSnapshot.child("cidade").getValue(String.class);
                                                    } else cidade = null;
                                                    if (servicoSnapshot.child("descricao").getValue() != null) {
                                                        referencia = servicoSnapshot.child("descricao").getValue(String.class);
                                                    } else referencia = null;
                                                    if (servicoSnapshot.child("url_photo").getValue() != null) {
                                                        img = servicoSnapshot.child("url_photo").getValue(String.class);
                                                    } else img = null;
                                                    if (servicoSnapshot.child("timestamp").getValue() != null) {
                                                        timestamp = servicoSnapshot.child("timestamp").getValue(Long.class);
                                                    } else timestamp = -1;

                                                    if (servicoSnapshot.child("lat").getValue() != null) {
                                                        lat = servicoSnapshot.child("lat").getValue(Double.class);
                                                    } else lat = 0;
                                                    if (servicoSnapshot.child("lng").getValue() != null) {
                                                        lng = servicoSnapshot.child("lng").getValue(Double.class);
                                                    } else lng = 0;

                                                    if (servicoSnapshot.child("id_municipe").getValue() != null) {
                                                        id_municipe = servicoSnapshot.child("id_municipe").getValue(String.class);
                                                    } else id_municipe = null;

                                                    // Fields and their defaults match reset's field for
                                                    // field, including count_mg taken as a child count.
                                                    if (servicoSnapshot.child("count_mg").getValue() != null) {
                                                        count_mg = servicoSnapshot.child("count_mg").getChildrenCount();
                                                    } else count_mg = 0;

                                                    if (servicoSnapshot.child("anonimo").getValue() != null) {
                                                        anonimo = servicoSnapshot.child("anonimo").getValue(Boolean.class);
                                                    } else anonimo = false;

                                                    String nome = dataSnapshot.child("nome").getValue(String.class);

                                                    Relatado relatado = new Relatado();
                                                    relatado.setKey(id);
                                                    relatado.setStatus(status);
                                                    relatado.setRua(rua);
                                                    relatado.setNumero(numero);
                                                    relatado.setBairro(bairro);
                                                    relatado.setEstado(estado);
                                                    relatado.setCidade(cidade);
                                                    relatado.setReferencia(referencia);
                                                    relatado.setTimestamp(timestamp);
                                                    relatado.setLat(lat);
                                                    relatado.setLng(lng);
                                                    relatado.setProblema(nome);
                                                    relatado.setImg(img);
                                                    relatado.setId_municipe(id_municipe);
                                                    relatado.setCount_mg(count_mg);
                                                    relatado.setAnonimo(anonimo);

                                                    int pos = containsPosition(mListRelatados, relatado.getKey());
                                                    if (pos==-1) mListRelatados.add(relatado);
                                                    else mListRelatados.set(pos, relatado);

                                                    // index2 is separate from reset's index, so a page
                                                    // and a reset snapshot in flight at the same time
                                                    // keep their own counts. Example: 11 entries
                                                    // returned means the eleventh read to finish sorts
                                                    // the list and notifies the adapter.
                                                    if (tamanho2 == index2) {
                                                        Collections.sort(mListRelatados);
                                                        relatadosAdapter.notifyDataSetChanged();
                                                        relatadosAdapter.setLoaded(false);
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
                                    // A failed service read for a page passes false to setLoaded
                                    // on the adapter.
                                    relatadosAdapter.setLoaded(false);
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Watches the servicos entries whose id_municipe equals the user's id and applies changes to
     * rows already in the list: a changed service is read again and its status and count_mg copied
     * in, and a removed one drops its row. onChildAdded also fires once per existing match when
     * attached, and doing nothing there avoids reading every service a second time; new rows come
     * from reset and Paginacao.
     */
    private void updateItem() {
        // o ouvinte anterior sai antes de entrar o novo
        if (updateListener != null) {
            updateDatabase.child("servicos").removeEventListener(updateListener);
        }
        updateListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // The snapshot's key is the service id; the service is then read again in full
                // rather than taken from this snapshot.
                final String idKey = dataSnapshot.getKey();

                //obtem servico para cada relatoado
                mDatabase.child("servicos").child(idKey)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                String key;
                                int status;
                                long count_mg;

                                // Only status and count_mg are refreshed, with the same defaults
                                // as in reset; the other fields of the existing row stay as
                                // loaded.
                                key = dataSnapshot.getKey();
                                if (dataSnapshot.child("status").getValue() != null) {
                                    status = dataSnapshot.child("status").getValue(Integer.class);
                                } else status = -1;

                                if (dataSnapshot.child("count_mg").getValue() != null) {
                                    count_mg = dataSnapshot.child("count_mg").getChildrenCount();
                                } else count_mg = 0;

                                // This local index shadows the field used as reset's counter.
                                int index = containsPosition(mListRelatados,key);
                                if (index!=-1) {

                                    Relatado relatado = mListRelatados.get(index);
                                    relatado.setKey(key);
                                    relatado.setStatus(status);
                                    relatado.setCount_mg(count_mg);
                                    // The row object was already changed in place above and is
                                    // passed as the payload, so the set that follows stores the
                                    // same object.
                                    relatadosAdapter.notifyItemChanged(index, relatado);
                                    mListRelatados.set(index, relatado);

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                relatadosAdapter.setLoaded(false);
                            }
                        });
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                final String key = dataSnapshot.getKey();

                // Only rows present in the list are removed; a service outside the loaded pages is
                // ignored.
                int index = containsPosition(mListRelatados, key);
                if (index!=-1) {
                    relatadosAdapter.notifyItemRemoved(index);
                    mListRelatados.remove(index);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        // Assigned after the removal above, which therefore uses the reference from the previous
        // call.
        updateDatabase = FirebaseDatabase.getInstance().getReference();
        // status e comentários mudam em servicos/<key>: ouvir os serviços do munícipe
        updateDatabase.child("servicos").orderByChild("id_municipe").equalTo(usuario.getId()).addChildEventListener(updateListener);
    }

    /**
     * Pull to refresh: detaches both listeners, then re-attaches both on the next pass of the main
     * thread through reset and updateItem. It uses mDatabase, mListener, updateDatabase and
     * updateListener directly, so reset and updateItem must have run before.
     */
    @Override
    public void onRefresh() {
        if (mDatabase.child("servicos_per_municipes").child(usuario.getId()) != null) {
            mDatabase.child("servicos_per_municipes").child(usuario.getId()).removeEventListener(mListener);
            updateDatabase.child("servicos").removeEventListener(updateListener);
        }

        // setLoaded(true) is called before the reload; reset's final step calls it again with
        // whether a loading row was pending.
        relatadosAdapter.setLoaded(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
                updateItem();
            }
        }, 0);
    }


    /**
     * Each resume clears the end flag so paging can be tried again, marks the fragment visible and
     * starts a new clock thread; older threads stop at their next check because mThread no longer
     * points at them.
     */
    @Override
    public void onResume() {
        super.onResume();
        page_load_fim = false;
        IS_ON_TOP = true;
        runClock();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the flag cleared, a sleeping clock thread ends without redrawing once it wakes.
        IS_ON_TOP = false;
    }

    /**
     * The null checks cover a fragment whose first load never reached reset or updateItem, for
     * instance when there was no connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // os ouvintes do banco saem com o fragmento
        if (mListener != null) {
            mDatabase.child("servicos_per_municipes").child(usuario.getId()).removeEventListener(mListener);
        }
        if (updateListener != null) {
            updateDatabase.child("servicos").removeEventListener(updateListener);
        }
    }

    /**
     * Rotina para atualizar a lista a cada minuto enquanto o fragmento estiver visivel
     */
    private void runClock(){
        // Each cycle is a new thread that sleeps 60 seconds off the UI thread and then checks
        // whether it is still wanted.
        mThread = new Thread() {
            @Override
            public void run() {
                //Esperar 1 minuto
                SystemClock.sleep(60000);//aguardar 60 segundos
                // só a corrente mais nova segue: uma volta ao onResume começa outra
                if (IS_ON_TOP && mThread == this) {
                    // With no activity attached nothing is posted; a new cycle is started so the
                    // check repeats a minute later.
                    if (getActivity() == null) {
                        //Chama novamente oq está no onResume
                        runClock();
                        return;
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // notifyDataSetChanged redraws the visible rows from the current
                                // list; only a non-empty list schedules the next cycle, so an
                                // empty list ends the chain until the next onResume.
                                if (mListRelatados.size() >0) {
                                    mRecyclerViewOrdem.getAdapter().notifyDataSetChanged();
                                    runClock();
                                }
                            }
                        });
                    }
                }
            }
        };
        mThread.start();
    }


    /**
     * Linear scan reporting whether any row's key equals key, where a compareTo result of zero
     * means equal strings.
     */
    private static boolean containsId(List<Relatado> list, String key) {
        for (Relatado object : list) {
            if (object.getKey().compareTo(key) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan returning the index of the first row whose key equals key, or -1; null entries,
     * such as the loading row, are skipped. Example: for [A, B, null], key B gives 1 and key C
     * gives -1.
     */
    private static int containsPosition(List<Relatado> list, String key) {
        for(int i=0;i<list.size();i++) {
            if (list.get(i) != null && list.get(i).getKey().compareTo(key) == 0) {
                return i;
            }
        }
        return -1;
    }
}
