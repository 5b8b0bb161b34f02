/*
 * Runs when the daily alarm fires: books the next alarm first, then opens the forecast screen in a
 * new task if the feature is enabled.
 */
package com.obberex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherReceiver extends BroadcastReceiver { @Override public void onReceive(Context c, Intent intent){WeatherScheduler.schedule(c); if(WeatherPreferences.enabled(c))try{c.startActivity(new Intent(c,WeatherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}catch(Exception ignored){}}}
