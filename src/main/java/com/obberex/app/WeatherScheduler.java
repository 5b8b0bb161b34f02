/*
 * Books one daily wake-up alarm for WeatherReceiver at the time saved in WeatherPreferences. Every
 * broadcast PendingIntent uses the same request code, so cancel and schedule act on that single
 * alarm.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class WeatherScheduler {
    private static final int CODE=150016; private WeatherScheduler(){}
    /**
     * Cancels first, so turning the feature off leaves no alarm. A time already past today moves
     * to tomorrow, so at 08:00 an hour of 7 books 07:00 the next day. From Android 12, without
     * exact-alarm permission, an inexact idle-allowed alarm is set. A SecurityException falls back
     * to a plain set.
     */
    public static void schedule(Context c){cancel(c); if(!WeatherPreferences.enabled(c)||!WeatherPreferences.configured(c))return; Calendar when=Calendar.getInstance(); when.set(Calendar.HOUR_OF_DAY,WeatherPreferences.hour(c)); when.set(Calendar.MINUTE,WeatherPreferences.minute(c)); when.set(Calendar.SECOND,0); when.set(Calendar.MILLISECOND,0); if(when.getTimeInMillis()<=System.currentTimeMillis())when.add(Calendar.DAY_OF_YEAR,1); AlarmManager manager=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); if(manager==null)return; PendingIntent alarm=pending(c); try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!manager.canScheduleExactAlarms())manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),alarm); else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),alarm); }catch(SecurityException e){ manager.set(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),alarm);} }
    public static void cancel(Context c){AlarmManager manager=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); if(manager!=null)manager.cancel(pending(c));}
    /**
     * FLAG_UPDATE_CURRENT with the fixed code means the same PendingIntent identity is reused on
     * every call.
     */
    private static PendingIntent pending(Context c){return PendingIntent.getBroadcast(c,CODE,new Intent(c,WeatherReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
}
