/*
 * Shows the signed-in user's messages from a Firebase Realtime Database node keyed by user id,
 * with the newest fifteen first, swipe-to-refresh, paging of older messages and live removal.
 * onCreate reads the user once from a JSON preference. onCreateView wires the buttons and, on
 * first load, calls reset and updateItem, which attach a value listener for the latest page and a
 * child listener for deletions. Those listeners and Paginacao merge snapshots into mListMensagens
 * by key and sort it, so that one list backs the adapter, and a null entry in it marks the loading
 * row while an older page is fetched. A thread started in onResume redraws the list every minute
 * while the fragment is on top.
 */
package com.selmerel.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.R;
import com.selmerel.adapter.DividerItemDecoration;
import com.selmerel.adapter.MensagensAdapter;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.interfaces.RecyclerViewOnLongClickListenerHack;
import com.selmerel.modal.Mensagem;
import com.selmerel.modal.User;
import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaPonto;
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
 * Serves as its own swipe-refresh listener and as the click and long-click handler the adapter
 * calls back with a row position.
 */
public class MensagensFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerViewOnClickListenerHack, RecyclerViewOnLongClickListenerHack {
    private RecyclerView mRecyclerView;
    private MensagensAdapter mensagensAdapter;
    private List<Mensagem> mListMensagens;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so it is shared by every instance. It becomes true once a page query finds nothing
     * older, which stops further paging until onResume clears it.
     */
    private static boolean page_load_fim;
    private DatabaseReference mDatabase;
    private DatabaseReference updateDatabase;
    private User usuario;
    protected Handler handler;
    private Button btAtualiza;
    private Button btVazio;
    private Gson gson = new Gson();
    private long lastClickTime = 0;
    /**
     * Set after the first snapshot from reset arrives. onCreateView uses it to avoid fetching
     * again when only the view is recreated.
     */
    private boolean flagInit = false;
    private ValueEventListener mListener;
    private ChildEventListener childListener;
    /**
     * Holds the newest clock thread; older threads compare themselves with it and stop, so only
     * one redraw chain continues.
     */
    private static Thread mThread;
    /**
     * True between onResume and onPause; the clock thread checks it before each redraw.
     */
    private static boolean IS_ON_TOP;
    /**
     * Count the children handled in the current snapshot so the last iteration can sort and redraw
     * once.
     */
    private int index;
    private int index2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every database path below is built from usuario.getId(), so the profile preference must
        // already be stored when this fragment is created.
        String json = Preferencias.getPrefString(getContext(),
                Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(json, User.class);

        mListMensagens = new ArrayList<>();
        handler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mensagens, container, false);

        // Opening this screen clears both the badge and the saved unread-message count.
        MainActivity.mBadge2.setBadgeNumber(0);

        Preferencias.savePref(getActivity(), Preferencias.PREF_KEY_COUNT_MENSAGEM, 0);

        setHasOptionsMenu(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list1);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        btVazio = (Button) view.findViewById(R.id.button_vazio);
        // The empty-state retry only reattaches the latest-page listener through reset; the
        // removal listener from the first load is left as it is.
        btVazio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btVazio.setVisibility(View.GONE);
                btAtualiza.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                // A zero delay still defers the connection check to a later pass of the main
                // looper, after this click handler returns and the spinner is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When offline, nothing is attached; the list is hidden and only the
                        // refresh button stays visible so the user can try again.
                        if (!Util.verifyConnection(getContext().getApplicationContext())) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            reset();
                        }
                    }
                }, 0);
            }
        });
        btAtualiza = (Button) view.findViewById(R.id.button_atualizar);
        // Unlike the empty-state button, this one reattaches both the page listener and the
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
                        if (!Util.verifyConnection(getContext().getApplicationContext())) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                            mRecyclerView.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            btAtualiza.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            reset();
                            updateItem();
                        }
                    }
                }, 0);
            }
        });
        // On first creation the data is fetched. When the view is rebuilt after a load that found
        // nothing, the empty button is shown directly. When the list holds items, nothing is
        // fetched and init below binds the kept list to a new adapter.
        if (!flagInit) {
            mSwipeRefreshLayout.setRefreshing(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    if (!Util.verifyConnection(getContext().getApplicationContext())) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                        mRecyclerView.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        btAtualiza.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        reset();
                        updateItem();
                    }
                }
            }, 0);
        } else if (flagInit == true && mListMensagens.size() == 0) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            btVazio.setVisibility(View.VISIBLE);
        }
        init();

        return view;

    }

    private void init() {

        // Rows are added and removed through adapter notifications, so the RecyclerView's own size
        // does not depend on its contents.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        llm.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(llm);

        // The adapter receives the same list object, so every add, set, remove and sort done here
        // is what it draws after a notify call.
        mensagensAdapter = new MensagensAdapter(getActivity(), mListMensagens, mRecyclerView);

        mensagensAdapter.setRecyclerViewOnClickListenerHack(this);

        mensagensAdapter.setRecyclerViewOnLongClickListenerHack(this);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        mRecyclerView.setAdapter(mensagensAdapter);

        mensagensAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {

                // Paging starts only if the end has not been reached and the first page was full,
                // because reset asks for at most 15. With 9 messages, no page is ever requested.
                if (page_load_fim == false && mListMensagens.size() >= 15) {
                    // Posting the insert keeps it out of the scroll callback that triggered
                    // onLoadMore.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // null entry stands for the loading row at the end of the list
                            mListMensagens.add(null);

                            mensagensAdapter.notifyItemInserted(mListMensagens.size() - 1);
                        }
                    });

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // This runs after the loading row posted above, so index size - 2 is
                            // the last real message. Because the query below fetches items at or
                            // before this timestamp, it relies on the sort leaving the oldest
                            // message there.
                            Long timestamp = mListMensagens.get(mListMensagens.size() - 2).getTimestamp();

                            Paginacao(timestamp);
                        }
                    }, 0);
                }
            }
        });

    }

    /**
     * Listens continuously on the 15 messages with the largest timestamps, and each change
     * re-delivers all 15 of them.
     */
    private void reset() {
        // o ouvinte anterior sai antes de entrar o novo
        if (mListener != null) {
            mDatabase.child("mensagens").child(usuario.getId()).removeEventListener(mListener);
        }
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Starts at 1 so that it equals dataCount on the last child. For example, with 15
                // children the redraw happens on the 15th pass.
                index = 1;
                long dataCount = dataSnapshot.getChildrenCount();

                // An empty node only switches to the empty-state view; the list itself is not
                // cleared here.
                if (dataCount == 0) {
                    flagInit = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btVazio.setVisibility(View.VISIBLE);
                    return;
                } else {
                    String datakey;
                    String idServico;
                    String msnTitle;
                    String msnBody;
                    Long msnTimestamp;

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        datakey = child.getKey();

                        // A missing field becomes null, and a missing timestamp becomes -1.
                        msnTitle = (child.child("title").getValue() != null) ? child.child("title").getValue(String.class) : null;

                        msnBody = (child.child("body").getValue() != null) ? child.child("body").getValue(String.class) : null;

                        idServico = (child.child("id_servico").getValue() != null) ? child.child("id_servico").getValue(String.class) : null;

                        msnTimestamp = (child.child("timestamp").getValue() != null) ? child.child("timestamp").getValue(Long.class) : -1L;

                        Mensagem mensagem = new Mensagem();
                        mensagem.setKey(datakey);
                        mensagem.setTitle(msnTitle);
                        mensagem.setBody(msnBody);
                        mensagem.setId_servico(idServico);
                        mensagem.setTimestamp(msnTimestamp);

                        // Merging by key keeps repeated snapshots from adding duplicates, and
                        // older messages already paged in stay in the list.
                        int pos = containsPosition(mListMensagens, mensagem.getKey());

                        if (pos == -1) {
                            mListMensagens.add(mensagem);
                        } else {
                            mListMensagens.set(pos, mensagem);
                        }
                        if (dataCount == index) {
                            // a linha de carregamento (null) fica no fim, e a página que ela espera segue carregando
                            boolean carregando = mListMensagens.remove(null);
                            Collections.sort(mListMensagens);
                            if (carregando) mListMensagens.add(null);
                            mensagensAdapter.notifyDataSetChanged();
                            flagInit = true;
                            // Passes true only while a page request still has its loading row,
                            // which keeps load-more blocked until Paginacao finishes.
                            mensagensAdapter.setLoaded(carregando);
                            mSwipeRefreshLayout.setRefreshing(false);
                            btVazio.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        index += 1;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // On a cancelled listen, only the loading flag is cleared and the list is left as
                // it is.
                mensagensAdapter.setLoaded(false);
            }
        };

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mDatabase.child("mensagens").child(usuario.getId()).orderByChild("timestamp").limitToLast(15).addValueEventListener(mListener);

    }

    /**
     * Makes a one-shot fetch of up to 16 children at or before the given timestamp. For example,
     * if the oldest loaded message has timestamp 1000, it returns up to 16 items with timestamp
     * 1000 or less, one of which is that same message and is merged by key, so at most 15 are new.
     */
    private void Paginacao(Long timestamp) {

        if (!Util.verifyConnection(getContext().getApplicationContext())) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            // tira a linha de carregamento e deixa pedir a página de novo
            mListMensagens.remove(mListMensagens.size() - 1);
            // After the removal, size equals the index the loading row had.
            mensagensAdapter.notifyItemRemoved(mListMensagens.size());
            mensagensAdapter.setLoaded(false);
            return;
        }
        DatabaseReference mData = FirebaseDatabase.getInstance().getReference();

        // endAt includes the oldest item already loaded, so a single child means there is nothing older
        mData.child("mensagens").child(usuario.getId()).orderByChild("timestamp").endAt(timestamp).limitToLast(16).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                index2 = 1;
                long dataCount = dataSnapshot.getChildrenCount();

                // The loading row is always the last element here, because onLoadMore added it and
                // the sort in reset puts it back at the end.
                mListMensagens.remove(mListMensagens.size() - 1);

                mensagensAdapter.notifyItemRemoved(mListMensagens.size());

                // Zero or one child means nothing older than the boundary item exists, so paging
                // stops until onResume.
                if (dataCount <= 1) {
                    page_load_fim = true;
                    mensagensAdapter.setLoaded(false);
                    return;
                } else {

                    String datakey;
                    String idServico;
                    String msnTitle;
                    String msnBody;
                    Long msnTimestamp;

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        datakey = child.getKey();

                        msnTitle = (child.child("title").getValue() != null) ? child.child("title").getValue(String.class) : null;

                        msnBody = (child.child("body").getValue() != null) ? child.child("body").getValue(String.class) : null;

                        idServico = (child.child("id_servico").getValue() != null) ? child.child("id_servico").getValue(String.class) : null;

                        msnTimestamp = (child.child("timestamp").getValue() != null) ? child.child("timestamp").getValue(Long.class) : -1L;

                        Mensagem mensagem = new Mensagem();
                        mensagem.setKey(datakey);
                        mensagem.setTitle(msnTitle);
                        mensagem.setBody(msnBody);
                        mensagem.setId_servico(idServico);
                        mensagem.setTimestamp(msnTimestamp);

                        // The boundary item matches an existing key, so it is replaced rather than
                        // added again.
                        int pos = containsPosition(mListMensagens, mensagem.getKey());

                        if (pos == -1) {
                            mListMensagens.add(mensagem);
                        } else {
                            mListMensagens.set(pos, mensagem);
                        }
                        // The sort and full redraw happen once, after the last child; clearing the
                        // loading flag then allows the next page.
                        if (dataCount == index2) {
                            Collections.sort(mListMensagens);
                            mensagensAdapter.notifyDataSetChanged();
                            mensagensAdapter.setLoaded(false);
                        }

                        index2 += 1;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                mensagensAdapter.setLoaded(false);

            }
        });

    }

    /**
     * Only removals are handled, because additions and changes reach the list through the value
     * listener in reset. It listens on the whole node rather than the latest 15, so removing an
     * older paged-in message is also seen.
     */
    private void updateItem() {

        // o ouvinte anterior sai antes de entrar o novo
        if (childListener != null) {
            updateDatabase.child("mensagens").child(usuario.getId()).removeEventListener(childListener);
        }
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String dataKey = dataSnapshot.getKey();

                int pos = containsPosition(mListMensagens, dataKey);

                // A key that is not in the list, for example one never paged in, is ignored.
                if(pos != -1) {

                    mensagensAdapter.notifyItemRemoved(pos);

                    mListMensagens.remove(pos);
                }


            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }


        };
        updateDatabase = FirebaseDatabase.getInstance().getReference();

        updateDatabase.child("mensagens").child(usuario.getId()).addChildEventListener(childListener);

    }

    /**
     * Scans the list in order, skips the null loading row, and returns the first index whose key
     * equals id, or -1 when there is none. Each call costs one pass, so merging a page is linear
     * per child.
     */
    private static int containsPosition(List<Mensagem> list, String id) {

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i).getKey().compareTo(id) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRefresh() {

        // Both listeners are detached before reset and updateItem attach new ones, so the same
        // callbacks are never registered twice.
        if(mDatabase != null) {
            mDatabase.child("mensagens").child(usuario.getId()).removeEventListener(mListener);
            updateDatabase.child("mensagens").child(usuario.getId()).removeEventListener(childListener);
        }
        // Blocks load-more while the refresh runs, the same value reset passes while a page is
        // pending.
        mensagensAdapter.setLoaded(true);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (!Util.verifyConnection(getContext().getApplicationContext())) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
                    mRecyclerView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    btAtualiza.setVisibility(View.VISIBLE);

                    return;
                }else {

                    reset();
                    updateItem();
                }
            }
        }, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing this on each resume lets paging try again after an earlier end was reached.
        page_load_fim = false;
        IS_ON_TOP = true;
        // Each resume starts a new thread, and the check inside the thread lets only the newest
        // one keep the chain going.
        runClock();
    }

    @Override
    public void onPause() {
        super.onPause();
        IS_ON_TOP = false;
    }

    @Override
    public void onDestroy() {
        // Removes whichever listeners were attached, so database callbacks stop once the fragment
        // is destroyed.
        super.onDestroy();
        // os ouvintes do banco saem com o fragmento
        if (mListener != null) {
            mDatabase.child("mensagens").child(usuario.getId()).removeEventListener(mListener);
        }
        if (childListener != null) {
            updateDatabase.child("mensagens").child(usuario.getId()).removeEventListener(childListener);
        }
    }

    /**
     * Sleeps 60 seconds, then redraws every row on the UI thread and starts the next round by
     * calling itself again. The chain ends when the fragment is no longer on top, when a newer
     * thread has replaced mThread, or when the list is empty.
     */
    private void runClock() {
        mThread = new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(60000);

                // só a corrente mais nova segue: uma volta ao onResume começa outra
                if (IS_ON_TOP && mThread == this) {

                    // When the fragment is detached from its activity, nothing is drawn and only
                    // the next round is scheduled.
                    if (MensagensFragment.this.getActivity() == null) {
                        runClock();
                        return;
                    }
                    MensagensFragment.this.getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            if (mListMensagens.size() > 0) {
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
     * Reports whether any message in the list has the given key, using the same key comparison as
     * containsPosition.
     */
    private static boolean containsId(List<Mensagem> list, String id) {
        for (Mensagem object : list) {
            if (object.getKey().compareTo(id) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClickListener(View view, int position) {

        // Taps that come within one second of the last click or long click are ignored, because
        // both handlers share lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Mensagem mensagem = mListMensagens.get(position);

        // Only messages linked to a service open TelaPonto, which receives that service id.
        if(mensagem.getId_servico() != null) {
            Intent it = new Intent(getContext(), TelaPonto.class);

            it.putExtra("idServico", mensagem.getId_servico());

            startActivity(it);
        }

    }

    @Override
    public void onLongClickListener(View view, final int position) {
        // Uses the same one-second guard as onClickListener and shares its timestamp.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        final Mensagem mensagem = mListMensagens.get(position);

        new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.remover_mensagem)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletion is left to the adapter, which receives the user id, the message
                        // key and the row position taken at long-press time.
                        mensagensAdapter.RemoverMensagem(usuario.getId(), mensagem.getKey(), position);

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // Choosing No only closes the dialog, which the dialog's buttons already do by
                    // default.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }
}
