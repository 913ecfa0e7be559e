/*
 * Feeds a RecyclerView with reported problems (Relatado objects) and with null placeholders that
 * render as a progress footer. It also asks for more data when the list is scrolled near its end.
 * The constructor installs a scroll listener that calls the OnLoadMoreListener once, then stays
 * blocked by the loading flag until the owner calls setLoaded(false) after adding data through
 * updateList or the shared list. Each bound row formats status, address, reference, time, protocol
 * and comment count, loads the photo with Picasso, and wires taps to the comments screen, a retry
 * button and a popup menu. The popup's remove action deletes the report from two Firebase paths in
 * one update and then drops the row from the list.
 */
package com.selmerel.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.OnLoadMoreListener;
import com.selmerel.modal.Relatado;
import com.selmerel.telas.TelaComentarios;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatadosAdapter extends RecyclerView.Adapter{
    /**
     * visibleThreshold is how many rows before the end a load is requested; lastVisibleItem and
     * totalItemCount are refreshed on every scroll event and only read inside that listener.
     */
    private int visibleThreshold = 1,lastVisibleItem, totalItemCount;
    /**
     * Set true when a load-more is triggered; while true, further scroll events do not call the
     * listener again, so it must be cleared through setLoaded.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Assigned afresh in RemoverProblema each time a removal is sent.
     */
    private DatabaseReference mDatabase;

    private static ProgressDialog dialog;

    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    /**
     * Held by reference with the caller: rows are removed from this same list after a successful
     * delete, and a null element stands for a loading footer rather than a report.
     */
    private List<Relatado> mList;
    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; VIEW_PROG marks null
     * entries.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    /**
     * Holds the views of one report row, looked up once at creation so binding does no
     * findViewById.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout carregar;
        public ProgressBar loadingImg;
        public View view;
        public Button mBaixar;
        public TextView problema, endereco, cidade, referencia, data, protocolo, comments, anonimo, status;
        public ImageView map, image;
        public RelativeLayout LinearComments;

        public MyViewHolder(View view) {
            super(view);
            carregar = (RelativeLayout) view.findViewById(R.id.carregando);
            loadingImg = (ProgressBar) view.findViewById(R.id.loading);
            this.view = view.findViewById(R.id.view);
            mBaixar = (Button) view.findViewById(R.id.baixar);
            problema = (TextView) view.findViewById(R.id.problema);
            status = (TextView) view.findViewById(R.id.status);
            map = (ImageView) view.findViewById(R.id.map);
            image = (ImageView) view.findViewById(R.id.iv);
            endereco = (TextView) view.findViewById(R.id.endereco);
            cidade = (TextView) view.findViewById(R.id.cidade);
            referencia = (TextView) view.findViewById(R.id.referencia);
            data = (TextView) view.findViewById(R.id.data);
            protocolo = (TextView) view.findViewById(R.id.protocolo);
            comments = (TextView) view.findViewById(R.id.comments);
            LinearComments = (RelativeLayout) view.findViewById(R.id.layout_comments);
            anonimo = (TextView) view.findViewById(R.id.anonimo);
        }
    }

    /**
     * Holder for the footer row shown while more items are being fetched.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The list reference is kept as given, so outside changes show up after a notify call. The
     * scroll listener is installed only when the recycler already has a LinearLayoutManager or
     * subclass, so the layout manager must be set before this adapter is built or paging never
     * fires.
     */
    public RelatadosAdapter(Context mContext, List<Relatado> mList, RecyclerView recycler) {
        this.mContext = mContext;
        this.mList = mList;

        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and last visible position 19, 20 <= 19 + 1 holds and
                    // a load starts; at position 18 it does not. loading is set even when no
                    // listener is registered, so paging stays blocked until setLoaded(false).
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder vh;
        // Report rows get item_relatado; any other view type gets the progress footer layout.
        if (i == VIEW_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_relatado, viewGroup, false);
            vh = new MyViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_item, viewGroup, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list is a placeholder that renders the loading footer instead of a
        // report.
        return mList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder instanceof MyViewHolder) {
            final MyViewHolder mHolder = (MyViewHolder) holder;
            mHolder.problema.setText(mList.get(position).getProblema());

            // Status codes map to fixed strings: 0, 1, 2, 4 and 6 each have their own text, 3 and
            // 5 share one, and any other value falls back to the same text as 2.
            if (mList.get(position).getStatus() == 0){
                mHolder.status.setText(R.string.descricao104);
            } else if (mList.get(position).getStatus() == 1){
                mHolder.status.setText(R.string.descricao105);
            } else if (mList.get(position).getStatus() == 2){
                mHolder.status.setText(R.string.descricao106);
            } else if (mList.get(position).getStatus() == 3 || mList.get(position).getStatus() == 5){
                mHolder.status.setText(R.string.descricao107);
            } else if (mList.get(position).getStatus() == 4){
                mHolder.status.setText(R.string.descricao108);
            } else if (mList.get(position).getStatus() == 6){
                mHolder.status.setText(R.string.descricao109);
            } else {
                mHolder.status.setText(R.string.descricao106);
            }

            // The address block is shown only when a street is present. The street line is street,
            // then number or "s/n", then " - " and neighbourhood if set, e.g. "Rua A, 12 -
            // Centro"; the city line appends ", " and the state when present. Visibility is set in
            // both branches because holders are recycled.
            if (mList.get(position).getRua() != null){
                mHolder.endereco.setVisibility(View.VISIBLE);
                mHolder.cidade.setVisibility(View.VISIBLE);
                mHolder.endereco.setText(mList.get(position).getRua());
                if(mList.get(position).getNumero() != -1){
                    mHolder.endereco.setText(mHolder.endereco.getText()+", "+mList.get(position).getNumero());
                } else {
                    mHolder.endereco.setText(mHolder.endereco.getText()+", s/n"); //"s/n" sem número
                }
                if(mList.get(position).getBairro() != null){
                    mHolder.endereco.setText(mHolder.endereco.getText()+" - "+mList.get(position).getBairro());
                }
                mHolder.cidade.setText(mList.get(position).getCidade());
                if(mList.get(position).getEstado() != null){
                    mHolder.cidade.setText(mHolder.cidade.getText()+", "+mList.get(position).getEstado());
                }
            } else {
                mHolder.endereco.setVisibility(View.GONE);
                mHolder.cidade.setVisibility(View.GONE);
            }
            // Null and empty references both show the same fallback string; otherwise the
            // localized label is prefixed, giving "Label: text".
            if (mList.get(position).getReferencia() != null){
                if (mList.get(position).getReferencia().length() > 0){
                    mHolder.referencia.setText(mContext.getResources().getString(R.string.referencia)+": "+mList.get(position).getReferencia());
                } else {
                    mHolder.referencia.setText(R.string.nenhuma3);
                }
            } else {
                mHolder.referencia.setText(R.string.nenhuma3);
            }
            // Relative time text is produced by the Util helper from the stored timestamp.
            mHolder.data.setText(Util.getTimeAgoPedro(mContext, mList.get(position).getTimestamp()));
            // The key is turned into text with +"" before being inserted into the protocol format
            // string.
            mHolder.protocolo.setText(String.format(mContext.getResources().getString(R.string.protocolo), mList.get(position).getKey()+""));
            // Counts of 0 and 1 use fixed strings; larger counts go through a format string, e.g.
            // 7 is inserted as "7" into descricao123.
            if (mList.get(position).getCount_mg() == 0){
                mHolder.comments.setText(mContext.getResources().getString(R.string.descricao121));
            } else if (mList.get(position).getCount_mg() == 1){
                mHolder.comments.setText(mContext.getResources().getString(R.string.descricao122));
            } else {
                mHolder.comments.setText(String.format(mContext.getResources().getString(R.string.descricao123), mList.get(position).getCount_mg()+""));
            }

            // Tapping the comments area opens TelaComentarios with the report key, status and
            // anonymous flag as extras.
            mHolder.LinearComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(mContext, TelaComentarios.class);
                    in.putExtra("idServico", mList.get(position).getKey());
                    in.putExtra("mStatus", mList.get(position).getStatus());
                    in.putExtra("anonimo", mList.get(position).isAnonimo());
                    mContext.startActivity(in);
                }
            });

            // The anonymous badge is toggled in both directions because holders are reused.
            if (mList.get(position).isAnonimo()){
                mHolder.anonimo.setVisibility(View.VISIBLE);
            } else {
                mHolder.anonimo.setVisibility(View.GONE);
            }

            // With an image URL the row first shows only the loading indicator; Picasso then
            // reveals the image on success, or shows the download button on failure so the user
            // can retry. Without a URL only the placeholder view is shown.
            if (mList.get(position).getImg() != null){
                mHolder.mBaixar.setVisibility(View.GONE);
                mHolder.view.setVisibility(View.GONE);
                mHolder.image.setVisibility(View.GONE);
                mHolder.loadingImg.setVisibility(View.VISIBLE);
                mHolder.carregar.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(mList.get(position).getImg())
                        .into(mHolder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                mHolder.loadingImg.setVisibility(View.GONE);
                                mHolder.mBaixar.setVisibility(View.GONE);
                                mHolder.view.setVisibility(View.GONE);
                                mHolder.image.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                mHolder.loadingImg.setVisibility(View.GONE);
                                mHolder.view.setVisibility(View.GONE);
                                mHolder.image.setVisibility(View.GONE);
                                mHolder.mBaixar.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                mHolder.loadingImg.setVisibility(View.GONE);
                mHolder.mBaixar.setVisibility(View.GONE);
                mHolder.image.setVisibility(View.GONE);
                mHolder.carregar.setVisibility(View.GONE);
                mHolder.view.setVisibility(View.VISIBLE);
            }

            // The download button repeats the same load sequence as the initial bind, so a failed
            // image can be fetched again on tap.
            mHolder.mBaixar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mList.get(position).getImg() != null){
                        mHolder.mBaixar.setVisibility(View.GONE);
                        mHolder.view.setVisibility(View.GONE);
                        mHolder.image.setVisibility(View.GONE);
                        mHolder.loadingImg.setVisibility(View.VISIBLE);
                        mHolder.carregar.setVisibility(View.VISIBLE);
                        Picasso.with(mContext)
                                .load(mList.get(position).getImg())
                                .into(mHolder.image, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        mHolder.loadingImg.setVisibility(View.GONE);
                                        mHolder.mBaixar.setVisibility(View.GONE);
                                        mHolder.view.setVisibility(View.GONE);
                                        mHolder.image.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError() {
                                        mHolder.loadingImg.setVisibility(View.GONE);
                                        mHolder.view.setVisibility(View.GONE);
                                        mHolder.image.setVisibility(View.GONE);
                                        mHolder.mBaixar.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        mHolder.loadingImg.setVisibility(View.GONE);
                        mHolder.mBaixar.setVisibility(View.GONE);
                        mHolder.image.setVisibility(View.GONE);
                        mHolder.carregar.setVisibility(View.GONE);
                        mHolder.view.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Without an address and past status 0 the menu would have no visible option
            if (mList.get(position).getStatus() != 0 && mList.get(position).getRua() == null){
                mHolder.map.setVisibility(View.GONE);
            } else {
                mHolder.map.setVisibility(View.VISIBLE);
            }

            // The map icon opens a popup whose items depend on the report: remove only while
            // status is 0, navigation only when a street exists.
            mHolder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popupMenu = new PopupMenu(mContext, v);
                    popupMenu.inflate(R.menu.popmenu_relatados);
                    Menu menu = popupMenu.getMenu();
                    if (mList.get(position).getStatus() == 0){
                        menu.findItem(R.id.remover).setVisible(true);
                    } else {
                        menu.findItem(R.id.remover).setVisible(false);
                    }
                    if (mList.get(position).getRua() == null) {
                        menu.findItem(R.id.gps).setVisible(false);
                    } else {
                        menu.findItem(R.id.gps).setVisible(true);
                    }
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @SuppressLint("NonConstantResourceId")
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch (id){
                                case R.id.remover:
                                    RemoverProblema(mList.get(position), position);
                                    break;

                                case R.id.gps:
                                    // Starts turn-by-turn navigation through the google.navigation
                                    // URI to the report's latitude and longitude;
                                    // FLAG_ACTIVITY_NEW_TASK lets this start even when mContext is
                                    // not an Activity.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + mList.get(position).getLat()+","+mList.get(position).getLng()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    break;
                            }
                            // Returning true marks every click as handled, including ids not
                            // matched by the switch.
                            return true;
                        }
                    });
                }
            });
        } else {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Replaces the list reference and redraws every row; later removals act on this new list.
     */
    public void updateList(List<Relatado> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Pass false after new data has been added so the scroll listener can request the next page
     * again.
     */
    public void setLoaded(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
    /**
     * Without a connection only an alert is shown. With one, a single updateChildren call sets
     * both the report node and its per-user index entry to null, which Firebase treats as deleting
     * both in one write. The completion listener then either shows an error message, or removes
     * the row and shows a success message.
     */
    private void RemoverProblema(final Relatado mRelatado, final int pos) {
        boolean conexao = Util.verifyConnection(mContext.getApplicationContext());
        if (!conexao){
            new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.sem_conexao)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            final String id_municipe = mRelatado.getId_municipe();

            final Map<String,Object> updates = new HashMap<>();

            // Both paths use the report key; the second sits under the owner's id, so the report
            // and its per-user entry disappear together.
            updates.put("/servicos/" + mRelatado.getKey(), null);
            updates.put("/servicos_per_municipes/" + id_municipe + '/' + mRelatado.getKey(), null);

            mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null){
                        new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao20)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        // a linha sai da lista uma vez só: o ouvinte do fragmento pode já tê-la tirado
                        int atual = mList.indexOf(mRelatado);
                        // The row is looked up again by equality when the write completes rather
                        // than by pos, since the list may have changed while the write was in
                        // flight.
                        if (atual != -1) {
                            mList.remove(atual);
                            notifyItemRemoved(atual);
                        }
                        new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao112)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }
}
