/*
 * Opens the TelaPublicidade screen when the app returns to the foreground, reacting to lifecycle
 * start and stop events. The one shared instance keeps a flag that is set on stop and cleared on
 * start. Only the first start, or a start that follows a stop, can launch the screen, and only if
 * it is not already visible.
 */
package com.selmerel.extras;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.selmerel.telas.TelaPublicidade;

public class AppLifecycleObserver implements LifecycleObserver {
    private static AppLifecycleObserver mInstance; // Instância singleton desta classe
    private Context context;

    /**
     * Starts as true so the first ON_START after creation also counts as coming from the
     * background.
     */
    private boolean previouslyInBackground = true;

    public static synchronized AppLifecycleObserver getInstance(Context context) {
        if (mInstance == null) mInstance = new AppLifecycleObserver(context.getApplicationContext());
        return mInstance;
    }

    //Construtor
    private AppLifecycleObserver(Context context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        // app moved to foreground: show the advertising screen if it is not already visible
        if (previouslyInBackground){
            if (!TelaPublicidade.isActivityVisible()){
                Intent it = new Intent(context, TelaPublicidade.class);
                // Needed because the activity is started from the application context, not from an
                // Activity.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        }
        previouslyInBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        // app moved to background
        previouslyInBackground = true;
    }
}
