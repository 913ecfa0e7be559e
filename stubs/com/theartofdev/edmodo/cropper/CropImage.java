/*
 * Stand-in do Android Image Cropper, que não é servido aqui. Abre o seletor de imagens do sistema,
 * lê a resposta dele, recorta a imagem escolhida (ver CropImageActivity) e devolve o arquivo
 * recortado; as checagens de permissão respondem pelo estado real das permissões.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 3001;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 3002;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 3003;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3004;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 3005;

    static final String EXTRA_ORIGEM = "cropper.origem";
    static final String EXTRA_RESULTADO = "cropper.resultado";
    static final String EXTRA_ERRO = "cropper.erro";

    private CropImage() {
    }

    /** Verdadeiro quando o app declara a câmera e ela ainda não foi concedida. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        try {
            String[] pedidas = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return pedidas != null && Arrays.asList(pedidas).contains(Manifest.permission.CAMERA)
                    && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startPickImageActivity(Activity activity) {
        Intent escolher = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(escolher, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /** Verdadeiro quando a leitura não foi concedida e a imagem não abre sem ela. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
            return entrada == null;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULTADO), (Exception) data.getSerializableExtra(EXTRA_ERRO));
    }

    public static final class ActivityBuilder {

        private final Uri origem;

        private ActivityBuilder(Uri origem) {
            this.origem = origem;
        }

        /** Sem tela de recorte não há zoom a ligar. */
        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        /** O recorte é o quadrado que contém a forma, centrado na imagem, qualquer que seja ela. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).putExtra(EXTRA_ORIGEM, origem);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception erro;

        ActivityResult(Uri uri, Exception erro) {
            this.uri = uri;
            this.erro = erro;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return erro;
        }
    }
}
