/*
 * Base adapter for lists that grow by pages. Each non-null entry is drawn by the subclass through
 * criarItem and mostrarItem, and each null entry is drawn as an indeterminate progress row. A
 * scroll listener calls OnLoadMoreListener.onLoadMore once the end of the list comes into view,
 * then sets loading, which blocks further requests until setLoaded(false). That listener is
 * attached only when the RecyclerView already has a LinearLayoutManager at construction.
 * Subclasses read the same mList that the caller passed in.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.interfaces.OnLoadMoreListener;

import java.util.List;

/**
 * Base das listas paginadas, como o RelatadosAdapter: uma entrada null é a linha de carregamento
 * (progressbar_item) e chegar ao fim da lista pede mais itens ao OnLoadMoreListener.
 */
public abstract class AdapterPaginado<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * visibleThreshold is how many positions before the end start a load. With 10 items and
     * threshold 1, lastVisibleItem 9 gives 10 <= 10 and fires, while lastVisibleItem 8 gives 10 <=
     * 9 and does not.
     */
    private int visibleThreshold = 1, lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded(false); while it is true, scrolling
     * never requests again.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    protected Context mContext;
    /**
     * The caller's own list, which subclasses index in mostrarItem; a null entry marks a progress
     * row.
     */
    protected List<T> mList;
    /**
     * Returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    public AdapterPaginado(Context mContext, List<T> mList, RecyclerView recycler) {
        this.mContext = mContext;
        this.mList = mList;

        // If no LinearLayoutManager is set yet, no scroll listener is added and the list never
        // asks for more.
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so later scroll events do not
                        // repeat the request.
                        loading = true;
                    }
                }
            });
        }
    }

    protected abstract RecyclerView.ViewHolder criarItem(ViewGroup parent);

    protected abstract void mostrarItem(RecyclerView.ViewHolder holder, int position);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Any view type other than VIEW_ITEM gets the progress row.
        if (i == VIEW_ITEM) {
            return criarItem(viewGroup);
        }
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_item, viewGroup, false);
        return new RelatadosAdapter.ProgressViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the progress layout, so mostrarItem is only reached for positions
        // holding a non-null item.
        return mList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RelatadosAdapter.ProgressViewHolder) {
            ((RelatadosAdapter.ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            mostrarItem(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Passing false after a page has arrived allows the next onLoadMore.
     */
    public void setLoaded(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
