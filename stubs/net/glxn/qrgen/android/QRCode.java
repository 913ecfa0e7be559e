/*
 * Stand-in do módulo android do QRGen, que não é servido aqui: codifica o texto num QR code com o
 * zxing (servido) e o devolve como Bitmap.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCode {

    private static final int LADO = 250;
    private final String texto;

    private QRCode(String texto) {
        this.texto = texto;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public Bitmap bitmap() {
        BitMatrix matriz;
        try {
            matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, LADO, LADO);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int largura = matriz.getWidth(), altura = matriz.getHeight();
        int[] pixels = new int[largura * altura];
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                pixels[y * largura + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, largura, 0, 0, largura, altura);
        return bitmap;
    }
}
