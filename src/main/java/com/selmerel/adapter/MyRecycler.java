/*
 * Adapter over a flat list that mixes section headers and rows. getItemViewType asks each
 * SectionOrRow isRow and picks item_section or list_row. onBindViewHolder then fills a header with
 * its section text, or a row with the Problema's name, optional label and optional logo. Row taps
 * are forwarded with the adapter position, which counts headers as well, so it indexes the same
 * list the adapter holds; headers take no clicks. setFilter swaps the whole list and redraws.
 */
package com.selmerel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Problema;
import com.selmerel.modal.SectionOrRow;
import com.squareup.picasso.Picasso;

import java.util.List;

// Lista do Relatar: títulos de seção e os tipos de relato e links de cada uma
public class MyRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any view type other than VIEW_ROW is built as a section header.
     */
    private static final int VIEW_SECTION = 0;
    private static final int VIEW_ROW = 1;

    private List<SectionOrRow> mData;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    public MyRecycler(List<SectionOrRow> data) {
        mData = data;
    }

    @Override
    public int getItemViewType(int position) {
        // isRow decides both the layout and which getter the bind reads: getSection for headers,
        // getProblema for rows.
        return mData.get(position).isRow() ? VIEW_ROW : VIEW_SECTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_ROW) {
            return new RowViewHolder(inflater.inflate(R.layout.list_row, parent, false));
        }
        return new SectionViewHolder(inflater.inflate(R.layout.item_section, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, fixed by the view type of this position, decides which branch runs.
        SectionOrRow item = mData.get(position);
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).title.setText(item.getSection());
            return;
        }
        RowViewHolder row = (RowViewHolder) holder;
        Problema problema = item.getProblema();
        row.title.setText(problema.getNome());
        // Both visibility states are set because holders are recycled; without the GONE branch, a
        // row without a label would keep a previous row's visible subtitle.
        if (problema.getLabelApp() != null) {
            row.subtitle.setVisibility(View.VISIBLE);
            row.subtitle.setText(problema.getLabelApp());
        } else {
            row.subtitle.setVisibility(View.GONE);
        }
        if (problema.getLogo() != null) {
            row.logo.setVisibility(View.VISIBLE);
            // The logo loads asynchronously from the Problema's URL, using the row's own context.
            Picasso.with(row.logo.getContext()).load(problema.getLogo()).into(row.logo);
        } else {
            row.logo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Positions sent to the listener refer to this list. In [header A, row 1, row 2, header B, row
     * 3], tapping row 3 reports 4.
     */
    public void setFilter(List<SectionOrRow> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    /**
     * Static, since headers need nothing from the adapter; rows are inner classes so their click
     * can reach the listener field.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title, subtitle;
        public ImageView logo;

        public RowViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            logo = (ImageView) v.findViewById(R.id.iv);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerViewOnClickListenerHack != null) {
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }
}
