/*
 * Lets the signed-in user view and edit their profile and photo, keeping the Firebase Realtime
 * Database node users/<id> and a Gson-serialized copy in preferences in step. onCreate wires the
 * form and calls updateUser, which reads the cached profile to get its id and attaches a live
 * listener; each server change rewrites the cache, and then updateView refills the form from that
 * cache, so the form only ever reads the cache. Atualizar validates the form, writes every field
 * in one multi-path update, and on success copies them into the cache. A picked photo is cropped,
 * shrunk and uploaded to Firebase Storage, and SaveDados stores the resulting URI in url_photo.
 */
package com.selmerel.telas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.ImageBase64;
import com.selmerel.extras.Mask;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.extras.Validar;
import com.selmerel.modal.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TelaConta extends AppCompatActivity {

    /**
     * Progress dialog shared by the profile save and the photo upload; each path assigns it before
     * starting and its completion callback dismisses whichever one is current.
     */
    private static ProgressDialog dialog;
    /**
     * Holds the state-picker dialog built by AlertaEstado.
     */
    public AlertDialog alerta;
    private DatabaseReference mDatabase;
    /**
     * Form fields. cpf and telefone carry input masks, so their text includes formatting
     * characters that Atualizar strips before sending to the server.
     */
    private EditText nome, cpf, rua, numero, bairro, cidade, estado, telefone;
    private ImageView imagem;
    /**
     * Profile last deserialized from the preference cache. Its id selects the database node, and
     * updateView replaces this object each time it runs.
     */
    private User usuario;

    /**
     * buttonPositive is the OK button of the state dialog. It is captured after the dialog is
     * shown so that choosing an item can enable it.
     */
    private Button atualizar, buttonPositive;

    /**
     * Time of the last accepted click on atualizar, in SystemClock.elapsedRealtime milliseconds,
     * used for debouncing.
     */
    private long lastClickTime = 0;

    //Gson
    private Gson gson = new Gson();

    /**
     * Picked image kept while read permission is requested; onRequestPermissionsResult crops it
     * once permission is granted.
     */
    private Uri mCropImageUri;

    /**
     * Kept as a field so onDestroy can detach the same listener instance that updateUser attached.
     */
    private ValueEventListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_conta);

        imagem = (ImageView) findViewById(R.id.photo2);
        nome = (EditText) findViewById(R.id.nome);
        cpf = (EditText) findViewById(R.id.cpf);
        rua = (EditText) findViewById(R.id.rua);
        numero = (EditText) findViewById(R.id.numero);
        bairro = (EditText) findViewById(R.id.bairro);
        cidade = (EditText) findViewById(R.id.cidade);
        estado = (EditText) findViewById(R.id.uf);
        telefone = (EditText) findViewById(R.id.telefone);
        // The masks reformat the text as the user types, so the getText values later contain mask
        // characters as well as digits.
        cpf.addTextChangedListener(Mask.insert(Mask.CPF_MASK, cpf));
        telefone.addTextChangedListener(Mask.insert(Mask.PHONE_MASK, telefone));

        atualizar = (Button) findViewById(R.id.atualizar);
        atualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a click within 1000 ms of the last accepted one is ignored. For
                // example, clicks at 5000 and 5600 ms run Atualizar once. elapsedRealtime is
                // monotonic, so changing the wall clock does not affect this.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Atualizar();
            }
        });

        // The state field opens a list picker instead of relying on typed input.
        estado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertaEstado();
            }
        });

        // Must run after every view is looked up, because the listener calls updateView, which
        // writes into these fields.
        updateUser();
    }

    /**
     * Reads the cached profile to get the user id, then subscribes to users/<id>. It requires that
     * a profile with an id is already stored under this preference key.
     */
    private void updateUser() {
        //recupera perfil das preferências
        String json = Preferencias.getPrefString(this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(json, User.class);

        // A value listener fires once with the current data and again on every change for as long
        // as it stays attached.
        mListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every field starts as null, so a child that is missing on the server becomes a
                // null field in the cache. notificacao instead defaults to true when absent.
                String key = null;
                String nome = null;
                String cpf = null;
                String rua = null;
                String numero = null;
                String bairro = null;
                String cidade = null;
                String estado = null;
                String telefone = null;
                String email = null;
                boolean notificacao = true;
                String urlphoto = null;

                if (dataSnapshot.getKey() != null)
                    key = dataSnapshot.getKey();

                // A child is copied only when it holds a value; each read follows the same
                // pattern.
                if (dataSnapshot.child("nome") != null && dataSnapshot.child("nome").getValue() != null)
                    nome = dataSnapshot.child("nome").getValue(String.class);

                if (dataSnapshot.child("cpf") != null && dataSnapshot.child("cpf").getValue() != null)
                    cpf = dataSnapshot.child("cpf").getValue(String.class);

                if (dataSnapshot.child("rua") != null && dataSnapshot.child("rua").getValue() != null)
                    rua = dataSnapshot.child("rua").getValue(String.class);

                if (dataSnapshot.child("numero") != null && dataSnapshot.child("numero").getValue() != null)
                    numero = dataSnapshot.child("numero").getValue(String.class);

                if (dataSnapshot.child("bairro") != null && dataSnapshot.child("bairro").getValue() != null)
                    bairro = dataSnapshot.child("bairro").getValue(String.class);

                if (dataSnapshot.child("cidade") != null && dataSnapshot.child("cidade").getValue() != null)
                    cidade = dataSnapshot.child("cidade").getValue(String.class);

                if (dataSnapshot.child("estado") != null && dataSnapshot.child("estado").getValue() != null)
                    estado = dataSnapshot.child("estado").getValue(String.class);

                if (dataSnapshot.child("telefone") != null && dataSnapshot.child("telefone").getValue() != null)
                    telefone = dataSnapshot.child("telefone").getValue(String.class);

                if (dataSnapshot.child("email") != null && dataSnapshot.child("email").getValue() != null)
                    email = dataSnapshot.child("email").getValue(String.class);

                // Read as Boolean; without a stored value the default true above remains.
                if (dataSnapshot.child("notificacao") != null && dataSnapshot.child("notificacao").getValue() != null)
                    notificacao = dataSnapshot.child("notificacao").getValue(Boolean.class);

                if (dataSnapshot.child("url_photo") != null && dataSnapshot.child("url_photo").getValue() != null)
                    urlphoto = dataSnapshot.child("url_photo").getValue(String.class);

                // A fresh User is built instead of editing usuario, so the cache ends up holding
                // exactly these fields. The id comes from the cached profile because it is not
                // read from the snapshot.
                User u = new User();
                u.setId(usuario.getId());
                u.setNome(nome);
                u.setCpf(cpf);
                u.setRua(rua);
                u.setNumero(numero);
                u.setBairro(bairro);
                u.setCidade(cidade);
                u.setTelefone(telefone);
                u.setEmail(email);
                u.setEstado(estado);
                u.setNotificacao(notificacao);
                u.setUrl_photo(urlphoto);

                //save usuario
                String json = new Gson().toJson(u);
                // The cache must be written before updateView, because updateView reads the
                // preferences, not the object u.
                Preferencias.savePref(TelaConta.this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL, json);

                //update tela
                updateView();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Root reference. The listener is attached to the users/<id> child, and onDestroy rebuilds
        // the same path to remove it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users").child(usuario.getId()).addValueEventListener(mListener);
    }

    /**
     * Reloads usuario from the cache and fills the form. Name and address fields are set
     * unconditionally, but estado, cpf and telefone are set only when non-null, so if those are
     * missing the fields keep their current text. estado is shown in upper case.
     */
    private void updateView() {
        //recupera perfil das preferências
        String json = Preferencias.getPrefString(this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(json, User.class);

        nome.setText(usuario.getNome());
        rua.setText(usuario.getRua());
        numero.setText(usuario.getNumero());
        bairro.setText(usuario.getBairro());
        cidade.setText(usuario.getCidade());
        if (usuario.getEstado() != null)
            estado.setText(usuario.getEstado().toUpperCase());
        if (usuario.getCpf() != null)
            cpf.setText(usuario.getCpf());
        if (usuario.getTelefone() != null)
            telefone.setText(usuario.getTelefone());

        // Carregar imagem
        Drawable imagemDefault = getResources().getDrawable(R.drawable.user_default);
        // A non-empty cached Base64 image replaces the default drawable. The last photo therefore
        // shows at once as the placeholder, and stays if the Picasso load of url_photo fails.
        String bm = Preferencias.getPrefString(TelaConta.this.getApplicationContext(), Preferencias.PREF_KEY_IMAGEM);
        if (!bm.equals("")) {
            Bitmap bitmap = ImageBase64.decodeBase64(bm);
            imagemDefault = new BitmapDrawable(getResources(), bitmap);
        }
        // Loads the remote photo, showing the cached or default drawable while loading and on
        // error.
        Picasso
                .with(this)
                .load(usuario.getUrl_photo())
                .error(imagemDefault)
                .placeholder(imagemDefault)
                .into(imagem, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // After a successful load, the displayed bitmap is encoded as JPEG at
                            // quality 100 in Base64 and cached for the next screen open. Any
                            // exception from the cast or the encoding is printed, and the earlier
                            // cache stays.
                            BitmapDrawable bitmapDrawable = ((BitmapDrawable) imagem.getDrawable());
                            Bitmap b = bitmapDrawable.getBitmap();

                            String Base64Bitmap = ImageBase64.encodeToBase64(b, Bitmap.CompressFormat.JPEG, 100);
                            Preferencias.savePref(TelaConta.this.getApplicationContext(), Preferencias.PREF_KEY_IMAGEM, Base64Bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    /**
     * Validates the fields in a fixed order and marks only the first failing one: name, CPF
     * present, CPF valid by Validar.CPF, street, number, district, city, state, phone. Nothing is
     * sent unless all pass and a connection exists.
     */
    @SuppressWarnings("ConstantConditions")
    private void Atualizar() {

        //Esconde teclado
        Util.hideSoftKeyboard(TelaConta.this);

        String nomeDigitado = nome.getText().toString();
        // Keeps digits only, for example "123.456.789-09" becomes "12345678909", so validation
        // ignores mask characters.
        String cpfDigitado = cpf.getText().toString().replaceAll("[^\\d]", "");

        // Without a connection only a snackbar is shown; the fields are not validated.
        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(TelaConta.this.findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();

        } else {
            if (nomeDigitado.length() < 1) {
                nome.setError(getResources().getString(R.string.campo_invalido));
            } else if (cpfDigitado.length() < 1) {
                cpf.setError(getResources().getString(R.string.campo_invalido));
            } else if (!Validar.CPF(cpfDigitado) && cpfDigitado.length() > 0) {
                cpf.setError(getResources().getString(R.string.cpf_invalido));
            } else if (rua.getText().toString().length() < 1) {
                rua.setError(getResources().getString(R.string.campo_invalido));
            } else if (numero.getText().toString().length() < 1) {
                numero.setError(getResources().getString(R.string.campo_invalido));
            } else if (bairro.getText().toString().length() < 1) {
                bairro.setError(getResources().getString(R.string.campo_invalido));
            } else if (cidade.getText().toString().length() < 1) {
                cidade.setError(getResources().getString(R.string.campo_invalido));
            } else if (estado.getText().toString().length() < 1) {
                estado.setError(getResources().getString(R.string.campo_invalido));
            } else if (telefone.getText().toString().length() < 1) {
                telefone.setError(getResources().getString(R.string.campo_invalido));
            } else {
                // Indeterminate progress dialog that stays up until the updateChildren completion
                // callback dismisses it.
                dialog = ProgressDialog.show(TelaConta.this, "", getResources().getString(R.string.process), true);

                // Each value becomes null for empty text; in a Firebase update, null deletes that
                // child. Validation above already rejects empty fields here.
                String cpfValor = null;
                if (cpf.getText().length() > 0)
                    cpfValor = cpf.getText().toString().replaceAll("[^\\d]", "");
                String ruaValor = null;
                if (rua.getText().length() > 0)
                    ruaValor = rua.getText().toString();
                String numeroValor = null;
                if (numero.getText().length() > 0)
                    numeroValor = numero.getText().toString();
                String bairroValor = null;
                if (bairro.getText().length() > 0)
                    bairroValor = bairro.getText().toString();
                String cidadeValor = null;
                if (cidade.getText().length() > 0)
                    cidadeValor = cidade.getText().toString();
                String estadoValor = null;
                if (estado.getText().length() > 0)
                    estadoValor = estado.getText().toString();
                String telefoneValor = null;
                // Only digits of the phone are sent, so the server value holds no mask characters.
                if (telefone.getText().length() > 0)
                    telefoneValor = telefone.getText().toString().replaceAll("[^\\d]", "");
                //recupera usuário do perfil
                String json = Preferencias.getPrefString(this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL);
                // This local usuario shadows the field and is read from the cache to get the id
                // used in each path.
                User usuario = gson.fromJson(json, User.class);

                //atualiza informações no servidor
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/users/" + usuario.getId() + "/nome", nome.getText().toString());
                childUpdates.put("/users/" + usuario.getId() + "/cpf", cpfValor);
                childUpdates.put("/users/" + usuario.getId() + "/rua", ruaValor);
                childUpdates.put("/users/" + usuario.getId() + "/numero", numeroValor);
                childUpdates.put("/users/" + usuario.getId() + "/bairro", bairroValor);
                childUpdates.put("/users/" + usuario.getId() + "/cidade", cidadeValor);
                // The state is stored in upper case on the server.
                if (estadoValor != null)
                    childUpdates.put("/users/" + usuario.getId() + "/estado", estadoValor.toUpperCase());
                else
                    childUpdates.put("/users/" + usuario.getId() + "/estado", estadoValor);

                childUpdates.put("/users/" + usuario.getId() + "/telefone", telefoneValor);
                mDatabase = FirebaseDatabase.getInstance().getReference();
                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference databaseReference) {
                        // The progress dialog is dismissed first, on both success and failure.
                        dialog.dismiss();
                        if (error != null) {
                            AlertDialog alerta = new AlertDialog.Builder(TelaConta.this, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(R.string.alert)
                                    .setMessage(R.string.falha10)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                        } else {

                            //save usuário
                            usuario.setNome(nome.getText().toString());
                            // On success the cached copy is updated from the form. Here cpf and
                            // telefone keep their masked text, while the server received digits
                            // only; later listener data replaces this cache.
                            if (cpf.getText().length() > 0)
                                usuario.setCpf(cpf.getText().toString());
                            else
                                usuario.setCpf(null);
                            if (rua.getText().length() > 0)
                                usuario.setRua(rua.getText().toString());
                            else
                                usuario.setRua(null);
                            if (numero.getText().length() > 0)
                                usuario.setNumero(numero.getText().toString());
                            else
                                usuario.setNumero(null);
                            if (bairro.getText().length() > 0)
                                usuario.setBairro(bairro.getText().toString());
                            else
                                usuario.setBairro(null);
                            if (cidade.getText().length() > 0)
                                usuario.setCidade(cidade.getText().toString());
                            else
                                usuario.setCidade(null);
                            if (estado.getText().length() > 0)
                                usuario.setEstado(estado.getText().toString());
                            else
                                usuario.setEstado(null);
                            if (telefone.getText().length() > 0)
                                usuario.setTelefone(telefone.getText().toString());
                            else
                                usuario.setTelefone(null);

                            // Persist the updated profile so updateView and later screens read the
                            // new values.
                            String usuarioJson = new Gson().toJson(usuario);
                            Preferencias.savePref(TelaConta.this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL, usuarioJson);

                            AlertDialog alerta = new AlertDialog.Builder(TelaConta.this, R.style.AppCompatAlertDialogStyle)
                                    .setMessage(R.string.descricao9)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the form from the cache each time the screen returns, for example after the crop
     * or picker activities close.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the system back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the cropper with an oval guide and auto zoom. Its result comes back to
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAutoZoomEnabled(true)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(this);
    }

    /**
     * On load image button click, pick image or add permission if needed
     */
    public void onSelectImageClick(View view) {
        // When the cropper library reports that camera permission must be requested explicitly,
        // the chooser is delayed until onRequestPermissionsResult grants it.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Two-stage flow: the chooser result leads to cropping, and the crop result leads to
            // the upload.
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // If reading the picked URI needs storage permission, the URI is kept and cropping
                // resumes in onRequestPermissionsResult.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // pede permissão de leitura e guarda a imagem para recortar depois
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(imageUri);
                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped image arrives as a file URI, and its path is opened as a File
                    // for resizing and upload.
                    Uri resultUri = result.getUri();
                    //envia a imagem recortada
                    uploadImagePerfil(new File(resultUri.getPath()));

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
            }
        } catch (Exception e) {
            // Any exception while handling a result is printed, so a bad result does not end the
            // activity.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
                // Starts the chooser only if camera permission was granted; a denial ends the flow
                // with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                }
            }
            // Crops the saved URI once read permission is granted; mCropImageUri must have been
            // set by onActivityResult.
            if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && mCropImageUri != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the connection, shows progress, shrinks the file to fit 200x200 at JPEG quality 50
     * and uploads it to users2/<id>/<id>.jpg. Because the file name is fixed per user, each upload
     * replaces the previous file.
     */
    private void uploadImagePerfil(File imagem) {
        //valida internet
        if (!Util.verifyConnection(getApplicationContext())) {
            Snackbar.make(this.findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            return;
        }
        dialog = ProgressDialog.show(TelaConta.this, "", getResources().getString(R.string.process), true);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String randomVal = UUID.randomUUID().toString();

        String CHILD_PARENT = "users2";
        // formataImagem runs synchronously here, on the calling thread, before the upload starts.
        storageRef.child(CHILD_PARENT).child(usuario.getId()).child(usuario.getId() + ".jpg").putBytes(formataImagem(imagem, 200, 200, 50)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // On upload failure the dialog is closed and an alert shown; the database is not
                // touched.
                dialog.dismiss();
                AlertDialog alerta = new AlertDialog.Builder(TelaConta.this, R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.descricao20)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // URL de download do arquivo enviado
                taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        SaveDados(downloadUrl.toString());
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        dialog.dismiss();
                        new AlertDialog.Builder(TelaConta.this, R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.descricao20)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    /**
     * Writes url_photo for the user, then on success updates the cached profile and calls
     * updateView so Picasso loads the new URL. Either outcome dismisses the dialog opened by
     * uploadImagePerfil.
     */
    private void SaveDados(final String downloadUrl) {
        //atualiza informações no servidor
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/users/" + usuario.getId() + "/url_photo", downloadUrl);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference databaseReference) {
                dialog.dismiss();
                if (error != null) {
                    AlertDialog alerta = new AlertDialog.Builder(TelaConta.this, R.style.AppCompatAlertDialogStyle)
                            .setMessage(R.string.descricao20)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).show();
                } else {
                    usuario.setUrl_photo(downloadUrl);
                    String json = new Gson().toJson(usuario);
                    Preferencias.savePref(TelaConta.this.getApplicationContext(), Preferencias.PREF_KEY_PERFIL, json);
                    updateView();
                }
            }
        });
    }

    /**
     * Shrinks a bitmap to fit a box while keeping its aspect ratio; images already inside the box
     * keep their size. Example with a 200x200 box: 1000x500 gives ratio 2.0, the height limit
     * becomes 100, and the result is 200x100; 500x1000 gives 100x200; 150x100 stays 150x100.
     */
    private static Bitmap scaleDown(Bitmap realImage, int maxImageWidth, int maxImageHeight) {
        double maxWidth = maxImageWidth;
        double maxHeight = maxImageHeight;
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        double ratio = (double) width / (double) height;

        // Ajusta o limite mantendo a proporção da imagem
        if (maxWidth / maxHeight < ratio) {
            maxImageHeight = (int) (maxWidth / ratio);
        } else {
            maxImageWidth = (int) (maxHeight * ratio);
        }
        // Each dimension at or over its adjusted limit is capped. When only the height is over,
        // just the height is capped.
        if (width >= maxImageWidth || height >= maxImageHeight) {
            if (width >= maxImageWidth) {
                width = maxImageWidth;
                if (height >= maxImageHeight) {
                    height = maxImageHeight;
                }
            } else {
                height = maxImageHeight;
            }
        }

        // Cria um novo bitmap com o scale.
        return ThumbnailUtils.extractThumbnail(realImage, width, height);
    }

    /**
     * Decodes the file, shrinks it with scaleDown, and compresses it to JPEG at the given quality
     * (0 to 100). Returns the bytes for upload.
     */
    static byte[] formataImagem(File imagem, int largura, int altura, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Busca o bitmap do arquivo.
        Bitmap fullImage = BitmapFactory.decodeFile(imagem.getPath(), options);

        // Pega o bitmap ajustado
        Bitmap newImage = scaleDown(fullImage, largura, altura);

        // Converte para um byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newImage.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        byte[] fileBytes = baos.toByteArray();

        // The scaled bitmap is recycled only after its bytes are copied out, since nothing uses it
        // afterwards.
        newImage.recycle();

        return fileBytes;
    }

    /**
     * Shows a single-choice state list with nothing preselected (-1). OK stays disabled until an
     * item is chosen, so reading the checked position on OK always finds a selection.
     */
    private void AlertaEstado() {
        // Cria o gerenciador do AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // define o titulo
        builder.setTitle(R.string.descricao126)
                .setSingleChoiceItems(R.array.array_estados, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        // Any tap on a list item gives a position of 0 or more, which enables OK.
                        if (value >= 0)
                            buttonPositive.setEnabled(true);
                        else
                            buttonPositive.setEnabled(false);

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the checked row from the dialog's own ListView and copies its text
                        // into the state field.
                        ListView lw = ((AlertDialog) dialog).getListView();
                        Object checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());
                        estado.setText((String) checkedItem);
                    }
                })
                .setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the state from the cached profile, discarding a choice
                        // that was picked but not yet saved.
                        estado.setText(usuario.getEstado());
                    }
                });

        // cria o AlertDialog
        alerta = builder.create();
        // Exibe
        alerta.show();
        // getButton returns the button only after show(), so this must follow alerta.show().
        buttonPositive = alerta.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mDatabase always holds the root reference, so this rebuilds the same users/<id> path
        // that updateUser listened on and detaches that listener.
        mDatabase.child("users").child(usuario.getId()).removeEventListener(mListener);
    }
}
