/*
 * Settings screen that shows the user's name, e-mail and photo and opens the account, e-mail,
 * password, privacy, support or external page from each row. The profile lives as User JSON in
 * preferences: updateView reads it, and updateProfile registers a Realtime Database listener on
 * users/<id> that rewrites that JSON and calls updateView on every change. The listener is added
 * in onCreateView and removed in onDestroyView with the same instance, and onResume refreshes from
 * preferences so edits made in the opened screens show on return. Sair clears the device token,
 * preferences, topics and auth session before opening the login screen.
 */
package com.selmerel.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selmerel.R;
import com.selmerel.extras.AplicationID;
import com.selmerel.extras.ImageBase64;
import com.selmerel.extras.Preferencias;
import com.selmerel.modal.User;
import com.selmerel.telas.TelaConta;
import com.selmerel.telas.TelaEmail;
import com.selmerel.telas.TelaLogin;
import com.selmerel.telas.TelaPrivacidade;
import com.selmerel.telas.TelaSenha;
import com.selmerel.telas.TelaSuporte;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class AjustesFragment extends Fragment
{
    private AlertDialog mAlertDialog;
    /**
     * Read from preferences; its id forms the database path used when the listener is added and
     * removed, so it must be set before both.
     */
    private User usuario;
    private Gson gson = new Gson();
    private DatabaseReference mDatabase;
    /**
     * Kept in a field because removeEventListener needs the exact instance that was added.
     */
    private ValueEventListener perfilListener;
    private static ProgressDialog dialog;

    private ImageView imagem;

    private TextView nome, email, versao;
    private RelativeLayout RelPerfil, RelEmail, RelSenha, RelPolitica, RelSuporte, RelSair, RelVersao;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ajustes, container, false);

        imagem = (ImageView)view.findViewById(R.id.photo2);

        nome = (TextView)view.findViewById(R.id.nome);
        email = (TextView)view.findViewById(R.id.email);
        versao = (TextView)view.findViewById(R.id.versao);
        versao.setText(getResources().getString(R.string.versao));

        RelPerfil = (RelativeLayout)view.findViewById(R.id.alterar_imagem);
        RelPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TelaConta.class));
            }
        });

        RelEmail = (RelativeLayout)view.findViewById(R.id.relative_email);
        RelEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TelaEmail.class));
            }
        });

        RelSenha = (RelativeLayout)view.findViewById(R.id.relative1_senha);
        RelSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TelaSenha.class));
            }
        });

        RelPolitica = (RelativeLayout)view.findViewById(R.id.relative_politica);
        RelPolitica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TelaPrivacidade.class));
            }
        });

        RelSuporte = (RelativeLayout)view.findViewById(R.id.relative_suporte);
        RelSuporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TelaSuporte.class));
            }
        });

        RelSair = (RelativeLayout)view.findViewById(R.id.relative_sair);
        RelSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out only after confirmation; the negative button does nothing beyond the
                // default dismissal.
                new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.mensagem_sair)
                        .setPositiveButton(R.string.sair2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Sair();
                            }
                        })
                        .setNegativeButton(R.string.voltar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });

        RelVersao = (RelativeLayout)view.findViewById(R.id.relative_versao);
        RelVersao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example"));
                startActivity(intent);
            }
        });

        // Called after all views are bound, since the listener's callback ends in updateView,
        // which writes to nome, email and imagem.
        updateProfile();

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-reads the cached profile so changes saved by the screens opened from this one appear
        // when the user comes back.
        updateView();

    }

    private void updateView(){

        // Expects PREF_KEY_PERFIL to hold User JSON; null fields leave whatever text the views
        // already show.
        String json = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_PERFIL);

        usuario = gson.fromJson(json, User.class);

        if (usuario.getNome() != null) {
            nome.setText(usuario.getNome());
        }

        if (usuario.getEmail() != null) {
            email.setText(usuario.getEmail());
        }

        // The default avatar is replaced by the last photo cached as Base64, so Picasso shows the
        // previous image while loading and keeps it if the download fails.
        Drawable placeholder = getResources().getDrawable(R.drawable.user_default);

        String imagemSalva = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_IMAGEM);

        if(!imagemSalva.equals("")) {

            Bitmap bitmap = ImageBase64.decodeBase64(imagemSalva);
            placeholder = new BitmapDrawable(getResources(), bitmap);

        }

        // On success the displayed bitmap is re-encoded as JPEG at quality 100 and cached under
        // PREF_KEY_IMAGEM for the next placeholder; a failed cast or encode only prints a stack
        // trace.
        Picasso.with(getContext())
                .load(usuario.getUrl_photo())
                .error(placeholder)
                .placeholder(placeholder)
                .into(imagem, new Callback() {
                    @Override
                    public void onSuccess() {
                        try{
                            String imagemBase64 = ImageBase64.encodeToBase64(((BitmapDrawable)imagem.getDrawable()).getBitmap(), Bitmap.CompressFormat.JPEG, 100);
                            Preferencias.savePref(getContext(), Preferencias.PREF_KEY_IMAGEM, imagemBase64);
                        }catch (Exception e){

                            e.printStackTrace();

                        }

                    }

                    // The error drawable set above already stays in the view, so there is nothing
                    // to do here.
                    @Override
                    public void onError() {

                    }
                });

    }

    private void updateProfile(){

        // Loaded again here because both the listener path and the User built in the callback need
        // the id.
        String json = Preferencias.getPrefString(getContext(), Preferencias.PREF_KEY_PERFIL);
        usuario = gson.fromJson(json, User.class);

        perfilListener = new ValueEventListener() {

            // Fires with the current node and again on each change. Each text child missing from
            // the snapshot stays null and notificacao defaults to true when absent; the id is
            // copied from the cached profile, not read from the snapshot.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String nome = null;

                if(dataSnapshot.child("nome").getValue()!=null) {
                    nome = dataSnapshot.child("nome").getValue(String.class);
                }

                String cpf = null;

                if(dataSnapshot.child("cpf").getValue()!=null) {
                    cpf = dataSnapshot.child("cpf").getValue(String.class);
                }

                String rua = null;

                if(dataSnapshot.child("rua").getValue()!=null) {
                    rua = dataSnapshot.child("rua").getValue(String.class);
                }

                String numero = null;

                if(dataSnapshot.child("numero").getValue()!=null) {
                    numero = dataSnapshot.child("numero").getValue(String.class);
                }

                String bairro = null;

                if(dataSnapshot.child("bairro").getValue()!=null) {
                    bairro = dataSnapshot.child("bairro").getValue(String.class);
                }

                String cidade = null;

                if(dataSnapshot.child("cidade").getValue()!=null) {
                    cidade = dataSnapshot.child("cidade").getValue(String.class);
                }

                String telefone = null;

                if(dataSnapshot.child("telefone").getValue()!=null) {
                    telefone = dataSnapshot.child("telefone").getValue(String.class);
                }

                String email = null;

                if(dataSnapshot.child("email").getValue()!=null) {
                    email = dataSnapshot.child("email").getValue(String.class);
                }

                boolean notificacao = true;

                if(dataSnapshot.child("notificacao").getValue()!=null) {
                    notificacao = dataSnapshot.child("notificacao").getValue(Boolean.class);
                }

                String urlPhoto = null;

                if(dataSnapshot.child("url_photo").getValue()!=null) {
                    urlPhoto = dataSnapshot.child("url_photo").getValue(String.class);
                }

                User user = new User();
                user.setId(usuario.getId());
                user.setNome(nome);
                user.setCpf(cpf);
                user.setRua(rua);
                user.setNumero(numero);
                user.setBairro(bairro);
                user.setCidade(cidade);
                user.setTelefone(telefone);
                user.setEmail(email);
                user.setNotificacao(notificacao);
                user.setUrl_photo(urlPhoto);

                Gson gson = new Gson();

                // Saved before updateView, which reads the profile back from preferences rather
                // than from this object.
                String json = gson.toJson(user);

                Preferencias.savePref(getContext(), Preferencias.PREF_KEY_PERFIL, json);
                updateView();

            }

            // Errors are ignored, so the screen keeps showing the cached profile.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };

        // addValueEventListener keeps delivering updates until the matching removal in
        // onDestroyView.
        FirebaseDatabase.getInstance().getReference().child("users").child(usuario.getId()).addValueEventListener(perfilListener);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A vista que o ouvinte preenche acaba aqui: o mesmo ouvinte sai de users/<id>.
        FirebaseDatabase.getInstance().getReference().child("users").child(usuario.getId()).removeEventListener(perfilListener);
    }

    private void Sair() {

        // The current messaging token identifies this device's entry under token_municipes/<id>.
        String token = FirebaseInstanceId.getInstance().getToken();

        Map<String, Object> removeTokenUser = new HashMap<>();
        // A null value in updateChildren deletes that path, so only this device's token is removed
        // from the user's entries.
        removeTokenUser.put("/token_municipes/" + usuario.getId() + "/" + token, null);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The write is not awaited; the logout continues straight on after issuing it.
        mDatabase.updateChildren(removeTokenUser);

        // Clears the cached profile, sync value, login flag and photo so nothing of this user
        // remains in preferences under those keys.
        Preferencias.savePref(getContext(), Preferencias.PREF_KEY_PERFIL, "");
        Preferencias.savePref(getContext(), Preferencias.PREF_KEY_SINCRONIZACAO, "");
        Preferencias.savePref(getContext(), Preferencias.PREF_KEY_LOGADO, false);
        Preferencias.savePref(getContext(), Preferencias.PREF_KEY_IMAGEM, "");

        // The feed topic is always left; the club topic only when the current city has a club
        // enabled.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(AplicationID.getCity().getFeed_notification());

        if (AplicationID.getCity().getClub()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(AplicationID.getCity().getClub_notification());
        }

        // Sign-out comes after the token removal has been issued.
        FirebaseAuth.getInstance().signOut();

        startActivity(new Intent(getContext(), TelaLogin.class));

        // Finishing the host activity keeps Back from returning to settings after logout.
        getActivity().finish();

    }

}
