/*
 * Shows geocoder Address results as two-line rows and reports a tapped row's position through a
 * RecyclerViewOnClickListenerHack. The list is held by reference and replaced as a whole by
 * setFilter, which redraws every row.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Address> arrayAddress;

    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    public SearchAdapter(Context context, List<Address> arr) {
        mContext = context;
        arrayAddress = arr;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.list_row,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The title is the first address line; the subtitle is "locality, admin area", e.g.
        // "Recife, PE", or the first address line when no locality is set.
        if (arrayAddress.get(position).getAddressLine(0) != null) {
            holder.title.setText(arrayAddress.get(position).getAddressLine(0));
        }
        if(arrayAddress.get(position).getLocality() != null) {
            String uf = "";
            if(arrayAddress.get(position).getAdminArea() != null) {
                uf = ", "+arrayAddress.get(position).getAdminArea();
            }
            holder.subtitle.setText(arrayAddress.get(position).getLocality()+uf);
        } else {
            holder.subtitle.setText(arrayAddress.get(position).getAddressLine(0));
        }
    }

    @Override
    public int getItemCount() {
        return arrayAddress.size();
    }

    /**
     * Swaps the whole result list and calls notifyDataSetChanged, so no per-item change animations
     * run.
     */
    public void setFilter(List<Address> addr){
        arrayAddress = addr;
        notifyDataSetChanged();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    /**
     * Non-static so it can reach the adapter's click listener; each row view registers its holder
     * as its own click handler.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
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
            // Taps are ignored until a listener is set; the position passed is the holder's
            // current position as returned by getPosition.
            if(mRecyclerViewOnClickListenerHack != null){
                mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
            }
        }
    }
}
