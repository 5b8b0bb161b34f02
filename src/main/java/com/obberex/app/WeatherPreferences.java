/*
 * Stores the daily forecast settings: enabled flag, place label, coordinates and alarm time.
 * Coordinates are saved as raw long bits so the exact double comes back. The place label and both
 * coordinates are compared on every save, and any change clears the WeatherClient cache so a stale
 * forecast is not reused.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class WeatherPreferences {
    private static final String PREFS="previsao_tempo_diaria";
    private WeatherPreferences(){}
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    public static boolean enabled(Context c){return prefs(c).getBoolean("enabled",false);} public static String city(Context c){return prefs(c).getString("city","");}
    public static double latitude(Context c){return Double.longBitsToDouble(prefs(c).getLong("lat",0));} public static double longitude(Context c){return Double.longBitsToDouble(prefs(c).getLong("lon",0));}
    /**
     * The alarm time defaults to 07:00 when nothing has been saved.
     */
    public static int hour(Context c){return prefs(c).getInt("hour",7);} public static int minute(Context c){return prefs(c).getInt("minute",0);}
    /**
     * A place counts as configured only with a non-empty label and a stored latitude, so the
     * default of 0.0 alone never passes.
     */
    public static boolean configured(Context c){return !city(c).isEmpty()&&prefs(c).contains("lat");}
    /**
     * The comparison reads the old values before the edit is applied. Changing only the hour,
     * minute or enabled flag keeps the cached forecast.
     */
    public static void save(Context c,boolean enabled,String city,double lat,double lon,int hour,int minute){boolean changed=!city.equals(city(c))||Double.compare(lat,latitude(c))!=0||Double.compare(lon,longitude(c))!=0;prefs(c).edit().putBoolean("enabled",enabled).putString("city",city).putLong("lat",Double.doubleToRawLongBits(lat)).putLong("lon",Double.doubleToRawLongBits(lon)).putInt("hour",hour).putInt("minute",minute).apply();if(changed)WeatherClient.invalidate(c);}
}
