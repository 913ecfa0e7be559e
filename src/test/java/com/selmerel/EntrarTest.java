/*
 * Drives the login, sign-up and sign-out screens through their real views. Results are checked in
 * the activity stack, the shared preferences, the Firebase auth user and the database paths read
 * and written through helpers on Apoio. Each test builds its own account with entrarComo, which
 * returns the uid used in the "users/" and "token_municipes/" paths. Screens are reached by
 * clicking and then following the started activity with seguir, so a click must come before each
 * seguir call.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.selmerel.extras.AplicationID;
import com.selmerel.extras.Preferencias;
import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaCadastrar;
import com.selmerel.telas.TelaLogin;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Map;

/** Jobs 1-4: abrir o app, entrar, criar conta e sair. */
public class EntrarTest extends Apoio {

    @Test
    public void semContaAbreOLoginEComContaAsAbas() {
        // With no signed-in account, the launch activity stays open as TelaLogin. After
        // entrarComo, the same launch lands on MainActivity.
        Activity inicio = iniciar();
        assertTrue(inicio instanceof TelaLogin);
        assertFalse(inicio.isFinishing());

        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        assertTrue(iniciar() instanceof MainActivity);
    }

    @Test
    public void cadastroPeloLinkCriaAContaEAbreAsAbas() {
        TelaLogin login = (TelaLogin) iniciar();
        clicar(login.findViewById(R.id.cadastrar));
        // The request intent is kept here so that receiveResult can later route the sign-up result
        // back to this same login screen.
        Intent pedido = shadowOf(login).peekNextStartedActivityForResult().intent;
        TelaCadastrar cadastro = (TelaCadastrar) seguir(login);

        digitar(cadastro, R.id.nome, "Bruno");
        digitar(cadastro, R.id.email, "bruno@exemplo.com");
        digitar(cadastro, R.id.senha, "segredo1");
        digitar(cadastro, R.id.confirmar_senha, "segredo1");
        ((CheckBox) cadastro.findViewById(R.id.confirmaTermos)).setChecked(true);
        clicar(cadastro.findViewById(R.id.cadastrar));

        // A successful sign-up finishes TelaCadastrar with RESULT_OK and leaves the new user
        // signed in, with the typed name stored under users/<uid>.
        assertTrue(cadastro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Bruno", ((Map<?, ?>) ler("users/" + uid)).get("nome"));

        // Only after RESULT_OK is fed back does the login screen finish and open MainActivity,
        // whose bottom bar holds five tabs.
        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        MainActivity principal = (MainActivity) seguir(login);
        assertEquals(5, ((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getMenu().size());
    }

    @Test
    public void sairTiraOTokenLimpaOPerfilEVoltaAoLogin() {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        MainActivity principal = (MainActivity) iniciar();
        // The token entry and the feed topic subscription are set up by hand so the test can check
        // that signing out removes both.
        gravar("token_municipes/" + uid + "/" + FirebaseInstanceId.getInstance().getToken(), mapa("device", "android"));
        FirebaseMessaging.getInstance().subscribeToTopic(AplicationID.getCity().getFeed_notification());

        // Index 4 is the fifth and last tab, the one that holds the sign-out row.
        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(4));
        clicar(principal.findViewById(R.id.relative_sair));
        // Sign-out first asks for confirmation, and only the positive button carries it out.
        assertEquals(texto(R.string.mensagem_sair), alerta());
        responder(DialogInterface.BUTTON_POSITIVE);

        assertTrue(principal.isFinishing());
        assertTrue(seguir(principal) instanceof TelaLogin);
        // Signing out clears the logged-in flag and empties the stored profile. It also drops the
        // Firebase user, deletes the whole token_municipes/<uid> node and leaves the stored topic
        // set empty.
        assertFalse(Preferencias.getPrefBoolean(app, Preferencias.PREF_KEY_LOGADO));
        assertEquals("", Preferencias.getPrefString(app, Preferencias.PREF_KEY_PERFIL));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ler("token_municipes/" + uid));
        assertTrue(app.getSharedPreferences("firebase_messaging", 0).getStringSet("topicos", null).isEmpty());

        // A tela que saiu acaba como o Android a acaba; o perfil mudado depois não a alcança.
        fechar(principal);
        // No assertion follows, so this write only checks that nothing throws once the screen is
        // finished.
        gravar("users/" + uid + "/email", "ana.lima@exemplo.com");
    }

    @Test
    public void cadastroPedeOsTermosERecusaEmailUsado() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        FirebaseAuth.getInstance().signOut();
        TelaCadastrar cadastro = abrir(TelaCadastrar.class, new Intent(app, TelaCadastrar.class));
        // Submitting the empty form marks the name field with campo_invalido.
        clicar(cadastro.findViewById(R.id.cadastrar));
        assertEquals(texto(R.string.campo_invalido), erro(cadastro, R.id.nome));

        digitar(cadastro, R.id.nome, "Outra Ana");
        digitar(cadastro, R.id.email, "ana@exemplo.com");
        digitar(cadastro, R.id.senha, "segredo2");
        digitar(cadastro, R.id.confirmar_senha, "segredo2");
        // With every field filled but the terms box unchecked, the form stops at a snackbar with
        // descricao120.
        clicar(cadastro.findViewById(R.id.cadastrar));
        assertEquals(texto(R.string.descricao120), snackbar(cadastro));

        ((CheckBox) cadastro.findViewById(R.id.confirmaTermos)).setChecked(true);
        // With the terms accepted, the reused e-mail fails: falha2 shows in an alert, the screen
        // stays open, nobody is signed in and users still holds a single record.
        clicar(cadastro.findViewById(R.id.cadastrar));
        assertEquals(texto(R.string.falha2), alerta());
        assertFalse(cadastro.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(1, ((Map<?, ?>) ler("users")).size());
    }

    @Test
    public void entrarConfereCamposESenha() {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        FirebaseAuth.getInstance().signOut();
        // Both the Firebase session and the logged-in flag are cleared, so the launch goes to
        // TelaLogin.
        Preferencias.savePref(app, Preferencias.PREF_KEY_LOGADO, false);

        TelaLogin login = (TelaLogin) iniciar();
        // An empty submit marks the e-mail field first.
        clicar(login.findViewById(R.id.entrar));
        assertEquals(texto(R.string.campo_invalido), erro(login, R.id.email));

        digitar(login, R.id.email, "ana@exemplo.com");
        // A wrong password shows falha3 and keeps the login screen open.
        digitar(login, R.id.senha, "errada99");
        clicar(login.findViewById(R.id.entrar));
        assertEquals(texto(R.string.falha3), alerta());
        assertFalse(login.isFinishing());

        // With the right password the screen finishes and MainActivity opens. The saved profile
        // string then contains the uid.
        digitar(login, R.id.senha, "segredo1");
        clicar(login.findViewById(R.id.entrar));
        assertTrue(login.isFinishing());
        assertTrue(seguir(login) instanceof MainActivity);
        assertTrue(Preferencias.getPrefString(app, Preferencias.PREF_KEY_PERFIL).contains(uid));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
