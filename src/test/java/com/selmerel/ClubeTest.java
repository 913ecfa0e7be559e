/*
 * Tests for the discount-club screens, opened directly with abrir, and for the advertising screen.
 * They cover coupon paging, coupons with no partner, a missing network, listeners after a screen
 * closes, category search and filter, the discount code and its QR image, SMS access validation,
 * and when AppLifecycleObserver starts TelaPublicidade. semearCupons writes three partners, two
 * categories and twelve coupons one hour apart, indexed in cupons_list_all and cupons_categorias,
 * so their order is known. Rows are read with linhas and database nodes with ler.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.extras.AppLifecycleObserver;
import com.selmerel.extras.Preferencias;
import com.selmerel.modal.Categoria;
import com.selmerel.telas.TelaAcesso;
import com.selmerel.telas.TelaCategoria;
import com.selmerel.telas.TelaCupons;
import com.selmerel.telas.TelaDesconto;
import com.selmerel.telas.TelaFiltroCategoria;
import com.selmerel.telas.TelaPublicidade;
import com.selmerel.telas.TelaValidar;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Jobs 22-24: clube de descontos, acesso ao clube e publicidade (telas abertas direto: o clube está desligado). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubeTest extends Apoio {

    /**
     * Captured once per test, so every timestamp and expiry comes from the same base.
     */
    private final long agora = System.currentTimeMillis();

    private void semearCupons() {
        String[] parceiros = {"Farmácia Boa Saúde", "Padaria Pão Quente", "Mercado Bom Preço"};
        for (int p = 0; p < 3; p++) {
            // Partners pa0, pa1 and pa2 get names in array order, so pa0 is the first name in the
            // array.
            gravar("parceiros/pa" + p, mapa("nome", parceiros[p], "rua", "Rua " + p, "numero", "1" + p, "bairro", "Centro",
                    "cidade", "Itajobi", "estado", "SP", "telefone", "1732220000"));
        }
        gravar("categorias/ca1", mapa("nome", "Saúde"));
        gravar("categorias/ca2", mapa("nome", "Alimentação"));
        // Coupon i gets key c01 to c12 and the timestamp agora minus (13 - i) hours. So c12 is the
        // newest at 1 hour ago and c01 the oldest at 12 hours ago. Each coupon expires 30 days
        // ahead.
        for (int i = 1; i <= 12; i++) {
            String chave = String.format("c%02d", i);
            long timestamp = agora - (13 - i) * 3600000L;
            // created_id is pa(i % 3), so c12 goes to pa0, c11 to pa2 and c01 to pa1.
            gravar("cupons/" + chave, mapa("created_id", "pa" + (i % 3), "title", "Desconto " + i, "timestamp", timestamp,
                    "expired", agora + 30 * 86400000L, "descricao", "Válido em compras à vista"));
            gravar("cupons_list_all/" + chave, mapa("timestamp", timestamp));
            // Coupons with i divisible by 3 (c03, c06, c09, c12) go to category ca1, and the other
            // eight go to ca2. So ca1 holds four coupons, all from pa0.
            gravar("cupons_categorias/" + (i % 3 == 0 ? "ca1" : "ca2") + "/" + chave, mapa("timestamp", timestamp));
        }
    }

    @Test
    public void cuponsMostramOsDezMaisNovosEPaginam() throws Exception {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        semearCupons();
        File arquivo = new File(app.getCacheDir(), "cupom.png");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        // Only c12 gets a picture: a local 40x20 PNG given as a file Uri.
        gravar("cupons/c12/url_photo", Uri.fromFile(arquivo).toString());
        TelaCupons cupons = abrir(TelaCupons.class, new Intent(app, TelaCupons.class));
        RecyclerView lista = cupons.findViewById(R.id.rv_list1);

        List<String> linhas = linhas(lista);
        // The first page holds the ten newest coupons, c12 to c03, with row 0 being c12 from pa0
        // and row 1 c11 from pa2. After rodar the next page adds c02 and c01, so row 11 is c01
        // from pa1.
        assertEquals(10, linhas.size());
        assertTrue(linhas.get(0).startsWith("Farmácia Boa Saúde | Desconto 12 | "));
        assertTrue(linhas.toString(), linhas.get(1).startsWith("Mercado Bom Preço | Desconto 11"));
        rodar();
        linhas = linhas(lista);
        assertEquals(12, linhas.size());
        assertTrue(linhas.get(11).startsWith("Padaria Pão Quente | Desconto 1 |"));

        // O cartão do cupom com figura, reaproveitado por um cupom sem figura, fica sem ela
        RecyclerView.ViewHolder cartao = lista.findViewHolderForAdapterPosition(0);
        ImageView figura = cartao.itemView.findViewById(R.id.iv);
        // The picture loads in the background, so the test polls until it appears. Binding
        // position 1 (c11, which has no picture) into the same holder must then clear the image.
        esperar(() -> figura.getDrawable() != null);
        lista.getAdapter().onBindViewHolder(cartao, 1);
        assertNull(figura.getDrawable());
    }

    @Test
    public void cupomSemParceiroApareceNaListaNaPaginaENaCategoria() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        semearCupons();
        // Writing null removes created_id from c12 and c01. Their rows must start with the title
        // itself, on the first page, on the second page and in the ca1 filter, which holds c12.
        gravar("cupons/c12/created_id", null);
        gravar("cupons/c01/created_id", null);
        TelaCupons cupons = abrir(TelaCupons.class, new Intent(app, TelaCupons.class));
        RecyclerView lista = cupons.findViewById(R.id.rv_list1);
        assertTrue(linhas(lista).get(0).startsWith("Desconto 12 |"));
        rodar();
        List<String> linhas = linhas(lista);
        assertEquals(12, linhas.size());
        assertTrue(linhas.get(11).startsWith("Desconto 1 |"));

        Categoria saude = new Categoria();
        saude.setId("ca1");
        saude.setNome("Saúde");
        TelaFiltroCategoria filtro = abrir(TelaFiltroCategoria.class, new Intent(app, TelaFiltroCategoria.class).putExtra("categoria", saude));
        assertTrue(linhas(filtro.findViewById(R.id.rv_list1)).get(0).startsWith("Desconto 12 |"));
    }

    @Test
    public void semConexaoAProximaPaginaNaoFicaCarregando() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        semearCupons();
        // Also indexes c03, c06, c09 and c12 under ca2, with the same timestamps. ca2 then holds
        // all twelve coupons and so has a second page to request.
        for (int i = 3; i <= 12; i += 3) gravar("cupons_categorias/ca2/" + String.format("c%02d", i), mapa("timestamp", agora - (13 - i) * 3600000L));
        Categoria alimentacao = new Categoria();
        alimentacao.setId("ca2");
        alimentacao.setNome("Alimentação");
        ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected NetworkInfo is kept so it can be restored for the next screen in the loop.
        NetworkInfo conectada = rede.getActiveNetworkInfo();

        for (Activity tela : Arrays.asList(abrir(TelaCupons.class, new Intent(app, TelaCupons.class)),
                abrir(TelaFiltroCategoria.class, new Intent(app, TelaFiltroCategoria.class).putExtra("categoria", alimentacao)))) {
            RecyclerView lista = tela.findViewById(R.id.rv_list1);
            // The network is removed after the first page loads. rodar would then load more, but
            // the screen must show the sem_conexao snackbar and stay at ten rows.
            shadowOf(rede).setActiveNetworkInfo(null);
            assertEquals(10, linhas(lista).size());
            rodar();
            assertEquals(texto(R.string.sem_conexao), snackbar(tela));
            assertEquals(10, linhas(lista).size());
            shadowOf(rede).setActiveNetworkInfo(conectada);
        }
    }

    @Test
    public void telasFechadasNaoSeguemOBanco() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        gravar("parceiros/pa0", mapa("nome", "Farmácia Boa Saúde"));
        TelaCupons cupons = abrir(TelaCupons.class, new Intent(app, TelaCupons.class));
        RecyclerView lista = cupons.findViewById(R.id.rv_list1);
        // With no coupons, the empty-list button is clicked. Coupons written afterwards must still
        // appear live, giving one row.
        clicar(cupons.findViewById(R.id.button_vazio));
        gravar("cupons/c01", mapa("created_id", "pa0", "title", "Desconto 1", "timestamp", agora));
        gravar("cupons_list_all/c01", mapa("timestamp", agora));
        assertEquals(1, linhas(lista).size());

        // After fechar, a new coupon and the removal of c01 must both leave the adapter at one
        // item, so the screen stopped listening when it was closed.
        fechar(cupons);
        gravar("cupons/c02", mapa("created_id", "pa0", "title", "Desconto 2", "timestamp", agora));
        gravar("cupons_list_all/c02", mapa("timestamp", agora));
        assertEquals(1, lista.getAdapter().getItemCount());
        gravar("cupons_list_all/c01", null);
        assertEquals(1, lista.getAdapter().getItemCount());

        semearCupons();
        Categoria saude = new Categoria();
        saude.setId("ca1");
        saude.setNome("Saúde");
        TelaFiltroCategoria filtro = abrir(TelaFiltroCategoria.class, new Intent(app, TelaFiltroCategoria.class).putExtra("categoria", saude));
        // onRefresh reloads ca1, which gives the four coupons c03, c06, c09 and c12.
        filtro.onRefresh();
        rodar();
        RecyclerView filtrados = filtro.findViewById(R.id.rv_list1);
        assertEquals(4, filtrados.getAdapter().getItemCount());

        fechar(filtro);
        // Once the filter screen is closed, adding c02 to ca1 or removing c03 from cupons_list_all
        // must both leave the count at four.
        gravar("cupons_categorias/ca1/c02", mapa("timestamp", agora));
        assertEquals(4, filtrados.getAdapter().getItemCount());
        gravar("cupons_list_all/c03", null);
        assertEquals(4, filtrados.getAdapter().getItemCount());
    }

    @Test
    public void categoriasOrdenadasBuscamSemAcentoEFiltramOsCupons() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        semearCupons();
        TelaCupons cupons = abrir(TelaCupons.class, new Intent(app, TelaCupons.class));
        shadowOf(cupons).clickMenuItem(R.id.filtro);
        TelaCategoria categorias = (TelaCategoria) seguir(cupons);
        RecyclerView lista = categorias.findViewById(R.id.rv_problemas);
        // The categories appear sorted by name.
        assertEquals(Arrays.asList("Alimentação", "Saúde"), linhas(lista));

        categorias.onQueryTextChange("saúde");
        // The result is checked only after 300 ms of looper time have run.
        shadowOf(categorias.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Saúde"), linhas(lista));

        // Tapping the row opens the filter screen titled with the category name, listing ca1's
        // four coupons, all from pa0.
        tocarLinha(lista, "Saúde");
        TelaFiltroCategoria filtro = (TelaFiltroCategoria) seguir(categorias);
        assertEquals("Saúde", filtro.getTitle());
        List<String> linhas = linhas(filtro.findViewById(R.id.rv_list1));
        assertEquals(4, linhas.size());
        for (String linha : linhas) assertTrue(linha, linha.startsWith("Farmácia Boa Saúde"));
    }

    @Test
    public void descontoGravaOCodigoEOQrCodeODevolve() throws Exception {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        semearCupons();
        TelaCupons cupons = abrir(TelaCupons.class, new Intent(app, TelaCupons.class));
        tocarLinha(cupons.findViewById(R.id.rv_list1), "Desconto 12");
        TelaDesconto desconto = (TelaDesconto) seguir(cupons);

        String codigo = ((TextView) desconto.findViewById(R.id.id_cupom)).getText().toString();
        // The code is the current year followed by 13 digits. descontos_gerados/<code> stores the
        // coupon id, with the user's uid under "code".
        assertTrue(codigo, codigo.matches(Calendar.getInstance().get(Calendar.YEAR) + "\\d{13}"));
        Map<?, ?> gerado = (Map<?, ?>) ler("descontos_gerados/" + codigo);
        assertEquals("c12", gerado.get("id_cupom"));
        assertEquals(uid, gerado.get("code"));

        // The ImageView's bitmap pixels are decoded with ZXing's QRCodeReader and must give back
        // the same code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) desconto.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap imagem = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(codigo, new QRCodeReader().decode(imagem).getText());
    }

    @Test
    public void acessoPedeCodigoPorSmsEValida() throws Exception {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        TelaAcesso acesso = abrir(TelaAcesso.class, new Intent(app, TelaAcesso.class));
        assertEquals(texto(R.string.acesso_titulo), ((TextView) acesso.findViewById(R.id.title)).getText().toString());
        // Submitting empty flags the numero field first.
        clicar(acesso.findViewById(R.id.next));
        assertEquals(texto(R.string.campo_invalido), erro(acesso, R.id.numero));

        digitar(acesso, R.id.numero, "1234");
        digitar(acesso, R.id.nome, "Ana Lima");
        digitar(acesso, R.id.dependente, "Bia Lima");
        // Every field is filled except that the CPF fails its check, so only cpf_invalido is
        // reported.
        digitar(acesso, R.id.cpf, "52998224700");
        digitar(acesso, R.id.phone, "5514988887777");
        clicar(acesso.findViewById(R.id.next));
        assertEquals(texto(R.string.cpf_invalido), erro(acesso, R.id.cpf));

        digitar(acesso, R.id.cpf, "52998224725");
        // A phone number too short is refused, and nothing is written under users_sms.
        digitar(acesso, R.id.phone, "55149888");
        clicar(acesso.findViewById(R.id.next));
        assertEquals(texto(R.string.campo_invalido), erro(acesso, R.id.phone));
        assertNull(ler("users_sms"));

        digitar(acesso, R.id.phone, "5514988887777");
        clicar(acesso.findViewById(R.id.next));
        // A valid submit stores the phone and a six-digit code under users_sms/<uid>.
        Map<?, ?> sms = (Map<?, ?>) ler("users_sms/" + uid);
        assertEquals("5514988887777", sms.get("phone"));
        long codigo = (Long) sms.get("code");
        assertTrue(codigo >= 100000 && codigo <= 999999);

        TelaValidar validar = (TelaValidar) seguir(acesso);
        // The resend button starts out hidden.
        assertEquals(View.GONE, validar.findViewById(R.id.reenviar).getVisibility());
        // A wrong code is made from the right one plus 1, wrapping 999999 to 100000 so it stays
        // six digits. For example, 123456 becomes 123457.
        digitar(validar, R.id.code, codigo == 999999 ? "100000" : String.valueOf(codigo + 1));
        clicar(validar.findViewById(R.id.confirmar));
        // A wrong code shows the descricao15 snackbar and writes nothing to users_clube.
        assertEquals(texto(R.string.descricao15), snackbar(validar));
        assertNull(ler("users_clube"));

        digitar(validar, R.id.code, String.valueOf(codigo));
        clicar(validar.findViewById(R.id.confirmar));
        // The right code shows the descricao131 dialog and sets users_clube/<uid>.status to 3.
        assertEquals(texto(R.string.descricao131), alerta());
        assertEquals(3L, ((Map<?, ?>) ler("users_clube/" + uid)).get("status"));

        // Moving the stored send time 61 s into the past must make the resend button appear, which
        // is polled with esperar.
        Preferencias.savePref(app, Preferencias.PREF_KEY_CODE_SMS, System.currentTimeMillis() - 61000);
        esperar(() -> validar.findViewById(R.id.reenviar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void publicidadeAbreUmaVezENaoQuandoJaEstaNaTela() {
        // The ad's picture points to a file that does not exist, so only the url and the screen
        // flow are tested.
        gravar("publicidade", mapa("url_photo", "file:///nao/existe.png", "url", "http://anuncio.exemplo/"));
        AppLifecycleObserver observador = AppLifecycleObserver.getInstance(app);

        // The first foreground event starts TelaPublicidade. A second one, before that screen
        // exists, must start nothing.
        observador.onEnterForeground();
        Intent anuncio = shadowOf(app).getNextStartedActivity();
        assertEquals(TelaPublicidade.class.getName(), anuncio.getComponent().getClassName());
        observador.onEnterForeground();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The screen is built from the started intent and resumed, which sets the static flag
        // visivel in onStart.
        ActivityController<TelaPublicidade> controle = Robolectric.buildActivity(TelaPublicidade.class, anuncio).setup();
        TelaPublicidade tela = controle.get();
        // O app vai ao fundo e volta: o ON_START do processo vem depois do onStart do anúncio e antes do onResume
        controle.pause().stop();
        observador.onEnterBackground();
        // start runs before the foreground event, so isActivityVisible is already true when the
        // observer checks it, and no second ad is started.
        controle.start();
        observador.onEnterForeground();
        assertNull(shadowOf(app).getNextStartedActivity());
        controle.resume();

        // Tapping the picture opens the stored url with ACTION_VIEW, and the close button finishes
        // the screen.
        clicar(tela.findViewById(R.id.iv));
        assertEquals("http://anuncio.exemplo/", shadowOf(tela).getNextStartedActivity().getDataString());
        clicar(tela.findViewById(R.id.fechar));
        assertTrue(tela.isFinishing());
    }
}
