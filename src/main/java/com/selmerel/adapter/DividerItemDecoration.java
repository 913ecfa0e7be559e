package com.selmerel.adapter;

import android.content.Context;

// Divisor das listas: o do recyclerview, com o divisor do tema
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
