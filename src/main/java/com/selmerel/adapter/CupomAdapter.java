/*
 * Paged coupon list built on AdapterPaginado. Each non-null Cupom is drawn into item_cupom with
 * its title, subtitle, a validity line and an optional image. A tap opens TelaDesconto with the
 * whole Cupom as the "cupom" extra. Null entries in the shared list become progress rows drawn by
 * the base class.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.selmerel.modal.Cupom;
import com.selmerel.telas.TelaDesconto;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CupomAdapter extends AdapterPaginado<Cupom> {

    public CupomAdapter(Context mContext, List<Cupom> mList, RecyclerView recycler) {
        super(mContext, mList, recycler);
    }

    @Override
    protected RecyclerView.ViewHolder criarItem(ViewGroup parent) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cupom, parent, false));
    }

    @Override
    protected void mostrarItem(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder mHolder = (MyViewHolder) holder;
        // This position always holds a non-null Cupom, because null entries get the progress row
        // instead.
        Cupom cupom = mList.get(position);
        mHolder.title.setText(cupom.getTitle());
        mHolder.subtitle.setText(cupom.getSub_title());
        // The long validade is formatted by Util.getFormatDate and inserted into the validade
        // string resource.
        mHolder.data.setText(mContext.getResources().getString(R.string.validade, "" + Util.getFormatDate(mContext, cupom.getValidade())));

        if (cupom.getImagem() != null) {
            // Picasso loads the URL asynchronously into the recycled ImageView and replaces any
            // request that view still had.
            Picasso.with(mContext).load(cupom.getImagem()).into(mHolder.image);
        } else {
            // O cartão reaproveitado não guarda a figura do cupom anterior
            Picasso.with(mContext).cancelRequest(mHolder.image);
            mHolder.image.setImageDrawable(null);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title, subtitle, data;
        public ImageView image;

        public MyViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            data = (TextView) v.findViewById(R.id.data);
            image = (ImageView) v.findViewById(R.id.iv);
            v.setOnClickListener(this);
        }

        // Abre o desconto do cupom tocado
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, TelaDesconto.class);
            // Cupom is Serializable, so it goes in as a Serializable extra under the key "cupom".
            intent.putExtra("cupom", mList.get(getAdapterPosition()));
            mContext.startActivity(intent);
        }
    }
}
