/*
 * Keeps at most one pending daily alarm that wakes the receiver at the saved hour and minute.
 * schedule always cancels first, then arms a new alarm only when the tip is enabled.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class AntiScamScheduler { private static final int REQUEST_CODE=150015;private AntiScamScheduler(){}
/**
 * Takes today at the saved time, or tomorrow if that moment has passed. At 11:00 with 10:00 saved,
 * the alarm goes off tomorrow at 10:00. The alarm is exact unless API 31+ lacks exact-alarm
 * permission, and falls back to set() on a SecurityException.
 */
public static void schedule(Context c){cancel(c); if(!AntiScamPreferences.enabled(c)) return; Calendar when=Calendar.getInstance(); when.set(Calendar.HOUR_OF_DAY,AntiScamPreferences.hour(c)); when.set(Calendar.MINUTE,AntiScamPreferences.minute(c)); when.set(Calendar.SECOND,0); when.set(Calendar.MILLISECOND,0); if(when.getTimeInMillis()<=System.currentTimeMillis()) when.add(Calendar.DAY_OF_YEAR,1); AlarmManager manager=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); if(manager==null) return; PendingIntent pi=pendingIntent(c); try { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!manager.canScheduleExactAlarms()) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),pi); else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),pi);} catch(SecurityException ignored) { manager.set(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(),pi);} }
public static void cancel(Context c){AlarmManager manager=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); if(manager!=null)manager.cancel(pendingIntent(c));}
/**
 * The fixed request code and target make each call return a matching PendingIntent, so cancel()
 * removes what schedule() set.
 */
private static PendingIntent pendingIntent(Context c){return PendingIntent.getBroadcast(c,REQUEST_CODE,new Intent(c,AntiScamReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);} }
