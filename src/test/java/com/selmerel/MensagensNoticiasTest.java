/*
 * Checks the messages and news tabs of MainActivity against data seeded before each test: 17 dated
 * news items and two messages for the signed-in user. Rows are read through linhas, whose entries
 * the assertions treat as "title | text" strings. rodar is run between reads so that later pages
 * and pushed changes arrive. Several tests finish the activity with fechar and write again,
 * checking that the adapter count no longer follows the database.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaNoticia;
import com.selmerel.telas.TelaPonto;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Jobs 12-13: mensagens da prefeitura e notícias. */
public class MensagensNoticiasTest extends Apoio {

    private String uid;
    private MainActivity principal;
    /**
     * One fixed clock for every seeded timestamp keeps the item order independent of time passing
     * during the test.
     */
    private final long agora = System.currentTimeMillis();

    @Before
    public void semear() {
        uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        // News item i is dated (18 - i) days back, so Notícia 17 is one day old and newest, and
        // Notícia 1 is seventeen days old; for example, i = 3 gives 15 days.
        for (int i = 1; i <= 17; i++) {
            gravar("noticias/n" + (100 + i), mapa("title", "Notícia " + i, "descricao", "Texto da notícia " + i,
                    "created_timestamp", agora - (18 - i) * 86400000L));
        }
        // m1 is two hours old and points to service s1, while m2 is one hour old with no
        // id_servico. So m2 lists first, and only m1 opens a detail.
        gravar("mensagens/" + uid + "/m1", mapa("title", "Relato recebido", "body", "Vamos analisar", "id_servico", "s1", "timestamp", agora - 7200000L));
        gravar("mensagens/" + uid + "/m2", mapa("title", "Aviso", "body", "Sem relato", "timestamp", agora - 3600000L));
        principal = (MainActivity) iniciar();
    }

    /**
     * Selects a bottom tab by index and returns the list view rv_list1. In these tests, tab 2
     * shows messages and tab 3 shows news.
     */
    private RecyclerView abrirAba(int aba) {
        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(aba));
        return principal.findViewById(R.id.rv_list1);
    }

    @Test
    public void noticiasMostramAsQuinzeMaisNovasPaginamEAbrem() {
        // The first page holds the 15 newest items, Notícia 17 down to Notícia 3. After rodar, the
        // other two are appended, ending with Notícia 1.
        RecyclerView lista = abrirAba(3);
        List<String> linhas = linhas(lista);
        assertEquals(15, linhas.size());
        assertTrue(linhas.get(0).startsWith("Notícia 17 | Texto da notícia 17"));
        assertTrue(linhas.get(14).startsWith("Notícia 3 |"));

        rodar();
        linhas = linhas(lista);
        assertEquals(17, linhas.size());
        assertTrue(linhas.get(16).startsWith("Notícia 1 |"));

        // Tapping a row opens TelaNoticia with that item's title and description.
        tocarLinha(lista, "Notícia 16");
        TelaNoticia noticia = (TelaNoticia) seguir(principal);
        assertEquals("Notícia 16", ((TextView) noticia.findViewById(R.id.title)).getText().toString());
        assertEquals("Texto da notícia 16", ((TextView) noticia.findViewById(R.id.descricao)).getText().toString());
    }

    @Test
    public void noticiasDepoisDeAtualizarEFecharNaoSeguemOBanco() {
        RecyclerView lista = abrirAba(3);
        linhas(lista);
        rodar();
        ((SwipeRefreshLayout.OnRefreshListener) principal.getSupportFragmentManager().findFragmentByTag("frag_sugestao")).onRefresh();
        // After onRefresh on the fragment tagged frag_sugestao, the list still counts 17, so a
        // refresh reloads without duplicating rows.
        rodar();
        assertEquals(17, lista.getAdapter().getItemCount());

        // Once the activity is finished, neither an added nor a removed news item moves the count
        // off 17.
        fechar(principal);
        gravar("noticias/n200", mapa("title", "Notícia nova", "descricao", "Depois de fechar", "created_timestamp", agora));
        assertEquals(17, lista.getAdapter().getItemCount());
        gravar("noticias/n117", null);
        assertEquals(17, lista.getAdapter().getItemCount());
    }

    @Test
    public void mensagemQueChegaEnquantoAProximaPaginaCarregaEntraNaLista() {
        // m3 is 27 hours old and m18 is 12 hours old. With m1 and m2 that makes 18 messages, more
        // than the 15-row first page.
        for (int i = 3; i <= 18; i++) {
            gravar("mensagens/" + uid + "/m" + i, mapa("title", "Mensagem " + i, "body", "Texto " + i, "timestamp", agora - (30 - i) * 3600000L));
        }
        RecyclerView lista = abrirAba(2);
        assertEquals(15, linhas(lista).size());

        // a página seguinte foi pedida e a mensagem chega antes dela
        FirebaseDatabase.getInstance().getReference().updateChildren(mapa("mensagens/" + uid + "/m99",
                mapa("title", "Nova", "body", "Chegou agora", "timestamp", agora)));
        // The new message lands while the next page is pending, and the list ends with all 19
        // rows: the new one on top and the oldest, Mensagem 3, last.
        rodar();
        List<String> linhas = linhas(lista);
        assertEquals(19, linhas.size());
        assertTrue(linhas.get(0).startsWith("Nova | Chegou agora"));
        assertTrue(linhas.get(18).startsWith("Mensagem 3 |"));
    }

    @Test
    public void mensagemDeAnteontemNaoDizOntem() {
        // The calendar goes to midnight today, then one day back, so subtracting 1 ms lands on
        // 23:59:59.999 two calendar days ago. The row must show that time without the Ontem label,
        // so the label follows the calendar day, not a 24-hour gap.
        Calendar dia = Calendar.getInstance();
        dia.set(Calendar.HOUR_OF_DAY, 0);
        dia.set(Calendar.MINUTE, 0);
        dia.set(Calendar.SECOND, 0);
        dia.set(Calendar.MILLISECOND, 0);
        dia.add(Calendar.DAY_OF_MONTH, -1);
        // o último instante de anteontem, menos de 48 horas atrás
        gravar("mensagens/" + uid + "/m3", mapa("title", "Antiga", "body", "De anteontem", "timestamp", dia.getTimeInMillis() - 1));
        List<String> linhas = linhas(abrirAba(2));
        // This is the oldest message, so it is the last row.
        String antiga = linhas.get(linhas.size() - 1);
        assertTrue(antiga, antiga.startsWith("Antiga |") && antiga.endsWith(" 23:59"));
        assertFalse(antiga, antiga.contains("Ontem"));
    }

    @Test
    public void semMensagensOBotaoRecarregaEDepoisDeFecharNadaMuda() {
        // With the user's whole message node deleted, the tab starts empty. After the empty-state
        // button is pressed, the m5 written next shows as the single row.
        gravar("mensagens/" + uid, null);
        RecyclerView lista = abrirAba(2);
        clicar(principal.findViewById(R.id.button_vazio));
        gravar("mensagens/" + uid + "/m5", mapa("title", "Primeira", "body", "Oi", "timestamp", agora));
        assertEquals(1, linhas(lista).size());

        // Once the activity is finished, neither a new message nor removing m5 changes the count
        // of 1.
        fechar(principal);
        gravar("mensagens/" + uid + "/m6", mapa("title", "Segunda", "body", "Depois de fechar", "timestamp", agora));
        assertEquals(1, lista.getAdapter().getItemCount());
        gravar("mensagens/" + uid + "/m5", null);
        assertEquals(1, lista.getAdapter().getItemCount());
    }

    @Test
    public void mensagemComRelatoAbreODetalheESemRelatoNao() {
        RecyclerView lista = abrirAba(2);
        List<String> linhas = linhas(lista);
        assertEquals(2, linhas.size());
        assertTrue(linhas.get(0).startsWith("Aviso | Sem relato"));

        // A message without id_servico starts no activity, while one with it opens TelaPonto with
        // idServico set to s1.
        tocarLinha(lista, "Aviso");
        assertNull(shadowOf(principal).getNextStartedActivity());

        tocarLinha(lista, "Relato recebido");
        Intent detalhe = shadowOf(principal).getNextStartedActivity();
        assertEquals(TelaPonto.class.getName(), detalhe.getComponent().getClassName());
        assertEquals("s1", detalhe.getStringExtra("idServico"));
    }

    @Test
    public void toqueLongoRemoveAMensagemDoBancoEDaLista() {
        RecyclerView lista = abrirAba(2);
        linhas(lista);
        // Child 1 is the second row, m1 Relato recebido, because the newer m2 comes first.
        lista.getChildAt(1).performLongClick();
        rodar();
        // The long press opens a dialog titled remover_mensagem. Confirming it deletes m1 from the
        // database and from the list, leaving only Aviso.
        assertEquals(texto(R.string.remover_mensagem), ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        responder(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, ((Map<?, ?>) ler("mensagens/" + uid)).size());
        List<String> linhas = linhas(lista);
        assertEquals(1, linhas.size());
        assertTrue(linhas.get(0).startsWith("Aviso"));
    }
}
