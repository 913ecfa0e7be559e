/*
 * Shows one news item, received as the "noticia" extra: title, date, the photo when there is one
 * and the whole text. The up/home action closes the screen.
 */
package com.selmerel.telas;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.Util;
import com.selmerel.modal.Noticia;
import com.squareup.picasso.Picasso;

public class TelaNoticia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_noticia);

        // The news item arrives serialized in the "noticia" extra and is read back with a cast.
        Noticia noticia = (Noticia) getIntent().getSerializableExtra("noticia");

        ((TextView) findViewById(R.id.title)).setText(noticia.getTitle());
        ((TextView) findViewById(R.id.data)).setText(Util.getTimeAgoPedro(this, noticia.getTimestamp()));
        ((TextView) findViewById(R.id.descricao)).setText(noticia.getDescricao());

        ImageView image = (ImageView) findViewById(R.id.iv);
        // The photo is loaded asynchronously by Picasso only when a URL exists. Otherwise the view
        // is set to GONE so it takes no space.
        if (noticia.getUrl_photo() != null) {
            Picasso.with(this).load(noticia.getUrl_photo()).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up/home action behaves like the back button, closing the screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
