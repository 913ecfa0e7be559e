package com.selmerel.extras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selmerel.R;

import java.util.Random;

public class NotificationHelper extends ContextWrapper {
    private NotificationManager notifManager;
    public static final String CHANNEL_ONE_ID = "9999";
    public static final String CHANNEL_ONE_NAME = "Notícias";

    Random random = new Random();
    int randomNotification = random.nextInt(99999997) + 2;

    public NotificationHelper(Context base) {
        super(base);
        createChannels();
    }

    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true);
            // Sets the notification light color for this channel
            androidChannel.setLightColor(Color.RED);
            // Sets whether notifications posted to this channel show a badge; shown on the lockscreen
            androidChannel.setShowBadge(true);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(true);
            getManager().createNotificationChannel(androidChannel);
        }
    }

    /**
     * Build a notification for the news channel.
     *
     * @param title The notification title
     * @param body  The notification text
     * @return The builder, or null before Android O
     */
    public NotificationCompat.Builder getNotification1(String title, String body) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setColorized(true)
                    .setGroup("noticia01")
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setStyle(new NotificationCompat.BigTextStyle());
        }
        return null;
    }

    public void notify(int id, NotificationCompat.Builder androidChannel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            getManager().notify(id, androidChannel.build());
        }
    }

    /**
     * Get the notification manager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }
}
