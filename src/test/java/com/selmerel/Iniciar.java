/*
 * Opens the app from its launcher intent under Robolectric, prints every visible text on the first
 * screen and writes a PNG of it to target/tela.png. iniciar resolves the activity class from the
 * manifest, builds it through setup and drains the main looper. It then hands the window's root
 * view both to textos and to a bitmap canvas.
 */
package com.selmerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Não é um teste: abre o app pela atividade de entrada do manifesto, sob o Robolectric, mostra os
 * textos da tela e salva a imagem dela em target/tela.png. Rode com
 * mvn -B -ntp test -Dtest=Iniciar -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        Intent entrada = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent names the class only as a string, so it is loaded by reflection and
        // narrowed to an Activity subclass; a class that is not an activity throws here.
        Class<? extends Activity> tela = Class.forName(entrada.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(tela, entrada).setup().get();
        // Idling the main looper runs the posted startup work, so the printed texts and the
        // picture show the screen after it settles.
        shadowOf(Looper.getMainLooper()).idle();

        View raiz = activity.getWindow().getDecorView();
        System.out.println("Tela: " + tela.getSimpleName() + " - " + activity.getTitle());
        textos(raiz);

        // The bitmap takes the decor view's laid-out width and height, so the PNG covers the whole
        // window.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Imagem: target/tela.png");
    }

    /**
     * Walks the view tree depth-first and prints each visible TextView, which includes buttons and
     * edit fields since they extend TextView. An empty one prints its hint in brackets, or
     * "[null]" when it has no hint.
     */
    private static void textos(View view) {
        // A hidden or gone view ends its branch, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            String conteudo = texto.getText().length() > 0 ? texto.getText().toString() : "[" + texto.getHint() + "]";
            System.out.println("  " + conteudo);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos(((ViewGroup) view).getChildAt(i));
        }
    }
}
