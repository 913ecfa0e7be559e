/*
 * Base class for the Robolectric tests. It opens screens the way the app does and drives the main
 * looper, so Firebase callbacks, clicks and dialogs complete before assertions. It writes and
 * reads the database synchronously and finds texts, badges, list rows, popup items and dialogs in
 * the view tree. Helpers that start asynchronous work (gravar, ler, clicar, entrarComo, responder)
 * call rodar before returning, so their effects are already visible. A started activity is not
 * launched by Robolectric; seguir takes the last recorded Intent and builds that screen. Helpers
 * that need the Application are instance methods, and the rest are static.
 */
package com.selmerel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.selmerel.extras.Preferencias;
import com.selmerel.modal.User;
import com.selmerel.telas.MainActivity;
import com.selmerel.telas.TelaLogin;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import q.rorbin.badgeview.QBadgeView;

/** Apoio dos testes: abre telas como o app abre, grava e lê o banco do stand-in, acha textos. */
@RunWith(RobolectricTestRunner.class)
public abstract class Apoio {

    /**
     * The Application Robolectric creates for the test; Preferencias, string lookups and file
     * paths all go through it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Roda o que está na fila do looper principal (respostas do banco, cliques, diálogos). */
    protected static void rodar() {
        // idle runs the main-looper tasks that are due now without moving the clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Avança o relógio e roda o looper até a condição valer: o que vem de threads de fundo (Picasso). */
    protected static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // A ten-second real-time cap. The condition is checked before each step, so a condition
        // that is already true returns at once.
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) throw new AssertionError("condição não chegou");
            // Each pass moves the looper clock 100 ms and runs the tasks now due. The 20 ms real
            // sleep then gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** O começo do app: a atividade de entrada do manifesto; se ela passar adiante, a seguinte. */
    protected Activity iniciar() {
        // TelaLogin is opened first. If it finishes, because the stored login sends the user on,
        // the screen it started is built and returned.
        Activity login = abrir(TelaLogin.class, new Intent(app, TelaLogin.class));
        return login.isFinishing() ? seguir(login) : login;
    }

    /** Fecha a tela como o Android a fecha: pausa, para e destrói. */
    protected static void fechar(Activity tela) {
        // Drives pause, stop and destroy in that order, as a real close would, so the screen's
        // lifecycle code runs; tests use this to check that listeners were removed.
        Instrumentation instrumentacao = InstrumentationRegistry.getInstrumentation();
        instrumentacao.callActivityOnPause(tela);
        instrumentacao.callActivityOnStop(tela);
        instrumentacao.callActivityOnDestroy(tela);
    }

    protected static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        // setup takes the activity through create, start and resume. The 100 ms of looper time
        // then run the short delayed tasks those steps posted.
        T activity = Robolectric.buildActivity(tela, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Abre a atividade que a tela de origem pediu por último. */
    protected static Activity seguir(Activity origem) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call follows
        // a different started screen.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertNotNull("nenhuma tela foi aberta", intent);
        try {
            // The class named in the intent's component is built with that same intent, so the
            // extras reach the new screen.
            return abrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Toca na view depois de um segundo, o intervalo que as telas exigem entre dois toques. */
    protected static void clicar(View view) {
        // The one-second step keeps two quick taps from falling inside the interval the screens
        // require between touches. rodar then runs what the click posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        rodar();
    }

    protected static void digitar(Activity activity, int id, String texto) {
        EditText campo = activity.findViewById(id);
        // The shadow's current focus is also set to this field, as it would be after a real tap on
        // it.
        campo.requestFocus();
        shadowOf(activity).setCurrentFocus(campo);
        campo.setText(texto);
    }

    protected static String erro(Activity activity, int id) {
        CharSequence erro = ((TextView) activity.findViewById(id)).getError();
        // getError is null when the field shows no error, so null comes back in that case.
        return erro == null ? null : erro.toString();
    }

    /** Cria a conta, grava users/<uid> e deixa o perfil salvo, como o TelaCadastrar deixa. */
    protected String entrarComo(String nome, String email, String senha) {
        // rodar runs the account-creation completion, after which getCurrentUser is the new
        // account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, senha);
        rodar();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The user node gets name, e-mail and notificacao set to true.
        gravar("users/" + uid, mapa("nome", nome, "email", email, "notificacao", true));

        User user = new User();
        user.setId(uid);
        user.setNome(nome);
        user.setEmail(email);
        user.setNotificacao(true);
        // The profile is saved as Gson JSON and the logged-in flag is set to true. With both
        // stored, iniciar goes on to MainActivity, as AbasTest casts it.
        Preferencias.savePref(app, Preferencias.PREF_KEY_PERFIL, new Gson().toJson(user));
        Preferencias.savePref(app, Preferencias.PREF_KEY_LOGADO, true);
        return uid;
    }

    protected static void gravar(String caminho, Object valor) {
        // updateChildren with a single full-path key writes only that path and keeps sibling
        // nodes; a null value removes the node, which tests use to delete entries.
        Map<String, Object> dados = new HashMap<>();
        dados.put(caminho, valor);
        FirebaseDatabase.getInstance().getReference().updateChildren(dados);
        rodar();
    }

    protected static Object ler(String caminho) {
        // A one-element array carries the value out of the listener. snapshot.getValue gives null
        // for an absent node, and the array also stays null if the read is cancelled.
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(caminho).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                valor[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value listener fires only when the looper runs, so rodar must come before
        // reading the array.
        rodar();
        return valor[0];
    }

    protected static Map<String, Object> mapa(Object... chavesEValores) {
        Map<String, Object> mapa = new HashMap<>();
        // Arguments alternate key and value, with keys cast to String. For example, mapa("nome",
        // "X", "notificacao", true) gives {nome=X, notificacao=true}.
        for (int i = 0; i < chavesEValores.length; i += 2) mapa.put((String) chavesEValores[i], chavesEValores[i + 1]);
        return mapa;
    }

    /** Texto da mensagem do último diálogo aberto. */
    protected static String alerta() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertNotNull("nenhum diálogo", dialogo);
        // android.R.id.message is the view that holds an AlertDialog's message text.
        TextView mensagem = dialogo.findViewById(android.R.id.message);
        return mensagem.getText().toString();
    }

    /** Toca no botão do último diálogo (DialogInterface.BUTTON_POSITIVE etc.). */
    protected static void responder(int botao) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        // Runs what the button's click posted, such as the dialog's listener.
        rodar();
    }

    /** Texto do Snackbar mostrado na tela, ou null. */
    protected static String snackbar(Activity activity) {
        // Searches the whole decor view for Material's snackbar_text id, so a Snackbar anchored
        // anywhere on the screen is found.
        TextView texto = procurar(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return texto == null ? null : texto.getText().toString();
    }

    private static TextView procurar(View view, int id) {
        // Depth-first search in child order; the first view with the id wins.
        if (view.getId() == id) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView achado = procurar(((ViewGroup) view).getChildAt(i), id);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** O selo desenhado sobre a aba, ou null quando a aba não tem selo. */
    protected static QBadgeView selo(MainActivity principal, int aba) {
        // The badge is searched among the direct children of the tab's item view.
        ViewGroup item = ((BottomNavigationViewEx) principal.findViewById(R.id.bnve)).getBottomNavigationItemView(aba);
        for (int i = 0; i < item.getChildCount(); i++) {
            if (item.getChildAt(i) instanceof QBadgeView) return (QBadgeView) item.getChildAt(i);
        }
        return null;
    }

    /** Dispõe a lista numa tela alta e devolve os textos visíveis de cada linha. */
    protected static List<String> linhas(RecyclerView lista) {
        // Measuring at an exact 480 by 20000 px lets the RecyclerView lay out every row of a short
        // list. The child count then equals the number of bound rows for lists that fit in that
        // height.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 20000);
        List<String> linhas = new ArrayList<>();
        // Each row becomes its visible texts joined with " | ". For example, a coupon card reads
        // as partner name | title | and so on.
        for (int i = 0; i < lista.getChildCount(); i++) linhas.add(String.join(" | ", textos(lista.getChildAt(i))));
        return linhas;
    }

    /** Toca na linha da lista que mostra o texto. */
    protected static void tocarLinha(RecyclerView lista, String texto) {
        // The first row whose joined text contains the search text is clicked through clicar, with
        // the same one-second step.
        List<String> todas = linhas(lista);
        for (int i = 0; i < todas.size(); i++) {
            if (todas.get(i).contains(texto)) {
                clicar(lista.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("sem linha com " + texto + " em " + todas);
    }

    /** Textos visíveis dentro da view, na ordem da tela. */
    protected static List<String> textos(View view) {
        List<String> textos = new ArrayList<>();
        // GONE and INVISIBLE views are skipped together with all their children, and empty
        // TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE) return textos;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) textos.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos.addAll(textos(((ViewGroup) view).getChildAt(i)));
        }
        return textos;
    }

    /** Toca no item do menu suspenso aberto por último (PopupMenu do appcompat). */
    protected static void tocarMenu(Activity activity, String titulo) {
        // The popup is taken as the last view added to the window manager, and its ListView is
        // found inside it.
        List<View> janelas = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView lista = procurarLista(janelas.get(janelas.size() - 1));
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Items match only when the title string is exactly equal.
            if (titulo.equals(String.valueOf(((MenuItem) lista.getAdapter().getItem(i)).getTitle()))) {
                lista.performItemClick(null, i, i);
                rodar();
                return;
            }
        }
        throw new AssertionError("menu sem " + titulo);
    }

    private static ListView procurarLista(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView achada = procurarLista(((ViewGroup) view).getChildAt(i));
                if (achada != null) return achada;
            }
        }
        return null;
    }

    /** Escolhe uma foto no seletor do sistema e passa pelo recorte, como o cidadão faria. */
    protected void escolherFoto(Activity tela, int botao) throws IOException {
        // A 300x200 PNG is written to the cache directory to serve as the picked picture.
        File arquivo = new File(app.getCacheDir(), "foto.png");
        Bitmap imagem = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(0xFF336699);
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clicar(tela.findViewById(botao));
        // The picker request is taken off the queue and answered with RESULT_OK and the PNG's file
        // Uri, as the system picker would answer.
        Intent seletor = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(arquivo)));
        // peek leaves the crop request in the queue so that seguir consumes it and builds
        // CropImageActivity. That activity's result code and intent are then delivered back under
        // the crop request.
        Intent recortar = shadowOf(tela).peekNextStartedActivityForResult().intent;
        CropImageActivity recorte = (CropImageActivity) seguir(tela);
        shadowOf(tela).receiveResult(recortar, shadowOf(recorte).getResultCode(), shadowOf(recorte).getResultIntent());
        rodar();
    }

    protected String texto(int id) {
        return app.getString(id);
    }
}
