/*
 * Shows each Categoria's name in a list_row with the subtitle hidden, and forwards row taps with
 * the tapped position to a listener set from outside. setFilter swaps in another list and redraws
 * everything, so reported positions index whichever list was given last.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Categoria;

import java.util.List;

public class CategoriaAdapter extends RecyclerView.Adapter<CategoriaAdapter.MyViewHolder> {
    private Context mContext;
    private List<Categoria> mList;

    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    public CategoriaAdapter(Context context, List<Categoria> list, RecyclerView recycler) {
        mContext = context;
        mList = list;
    }

    /**
     * The int received here is the view type, not a position; with a single layout it is ignored.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // list_row also carries a subtitle, which MyRecycler fills; here it is hidden on every
        // bind.
        holder.title.setText(mList.get(position).getNome());
        holder.subtitle.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Keeps the given list reference rather than building a new one, then redraws all rows.
     */
    public void setFilter(List<Categoria> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView subtitle;

        public MyViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerViewOnClickListenerHack != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and the listener receives it as is.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }
}
