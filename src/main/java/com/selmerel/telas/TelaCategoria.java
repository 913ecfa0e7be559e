/*
 * Shows the coupon categories read from Firebase Realtime Database as a list, with pull-to-refresh
 * and a delayed text search. onCreate posts download1, which reads the keys under
 * "cupons_categorias" and then fetches each key's name from "categorias" in a separate read. The
 * results are gathered in aux_array, and once the last read answers they are sorted and copied
 * into array, the list the adapter was built with. Search writes its results to arrayFilter, and a
 * click uses that list to choose the Categoria it sends to TelaFiltroCategoria. Each screen keeps
 * its own three lists, which onCreate starts empty.
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.CategoriaAdapter;
import com.selmerel.adapter.DividerItemDecoration;
import com.selmerel.extras.RemoverAcentos;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Categoria;
import com.selmerel.modal.Endereco;
import com.selmerel.modal.User;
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

public class TelaCategoria extends AppCompatActivity implements SearchView.OnQueryTextListener, RecyclerViewOnClickListenerHack, SwipeRefreshLayout.OnRefreshListener {
    private static RecyclerView recyclerview;

    private TextView nenhum;

    private static Endereco mEndereco = new Endereco();

    private CategoriaAdapter adapter;

    /**
     * Holds the full loaded list; it is cleared and refilled in place rather than reassigned, so
     * the reference handed to the adapter in init stays the same object.
     */
    private List<Categoria> array;
    /**
     * Holds the list currently shown. After a load or a cleared search it is the same object as
     * array; during a search it is a new list from verificaString. Clicks index into it.
     */
    private List<Categoria> arrayFilter;
    /**
     * Collects names as their reads complete, so array is only touched once every category has
     * arrived.
     */
    private List<Categoria> aux_array;

    private static ProgressDialog dialog;

    private SwipeRefreshLayout refresh;

    private DatabaseReference mDatabase;

    /**
     * Counts completed name reads, starting at 1, so it equals the number of keys on the last
     * callback.
     */
    private int index;

    private Gson gson = new Gson();

    private Handler mHandler;

    private long lastClickTime = 0;

    private boolean flagInit = false;

    /**
     * Holds the latest query text; the delayed runnable reads it, so it always filters with the
     * newest text.
     */
    private String mBusca;

    private static final int REQUEST_EXIT = 1;

    private User usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_categoria);

        mHandler = new Handler();

        array = new ArrayList<>();
        aux_array = new ArrayList<>();
        arrayFilter = new ArrayList<>();

        nenhum = (TextView)findViewById(R.id.info_problemas);

        recyclerview = (RecyclerView)findViewById(R.id.rv_problemas);

        refresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(this);

        if (!flagInit) {
            // The spinner shows at once, and the download is posted rather than called, so it runs
            // after init below has built the adapter.
            refresh.setRefreshing(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    download1();
                }
            }, 0);
        }
        else if (flagInit && array.size() == 0) {
            refresh.setRefreshing(false);
        }

        init();
    }

    private void init(){
        //Set o objeto layout
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerview.setLayoutManager(llm);
        //Cria o objeto adapter
        adapter = new CategoriaAdapter(this, array, recyclerview);
        //Seta este listener
        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerview.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        //Seta o adaptador
        recyclerview.setAdapter(adapter);
    }

    private void ViewTela() {
        // Shows the "nothing found" text in place of the list whenever the loaded list is empty.
        if ((array.size() == 0)) {
            recyclerview.setVisibility(View.GONE);
            nenhum.setVisibility(View.VISIBLE);
        }
        else {
            recyclerview.setVisibility(View.VISIBLE);
            nenhum.setVisibility(View.GONE);
        }
    }

    private void download1() {
        // When offline, no read is made; the spinner stops and a message appears.
        if (!Util.verifyConnection(getApplicationContext())){
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            refresh.setRefreshing(false);
            return;
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Only the child keys of this node are used; their values are ignored.
        mDatabase.child("cupons_categorias").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Reset on every load, because a pull-to-refresh runs download1 again on the same
                // instance.
                index = 1;
                final long tamanho = dataSnapshot.getChildrenCount();

                if (tamanho == 0) {
                    flagInit = true;
                    refresh.setRefreshing(false);
                    // Nothing left to show: the previous load's categories go too.
                    array.clear();
                    adapter.notifyDataSetChanged();

                    ViewTela();
                    return;
                }

                // Cleared so a refresh doesn't append to the previous load's categories.
                aux_array.clear();

                for (DataSnapshot filtroSnapshot : dataSnapshot.getChildren()) {
                    final String key_categoria = filtroSnapshot.getKey();

                    // One read per key. The answers can come back in any order, so they are
                    // counted and the list is sorted only at the end.
                    mDatabase.child("categorias").child(key_categoria).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String nome = dataSnapshot.child("nome").getValue(String.class);

                            Categoria categoria = new Categoria();

                            categoria.setId(key_categoria);
                            categoria.setNome(nome);

                            aux_array.add(categoria);

                            // Last category loaded: publish the sorted list
                            if (tamanho == index) {
                                // Sorts by the natural ordering of Categoria, which must be
                                // Comparable.
                                Collections.sort(aux_array);
                                array.clear();

                                for (int i = 0; i < aux_array.size(); i++) {
                                    array.add(aux_array.get(i));
                                }

                                adapter.notifyDataSetChanged();
                                // Aliasing array makes a click position with no search map
                                // straight onto the sorted list.
                                arrayFilter = array;

                                flagInit = true;
                                refresh.setRefreshing(false);
                                refresh.setVisibility(View.VISIBLE);

                                ViewTela();
                            }

                            index++;
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // This name could not be read, so the count never completes: the
                            // spinner stops and an error message appears.
                            refresh.setRefreshing(false);
                            Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The key list could not be read, so the spinner stops and an error message
                // appears.
                refresh.setRefreshing(false);
                Snackbar.make(findViewById(android.R.id.content), R.string.descricao15, Snackbar.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onClickListener(View view, int position) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        try {
            // Positions follow the list last passed to the adapter, which is arrayFilter. Any
            // exception here, such as a bad index, is only printed.
            Categoria data = arrayFilter.get(position);

            Intent intent = new Intent(TelaCategoria.this, TelaFiltroCategoria.class);
            // Putting a Categoria as an extra requires it to be Serializable or Parcelable.
            intent.putExtra("categoria", data);
            startActivity(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the whole list from the database.
        download1();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_problemas, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView;

        // Chooses between the platform getter and the compat getter for the search action view,
        // based on the running SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) searchItem.getActionView();
        }
        else {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search4));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The close button is given its own handler: it empties the query box and restores the
        // full list.
        ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtSearch = (EditText) findViewById(R.id.search_src_text);
                txtSearch.setText("");

                arrayFilter = array;
                adapter.setFilter(arrayFilter);
                ViewTela();
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // On collapse the last arrayFilter is applied again, which may still be a
                        // search result.
                        adapter.setFilter(arrayFilter);
                        ViewTela();
                        return true; // Return true to collapse the action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand the action view
                    }
                });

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

    @Override
    public boolean onQueryTextChange(final String newText) {
        mBusca = newText;
        // Debounce: each keystroke cancels the pending filter and schedules a new one. For
        // example, typing "a" at 0 ms and "b" at 100 ms cancels the first run, so one filter runs
        // at 400 ms with "ab".
        mHandler.removeCallbacksAndMessages(null);
        // Debounce: filter only after 300 ms without typing
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty query restores the full list by aliasing array again.
                    if (mBusca.length() > 0) {
                        arrayFilter = verificaString(array, mBusca);
                        adapter.setFilter(arrayFilter);
                        ViewTela();
                    }
                    else {
                        arrayFilter = array;
                        adapter.setFilter(array);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
        return true;
    }

    /**
     * Does a case-insensitive substring match. Each name is passed through RemoverAcentos.remover
     * and upper-cased, and so is the query. It returns a new list and leaves the
     * input unchanged.
     */
    private List<Categoria> verificaString(List<Categoria> array, String query) {
        List<Categoria> aux_array = new ArrayList<Categoria>();

        for (int i = 0; i < array.size(); i++) {
            String val = array.get(i).getNome();
            val = RemoverAcentos.remover(val).toUpperCase();
            query = RemoverAcentos.remover(query).toUpperCase();

            if (val.contains(query)) {
                aux_array.add(array.get(i));
            }
        }
        return aux_array;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default action; filtering already
        // happens as the user types.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; this screen does nothing with the result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
