/*
 * Callback that receives the clicked View and its position in the list.
 */
package com.selmerel.interfaces;

import android.view.View;

public interface RecyclerViewOnClickListenerHack {
    public void onClickListener(View view, int position);
}
