/*
 * Callback with no arguments, for a listener to react when more should load.
 */
package com.selmerel.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
