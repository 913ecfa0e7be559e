/*
 * Shows a useful link (the "link" extra, a Problema) inside the app: the title is its name and the
 * page is its url, loaded the way TelaPrivacidade loads its page.
 */
package com.selmerel.telas;

import android.os.Bundle;

import com.selmerel.modal.Problema;

public class TelaLink extends TelaPrivacidade {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getLink().getNome());
    }

    @Override
    protected String getEndereco() {
        return getLink().getUrl();
    }

    private Problema getLink() {
        return (Problema) getIntent().getSerializableExtra("link");
    }
}
