/*
 * Static helpers used across the app: checks on the running task, foreground process and network,
 * keyboard hiding, phone masking, relative and absolute time labels, substring-based date and
 * protocol formatting, external storage paths, a timestamp key and a device identifier. The
 * time-label methods share one rule: an input below 1,000,000,000,000 is taken as seconds and
 * multiplied by 1000, and a converted value of zero or less returns null. Several of them also
 * read fixed character positions from a date string passed with the timestamp, which the private
 * formatData helpers slice. No method keeps state between calls.
 */
package com.selmerel.extras;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.selmerel.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Util
{
    private static final int SETE_DIAS = 604800000;
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS   = 60 * MINUTE_MILLIS;
    /**
     * A day is 86,400,000 ms, so every threshold built from these, up to 8 * DAY_MILLIS =
     * 691,200,000, still fits in an int before it is compared with a long difference.
     */
    private static final int DAY_MILLIS    = 24 * HOUR_MILLIS;

    /**
     * Returns true only when the first running task, which the platform lists as the most recent,
     * was started from an activity of this app's package; a null or empty list gives false.
     */
    public static boolean isMyApplicationTaskOnTop(Context context){

        boolean resultado = false;
        String packageName = context.getPackageName();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);

        if(taskInfos!=null && taskInfos.size()>0 && taskInfos.get(0).baseActivity.getPackageName().equals(packageName)){
            resultado = true;
        }

        return resultado;

    }

    /**
     * Inserts the area-code parentheses by position only: it opens with '(' and puts ') ' before
     * the third character, so '11987654321' becomes '(11) 987654321'. Input of two characters or
     * fewer gets no closing parenthesis, an empty string gives '(', and no digit or length check
     * is made.
     */
    public static String setMaskPhone(String telefone){

        String phone = "(";

        for(int i=0; i<telefone.length(); i++){

            if(i==2){
                phone += ") "+telefone.charAt(i);
            }else{
                phone += telefone.charAt(i);
            }

        }

        return phone;
    }

    /**
     * Compares the first entry of the running process list with the package name, ignoring case,
     * and treats a match as the app being in the foreground.
     */
    public static boolean applicationInForeground(Context context){

        boolean resultado = false;

        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        if(runningAppProcesses.get(0).processName.equalsIgnoreCase(context.getPackageName())){
            resultado = true;
        }

        return resultado;
    }

    public static boolean verifyConnection(Context context) {

        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network yields false, as does one that exists but is not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            result = true;
        }

        return result;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // The window token comes from the focused view, so with nothing focused there is nothing
        // to hide and the method returns early.
        if (activity.getCurrentFocus() == null) return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds a Portuguese relative label from tmpTime; once the gap reaches eight days it falls
     * back to the first ten characters of data, so data must be at least that long.
     */
    public static String getTimeAgo(long tmpTime, String data) {

        long time;
        String textTime = null;

        // Timestamps given in seconds are converted to milliseconds
        if (tmpTime < 1000000000000L) {
            time = tmpTime * 1000;
        } else {
            time = tmpTime;
        }

        long now = System.currentTimeMillis();
        // Checked after the seconds conversion, so a zero or negative input gives null.
        if (time <= 0) {
            return null;
        }

        // A time in the future is clamped to now, giving diff 0 and the label 'Agora' instead of a
        // negative gap.
        final long diff = now - (time > now ? now : time);

        if (diff < MINUTE_MILLIS) {
            textTime = "Agora";
        } else if (diff < 2 * MINUTE_MILLIS) {
            textTime = "Há um minuto";
        } else if (diff < 50 * MINUTE_MILLIS) {
            textTime = "Há " + diff / MINUTE_MILLIS + " minutos";
        } else if (diff < 90 * MINUTE_MILLIS) {
            textTime = "Há uma hora";
        } else if (diff < 24 * HOUR_MILLIS) {
            // Integer division truncates: a 150-minute gap lands here and prints 2 horas, while
            // gaps from 50 to 89 minutes all read as one hour above.
            textTime = "Há " + diff / HOUR_MILLIS + " horas";
        } else if (diff < 48 * HOUR_MILLIS) {
            textTime = "Há 1 dia";
        } else if (diff < 8 * DAY_MILLIS){
            // Reached for gaps from 48 hours up to just under 8 days, so the printed count runs
            // from 2 to 7.
            textTime = "Há "+(diff/DAY_MILLIS)+" dias";
        } else {
            textTime = formatData(data);
        }

        return textTime;

    }

    /**
     * Resource-based variant that also looks at calendar days: the minute and hour labels need the
     * timestamp to share today's day of month, while the time6 label needs it to fall on the
     * previous day. A timestamp at 23:30 seen at 00:10 has a 40-minute gap but a different day, so
     * it skips the minute branches and reaches time6 with '23:30'. Anything else gets the 'at'
     * string filled with the date and time.
     */
    public static String getTimeAgoPedro(Context context, long tmpTime) {

        long time;
        String textTime;
        String  resp_horas;

        if (tmpTime < 1000000000000L) {
            time = tmpTime * 1000;
        } else {
            time = tmpTime;
        }

        Calendar calendar = Calendar.getInstance();
        // currentDay must be read before the calendar is moved to the timestamp, since the same
        // instance is reused below.
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Adding one day to the timestamp's calendar gives the day of month that follows it; when
        // that equals currentDay, now falls on the day after the timestamp.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int nextDay = calendar.get(Calendar.DAY_OF_MONTH);


        long now = System.currentTimeMillis();
        if (time <= 0) {
            return null;
        }

        if (time > now) {
            time = now;
        }

        final long diff = now - time;

         // The under-a-minute case has no day check, so it applies even across midnight.
         if (diff < MINUTE_MILLIS) {
            textTime = context.getResources().getString(R.string.time1);
        } else if (diff < 2 * MINUTE_MILLIS && currentDay == day) {
            textTime = context.getResources().getString(R.string.time2);
        } else if (diff < 60 * MINUTE_MILLIS && currentDay == day) {
            int resp_time = (int)(diff/MINUTE_MILLIS);
            textTime = String.format(context.getResources().getString(R.string.time3), resp_time);
        }else if (diff < 2 * HOUR_MILLIS && currentDay == day) {
            textTime = context.getResources().getString(R.string.time4);
        } else if (diff < 24 * HOUR_MILLIS && currentDay == day) {
            int resp_time = (int)(diff/HOUR_MILLIS);
            textTime = String.format(context.getResources().getString(R.string.time5), resp_time);
        } else if (diff < 48 * HOUR_MILLIS && currentDay == nextDay){
            Date dataFormatada = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            resp_horas = format.format(dataFormatada);
            textTime = String.format(context.getResources().getString(R.string.time6), resp_horas);
        }else {
            Date dataFormatada = new Date(time);
            // These patterns use the device's default locale and time zone, so the month name
            // follows the system language.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy");
            SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");
            String data = formatDate.format(dataFormatada);
            String hora = formatHora.format(dataFormatada);
            textTime = String.format(context.getResources().getString(R.string.at), data, hora);
        }

        return textTime;

    }

    /**
     * Returns the timestamp as dd/MM/yyyy in the default time zone, or null when the converted
     * value is zero or negative.
     */
    public static String getFormatDate(Context context, long tmpTime) {

        long time;

        if (tmpTime < 1000000000000L) {
            time = tmpTime * 1000;
        } else {
            time = tmpTime;
        }

        if (time <= 0) {
            return null;
        }

        Date dataFormatada = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        return format.format(dataFormatada);

    }

    /**
     * Same day of month within 24 hours gives only the hour and minute taken from data, the
     * previous day within 48 hours gives 'Ontem', and anything else gives data's first ten
     * characters. data must start with a two-digit day of month, since that is parsed and compared
     * with today's.
     */
    public static String getTimeAgo2(long tmpTime, String data) {

        long time;
        String textTime;

        if (tmpTime < 1000000000000L) {
            time = tmpTime * 1000;
        } else {
            time = tmpTime;
        }

        Calendar calendar = Calendar.getInstance();
        int dia_atual = calendar.get(Calendar.DAY_OF_MONTH);
        // Parsed before the time check, so a data whose first two characters are not digits throws
        // NumberFormatException even when tmpTime is zero or negative.
        int dia_anterior = Integer.valueOf(data.substring(0,2));
        // After this step the calendar holds yesterday, so its day of month is what the 'Ontem'
        // branch compares with.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        long now = System.currentTimeMillis();
        if (time <= 0) {
            return null;
        }

        final long diff = now - (time > now ? now : time);

        int etapa = -1;

        if(diff < 24 * HOUR_MILLIS && dia_atual == dia_anterior) {
            etapa = 0;
        } else if (diff < 48 * HOUR_MILLIS && calendar.get(Calendar.DAY_OF_MONTH) == dia_anterior) {
            etapa = 1;
        } else {
            etapa = 2;
        }

        switch (etapa){
            case 0:
                textTime = formatData2(data);
                break;
            case 1:
                textTime = "Ontem";
                break;
            case 2:
                textTime = formatData(data);
                break;
            default:
                textTime = "";
                break;
        }

        return textTime;

    }

    /**
     * Two-way variant of getTimeAgo2: same day within 24 hours gives the time alone, anything else
     * gives the date part plus the time, both taken from data.
     */
    public static String getTimeAgo3(long tmpTime, String data) {

        long time;
        String textTime;

        if (tmpTime < 1000000000000L) {
            time = tmpTime * 1000;
        } else {
            time = tmpTime;
        }

        Calendar calendar = Calendar.getInstance();
        int dia_atual = calendar.get(Calendar.DAY_OF_MONTH);
        int dia_anterior = Integer.valueOf(data.substring(0,2));

        long now = System.currentTimeMillis();
        if (time <= 0) {
            return null;
        }

        final long diff = now - (time > now ? now : time);

        int etapa;

        if(diff < 24 * HOUR_MILLIS && dia_atual == dia_anterior) {
            etapa = 0;
        } else {
            etapa = 1;
        }

        switch (etapa){
            case 0:
                textTime = formatData2(data);
                break;
            case 1:
                textTime = formatData3(data);
                break;
            default:
                textTime = "";
                break;
        }

        return textTime;

    }


    /**
     * Reads the hour from characters 11 and 12 and the minute from 14 and 15; the hour goes
     * through parseInt, so '09' and '05' become '9:05' while the minute keeps its zero.
     */
    private static String formatData2(String data) {

        int hora = Integer.parseInt(data.substring(11,13));
        String minuto = data.substring(14,16);

        return hora+":"+minuto;
    }

    /**
     * Keeps the first ten characters, the date part of data; shorter input throws
     * StringIndexOutOfBoundsException.
     */
    private static String formatData(String data) {

        return data.substring(0,10);

    }

    /**
     * Joins the ten-character date part and the formatData2 time with a space, so data needs at
     * least 16 characters.
     */
    private static String formatData3(String data) {

        String ano = data.substring(0,10);
        String hora = formatData2(data);

        return ano+" "+hora;

    }

    public static String getData(String data) {

        return data.substring(0,10);

    }

    /**
     * Splits the first 13 characters into groups of 4, 4 and 5 joined by dots, so '1234567890123'
     * becomes '1234.5678.90123'; characters after the thirteenth are dropped.
     */
    public static String formatProtocolo(String protoc) {

        String ano = protoc.substring(0,4);
        String mes = protoc.substring(4,8);
        String dia = protoc.substring(8,13);

        return ano+"."+mes+"."+dia;

    }

    /**
     * isDirectoryCreated starts true, so an existing folder logs as present without calling
     * mkdirs; otherwise the mkdirs result decides the log line.
     */
    public static void createSD(){

        File file= new File(Environment.getExternalStorageDirectory()+"/G2mycity/Pictures");
        boolean isDirectoryCreated = true;

        if (!file.exists()) {
            isDirectoryCreated = file.mkdirs();
            Log.i("SD", "Diretorio criado.");
        }

        if(isDirectoryCreated){
            Log.i("SD", "existe.");
        }else{
            Log.i("SD", "Nao existe.");
        }

    }

    /**
     * Looks for nomeImagem plus '.jpg' directly in the app folder on external storage, one level
     * above the Pictures folder that createSD makes.
     */
    public static boolean verificaImagem(String nomeImagem){

        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/G2mycity/" + nomeImagem +".jpg");

        if (file.exists()) {
            return true;
        }else {
            return false;
        }

    }

    /**
     * Builds a 15-digit key in the order yy dd MM HH mm ss SSS by slicing fixed positions of the
     * 'dd/MM/yyyy HH:mm:ss.SSS' text: characters 8-9 are the last two year digits, 0-1 the day,
     * 3-4 the month, then hour, minute, second and milliseconds. Every slice formats the same
     * Date, so all parts describe one instant.
     */
    public static String getChaveRegistro() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Date date = new Date();

        String data = "";

        data = data + dateFormat.format(date).substring(8, 10);
        data = data + dateFormat.format(date).substring(0, 2);
        data = data + dateFormat.format(date).substring(3, 5);

        data = data + dateFormat.format(date).substring(11, 13);
        data = data + dateFormat.format(date).substring(14, 16);
        data = data + dateFormat.format(date).substring(17, 19);

        data = data + dateFormat.format(date).substring(20, 23);

        return data;
    }

    /**
     * '35' plus seven digits, each the length of one Build field modulo 10, hashes into the UUID's
     * high half. The low half is the hash of Build.SERIAL read by reflection, and any exception
     * there swaps in a fixed constant; both paths prefix 'android-'.
     */
    public static String getUniquePhoneIdentity(){
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return "android-" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception e) {
            return "android-" + new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }

    }

    /**
     * Plain subtraction, so the result is negative when to is earlier than from; the unit is
     * whatever both arguments use.
     */
    public static long getDateDiff(long from, long to){

        return to-from;

    }

}
