/*
 * Stand-in do BottomNavigationViewEx, que não é servido aqui: um BottomNavigationView do material
 * com os membros que a MainActivity chama.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sem animação, o rótulo do item escolhido fica do tamanho dos outros. */
    public void enableAnimation(boolean enable) {
        if (enable) return;
        for (int i = 0; i < getMenu().size(); i++) {
            rotulo(i, false).setTextSize(TypedValue.COMPLEX_UNIT_PX, rotulo(i, true).getTextSize());
        }
    }

    /** Sem deslocamento, todos os itens mostram o rótulo. */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LABEL_VISIBILITY_AUTO : LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Tamanho dos rótulos, em sp. */
    public void setTextSize(float sp) {
        for (int i = 0; i < getMenu().size(); i++) {
            rotulo(i, true).setTextSize(sp);
            rotulo(i, false).setTextSize(sp);
        }
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) ((ViewGroup) getMenuView()).getChildAt(position);
    }

    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    private TextView rotulo(int posicao, boolean pequeno) {
        return getBottomNavigationItemView(posicao).findViewById(pequeno
                ? com.google.android.material.R.id.navigation_bar_item_small_label_view
                : com.google.android.material.R.id.navigation_bar_item_large_label_view);
    }
}
