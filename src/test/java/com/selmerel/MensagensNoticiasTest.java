package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaNoticia;
import com.selmerel.telas.TelaPonto;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Jobs 12-13: mensagens da prefeitura e notícias. */
public class MensagensNoticiasTest extends Apoio {

    private String uid;
    private MainActivity principal;
    private final long agora = System.currentTimeMillis();

    @Before
    public void semear() {
        uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        for (int i = 1; i <= 17; i++) {
            gravar("noticias/n" + (100 + i), mapa("title", "Notícia " + i, "descricao", "Texto da notícia " + i,
                    "created_timestamp", agora - (18 - i) * 86400000L));
        }
        gravar("mensagens/" + uid + "/m1", mapa("title", "Relato recebido", "body", "Vamos analisar", "id_servico", "s1", "timestamp", agora - 7200000L));
        gravar("mensagens/" + uid + "/m2", mapa("title", "Aviso", "body", "Sem relato", "timestamp", agora - 3600000L));
        principal = (MainActivity) iniciar();
    }

    private RecyclerView abrirAba(int aba) {
        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(aba));
        return principal.findViewById(R.id.rv_list1);
    }

    @Test
    public void noticiasMostramAsQuinzeMaisNovasPaginamEAbrem() {
        RecyclerView lista = abrirAba(3);
        List<String> linhas = linhas(lista);
        assertEquals(15, linhas.size());
        assertTrue(linhas.get(0).startsWith("Notícia 17 | Texto da notícia 17"));
        assertTrue(linhas.get(14).startsWith("Notícia 3 |"));

        rodar();
        linhas = linhas(lista);
        assertEquals(17, linhas.size());
        assertTrue(linhas.get(16).startsWith("Notícia 1 |"));

        tocarLinha(lista, "Notícia 16");
        TelaNoticia noticia = (TelaNoticia) seguir(principal);
        assertEquals("Notícia 16", ((TextView) noticia.findViewById(R.id.title)).getText().toString());
        assertEquals("Texto da notícia 16", ((TextView) noticia.findViewById(R.id.descricao)).getText().toString());
    }

    @Test
    public void mensagemComRelatoAbreODetalheESemRelatoNao() {
        RecyclerView lista = abrirAba(2);
        List<String> linhas = linhas(lista);
        assertEquals(2, linhas.size());
        assertTrue(linhas.get(0).startsWith("Aviso | Sem relato"));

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
        lista.getChildAt(1).performLongClick();
        rodar();
        assertEquals(texto(R.string.remover_mensagem), ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        responder(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, ((Map<?, ?>) ler("mensagens/" + uid)).size());
        List<String> linhas = linhas(lista);
        assertEquals(1, linhas.size());
        assertTrue(linhas.get(0).startsWith("Aviso"));
    }
}
