/*
 * Tests for the settings tab and the screens it opens: the profile summary, profile editing,
 * changing the e-mail and password, the privacy page and support suggestions. The @Before method
 * signs in and opens tab index 4. Each test then clicks a row, builds the started screen with
 * seguir and types into fields. It checks field errors, dialog messages, database nodes and the
 * profile JSON saved in Preferencias. Native graphics mode gives real bitmap pixels to the PNG
 * that escolherFoto writes.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selmerel.extras.Preferencias;
import com.selmerel.modal.User;
import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaConta;
import com.selmerel.telas.TelaEmail;
import com.selmerel.telas.TelaPrivacidade;
import com.selmerel.telas.TelaSenha;
import com.selmerel.telas.TelaSuporte;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** Jobs 16-21: ajustes, perfil, e-mail, senha, privacidade e suporte. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AjustesTest extends Apoio {

    /**
     * The account id returned by entrarComo, used to build "users/<uid>" database paths.
     */
    private String uid;
    private MainActivity principal;

    @Before
    public void abrirAjustes() {
        uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        principal = (MainActivity) iniciar();
        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(4));
    }

    /**
     * Decodes the profile JSON that entrarComo saved, so tests can check that the local copy
     * changes along with the database.
     */
    private User perfil() {
        return new Gson().fromJson(Preferencias.getPrefString(app, Preferencias.PREF_KEY_PERFIL), User.class);
    }

    /**
     * Signs out, then tries a fresh sign-in; rodar runs the queued completion. getCurrentUser is
     * non-null only when the e-mail and password pair was accepted, which lets tests prove that
     * new credentials work and old ones fail.
     */
    private boolean entra(String email, String senha) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, senha);
        rodar();
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    @Test
    public void resumoMostraNomeEEmailESegueOBanco() {
        assertEquals("Ana", ((TextView) principal.findViewById(R.id.nome)).getText().toString());
        assertEquals("ana@exemplo.com", ((TextView) principal.findViewById(R.id.email)).getText().toString());

        // The name is written straight to the database without reopening anything, so the summary
        // and the saved profile must follow a live listener on the user's node.
        gravar("users/" + uid + "/nome", "Ana Lima");
        assertEquals("Ana Lima", ((TextView) principal.findViewById(R.id.nome)).getText().toString());
        assertEquals("Ana Lima", perfil().getNome());

        // Only the action of the intent started by the version row is checked, not its target.
        clicar(principal.findViewById(R.id.relative_versao));
        assertEquals(Intent.ACTION_VIEW, shadowOf(principal).getNextStartedActivity().getAction());
    }

    @Test
    public void perfilValidaSalvaEscolheEstadoEFoto() throws Exception {
        clicar(principal.findViewById(R.id.alterar_imagem));
        TelaConta conta = (TelaConta) seguir(principal);

        // This CPF is rejected with cpf_invalido. The next one passes the CPF check, so validation
        // moves on to the still-empty street field and flags it.
        digitar(conta, R.id.cpf, "52998224700");
        clicar(conta.findViewById(R.id.atualizar));
        assertEquals(texto(R.string.cpf_invalido), erro(conta, R.id.cpf));

        digitar(conta, R.id.cpf, "52998224725");
        clicar(conta.findViewById(R.id.atualizar));
        assertEquals(texto(R.string.campo_invalido), erro(conta, R.id.rua));

        digitar(conta, R.id.rua, "Rua Sete");
        digitar(conta, R.id.numero, "45");
        digitar(conta, R.id.bairro, "Centro");
        digitar(conta, R.id.cidade, "Itajobi");
        clicar(conta.findViewById(R.id.uf));
        // Clicking list position 24 and then confirming must put "SP" in the field; the choice
        // takes effect only after the positive button.
        AlertDialog estados = (AlertDialog) ShadowDialog.getLatestDialog();
        estados.getListView().performItemClick(null, 24, 24);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SP", ((TextView) conta.findViewById(R.id.uf)).getText().toString());
        digitar(conta, R.id.telefone, "14988887777");
        clicar(conta.findViewById(R.id.atualizar));
        assertEquals(texto(R.string.descricao9), alerta());

        // The saved fields land under users/<uid>, and the street also reaches the local profile,
        // so both copies are updated.
        Map<?, ?> banco = (Map<?, ?>) ler("users/" + uid);
        assertEquals("52998224725", banco.get("cpf"));
        assertEquals("14988887777", banco.get("telefone"));
        assertEquals("SP", banco.get("estado"));
        assertEquals("Rua Sete", banco.get("rua"));
        assertEquals("Rua Sete", perfil().getRua());

        escolherFoto(conta, R.id.photo2);
        // The upload is expected as a non-empty file at firebase-storage/users2/<uid>/<uid>.jpg
        // inside the app's files directory.
        assertTrue(new File(app.getFilesDir(), "firebase-storage/users2/" + uid + "/" + uid + ".jpg").length() > 0);
        String foto = (String) ler("users/" + uid + "/url_photo");
        assertTrue(Uri.parse(foto).getPath().endsWith("users2/" + uid + "/" + uid + ".jpg"));
        // A one-element array lets the lambda hand back the download URL. rodar runs its success
        // listener, and url_photo must equal that URL exactly.
        final String[] download = new String[1];
        FirebaseStorage.getInstance().getReference().child("users2").child(uid).child(uid + ".jpg").getDownloadUrl()
                .addOnSuccessListener(url -> download[0] = url.toString());
        rodar();
        assertEquals(download[0], foto);
        assertEquals(foto, perfil().getUrl_photo());
        // The image preference is filled later by background work, so it is polled with esperar
        // instead of a single rodar.
        esperar(() -> !Preferencias.getPrefString(app, Preferencias.PREF_KEY_IMAGEM).isEmpty());

        // Picking the same picture a second time must store a url_photo different from the first
        // one.
        escolherFoto(conta, R.id.photo2);
        assertNotEquals(foto, ler("users/" + uid + "/url_photo"));
    }

    @Test
    public void emailConfereSenhaRecusaOMesmoETroca() {
        clicar(principal.findViewById(R.id.relative_email));
        TelaEmail tela = (TelaEmail) seguir(principal);
        // Saving with nothing typed flags the e-mail field before any call to Auth is made.
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.campo_invalido), erro(tela, R.id.email));

        // Typing the current address gives the falha7 dialog.
        digitar(tela, R.id.email, "ana@exemplo.com");
        digitar(tela, R.id.senha, "segredo1");
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.falha7), alerta());

        // A new address with the wrong password gives the falha8 dialog.
        digitar(tela, R.id.email, "ana.lima@exemplo.com");
        digitar(tela, R.id.senha, "errada99");
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.falha8), alerta());

        // With the right password the change succeeds. The database and the profile hold the new
        // address, and sign-in then works only with the new address.
        digitar(tela, R.id.senha, "segredo1");
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.descricao4), alerta());
        assertEquals("ana.lima@exemplo.com", ler("users/" + uid + "/email"));
        assertEquals("ana.lima@exemplo.com", perfil().getEmail());
        assertTrue(entra("ana.lima@exemplo.com", "segredo1"));
        assertFalse(entra("ana@exemplo.com", "segredo1"));
    }

    @Test
    public void senhaConfereAsDuasEAAtualETroca() {
        clicar(principal.findViewById(R.id.relative1_senha));
        TelaSenha tela = (TelaSenha) seguir(principal);
        // Saving empty flags the new-password field first.
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.campo_invalido), erro(tela, R.id.nova));

        digitar(tela, R.id.nova, "novasenha");
        digitar(tela, R.id.confirmar, "outrasenha");
        digitar(tela, R.id.atual, "segredo1");
        clicar(tela.findViewById(R.id.salvar));
        // Different new and confirmation values are reported on the confirmation field, even
        // though the current password is correct.
        assertEquals(texto(R.string.senha_distinc), erro(tela, R.id.confirmar));

        digitar(tela, R.id.confirmar, "novasenha");
        // Matching new passwords with the wrong current one give the falha5 dialog.
        digitar(tela, R.id.atual, "errada99");
        clicar(tela.findViewById(R.id.salvar));
        assertEquals(texto(R.string.falha5), alerta());

        digitar(tela, R.id.atual, "segredo1");
        clicar(tela.findViewById(R.id.salvar));
        // After success only the new password signs in.
        assertEquals(texto(R.string.descricao3), alerta());
        assertTrue(entra("ana@exemplo.com", "novasenha"));
        assertFalse(entra("ana@exemplo.com", "segredo1"));
    }

    @Test
    public void privacidadeCarregaAPagina() {
        clicar(principal.findViewById(R.id.relative_politica));
        TelaPrivacidade tela = (TelaPrivacidade) seguir(principal);
        // Only checks that the WebView was asked to load a URL that has a host; the page content
        // itself is not checked.
        String pagina = shadowOf((WebView) tela.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertNotEquals(null, Uri.parse(pagina).getHost());
    }

    @Test
    public void suporteRecusaVazioEGravaASugestao() {
        clicar(principal.findViewById(R.id.relative_suporte));
        TelaSuporte tela = (TelaSuporte) seguir(principal);

        // An empty suggestion is refused with a field error, and nothing is written under
        // "sugestao", so ler returns null.
        digitar(tela, R.id.input_sugestao, "");
        clicar(tela.findViewById(R.id.sugestao_enviar));
        assertEquals(texto(R.string.campo_invalido), erro(tela, R.id.input_sugestao));
        assertNull(ler("sugestao"));

        digitar(tela, R.id.input_sugestao, "Mais lixeiras na praça");
        clicar(tela.findViewById(R.id.sugestao_enviar));
        assertEquals(texto(R.string.descricao6), alerta());
        // Each suggestion goes under a generated child of "sugestao". The test reads the only
        // child and checks id_user, descricao and a Long timestamp.
        Map<?, ?> sugestoes = (Map<?, ?>) ler("sugestao");
        Map<?, ?> sugestao = (Map<?, ?>) sugestoes.values().iterator().next();
        assertEquals(uid, sugestao.get("id_user"));
        assertEquals("Mais lixeiras na praça", sugestao.get("descricao"));
        assertTrue(sugestao.get("timestamp") instanceof Long);
    }
}
