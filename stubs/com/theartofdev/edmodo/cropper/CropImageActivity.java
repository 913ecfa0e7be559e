/*
 * Stand-in da tela de recorte do Android Image Cropper (ver CropImage): recorta da imagem recebida
 * o maior quadrado centrado, grava-o em JPEG no cache do app e devolve o URI file: do arquivo.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts the largest centered square from the image with no user input, unlike the library's
 * activity, which lets the user adjust a crop window, then returns it as a cached JPEG.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri origem = getIntent().getParcelableExtra(CropImage.EXTRA_ORIGEM);
        try {
            Bitmap imagem;
            try (InputStream entrada = getContentResolver().openInputStream(origem)) {
                imagem = BitmapFactory.decodeStream(entrada);
            }
            if (imagem == null) throw new IOException("Imagem ilegível: " + origem);

            int lado = Math.min(imagem.getWidth(), imagem.getHeight());
            Bitmap recorte = Bitmap.createBitmap(imagem, (imagem.getWidth() - lado) / 2, (imagem.getHeight() - lado) / 2, lado, lado);

            File destino = new File(getCacheDir(), "recorte-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream saida = new FileOutputStream(destino)) {
                recorte.compress(Bitmap.CompressFormat.JPEG, 90, saida);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULTADO, Uri.fromFile(destino)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERRO, e));
        }
        finish();
    }
}
