/*
 * Callback that receives the long-pressed View and its position in the list.
 */
package com.selmerel.interfaces;

import android.view.View;

public interface RecyclerViewOnLongClickListenerHack {
    public void onLongClickListener(View view, int position);
}
