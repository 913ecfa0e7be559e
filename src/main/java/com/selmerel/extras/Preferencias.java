/*
 * Reads and writes single values in the app's default SharedPreferences, keyed by the string
 * constants declared here. Each savePref overload opens an editor, stores one typed value and
 * commits it with apply. The change is visible in memory at once and written to disk in the
 * background. When a key is absent, the getters return a fixed default: an empty string, false or
 * zero.
 */
package com.selmerel.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferencias {
    //Prefecência
    public static final String PREF_KEY_LOGADO = "Preferencias.PREF_KEY_LOGADO";
    public static final String PREF_KEY_IMAGEM = "Preferencias.PREF_KEY_IMAGEM";
    public static final String PREF_KEY_PERFIL = "Preferencias.PREF_KEY_PERFIL";
    public static final String PREF_KEY_GPS = "com.g2mycity.extras.Preferencias.PREF_KEY_GPS";
    public static final String PREF_KEY_SINCRONIZACAO = "Preferencias.PREF_KEY_SINCRONIZACAO";
    public static final String PREF_KEY_MAPA = "Preferencias.PREF_KEY_MAPA";
    public static final String PREF_KEY_CODE_SMS = "Preferencias.PREF_KEY_CODE_SMS";
    public static final String PREF_KEY_COUNT_GLOBAL = "Preferencias.PREF_KEY_COUNT_GLOBAL";
    public static final String PREF_KEY_COUNT_FEED = "Preferencias.PREF_KEY_COUNT_FEED";
    public static final String PREF_KEY_COUNT_MENSAGEM = "Preferencias.PREF_KEY_COUNT_MENSAGEM";
    public static final String PREF_KEY_PUBLICIDADE = "Preferencias.PREF_KEY_PUBLICIDADE";

    /**
     * Android replaces a notification already on screen when another is posted with the same id,
     * so these ids stay distinct.
     */
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_MENSSAGES = 101;
    public static final int NOTIFICATION_ID_FEEDS = 102;
    public static final String CHANNEL_FEED = "Notícias";
    public static final String CHANNEL_MESSAGE = "Menssagens";

    //Salvar dados preferências
    public static void savePref(Context context, String pref, String valor){
        // Each call opens its own editor, so saving several keys this way issues one apply per
        // key.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(pref, valor);
        editor.apply();
    }

    public static void savePref(Context context, String pref, boolean valor){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(pref, valor);
        editor.apply();
    }

    public static void savePref(Context context, String pref, int valor){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(pref, valor);
        editor.apply();
    }

    public static void savePref(Context context, String pref, long valor){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(pref, valor);
        editor.apply();
    }

    //Recuperar Dados preferência
    public static String getPrefString(Context context, String pref){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pref, "");
    }

    /**
     * Reading a key that was saved with another type, for example an int read here, throws
     * ClassCastException. Each key must therefore keep one type across all calls.
     */
    public static Boolean getPrefBoolean(Context context, String pref){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref, false);
    }

    public static int getPrefInt(Context context, String pref){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref, 0);
    }

    public static long getPrefLong(Context context, String pref){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(pref, 0);
    }

}
