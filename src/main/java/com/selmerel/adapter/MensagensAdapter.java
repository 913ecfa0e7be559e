/*
 * Paged list of Mensagem rows showing title, body and relative time, built on AdapterPaginado.
 * Taps and long presses go to separate outside listeners, each with the adapter position.
 * RemoverMensagem deletes one message node in Firebase Realtime Database and shows an error dialog
 * only when the write fails; it does not change mList itself. Null list entries are the base
 * class's progress rows.
 */
package com.selmerel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.selmerel.interfaces.RecyclerViewOnClickListenerHack;
import com.selmerel.interfaces.RecyclerViewOnLongClickListenerHack;
import com.selmerel.modal.Mensagem;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MensagensAdapter extends AdapterPaginado<Mensagem> {

    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    private RecyclerViewOnLongClickListenerHack mRecyclerViewOnLongClickListenerHack;

    public MensagensAdapter(Context mContext, List<Mensagem> mList, RecyclerView recycler) {
        super(mContext, mList, recycler);
    }

    @Override
    protected RecyclerView.ViewHolder criarItem(ViewGroup parent) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensagem, parent, false));
    }

    @Override
    protected void mostrarItem(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder mHolder = (MyViewHolder) holder;
        Mensagem mensagem = mList.get(position);
        mHolder.title.setText(mensagem.getTitle());
        mHolder.body.setText(mensagem.getBody());
        // The message timestamp is rendered as relative time by Util's time-ago helper.
        mHolder.data.setText(Util.getTimeAgoPedro(mContext, mensagem.getTimestamp()));
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    public void setRecyclerViewOnLongClickListenerHack(RecyclerViewOnLongClickListenerHack r) {
        mRecyclerViewOnLongClickListenerHack = r;
    }

    // Apaga a mensagem no banco; o ChildEventListener do fragmento tira a linha da lista
    public void RemoverMensagem(String idUser, String key, int position) {
        // Writing null at a path through updateChildren deletes that node. For idUser "u1" and key
        // "k9", the map holds "/mensagens/u1/k9" mapped to null.
        Map<String, Object> updates = new HashMap<>();
        updates.put("/mensagens/" + idUser + "/" + key, null);

        // The completion callback runs once the server accepts or rejects the write, and only the
        // rejection is acted on.
        FirebaseDatabase.getInstance().getReference().updateChildren(updates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    // AlertDialog needs an Activity context, so mContext must be one for this
                    // dialog to show.
                    new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                            .setMessage(R.string.descricao20)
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

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView title, body, data;

        public MyViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            body = (TextView) v.findViewById(R.id.descricao);
            data = (TextView) v.findViewById(R.id.data);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerViewOnClickListenerHack != null) {
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mRecyclerViewOnLongClickListenerHack != null) {
                mRecyclerViewOnLongClickListenerHack.onLongClickListener(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so the row's plain click does not also fire.
            return true;
        }
    }
}
