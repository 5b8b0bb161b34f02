/*
 * Builds a spoken Portuguese weather summary from Open-Meteo's public API for the coordinates in
 * WeatherPreferences, and looks up typed city names in its geocoding API. forecast returns the
 * text cached under today's day key and otherwise calls refreshForecast. refreshForecast fetches
 * the data, writes the text and stores it with the day key. Both lookups go through one HTTP GET
 * helper that parses the response as JSON. WeatherPreferences calls invalidate when the place
 * changes.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente de previsão com fonte pública e sem chave. Também converte cidade digitada em coordenadas. */
public final class WeatherClient {
    private static final String CACHE="previsao_locucao_cache";
    public static final String SOURCE="Open-Meteo";
    public static final String SOURCE_URL="https://open-meteo.com/";
    public static final class Place{public final String name; public final double lat; public final double lon; Place(String name,double lat,double lon){this.name=name; this.lat=lat; this.lon=lon;}}
    private WeatherClient(){}
    /**
     * Clears the day, text and timestamp entries, so the next forecast call goes to the network.
     */
    public static void invalidate(Context c){c.getSharedPreferences(CACHE,Context.MODE_PRIVATE).edit().clear().apply();}

    /**
     * Asks for one match restricted to Brazil with Portuguese names, after trimming and
     * URL-encoding the input. The region is appended when present, so name "Campinas" with admin1
     * "São Paulo" gives "Campinas - São Paulo". An empty or missing results array throws.
     */
    public static Place findCity(String city)throws Exception{String query=URLEncoder.encode(city.trim(),StandardCharsets.UTF_8.name()); JSONObject response=get("https://geocoding-api.open-meteo.com/v1/search?name="+query+"&count=1&language=pt&format=json&countryCode=BR"); JSONArray results=response.optJSONArray("results"); if(results==null||results.length()==0) throw new Exception("Cidade não encontrada"); JSONObject match=results.getJSONObject(0); String admin=match.optString("admin1",""); return new Place(match.getString("name")+(admin.isEmpty()?"":" - "+admin),match.getDouble("latitude"),match.getDouble("longitude"));}

    /**
     * The cache is used only when its day key equals today and its text is not empty. A refresh
     * uses index 0 of each daily array because forecast_days=1, and rounds temperatures half up,
     * so 24.5 speaks as 25. Rain advice has three bands: 60 or more, 30 to 59, below 30. Heat,
     * cold and storm notes are appended as they apply, so max 36 with rain 45 gets the "may be
     * useful" umbrella line plus the heat warning. A blank profile name becomes "amigo".
     */
    public static String forecast(Context c)throws Exception{SharedPreferences cache=c.getSharedPreferences(CACHE,Context.MODE_PRIVATE);String today=HoroscopePreferences.dayKey();String saved=cache.getString("text","");if(today.equals(cache.getString("day","")) && !saved.isEmpty()) return saved;return refreshForecast(c);}public static String refreshForecast(Context c)throws Exception{double lat=WeatherPreferences.latitude(c),lon=WeatherPreferences.longitude(c); JSONObject response=get(String.format(Locale.US,"https://api.open-meteo.com/v1/forecast?latitude=%.5f&longitude=%.5f&current=temperature_2m,apparent_temperature,weather_code&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max&timezone=auto&forecast_days=1",lat,lon)); JSONObject cur=response.getJSONObject("current"); JSONObject day=response.getJSONObject("daily"); int code=day.getJSONArray("weather_code").getInt(0); int min=(int)Math.round(day.getJSONArray("temperature_2m_min").getDouble(0)); int max=(int)Math.round(day.getJSONArray("temperature_2m_max").getDouble(0)); int rain=day.getJSONArray("precipitation_probability_max").optInt(0,0); int temp=(int)Math.round(cur.getDouble("temperature_2m")); int feels=(int)Math.round(cur.getDouble("apparent_temperature")); String name=ProfileStore.load(c).name; if(name==null||name.trim().isEmpty())name="amigo"; String advice=rain>=60?" Leve guarda-chuva ao sair.":rain>=30?" Pode ser útil levar guarda-chuva.":" Não há indicação forte de chuva."; if(max>=35)advice+=" Atenção ao calor intenso: hidrate-se e evite o sol forte."; if(min<=10)advice+=" Prepare um agasalho, pois fará frio."; if(code>=95)advice+=" Há risco de tempestade; acompanhe os alertas oficiais da sua região."; String text="Olá, "+name.trim()+". A previsão para hoje em "+WeatherPreferences.city(c)+" é "+condition(code)+". Agora faz "+temp+" graus, com sensação de "+feels+". A mínima será "+min+" e a máxima "+max+" graus. A chance máxima de chuva é "+rain+" por cento."+advice; c.getSharedPreferences(CACHE,Context.MODE_PRIVATE).edit().putString("day",HoroscopePreferences.dayKey()).putString("text",text).putLong("updated_at",System.currentTimeMillis()).apply(); return text;}

    /**
     * Checks run in order, so a code is matched by the first range that holds it: 2 gives
     * "parcialmente nublado", 63 gives "com chuva", and 85, which falls in no range, gives "tempo
     * variável".
     */
    private static String condition(int code){if(code==0)return "céu limpo"; if(code<=3)return "parcialmente nublado"; if(code==45||code==48)return "com neblina"; if(code>=51&&code<=57)return "com garoa"; if(code>=61&&code<=67)return "com chuva"; if(code>=71&&code<=77)return "com possibilidade de neve"; if(code>=80&&code<=82)return "com pancadas de chuva"; if(code>=95)return "com possibilidade de tempestade"; return "tempo variável";}
    /**
     * Waits up to 10 s to connect and 12 s for data. Any status outside 200–299 throws with the
     * code in the message. Lines are joined without separators before JSON parsing, and the
     * connection is closed in finally, on success and on failure.
     */
    private static JSONObject get(String address)throws Exception{HttpURLConnection connection=(HttpURLConnection)new URL(address).openConnection();connection.setConnectTimeout(10000);connection.setReadTimeout(12000);connection.setRequestProperty("User-Agent","AgenteRotina/12.0");try{int code=connection.getResponseCode();if(code<200||code>=300)throw new Exception("Serviço indisponível ("+code+")");StringBuilder sb=new StringBuilder();try(BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null)sb.append(line);}return new JSONObject(sb.toString());}finally{connection.disconnect();}}
}
