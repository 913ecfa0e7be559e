/*
 * Paged news list built on AdapterPaginado. Each Noticia is drawn into item_noticia with its
 * title, description and relative time, plus a photo when url_photo is set. Taps go to an outside
 * listener with the adapter position. Null list entries become the base class's progress rows.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.modal.Noticia;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NoticiasAdapter extends AdapterPaginado<Noticia> {

    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    public NoticiasAdapter(Context mContext, List<Noticia> mList, RecyclerView recycler) {
        super(mContext, mList, recycler);
    }

    @Override
    protected RecyclerView.ViewHolder criarItem(ViewGroup parent) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_noticia, parent, false));
    }

    @Override
    protected void mostrarItem(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder mHolder = (MyViewHolder) holder;
        Noticia noticia = mList.get(position);
        mHolder.title.setText(noticia.getTitle());
        mHolder.descricao.setText(noticia.getDescricao());
        // The news timestamp is rendered as relative time by Util's time-ago helper.
        mHolder.data.setText(Util.getTimeAgoPedro(mContext, noticia.getTimestamp()));

        // Visibility is set on both paths because holders are reused; otherwise a news item
        // without a photo could keep the VISIBLE state of an earlier row that had one.
        if (noticia.getUrl_photo() != null) {
            mHolder.image.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(noticia.getUrl_photo()).into(mHolder.image);
        } else {
            mHolder.image.setVisibility(View.GONE);
        }
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title, descricao, data;
        public ImageView image;

        public MyViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            descricao = (TextView) v.findViewById(R.id.descricao);
            data = (TextView) v.findViewById(R.id.data);
            image = (ImageView) v.findViewById(R.id.iv);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerViewOnClickListenerHack != null) {
                // The position indexes mList as the adapter sees it at the moment of the tap.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }
}
