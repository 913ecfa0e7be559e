/*
 * Advertising screen shown by AppLifecycleObserver when the app comes to the front. It reads the
 * city's advertisement from "publicidade" {url_photo, url}: the picture is loaded with Picasso, a
 * tap on it opens the url outside the app and the close button ends the screen.
 */
package com.selmerel.telas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class TelaPublicidade extends AppCompatActivity {

    /**
     * True while this screen is started (onStart to onStop), so the observer, which runs at the
     * process's ON_START, after the activity's onStart and before its onResume, does not open it twice.
     */
    private static boolean visivel;

    private ImageView imagem;
    private String url;

    public static boolean isActivityVisible() {
        return visivel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_publicidade);

        imagem = (ImageView) findViewById(R.id.iv);
        imagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        findViewById(R.id.fechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FirebaseDatabase.getInstance().getReference().child("publicidade").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                url = dataSnapshot.child("url").getValue(String.class);
                String foto = dataSnapshot.child("url_photo").getValue(String.class);
                if (foto != null) {
                    Picasso.with(TelaPublicidade.this).load(foto).into(imagem);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        visivel = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visivel = false;
    }
}
