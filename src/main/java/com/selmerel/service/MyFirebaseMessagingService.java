/*
 * Handles incoming data messages according to their "tipo" field. Type 3 only shows a feed-style
 * notification. Any other type increments a global counter plus a feed (tipo 1) or message counter
 * in preferences, and sets the launcher badge to the global count. If the app is not in front, it
 * then shows a notification; if the app is in front, it posts a MessageEvent on EventBus instead.
 * On Android O and later each notification goes to channel 102 (feed) or 101 (messages). Below O,
 * messages are stored and merged into one inbox notification.
 */
package com.selmerel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selmerel.R;
import com.selmerel.database.PersistenceHelper;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.modal.MessageEvent;
import com.selmerel.modal.Notificacao;
import com.selmerel.telas.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private Gson gson = new Gson();
    /**
     * Static, so NotificationManifestacao can read the DAO that onMessageReceived assigns just
     * before calling it. If the field is still null there, the query's exception is swallowed and
     * the grouped notification is cancelled.
     */
    private static Dao<Notificacao, Integer> notificacaoDao;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every message is expected to carry "tipo", "title" and "body". get returns null for a
        // missing key, and calling toString on that throws.
        String tipo = remoteMessage.getData().get("tipo").toString();
        int count_feed, count_mensagem, cont_global;

        // Type 3 skips the counters, the badge and the in-app event, and always shows a
        // notification, even when the app is in front.
        if (tipo.compareTo("3") != 0) {

            // The global count drives the launcher badge; for example, a stored 4 becomes 5 and
            // the badge shows 5.
            cont_global = Preferencias.getPrefInt(getApplicationContext(), Preferencias.PREF_KEY_COUNT_GLOBAL);
            cont_global++;
            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_GLOBAL, cont_global);

            // Type 1 counts as feed, and any other non-3 type counts as a message. The counter
            // that is not touched is set to 0 only so that both locals are assigned for the
            // EventBus posts below.
            if (tipo.compareTo("1") == 0) {
                count_feed = Preferencias.getPrefInt(getApplicationContext(), Preferencias.PREF_KEY_COUNT_FEED);
                count_feed++;
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_FEED, count_feed);
                count_mensagem = 0;
            }
            else {
                count_mensagem = Preferencias.getPrefInt(getApplicationContext(), Preferencias.PREF_KEY_COUNT_MENSAGEM);
                count_mensagem++;
                Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_MENSAGEM, count_mensagem);
                count_feed = 0;
            }

            ShortcutBadger.applyCount(this, cont_global);

            // Notifications appear only when the app's task is not on top; otherwise the open UI
            // is told through EventBus.
            if (!Util.isMyApplicationTaskOnTop(this)) {
                if (tipo.compareTo("1") == 0) {
                    // Android O and later require a notification channel, so feed messages take
                    // the channel 102 path there. Earlier versions use the builder without a
                    // channel.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        SKD26Notification(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
                    else
                        Notification(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
                }
                else {
                    // Only the pre-O branch stores the message and shows the grouped inbox
                    // notification. On O and later each message is shown on its own and nothing is
                    // stored.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        SKD26NotificationManifestacao(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
                    else {
                        try {
                            // The DAO must be assigned before NotificationManifestacao runs,
                            // because that method reads it from the static field.
                            notificacaoDao = PersistenceHelper.getInstance(this).getNotificacaoDao();
                            // Saved with the current time, so this row comes first in the
                            // date-descending query.
                            notificacaoDao.create(new Notificacao(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString(), new Date()));
                        } catch (SQLException e) {
                            // A failed insert is only logged, and the grouped notification is
                            // still rebuilt from the rows that exist.
                            e.printStackTrace();
                        }

                        NotificationManifestacao();
                    }

                }

            } else {
                // MessageEvent carries the updated count plus 1 for feed or 0 for messages; for
                // example, a message counter that was 2 posts (3, 0).
                if (tipo.compareTo("1") == 0)
                    EventBus.getDefault().post(new MessageEvent(count_feed, 1));
                else
                    EventBus.getDefault().post(new MessageEvent(count_mensagem, 0));
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                SKD26Notification(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
            else
                Notification(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
        }
    }

    /**
     * Builds a pre-O feed notification with big-text style, default sound and high priority.
     * Tapping it opens MainActivity with the extra notification=noticias.
     */
    private void Notification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity forward instead of
        // stacking another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notification", "noticias");
        // The fixed request code and FLAG_UPDATE_CURRENT make all feed notifications share one
        // PendingIntent, whose extras are replaced by the latest ones.
        PendingIntent intent = PendingIntent.getActivity(this, Preferencias.NOTIFICATION_ID_FEEDS, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(body);
        builder = new NotificationCompat.Builder(this);

        // The cast assumes the launcher icon resource is a BitmapDrawable; any other drawable type
        // throws ClassCastException.
        Bitmap icon = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notification_final)
                .setLargeIcon(icon)
                .setTicker(body)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(style)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Random r = new Random();
        // nextInt(99999997) yields 0 to 99999996, and adding 2 gives ids from 2 to 99999998. Each
        // feed notification therefore usually gets its own id and stacks instead of replacing the
        // last one.
        int value = r.nextInt(99999997) + 2;

        notificationManager.notify(value, builder.build());
    }

    /**
     * Rebuilds one grouped message notification from every stored Notificacao row, newest first,
     * under the fixed id Preferencias.NOTIFICATION_ID. Each call therefore replaces the previous
     * grouped notification.
     */
    private void NotificationManifestacao() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        List<Notificacao> list = new ArrayList<>();
        // Any query failure is swallowed and leaves the list empty, which cancels the notification
        // below.
        try {
            QueryBuilder<Notificacao, Integer> queryBuilder = notificacaoDao.queryBuilder();
            // false means descending order, so index 0 is the latest message and supplies the
            // collapsed text.
            queryBuilder.orderBy("dataNotificacao", false);
            list = queryBuilder.query();
        }
        catch (Exception ex) {
        }

        // With no rows, the existing grouped notification is removed and nothing is posted.
        if (list.size() == 0) {
            notificationManager.cancel(Preferencias.NOTIFICATION_ID);
            return;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notification", "mensagens");
        PendingIntent intent = PendingIntent.getActivity(this, Preferencias.NOTIFICATION_ID_MENSSAGES, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // tiker stays null when there is more than one row, so no ticker text is set in that case.
        String tiker = null;
        NotificationCompat.Style style;

        // A single row uses big text in the form "title: text". Two or more rows use an inbox
        // style with one line per row and a summary such as "3 " followed by the novas_mensagens
        // string.
        if (list.size() == 1) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(getResources().getString(R.string.app_name));
            bigStyle.bigText(list.get(0).getTitleNotificacao() + ": " + list.get(0).getTextoNotificacao());
            tiker = list.get(0).getTitleNotificacao() + ": " + list.get(0).getTextoNotificacao();

            style = bigStyle;
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getResources().getString(R.string.app_name));
            // Every stored row is added as a line; this loop applies no limit.
            for (Notificacao item : list) {
                inboxStyle.addLine(item.getTitleNotificacao() + ": " + item.getTextoNotificacao());
            }
            inboxStyle.setSummaryText(list.size() + " " + getResources().getString(R.string.novas_mensagens));

            style = inboxStyle;
        }

        builder = new NotificationCompat.Builder(this);

        Bitmap icon = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        // setNumber shows the row count, and the content text is always the newest row.
        builder.setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(list.get(0).getTitleNotificacao() + ": " + list.get(0).getTextoNotificacao())
                .setSmallIcon(R.drawable.notification_final)
                .setLargeIcon(icon)
                .setTicker(tiker)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(style)
                .setNumber(list.size())
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The fixed id makes the grouped notification update in place rather than appear twice.
        notificationManager.notify(Preferencias.NOTIFICATION_ID, builder.build());

    }

    /**
     * O+ feed notification on channel "102". The channel is created on every call; for an existing
     * id the platform keeps the importance first set.
     */
    private void SKD26Notification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Repeats the caller's version check, guarding channel APIs that exist only from O onward.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "102";
            CharSequence name = Preferencias.CHANNEL_FEED;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notification", "noticias");
        PendingIntent intent = PendingIntent.getActivity(this, Preferencias.NOTIFICATION_ID_FEEDS, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder's channel id must match the channel created above, or the system does not
        // show the notification on O and later.
        NotificationCompat.Builder notification26 = new NotificationCompat.Builder(this, "102");
        // The title is set twice, and the later setContentTitle(title) replaces the app name.
        notification26.setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setColorized(true)
                .setContentIntent(intent)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle());

        // Uses the same random id range of 2 to 99999998, so feed notifications stack.
        Random r = new Random();
        int value = r.nextInt(99999997) + 2;

        notificationManager.notify(value, notification26.build());
    }

    /**
     * Works like SKD26Notification but uses channel "101", the mensagens extra and the messages
     * request code. Nothing is stored, so each message is shown separately.
     */
    private void SKD26NotificationManifestacao(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "101";
            CharSequence name = Preferencias.CHANNEL_MESSAGE;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notification", "mensagens");
        PendingIntent intent = PendingIntent.getActivity(this, Preferencias.NOTIFICATION_ID_MENSSAGES, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification26 = new NotificationCompat.Builder(this, "101");
        notification26.setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setColorized(true)
                .setContentIntent(intent)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle());

        Random r = new Random();
        // A random id, so each message notification stays separate instead of replacing the
        // previous one.
        int value = r.nextInt(99999997) + 2;

        notificationManager.notify(value, notification26.build());
    }
}
