/*
 * Drives the signed-in user's own reports tab: each test seeds twelve reports of type p1 with
 * their per-user index and two comments on r11, opens MainActivity and switches to the second
 * bottom-bar item. Tests then read the list rows, open the detail and comments screens, and write
 * to the database while screens are open. They check that rows follow the data, that paging adds
 * the remaining reports once, and that a closed screen stops reacting.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaComentarios;
import com.selmerel.telas.TelaPonto;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 9-11: meus relatos, o detalhe de um relato e os comentários. */
public class RelatadosTest extends Apoio {

    private String uid;
    private MainActivity principal;
    private final long agora = System.currentTimeMillis();

    @Before
    public void semear() {
        uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        gravar("problemas/p1", mapa("nome", "Iluminação pública", "ativo", true));
        for (int i = 1; i <= 12; i++) {
            String chave = String.format("r%02d", i);
            // Report i gets status (i + 2) % 7 and is 13 - i hours old, so r12 is newest with
            // status 0, r11 has status 6 and r01 is oldest with status 3.
            Map<String, Object> servico = mapa("id_problema", "p1", "id_municipe", uid, "status", (i + 2) % 7,
                    "descricao", "Relato " + i, "timestamp", agora - (13 - i) * 3600000L);
            // Only even-numbered reports get an address, which is why row r12 shows a street and
            // row r11 does not.
            if (i % 2 == 0) {
                servico.putAll(mapa("rua", "Rua " + i, "numero", i, "bairro", "Centro", "cidade", "Itajobi", "estado", "SP"));
            }
            // Every third report, r03, r06, r09 and r12, carries a photo path to a file that does
            // not exist.
            if (i % 3 == 0) servico.put("url_photo", "file:///nao/existe.jpg");
            gravar("servicos/" + chave, servico);
            gravar("servicos_per_municipes/" + uid + "/" + chave, mapa("timestamp", servico.get("timestamp")));
        }
        // Two comments on r11, one by this user and one by the id prefeitura; the list row for r11
        // shows their count as 2.
        gravar("servicos/r11/count_mg", mapa(
                "c1", mapa("mensagem", "Quando vão consertar?", "id_user", uid, "timestamp", agora - 7200000L),
                "c2", mapa("mensagem", "Equipe agendada", "id_user", "prefeitura", "timestamp", agora - 3600000L)));

        principal = (MainActivity) iniciar();
        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(1));
    }

    private RecyclerView lista() {
        return principal.findViewById(R.id.rv_list1);
    }

    @Test
    public void listaOsDezMaisNovosPaginaOsOutrosESegueOStatus() {
        List<String> linhas = linhas(lista());
        assertEquals(10, linhas.size());
        assertTrue(linhas.get(0), linhas.get(0).startsWith("Iluminação pública | " + texto(R.string.descricao104) + " | Rua 12, 12 - Centro | Itajobi, SP"));
        assertTrue(linhas.get(0).contains(String.format(texto(R.string.protocolo), "r12")));
        // Row 1 is r11: status 6 gives descricao109, it has no address, and its comment count is
        // 2.
        assertTrue(linhas.get(1).contains(texto(R.string.descricao109)));
        assertFalse(linhas.get(1).contains("Rua"));
        assertTrue(linhas.get(1).contains(String.format(texto(R.string.descricao123), "2")));

        // After rodar() the second page brings the two oldest reports, ending with r01 at row 11;
        // a further rodar() must not add them again.
        rodar();
        linhas = linhas(lista());
        assertEquals(12, linhas.size());
        assertTrue(linhas.get(11).contains(String.format(texto(R.string.protocolo), "r01")));
        rodar();
        assertEquals(12, linhas(lista()).size());

        gravar("servicos/r12/status", 4);
        assertTrue(linhas(lista()).get(0).contains(texto(R.string.descricao108)));
    }

    @Test
    public void statusQueMudaEnquantoAProximaPaginaCarregaAparece() {
        // r01 ainda não está na lista: vem na página que a lista pede agora
        FirebaseDatabase.getInstance().getReference().updateChildren(mapa("servicos/r01/status", 6));
        assertEquals(10, linhas(lista()).size());
        rodar();
        List<String> linhas = linhas(lista());
        assertEquals(12, linhas.size());
        assertTrue(linhas.get(11).contains(String.format(texto(R.string.protocolo), "r01")));
        // The row shows status 6 from the update, not the seeded 3, so the page fetch sees the
        // current data.
        assertTrue(linhas.get(11).contains(texto(R.string.descricao109)));
    }

    @Test
    public void relatoSemTipoEntraNaListaENoDetalhe() {
        // r13 has no id_problema and the newest timestamp, so it must head the list, and the
        // detail screen must still open it.
        gravar("servicos/r13", mapa("id_municipe", uid, "status", 1, "descricao", "Sem tipo", "timestamp", agora));
        gravar("servicos_per_municipes/" + uid + "/r13", mapa("timestamp", agora));
        assertTrue(linhas(lista()).get(0).contains(String.format(texto(R.string.protocolo), "r13")));

        TelaPonto ponto = abrir(TelaPonto.class, new Intent(app, TelaPonto.class).putExtra("idServico", "r13"));
        assertTrue(textos(ponto.findViewById(R.id.scrollView)).contains(String.format(texto(R.string.protocolo), "r13")));
    }

    @Test
    public void depoisDeAtualizarEFecharOBancoNaoMudaALista() {
        ((SwipeRefreshLayout.OnRefreshListener) principal.getSupportFragmentManager().findFragmentByTag("frag_relatados")).onRefresh();
        // rodar() lets the refresh started by onRefresh finish before the count is checked.
        rodar();
        RecyclerView lista = lista();
        assertEquals(10, lista.getAdapter().getItemCount());

        // After the activity is closed, adding r20 and deleting r12 must not change the adapter,
        // so database updates no longer reach a closed screen's list.
        fechar(principal);
        gravar("servicos/r20", mapa("id_problema", "p1", "id_municipe", uid, "status", 0, "timestamp", agora));
        gravar("servicos_per_municipes/" + uid + "/r20", mapa("timestamp", agora));
        assertEquals(10, lista.getAdapter().getItemCount());
        gravar("servicos/r12", null);
        assertEquals(10, lista.getAdapter().getItemCount());
    }

    @Test
    public void removerUmRelatoNovoApagaNoBancoETiraALinhaUmaVez() {
        linhas(lista());
        clicar(lista().getChildAt(0).findViewById(R.id.map));
        tocarMenu(principal, texto(R.string.remover));
        assertEquals(texto(R.string.descricao112), alerta());

        assertNull(ler("servicos/r12"));
        assertNull(ler("servicos_per_municipes/" + uid + "/r12"));
        List<String> linhas = linhas(lista());
        // After the deletion r11 becomes row 0, and the rows read equal the adapter count, so the
        // row was removed once and not twice.
        assertEquals(Arrays.asList("r11", "r10"), Arrays.asList(protocolo(linhas.get(0)), protocolo(linhas.get(1))));
        assertEquals(lista().getAdapter().getItemCount(), linhas.size());
    }

    /**
     * Reads the three characters after the protocol prefix, e.g. "r11"; the prefix is the resource
     * formatted with an empty argument, so this relies on keys of exactly three characters and on
     * the placeholder ending the string.
     */
    private String protocolo(String linha) {
        String prefixo = String.format(texto(R.string.protocolo), "");
        int inicio = linha.indexOf(prefixo) + prefixo.length();
        return linha.substring(inicio, inicio + 3);
    }

    @Test
    public void comentariosMostramAConversaERecebemOutro() {
        linhas(lista());
        clicar(lista().getChildAt(1).findViewById(R.id.layout_comments));
        TelaComentarios comentarios = (TelaComentarios) seguir(principal);
        assertEquals(texto(R.string.descricao109), ((TextView) comentarios.findViewById(R.id.status)).getText().toString());
        List<String> conversa = textos(comentarios.findViewById(R.id.lista));
        // Indexes 2 and 5 are skipped; the user's own comment is labelled with the voce string and
        // the one by prefeitura with the prefeitura string.
        assertEquals(Arrays.asList(texto(R.string.voce), "Quando vão consertar?", texto(R.string.prefeitura), "Equipe agendada"),
                Arrays.asList(conversa.get(0), conversa.get(1), conversa.get(3), conversa.get(4)));

        clicar(comentarios.findViewById(R.id.enviar));
        assertEquals(texto(R.string.campo_invalido), erro(comentarios, R.id.mensagem));

        digitar(comentarios, R.id.mensagem, "Obrigada!");
        clicar(comentarios.findViewById(R.id.enviar));
        assertEquals("", ((TextView) comentarios.findViewById(R.id.mensagem)).getText().toString());
        // Two seeded comments plus the new one make 3, and the r11 row in the list shows the new
        // count as well.
        assertEquals(3, ((Map<?, ?>) ler("servicos/r11/count_mg")).size());
        assertTrue(textos(comentarios.findViewById(R.id.lista)).contains("Obrigada!"));
        assertTrue(linhas(lista()).get(1).contains(String.format(texto(R.string.descricao123), "3")));
    }

    @Test
    public void detalheMostraORelatoOuAvisaQueNaoExiste() {
        TelaPonto ponto = abrir(TelaPonto.class, new Intent(app, TelaPonto.class).putExtra("idServico", "r10"));
        // r10 has status (10 + 2) % 7 = 5, shown as descricao107, and being even it has the
        // address Rua 10.
        assertEquals(Arrays.asList("Iluminação pública", texto(R.string.descricao107), "Rua 10, 10 - Centro", "Itajobi, SP",
                texto(R.string.referencia) + ": Relato 10", String.format(texto(R.string.protocolo), "r10")),
                textos(ponto.findViewById(R.id.scrollView)).subList(0, 6));

        TelaPonto nenhum = abrir(TelaPonto.class, new Intent(app, TelaPonto.class).putExtra("idServico", "r99"));
        assertEquals(texto(R.string.descricao46), alerta());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertTrue(nenhum.isFinishing());
    }
}
