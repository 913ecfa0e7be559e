/*
 * Covers the report-a-problem and links tab: each test signs in one user, seeds four problem types
 * (one inactive) and two links, and opens MainActivity on its home list. Tests check the sectioned
 * list and search, the path from a type needing a place through TelaMapa and TelaPartilhar to the
 * records under servicos and the user's index, sending without a place, a refresh racing the
 * activity's destruction, and links opened inside or outside the app.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaLink;
import com.selmerel.telas.TelaMapa;
import com.selmerel.telas.TelaPartilhar;
import com.selmerel.telas.TelaPonto;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** Jobs 6-8: tipos de relato e links, relatar um problema, abrir um link. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelatarTest extends Apoio {

    private String uid;
    private MainActivity principal;

    @Before
    public void semear() {
        uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        // p1 has geo, photo and label_app; p2 lacks geo, so it skips the map; p4 is inactive and
        // stays out of the list.
        gravar("problemas/p1", mapa("nome", "Iluminação pública", "ativo", true, "geo", true, "photo", true, "label_app", "Postes apagados"));
        gravar("problemas/p2", mapa("nome", "Árvore caída", "ativo", true, "photo", false, "anonimo", true));
        gravar("problemas/p3", mapa("nome", "Limpeza de terreno", "ativo", true, "photo", false));
        gravar("problemas/p4", mapa("nome", "Coleta antiga", "ativo", false));
        gravar("links/l1", mapa("nome", "Portal da transparência", "url", "http://transparencia.exemplo/"));
        // Only l2 has intern set; the last test expects l1 to open in the in-app web view and l2
        // through an ACTION_VIEW intent.
        gravar("links/l2", mapa("nome", "Diário oficial", "url", "http://diario.exemplo/", "intern", true));
        principal = (MainActivity) iniciar();
    }

    private RecyclerView lista() {
        return principal.findViewById(R.id.rv_problemas);
    }

    /**
     * Builds a geocoder result in Brazilian Portuguese whose address line reads "rua, numero -
     * cidade"; every result gets the same coordinates.
     */
    private static Address endereco(String rua, String numero, String cidade) {
        Address a = new Address(new Locale("pt", "BR"));
        a.setThoroughfare(rua);
        a.setSubThoroughfare(numero);
        a.setSubLocality("Centro");
        a.setSubAdminArea(cidade);
        a.setAdminArea("São Paulo");
        a.setAddressLine(0, rua + ", " + numero + " - " + cidade);
        a.setLatitude(-21.31);
        a.setLongitude(-49.06);
        return a;
    }

    @Test
    public void listaOsTiposEOsLinksEmSecoesEABuscaIgnoraAcentos() {
        // Types sit under one header and links under another, each sorted by name with accents
        // ignored, and p4 is left out.
        assertEquals(Arrays.asList("MANIFESTAÇÕES", "Árvore caída", "Iluminação pública | Postes apagados", "Limpeza de terreno",
                "LINKS ÚTEIS", "Diário oficial", "Portal da transparência"), linhas(lista()));

        MenuItem item = shadowOf(principal).getOptionsMenu().findItem(R.id.action_search);
        ((SearchView) item.getActionView()).setQuery("iluminação", false);
        // Advances the main looper 300 ms so any delayed filtering of the query has run before the
        // rows are read.
        shadowOf(principal.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Iluminação pública | Postes apagados"), linhas(lista()));
    }

    @Test
    public void relatoComLugarPassaPeloMapaEChegaAoBanco() throws Exception {
        tocarLinha(lista(), "Iluminação pública");
        TelaMapa mapa = (TelaMapa) seguir(principal);

        clicar(mapa.findViewById(R.id.buscar));
        assertEquals(texto(R.string.campo_invalido), erro(mapa, R.id.busca));

        // The test reaches TelaMapa's private geocoder field by name, so renaming that field
        // breaks it.
        Geocoder geocoder = ReflectionHelpers.getField(mapa, "geocoder");
        // Both results have identical coordinates, so the different verdicts below for Catanduva
        // and Itajobi cannot come from latitude and longitude.
        shadowOf(geocoder).setFromLocation(Arrays.asList(endereco("Rua Sete", "120", "Catanduva"), endereco("Rua Sete", "45", "Itajobi")));
        digitar(mapa, R.id.busca, "Rua Sete");
        clicar(mapa.findViewById(R.id.buscar));
        RecyclerView achados = mapa.findViewById(R.id.rv_list1);
        assertEquals(2, linhas(achados).size());

        tocarLinha(achados, "Catanduva");
        assertEquals(texto(R.string.fora_cobertura), alerta());
        assertNull(shadowOf(mapa).peekNextStartedActivity());

        tocarLinha(achados, "Itajobi");
        // Keeps the intent TelaMapa started for a result, so the result can be fed back to it at
        // the end.
        Intent pedido = shadowOf(mapa).peekNextStartedActivityForResult().intent;
        TelaPartilhar partilhar = (TelaPartilhar) seguir(mapa);
        assertTrue(textos(partilhar.findViewById(R.id.endereco)).get(0).startsWith("Rua Sete, 45 - Centro"));

        escolherFoto(partilhar, R.id.photo2);
        digitar(partilhar, R.id.descricao, "Poste 3 apagado");
        clicar(partilhar.findViewById(R.id.enviar));
        // The confirmation text is the protocol string formatted with the new record's key,
        // checked against the database below.
        String protocolo = alerta();
        responder(DialogInterface.BUTTON_POSITIVE);
        assertTrue(partilhar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(partilhar).getResultCode());

        Map<?, ?> servicos = (Map<?, ?>) ler("servicos");
        assertEquals(1, servicos.size());
        String chave = (String) servicos.keySet().iterator().next();
        assertEquals(String.format(texto(R.string.protocolo), chave), protocolo);
        Map<?, ?> servico = (Map<?, ?>) servicos.get(chave);
        assertEquals("p1", servico.get("id_problema"));
        assertEquals(uid, servico.get("id_municipe"));
        // Numbers are read back as Long, so status 0 and house number 45 are compared as 0L and
        // 45L, although the number was text in the Address.
        assertEquals(0L, servico.get("status"));
        assertEquals("Rua Sete", servico.get("rua"));
        assertEquals(45L, servico.get("numero"));
        assertEquals("Itajobi", servico.get("cidade"));
        assertEquals("Poste 3 apagado", servico.get("descricao"));
        assertEquals(false, servico.get("anonimo"));
        // The photo chosen for photo2 is saved as a file whose URI is stored in url_photo, and
        // that file must not be empty.
        assertTrue(new File(Uri.parse((String) servico.get("url_photo")).getPath()).length() > 0);
        long agora = System.currentTimeMillis();
        // The timestamp is within the last minute and is copied unchanged to the user's index.
        assertTrue(agora - (Long) servico.get("timestamp") < 60000);
        assertEquals(servico.get("timestamp"), ((Map<?, ?>) ler("servicos_per_municipes/" + uid + "/" + chave)).get("timestamp"));

        shadowOf(mapa).receiveResult(pedido, Activity.RESULT_OK, null);
        assertTrue(mapa.isFinishing());

        clicar(((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(1));
        assertTrue(linhas(principal.findViewById(R.id.rv_list1)).get(0).contains("Iluminação pública"));
    }

    @Test
    public void relatoSemLugarVaiDiretoEAceitaDescricaoVazia() {
        tocarLinha(lista(), "Árvore caída");
        TelaPartilhar partilhar = (TelaPartilhar) seguir(principal);
        assertFalse(textos(partilhar.getWindow().getDecorView()).contains(texto(R.string.foto)));

        ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conectada = rede.getActiveNetworkInfo();
        // With no active network the send is refused with sem_conexao and nothing is written under
        // servicos.
        shadowOf(rede).setActiveNetworkInfo(null);
        clicar(partilhar.findViewById(R.id.enviar));
        assertEquals(texto(R.string.sem_conexao), snackbar(partilhar));
        assertNull(ler("servicos"));

        // Restores the network saved above and turns on the anonymous switch before sending again.
        shadowOf(rede).setActiveNetworkInfo(conectada);
        ((Switch) partilhar.findViewById(R.id.switch1)).setChecked(true);
        clicar(partilhar.findViewById(R.id.enviar));
        responder(DialogInterface.BUTTON_POSITIVE);
        Map<?, ?> servicos = (Map<?, ?>) ler("servicos");
        String chave = (String) servicos.keySet().iterator().next();
        Map<?, ?> servico = (Map<?, ?>) servicos.get(chave);
        // An empty description is stored as an empty string, not omitted, while a report without
        // place or photo has no rua or url_photo keys.
        assertEquals("", servico.get("descricao"));
        assertEquals(true, servico.get("anonimo"));
        assertNull(servico.get("rua"));
        assertNull(servico.get("url_photo"));

        TelaPonto ponto = abrir(TelaPonto.class, new Intent(app, TelaPonto.class).putExtra("idServico", chave));
        assertEquals(texto(R.string.nenhuma3), ((TextView) ponto.findViewById(R.id.referencia)).getText().toString());
    }

    @Test
    public void atualizarESairAntesDaRespostaNaoQuebra() {
        // Empty problem and link trees, then a refresh whose answer is only delivered by rodar()
        // after the activity is closed; reaching the assertion without an exception is the point.
        gravar("problemas", null);
        gravar("links", null);
        ((SwipeRefreshLayout.OnRefreshListener) principal.getSupportFragmentManager().findFragmentByTag("frag_home")).onRefresh();
        fechar(principal);
        rodar();
        assertTrue(principal.isDestroyed());
    }

    @Test
    public void linkAbreNoAppOuFora() {
        // l1 has no intern flag and opens inside TelaLink, titled with the link's name and loading
        // its URL in the web view.
        tocarLinha(lista(), "Portal da transparência");
        TelaLink link = (TelaLink) seguir(principal);
        assertEquals("Portal da transparência", link.getTitle());
        assertEquals("http://transparencia.exemplo/", shadowOf((WebView) link.findViewById(R.id.web_view)).getLastLoadedUrl());

        // l2, with intern set, is handed to another app through an ACTION_VIEW intent carrying its
        // URL.
        tocarLinha(lista(), "Diário oficial");
        Intent fora = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("http://diario.exemplo/", fora.getDataString());
    }
}
