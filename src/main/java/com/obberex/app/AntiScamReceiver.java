/*
 * Handles the daily alarm broadcast. It re-arms the alarm for the next day, then, if the tip is
 * enabled, posts a high-priority notification with today's tip and tries to open the tip screen
 * directly.
 */
package com.obberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AntiScamReceiver extends BroadcastReceiver { private static final int NOTIFICATION_ID=150015; private static final String CHANNEL="dica_antigolpe_voz_v1";
/**
 * schedule() runs before the enabled check so the chain of alarms always continues, or is
 * cancelled when disabled. The same PendingIntent serves as the tap action and the full-screen
 * intent. If the direct activity start throws, the error is swallowed and the notification remains
 * the way in.
 */
@Override public void onReceive(Context c, Intent intent){AntiScamScheduler.schedule(c);if(!AntiScamPreferences.enabled(c))return;createChannel(c);Intent open=new Intent(c,AntiScamActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);PendingIntent pi=PendingIntent.getActivity(c,NOTIFICATION_ID,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);AntiScamContent.Tip tip=AntiScamContent.today();Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,CHANNEL):new Notification.Builder(c);builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("🛡 Dica antigolpe: "+tip.title).setContentText(tip.text).setStyle(new Notification.BigTextStyle().bigText(tip.text)).setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setPriority(Notification.PRIORITY_HIGH).setColor(UiKit.PETROL).setFullScreenIntent(pi,true);NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(nm!=null)nm.notify(NOTIFICATION_ID,builder.build());try{c.startActivity(open);}catch(Exception ignored){}}
/**
 * Channels exist only on API 26 and later. Creating the same id again is harmless. The sound is
 * set to null, so the channel itself plays no tone.
 */
private void createChannel(Context c){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return;NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(nm==null)return;NotificationChannel ch=new NotificationChannel(CHANNEL,"Dica antigolpe diária",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("Orientação diária falada para prevenção de golpes");ch.setSound(null,null);nm.createNotificationChannel(ch);}}
