/*
 * Describes and sends a report. It shows the report type and, for geo types, the address chosen
 * in TelaMapa; the photo button shows only when the type takes a photo and the anonymous switch only
 * when it may be anonymous. Sending writes servicos/<key> and servicos_per_municipes/<uid>/<key> in
 * one update, the photo first going to Storage; the protocol is shown and the screen ends with
 * RESULT_OK. Extras: "mEndereco" and "mProblema".
 */
package com.selmerel.telas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.modal.Endereco;
import com.selmerel.modal.Problema;
import com.selmerel.modal.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TelaPartilhar extends AppCompatActivity {

    /**
     * Shown by Enviar and dismissed by whichever step ends the send: upload failure, download-URL
     * failure, or completion of the database update.
     */
    private static ProgressDialog dialog;
    private long lastClickTime = 0;
    private Endereco mEndereco;
    private Problema mProblema;
    /**
     * The profile saved as JSON by TelaLogin. Its id names both the Storage folder and the
     * per-citizen index path.
     */
    private User usuario;
    private EditText descricao;
    private ImageView imagem;
    private Switch anonimo;
    /**
     * The cropped image file. Null means no photo, so Enviar skips the upload and sends url_photo
     * as null.
     */
    private File foto;
    /**
     * Holds the picked image while read permission is requested, so onRequestPermissionsResult can
     * start the crop afterwards.
     */
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_partilhar);

        mEndereco = (Endereco) getIntent().getSerializableExtra("mEndereco");
        mProblema = (Problema) getIntent().getSerializableExtra("mProblema");
        usuario = new Gson().fromJson(Preferencias.getPrefString(this, Preferencias.PREF_KEY_PERFIL), User.class);

        ((TextView) findViewById(R.id.problema)).setText(mEndereco.getNomeProblema());

        TextView endereco = (TextView) findViewById(R.id.endereco);
        // The address is shown only for geo types that have a street. For example, Rua A with
        // number -1, bairro Centro, city X and state Y reads "Rua A, s/n - Centro" and then "X, Y"
        // on a new line.
        if (mProblema.getGeo() && mEndereco.getRua() != null) {
            endereco.setText(mEndereco.getRua() + (mEndereco.getNumero() != -1 ? ", " + mEndereco.getNumero() : ", s/n")
                    + (mEndereco.getBairro() != null ? " - " + mEndereco.getBairro() : "")
                    + "\n" + mEndereco.getCidade() + (mEndereco.getEstado() != null ? ", " + mEndereco.getEstado() : ""));
        } else {
            endereco.setVisibility(View.GONE);
        }

        descricao = (EditText) findViewById(R.id.descricao);
        imagem = (ImageView) findViewById(R.id.photo2);
        findViewById(R.id.campo_foto).setVisibility(mProblema.getPhoto() ? View.VISIBLE : View.GONE);
        anonimo = (Switch) findViewById(R.id.switch1);
        // A hidden switch is still read by Salvar, which saves its checked state as "anonimo".
        anonimo.setVisibility(mProblema.getAnonimo() ? View.VISIBLE : View.GONE);

        Button enviar = (Button) findViewById(R.id.enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Enviar();
            }
        });
    }

    /**
     * Photo button: picks an image, asking for the camera permission first when needed, as
     * TelaConta does.
     */
    public void onSelectImageClick(View view) {
        // Picking starts only once the camera permission is granted; otherwise
        // onRequestPermissionsResult starts it after the grant.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker result leads to the crop screen, possibly after a storage permission request,
        // and the crop result is what sets foto.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // When read permission is needed, the URI is kept and cropping resumes in
            // onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                CropImage.activity(imageUri).start(this);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The file is built from the crop result URI's path, and the preview is loaded from
            // that file.
            foto = new File(CropImage.getActivityResult(data).getUri().getPath());
            Picasso.with(this).load(foto).into(imagem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty permission result ends here, so nothing more happens until the user
        // taps again.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            CropImage.startPickImageActivity(this);
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && mCropImageUri != null) {
            CropImage.activity(mCropImageUri).start(this);
        }
    }

    private void Enviar() {
        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            return;
        }

        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.process), true);
        // One key is made per send and used for the photo file name, both database paths, and the
        // protocol shown to the citizen.
        final String key = Util.getChaveRegistro();

        if (foto == null) {
            Salvar(key, null);
            return;
        }

        // The photo goes to servicos/<uid>/<key>.jpg as the bytes returned by
        // TelaConta.formataImagem. Its download URL is fetched only after the upload succeeds.
        FirebaseStorage.getInstance().getReference().child("servicos").child(usuario.getId()).child(key + ".jpg")
                .putBytes(TelaConta.formataImagem(foto, 800, 800, 70))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        dialog.dismiss();
                        Alerta(getResources().getString(R.string.descricao20), false);
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // URL de download do arquivo enviado
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                // Salvar runs only once the URL is known, and it is Salvar that
                                // closes the dialog on this path.
                                Salvar(key, downloadUrl.toString());
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                dialog.dismiss();
                                Alerta(getResources().getString(R.string.descricao20), false);
                            }
                        });
                    }
                });
    }

    /**
     * The report starts with status 0. ServerValue.TIMESTAMP is a placeholder that the database
     * server replaces with its own time.
     */
    private void Salvar(final String key, String urlPhoto) {
        HashMap<String, Object> servico = new HashMap<>();
        servico.put("id_problema", mEndereco.getIdProblema());
        servico.put("id_municipe", usuario.getId());
        servico.put("status", 0);
        servico.put("descricao", descricao.getText().toString());
        servico.put("anonimo", anonimo.isChecked());
        servico.put("timestamp", ServerValue.TIMESTAMP);
        servico.put("url_photo", urlPhoto);
        // Same condition as the address shown in onCreate, so non-geo types and addresses without
        // a street save no location fields.
        if (mProblema.getGeo() && mEndereco.getRua() != null) {
            servico.put("rua", mEndereco.getRua());
            // The -1 marker from TelaMapa means no number, so the field is omitted.
            if (mEndereco.getNumero() != -1) servico.put("numero", mEndereco.getNumero());
            servico.put("bairro", mEndereco.getBairro());
            servico.put("cidade", mEndereco.getCidade());
            servico.put("estado", mEndereco.getEstado());
            servico.put("lat", mEndereco.getLat());
            servico.put("lng", mEndereco.getLng());
        }

        // The per-citizen index holds only the timestamp under the same key, pointing to the full
        // report in servicos.
        HashMap<String, Object> porMunicipe = new HashMap<>();
        porMunicipe.put("timestamp", ServerValue.TIMESTAMP);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/servicos/" + key, servico);
        childUpdates.put("/servicos_per_municipes/" + usuario.getId() + "/" + key, porMunicipe);

        // Both paths go in one updateChildren call, which writes them atomically: either both
        // entries exist or neither does.
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                dialog.dismiss();
                // On error the screen stays open with the form filled in, so the citizen can press
                // send again.
                if (databaseError != null) {
                    Alerta(getResources().getString(R.string.descricao20), false);
                } else {
                    // The protocol shown to the citizen is the generated key formatted into the
                    // protocolo string.
                    Alerta(String.format(getResources().getString(R.string.protocolo), key), true);
                }
            }
        });
    }

    /**
     * The alert cannot be cancelled, so OK is the only exit. When enviado is true, OK sets
     * RESULT_OK and finishes, which TelaMapa passes on to the screen that opened it.
     */
    private void Alerta(String mensagem, final boolean enviado) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (enviado) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up/home action behaves like the back button and does not send anything.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
