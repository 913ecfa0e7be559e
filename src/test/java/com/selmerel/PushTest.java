/*
 * Exercises the push message service, the token service and the registration service by starting
 * them directly with Robolectric. The checks cover the Preferencias counters, the posted
 * notifications, the token entries under token_municipes and the topic set stored in the
 * firebase_messaging preferences. receber builds a messaging event from a type, title and body and
 * runs it through MyFirebaseMessagingService. topicos reads the stored topic set and gives an
 * empty set when none is stored.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selmerel.extras.AplicationID;
import com.selmerel.extras.Preferencias;
import com.selmerel.service.MyFirebaseInstanceIDService;
import com.selmerel.service.MyFirebaseMessagingService;
import com.selmerel.service.MyIDRegistraGCM;
import com.selmerel.telas.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Jobs 14-15: mensagem push recebida e registro do aparelho. */
public class PushTest extends Apoio {

    private void receber(String tipo, String titulo, String corpo) {
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("tipo", tipo).putExtra("title", titulo).putExtra("body", corpo);
        // startCommand delivers the event, and rodar then runs the work the service posted.
        Robolectric.buildService(MyFirebaseMessagingService.class, evento).create().startCommand(0, 1);
        rodar();
    }

    private Set<String> topicos() {
        return app.getSharedPreferences("firebase_messaging", 0).getStringSet("topicos", Collections.<String>emptySet());
    }

    @Test
    public void mensagemENoticiaComOAppFechadoContamENotificamCadaUmaASuaAba() {
        // Type 2 is handled as a message and type 1 as a news item. The feed counter counts only
        // the news, the global counter counts both, and each notification's intent names the tab
        // it opens.
        receber("2", "Relato atendido", "Equipe enviada");
        receber("1", "Vacinação", "Campanha no sábado");

        assertEquals(1, Preferencias.getPrefInt(app, Preferencias.PREF_KEY_COUNT_FEED));
        assertEquals(2, Preferencias.getPrefInt(app, Preferencias.PREF_KEY_COUNT_GLOBAL));
        Map<String, String> abas = new HashMap<>();
        // Notifications are keyed by "title: text" so each one can be matched to the notification
        // extra of its content intent.
        for (Notification aviso : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            abas.put(aviso.extras.getString(Notification.EXTRA_TITLE) + ": " + aviso.extras.getString(Notification.EXTRA_TEXT),
                    shadowOf(aviso.contentIntent).getSavedIntent().getStringExtra("notification"));
        }
        assertEquals(2, abas.size());
        assertEquals("mensagens", abas.get("Relato atendido: Equipe enviada"));
        assertEquals("noticias", abas.get("Vacinação: Campanha no sábado"));
    }

    @Test
    public void mensagemComAsAbasNaFrenteAcendeOSelo() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        MainActivity principal = (MainActivity) iniciar();
        // A running task whose base activity is MainActivity puts the tabs in front. The message
        // then sets the badge on tab 2 to "1" and posts no notification.
        ActivityManager.RunningTaskInfo tarefa = new ActivityManager.RunningTaskInfo();
        tarefa.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(tarefa));

        receber("2", "Relato atendido", "Equipe enviada");

        assertEquals(1, Preferencias.getPrefInt(app, Preferencias.PREF_KEY_COUNT_MENSAGEM));
        assertEquals("1", selo(principal, 2).getContentDescription());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void registroGravaOTokenEInscreveOFeedSoComUsuario() {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        MainActivity principal = (MainActivity) iniciar();
        // Launching MainActivity starts MyIDRegistraGCM, and the same intent is replayed below,
        // first signed out and then signed in.
        Intent servico = shadowOf(principal).getNextStartedService();
        assertEquals(MyIDRegistraGCM.class.getName(), servico.getComponent().getClassName());

        FirebaseAuth.getInstance().signOut();
        // With no user, the service writes no token and subscribes to no topic.
        Robolectric.buildIntentService(MyIDRegistraGCM.class, servico).create().handleIntent();
        rodar();
        assertNull(ler("token_municipes"));
        assertTrue(topicos().isEmpty());

        // After signing back in, a second run stores the token with device android under the uid
        // and subscribes only to the city feed topic.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@exemplo.com", "segredo1");
        rodar();
        Robolectric.buildIntentService(MyIDRegistraGCM.class, servico).create().handleIntent();
        rodar();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("android", ((Map<?, ?>) ler("token_municipes/" + uid + "/" + token)).get("device"));
        assertEquals(Collections.singleton(AplicationID.getCity().getFeed_notification()), topicos());
    }

    @Test
    public void tokenNovoChegaAoServicoQueNaoInscreveOClubeDesligado() {
        String uid = entrarComo("Ana", "ana@exemplo.com", "segredo1");
        // The city's club option is off, so the token service must subscribe only to the feed
        // topic.
        assertFalse(AplicationID.getCity().getClub());

        // Asking for a token starts MyFirebaseInstanceIDService from the application, and its
        // start intent is then run by hand.
        FirebaseInstanceId.getInstance().getToken();
        Intent evento = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), evento.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseInstanceIDService.class, evento).create().startCommand(0, 1);
        rodar();

        assertEquals(Collections.singleton(AplicationID.getCity().getFeed_notification()), topicos());
        assertEquals("android", ((Map<?, ?>) ler("token_municipes/" + uid + "/" + FirebaseInstanceId.getInstance().getToken())).get("device"));
    }
}
