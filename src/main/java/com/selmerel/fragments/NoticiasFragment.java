/*
 * Shows news items from the Firebase Realtime Database node "noticias" in a list. The list
 * supports pull-to-refresh, paging on scroll, dropping of deleted items and a redraw once a minute
 * while the screen is visible. A persistent value listener from reset() merges the 15 newest items
 * into mList by key. Paginacao() adds older pages through one-shot queries bounded by the
 * timestamp of the last real item. updateItem() removes rows whose database entry was deleted.
 * mList is shared by all of these and by the adapter, and a null at its end stands for the loading
 * row while a page is fetched; every load first checks for a connection and otherwise swaps the
 * list for a retry button.
 */
package com.selmerel.fragments;

import android.content.Intent;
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
import com.selmerel.adapter.NoticiasAdapter;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Noticia;
import com.selmerel.modal.User;
import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaNoticia;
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
 * Serves as its own swipe-refresh listener and as the row click listener that init() hands to the
 * adapter.
 */
public class NoticiasFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerViewOnClickListenerHack {

    private NoticiasAdapter adapter;
    /**
     * Backing list shown by the adapter. Entries are kept unique by key through containsPosition,
     * and a trailing null marks the loading row of a page in progress.
     */
    private List<Noticia> mList;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Profile parsed from the JSON saved under PREF_KEY_PERFIL.
     */
    private User usuario;
    private Gson gson = new Gson();
    private long lastClickTime = 0;
    /**
     * Static, so it outlives this instance. Once a page query finds nothing older, it stays true
     * and load-more does nothing until the next onResume clears it.
     */
    private static boolean page_load_fim;
    /**
     * Static flag that clock threads read when they wake to decide whether to keep redrawing.
     * onResume sets it and onPause clears it.
     */
    private static boolean IS_ON_TOP;
    /**
     * Newest clock thread; older threads compare themselves with it when they wake.
     */
    private static Thread mThread;
    protected Handler handler;
    /**
     * Becomes true once the first live result has arrived, empty or not. onCreateView uses it to
     * skip the automatic load when the view is rebuilt for the same instance.
     */
    private boolean flagInit = false;
    private Button btVazio, btAtualiza;

    private DatabaseReference mDatabase;
    private DatabaseReference updateDatabase;
    private ValueEventListener mListener;
    private ChildEventListener mUpdateListener;
    /**
     * Count the children of one reset() or Paginacao() result. The child where the counter equals
     * the child count triggers the single sort and redraw.
     */
    private int index, index2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json = Preferencias.getPrefString(getContext(),Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(json,User.class);

        mList = new ArrayList<>();
        // Created in onCreate, so it posts to the main thread; it defers each load until view
        // setup has finished.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_noticias, container, false);

        // Opening the feed clears its unread badge in MainActivity and resets the saved feed count
        // to 0.
        MainActivity.mBadge3.setBadgeNumber(0);
        Preferencias.savePref(getActivity(),Preferencias.PREF_KEY_COUNT_FEED, 0);

        setHasOptionsMenu(true);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_list1);
        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        btVazio = (Button)v.findViewById(R.id.button_vazio);
        // Retry from the empty state. Only reset() runs on this path, so no removal listener is
        // attached by it.
        btVazio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // With no connection, the list and spinner are hidden and only the retry
                        // button stays on screen.
                        if(!Util.verifyConnection(getContext().getApplicationContext())){
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        }
                        reset();
                    }
                },0);
            }
        });

        btAtualiza = (Button)v.findViewById(R.id.button_atualizar);
        // Retry after a connection failure. It restarts both the live query and the removal
        // listener.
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

                        if(!Util.verifyConnection(getContext().getApplicationContext())){
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        }
                        reset();
                        updateItem();
                    }
                },0);
            }
        });

        // First creation of the view loads at once. The posted runnable runs only after this
        // method returns, so init() below has already set the adapter that reset()'s callbacks
        // update.
        if(!flagInit) {
            mSwipeRefreshLayout.setRefreshing(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(!Util.verifyConnection(getContext().getApplicationContext())){
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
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

        }else if(flagInit && mList.size() == 0){
            // The view was rebuilt after a load that found nothing, so the empty-state button is
            // shown instead of querying again.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            btVazio.setVisibility(View.VISIBLE);
        }

        init();
        return v;
    }

    private void init(){

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // The adapter is given mList, and each change made below is followed by a notify call so
        // the adapter redraws.
        adapter = new NoticiasAdapter(getActivity(), mList, mRecyclerView);
        adapter.setRecyclerViewOnClickListenerHack(this);
        mRecyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Paging starts only when no end was reached and the list holds at least 15
                // entries. reset() asks for at most 15, so fewer means nothing older exists.
                if(!page_load_fim) {
                    if (mList.size() >= 15) {

                        // When the view is attached, this post and the handler post below both run
                        // on the main looper in posting order. The null placeholder is therefore
                        // in place before the page runnable reads size()-2.
                        mRecyclerView.post(new Runnable() {
                            public void run() {
                                mList.add(null);
                                adapter.notifyItemInserted(mList.size() - 1);
                            }
                        });

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Example: with 15 items plus the null, size is 16, and index 14
                                // holds the last real item, whose created_timestamp bounds the
                                // next page.
                                Paginacao(mList.get(mList.size() - 2).getTimestamp());
                            }
                        }, 0);
                    }
                }
            }
        });

    }

    /**
     * Attaches a persistent listener to the 15 items with the largest created_timestamp. It fires
     * now and again on every change to that set. Each firing merges those items into mList by key
     * instead of replacing the list, so rows loaded by Paginacao stay.
     */
    private void reset(){
        // o ouvinte anterior sai antes de entrar o novo
        if (mListener != null) {
            mDatabase.child("noticias").removeEventListener(mListener);
        }
        // Read from the database
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Restarts the child counter for this firing.
                index = 1;
                long countItens = dataSnapshot.getChildrenCount();

                // An empty node shows the empty-state button and leaves mList untouched.
                if(countItens == 0){
                    flagInit = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btVazio.setVisibility(View.VISIBLE);

                }else {

                    Noticia noticia;
                    // Children arrive in the query's order, ascending created_timestamp.
                    for (DataSnapshot noticiaSnapshot : dataSnapshot.getChildren()) {

                        String key = noticiaSnapshot.getKey();

                        String title = null;
                        if (noticiaSnapshot.child("title").getValue() != null) {
                            title = noticiaSnapshot.child("title").getValue(String.class);
                        }

                        String descricao = null;
                        if (noticiaSnapshot.child("descricao").getValue() != null) {
                            descricao = noticiaSnapshot.child("descricao").getValue(String.class);
                        }

                        // Missing fields stay null, and a missing timestamp becomes -1.
                        long time = -1;
                        if (noticiaSnapshot.child("created_timestamp").getValue() != null) {
                            time = noticiaSnapshot.child("created_timestamp").getValue(Long.class);
                        }

                        String url = null;
                        if (noticiaSnapshot.child("url_photo").getValue() != null) {
                            url = noticiaSnapshot.child("url_photo").getValue(String.class);
                        }

                        noticia = new Noticia();
                        noticia.setKey(key);
                        noticia.setTitle(title);
                        noticia.setDescricao(descricao);
                        noticia.setTimestamp(time);
                        noticia.setUrl_photo(url);

                        // Upsert by key: a repeated firing updates the existing row instead of
                        // adding a duplicate.
                        int pos = containsPosition(mList,noticia.getKey());
                        if(pos == -1) {
                            mList.add(noticia);
                        }else{
                            mList.set(pos,noticia);
                        }

                        // Runs only after the last child has been merged. For example, with 15
                        // children the counter reaches 15 on the final pass.
                        if (countItens == index) {
                            // a linha de carregamento (null) fica no fim, e a página que ela espera segue carregando
                            boolean carregando = mList.remove(null);
                            // Collections.sort with natural ordering would throw on a null
                            // element, so the placeholder is taken out for the sort and re-added
                            // last.
                            Collections.sort(mList);
                            if (carregando) mList.add(null);
                            adapter.notifyDataSetChanged();
                            flagInit = true;
                            // Passes whether a page is still pending. Paginacao later sets the
                            // flag to false when that page arrives.
                            adapter.setLoaded(carregando);
                            mSwipeRefreshLayout.setRefreshing(false);

                            btVazio.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        index++;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Clears the adapter's loading flag and stops the spinner, so the screen does not
                // stay in the refreshing state.
                adapter.setLoaded(false);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };


        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        mDatabase = database.getReference();
        // limitToLast(15) takes the 15 largest timestamps, matching the threshold of 15 in init().
        mDatabase.child("noticias").orderByChild("created_timestamp").limitToLast(15).addValueEventListener(mListener);
    }

    /**
     * key_first is a created_timestamp. This runs after init() appended the null placeholder; both
     * the offline exit and a returned result remove it again.
     */
    private void Paginacao(Long key_first){

        if(!Util.verifyConnection(getContext().getApplicationContext())){
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            // tira a linha de carregamento e deixa pedir a página de novo
            mList.remove(mList.size() - 1);
            // After the removal, size() equals the index the placeholder had. For example, 16
            // entries become 15 and row 15 is reported removed.
            adapter.notifyItemRemoved(mList.size());
            adapter.setLoaded(false);
            return;
        }

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference().child("noticias");

        // endAt is inclusive, so the result also holds the item at key_first that is already
        // listed. Asking for 16 leaves room for 15 older ones, and the overlap is merged by key.
        ref.orderByChild("created_timestamp")
                .endAt(key_first) .limitToLast(16)
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        index2 = 1;
                        long countItens = dataSnapshot.getChildrenCount();
                        // The last element here is the placeholder added in init().
                        mList.remove(mList.size() - 1);
                        adapter.notifyItemRemoved(mList.size());

                        // One child or none means only the overlapping item came back. Nothing is
                        // older, so paging stops until onResume clears the flag.
                        if(countItens <= 1) {
                            page_load_fim = true;
                            adapter.setLoaded(false);
                            return;
                        }

                        Noticia noticia;

                        for (DataSnapshot noticiaSnapshot : dataSnapshot.getChildren()) {

                            String key = noticiaSnapshot.getKey();

                            String title = null;
                            if(noticiaSnapshot.child("title").getValue() != null)
                                title = noticiaSnapshot.child("title").getValue(String.class);

                            String descricao = null;
                            if(noticiaSnapshot.child("descricao").getValue() != null)
                                descricao  = noticiaSnapshot.child("descricao").getValue(String.class);

                            long time = -1;
                            if (noticiaSnapshot.child("created_timestamp").getValue() != null) {
                                time = noticiaSnapshot.child("created_timestamp").getValue(Long.class);
                            }

                            String url = null;
                            if (noticiaSnapshot.child("url_photo").getValue() != null) {
                                url = noticiaSnapshot.child("url_photo").getValue(String.class);
                            }

                            noticia = new Noticia();
                            noticia.setKey(key);
                            noticia.setTitle(title);
                            noticia.setDescricao(descricao);
                            noticia.setTimestamp(time);
                            noticia.setUrl_photo(url);

                            // The overlapping item matches by key and is overwritten in place.
                            int pos = containsPosition(mList,noticia.getKey());
                            if(pos == -1) {
                                mList.add(noticia);
                            }else{
                                mList.set(pos,noticia);
                            }
                            if (countItens == index2) {
                                // The placeholder was already removed above, so the list is sorted
                                // without a null and redrawn once, after the last child.
                                Collections.sort(mList);
                                adapter.notifyDataSetChanged();
                                adapter.setLoaded(false);
                            }

                            index2++;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Clears the adapter's loading flag.
                        adapter.setLoaded(false);
                    }
                });

    }

    /**
     * Listens to the whole noticias node, not just the newest 15, and acts only on removals. A
     * deleted item is dropped wherever it sits, including rows loaded by paging. The empty
     * onChildAdded also absorbs the initial call made for each existing child.
     */
    private void updateItem(){

         // o ouvinte anterior sai antes de entrar o novo
         if (mUpdateListener != null) {
             updateDatabase.child("noticias").removeEventListener(mUpdateListener);
         }
         mUpdateListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) { }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) { }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String key = snapshot.getKey();
                // The key lookup skips the null placeholder.
                int pos = containsPosition(mList,key);
                if(pos != -1){
                    adapter.notifyItemRemoved(pos);
                     mList.remove(pos);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) { }

            @Override
            public void onCancelled(DatabaseError error) { }
        };


         final FirebaseDatabase databaseUpdate = FirebaseDatabase.getInstance();
         updateDatabase = databaseUpdate.getReference();
         updateDatabase.child("noticias").addChildEventListener(mUpdateListener);

    }

    /**
     * Linear scan that returns the first index whose non-null entry has the given key, or -1.
     * Merging a page of n items therefore costs n scans of the whole list.
     */
    private static int containsPosition(List<Noticia> itemList, String key) {

        for(int i = 0; i < itemList.size(); i++){

            // The comparison should be based on unique attributes and
            // you should keep intact attributes that may change
            if(itemList.get(i) != null && itemList.get(i).getKey().compareTo(key) == 0){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRefresh() {
        if(mDatabase !=null) {
            mDatabase.child("noticias").removeEventListener(mListener);
            updateDatabase.child("noticias").removeEventListener(mUpdateListener);
        }
        // Marks the adapter as loading while the refresh is pending. reset()'s final pass sets the
        // flag to whether a page placeholder is still listed.
        adapter.setLoaded(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(!Util.verifyConnection(getContext().getApplicationContext())){
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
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

    @Override public void onResume(){
        super.onResume();
        // Each return to the screen allows paging again, even after the end was reached.
        page_load_fim = false;
        IS_ON_TOP = true;
        runClock();
    }

    @Override public void onPause(){
        super.onPause();
        // Clock threads that are already sleeping see false when they wake and end their chain.
        IS_ON_TOP = false;
    }

    @Override public void onDestroy(){
        super.onDestroy();
        // os ouvintes do banco saem com o fragmento
        if(mListener != null) {
            mDatabase.child("noticias").removeEventListener(mListener);
        }
        if(mUpdateListener != null) {
            updateDatabase.child("noticias").removeEventListener(mUpdateListener);
        }
    }

    /**
     * Starts a thread that waits 60 s, then redraws every row on the UI thread and starts the next
     * thread. The chain ends when the fragment is paused, when a newer chain replaces mThread, or
     * when mList is empty at that moment.
     */
    private void runClock(){
        mThread = new Thread(){
            @Override
            public void run() {
                SystemClock.sleep(60000);
                // só a corrente mais nova segue: uma volta ao onResume começa outra
                if(IS_ON_TOP && mThread == this) {
                    // With no activity attached, the UI step is skipped and a new 60 s wait
                    // begins.
                    if(getActivity() == null){
                        runClock();
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(mList.size() > 0){
                                // Rebinds every row without changing mList.
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                runClock();
                            }
                        }
                    });
                }
            }
        };
        mThread.start();
    }

    /**
     * Opens TelaNoticia for the tapped item, passing it under the extra "noticia".
     */
    @Override
    public void onClickListener(View view, int position) {

        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }

        // Example: taps at 0 ms and 600 ms open one screen. The second tap returns before
        // lastClickTime moves, so a third tap at 1100 ms opens another.
        lastClickTime = SystemClock.elapsedRealtime();

        Noticia noticia = mList.get(position);

        // The loading row is null and opens nothing.
        if(noticia == null) return;

        Intent it = new Intent(getContext(),TelaNoticia.class);
        it.putExtra("noticia",noticia);

        startActivity(it);
    }
}
