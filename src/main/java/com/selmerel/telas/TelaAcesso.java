/*
 * Collects numero, holder name, dependent name, CPF and phone, validates them, and writes a
 * six-digit code request to the Firebase Realtime Database under the logged-in user's id.
 * onClickButton debounces taps and calls Check, which validates fields in order and enforces a
 * one-minute wait since the last code was sent. Only then does SendCode write the code and phone;
 * on success it saves the send time and opens TelaValidar for a result. The switch toggles holder
 * mode, which hides the dependent field and skips its check, and a RESULT_OK from the validation
 * screen closes this screen as well.
 */
package com.selmerel.telas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;
import com.selmerel.extras.AplicationID;
import com.selmerel.extras.Mask;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.extras.Validar;
import com.selmerel.modal.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TelaAcesso extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Request code for TelaValidar; onActivityResult finishes this screen only for this code
     * combined with RESULT_OK.
     */
    private static final int REQUEST_EXIT = 1;
    /**
     * Elapsed-realtime of the last accepted tap, compared against a 1000 ms window in
     * onClickButton.
     */
    private long lastClickTime = 0;
    private Button mButton;
    private static ProgressDialog dialog;
    private DatabaseReference mDatabase;
    private EditText cpf;
    private EditText phone;
    private Gson gson = new Gson();
    private TextView title;
    private Switch mSwitch;
    /**
     * True while the switch is on; the dependent field is then hidden and not required in Check,
     * and this flag is forwarded as the "titular" extra.
     */
    private boolean flag_titular = false;
    private EditText numero;
    private EditText nome;
    private EditText dependente;
    private TextInputLayout aux_dependente;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_acesso);

        title = (TextView) findViewById(R.id.title);

        mSwitch = (Switch) findViewById(R.id.switch1);
        mSwitch.setOnCheckedChangeListener(this);

        aux_dependente = (TextInputLayout) findViewById(R.id.campo3);
        numero = (EditText) findViewById(R.id.numero);
        nome = (EditText) findViewById(R.id.nome);
        dependente = (EditText) findViewById(R.id.dependente);
        cpf = (EditText) findViewById(R.id.cpf);
        phone = (EditText) findViewById(R.id.phone);
        mButton = (Button) findViewById(R.id.next);

        //aplicando a mascara
        cpf.addTextChangedListener(Mask.insert(Mask.CPF_MASK, cpf));
        // Masks are attached as text watchers, so the fields hold formatted text; the digits are
        // stripped back out wherever values are checked or sent.
        phone.addTextChangedListener(Mask.insert(Mask.CODE_PHONE_MASK, phone));

        //mensagem null: fica o texto padrão do layout
        if (AplicationID.getCity().getMessage() != null)
            title.setText(AplicationID.getCity().getMessage());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Turning the switch on clears any pending dependent error so the hidden field keeps none.
        // Turning it off shows the field again without re-checking it.
        if(isChecked)
        {
            flag_titular = true;
            aux_dependente.setVisibility(View.GONE);
            dependente.setError(null);
        }
        else
        {
            flag_titular = false;
            aux_dependente.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Taps less than 1000 ms after the last accepted one are dropped; for example, taps at 5000 ms
     * and 5600 ms run Check only once.
     */
    public void onClickButton(View v)
    {
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
        {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        Check();
    }

    /**
     * Checks run top to bottom and stop at the first failure, which gets an error on its field or
     * a snackbar; SendCode runs only when every check passes.
     */
    private void Check()
    {
        //ocultando teclado
        Util.hideSoftKeyboard(this);

        // Only digits are kept, so the CPF checks and the extras see bare digits whatever the mask
        // inserted.
        String _cpf = cpf.getText().toString().replaceAll("[^\\d]", "");

        // Time the last code was sent, saved by SendCode after a successful write; the one-minute
        // wait below is measured from it.
        long InitialDate = Preferencias.getPrefLong(getApplicationContext(), Preferencias.PREF_KEY_CODE_SMS);

        //Capturando data
        Calendar mcurrentTime = Calendar.getInstance();
        Date dateFinal =  mcurrentTime.getTime();
        long FinalDate = dateFinal.getTime();

        //Verificando se existe conexão
        if(!Util.verifyConnection(getApplicationContext()))
        {
            // The connection check returns before any field is examined, so no field errors are
            // set while offline.
            Snackbar.make(findViewById(android.R.id.content), R.string.sem_conexao, Snackbar.LENGTH_SHORT).show();
            return;
        }

        //titulo maior que 1
        if(numero.length() < 1)
        {
            numero.setError(getResources().getString(R.string.campo_invalido));
        }
        //nome maior que 1
        else if(nome.length() < 1)
        {
            nome.setError(getResources().getString(R.string.campo_invalido));
        }
        //dependente maior que 1
        else if(dependente.length() < 1 && !flag_titular)
        {
            dependente.setError(getResources().getString(R.string.campo_invalido));
        }
        //cpf maior que 1
        else if(_cpf.length() < 1)
        {
            cpf.setError(getResources().getString(R.string.campo_invalido));
        }
        //verificando o cpf e seu tamanho de digitos
        else if(!Validar.CPF(_cpf) && _cpf.length() > 0)
        {
            cpf.setError(getResources().getString(R.string.cpf_invalido));
        }
        //verificando o numero do aparelho
        else if(phone.length() < 19)
        {
            // The length is measured on the field text as shown, not on the digits-only form that
            // is sent.
            phone.setError(getResources().getString(R.string.campo_invalido));
        }
        else if(Util.getDateDiff(InitialDate, FinalDate) < 60000)
        {
            // Remaining wait shown to the user: with a difference of 15000 this gives 60 - 15 =
            // 45.
            long aux_minutes = 60 - (Util.getDateDiff(InitialDate, FinalDate)/1000);
            String msg = getResources().getString(R.string.time7, aux_minutes+"");
            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
        }
        else
        {
            SendCode();
        }
    }

    private void SendCode()
    {
        // Shown before the write and dismissed in the completion callback on both outcomes.
        dialog =ProgressDialog.show(TelaAcesso.this, "", getResources().getString(R.string.process), true);

        //Capturando o perfil da pessoa logada
        String jsonPro = Preferencias.getPrefString(this, Preferencias.PREF_KEY_PERFIL);
        // Profile JSON saved at sign-up; its id names the node written below, so a profile must
        // already be stored when this runs.
        User local_user = gson.fromJson(jsonPro, User.class);

        int min = 100000;
        int max = 900000; //0 <-> 899999 + min = 100000 <-> 999999
        Random rand = new SecureRandom();
        // The range gives 100000 to 999999, so the code always has exactly six digits.
        int n = rand.nextInt(max) + min;

        HashMap<String, Object> codeMD = new HashMap<>();
        codeMD.put("code", n);
        codeMD.put("phone", phone.getText().toString().replaceAll("[^\\d]", ""));

        Map<String, Object> childUpdates = new HashMap<>();
        // updateChildren sets users_sms/<id> to this map, replacing any earlier code and phone for
        // the same user.
        childUpdates.put("/users_sms/" + local_user.getId() , codeMD); //upload
        mDatabase = FirebaseDatabase.getInstance().getReference();

        //fazer o upload os dados
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
            {
                //Encerrar o progresso da janela
                dialog.dismiss();

                if (databaseError != null)
                {
                    Snackbar.make(findViewById(android.R.id.content), R.string.descricao118, Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    //Capturando data
                    Calendar mcurrentTime = Calendar.getInstance();
                    // The send time is saved only after a successful write, so a failed write does
                    // not start the one-minute wait.
                    Date date = mcurrentTime.getTime();

                    //Salvando o horario do envio do codigo
                    Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_CODE_SMS, date.getTime());

                    /* Abrindo a tela de validacao */
                    Intent acess = new Intent(TelaAcesso.this, TelaValidar.class);
                    // TelaValidar receives the raw field text for numero and both names, and the
                    // digits-only form of CPF and phone.
                    acess.putExtra("titular", flag_titular);
                    acess.putExtra("titulo", numero.getText().toString());
                    acess.putExtra("nome_titular", nome.getText().toString());
                    acess.putExtra("nome_dependente", dependente.getText().toString());
                    acess.putExtra("cpf", cpf.getText().toString().replaceAll("[^\\d]", ""));
                    acess.putExtra("phone", phone.getText().toString().replaceAll("[^\\d]", ""));
                    // Started for a result so this screen can close itself once validation reports
                    // RESULT_OK.
                    startActivityForResult(acess, REQUEST_EXIT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_EXIT)
        {
            // Any other result, such as backing out of TelaValidar, leaves this screen open for
            // another attempt.
            if(resultCode == RESULT_OK)
            {
                finish();
            }
        }
    }
}
