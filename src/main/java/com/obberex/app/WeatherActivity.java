/*
 * Shows today's forecast and reads it aloud, and can be opened by the daily alarm even when the
 * device is locked. Each load first tries to get fresh coordinates when coarse location is granted
 * and saves them to WeatherPreferences. It then fetches the text on a background thread through
 * WeatherClient, which can answer from a same-day cache. Speech stops when the screen is stopped
 * or destroyed.
 */
package com.obberex.app;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WeatherActivity extends BaseActivity {
    /**
     * Main text view; load and fetch replace its text while the forecast is being fetched, when it
     * arrives and on failure.
     */
    private TextView body;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Lets the screen show over the lock screen and wake the display when the alarm receiver
        // starts it.
        setShowWhenLocked(true); setTurnScreenOn(true);
        // build must run before load because load writes straight into body.
        build(); load();
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_VERTICAL); root.setPadding(dp(24),dp(36),dp(24),dp(36)); root.setBackground(UiKit.gradient(UiKit.PURPLE_DARK,UiKit.PETROL,0,this));
        TextView icon=label("☀️",52); icon.setGravity(Gravity.CENTER); root.addView(icon);
        TextView title=label("PREVISÃO DO TEMPO DE HOJE",14); title.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); title.setGravity(Gravity.CENTER); root.addView(title);
        body=label("Buscando a previsão atual em fonte confiável…",21); body.setGravity(Gravity.CENTER); body.setPadding(0,dp(22),0,dp(22)); root.addView(body);
        // Replay runs the whole load again, which may read the cached text for today and speak it
        // again.
        Button replay=button("🔊 OUVIR NOVAMENTE"); replay.setOnClickListener(v->load()); root.addView(replay,params(0));
        Button source=button("ABRIR FONTE: OPEN-METEO"); source.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(WeatherClient.SOURCE_URL)))); root.addView(source,params(10));
        Button close=button("FECHAR"); close.setOnClickListener(v->finish()); root.addView(close,params(10)); setContentView(root);
    }

    private void load() {
        // Without coarse location permission, the coordinates already stored are used; if none
        // were ever saved, latitude and longitude read back as 0.0.
        body.setText("Obtendo sua localização e buscando a previsão atual…");
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=android.content.pm.PackageManager.PERMISSION_GRANTED) { fetch(); return; }
        // A new fix is saved with the label "sua localização", and the enabled flag, hour and
        // minute are passed through unchanged. If the coordinates differ, save clears the forecast
        // cache so fetch asks for fresh data. A location error still fetches, using the stored
        // place.
        DeviceLocation.locate(this,new DeviceLocation.Callback(){@Override public void onLocation(Location location){ WeatherPreferences.save(WeatherActivity.this,WeatherPreferences.enabled(WeatherActivity.this),"sua localização",location.getLatitude(),location.getLongitude(),WeatherPreferences.hour(WeatherActivity.this),WeatherPreferences.minute(WeatherActivity.this)); fetch(); } @Override public void onError(String message){ fetch(); }});
    }

    /**
     * The network call runs off the main thread. forecast() may return today's cached text without
     * a request. Any exception replaces the text with a generic message. A screen already closed
     * does not read the forecast aloud.
     */
    private void fetch(){ new Thread(()->{ try{ String forecast=WeatherClient.forecast(this); runOnUiThread(()->{ body.setText(forecast); if(!isFinishing()&&!isDestroyed()) MaleOfflineVoice.speak(this,forecast,AppSettingsStore.voiceSpeed(this),null); }); }catch(Exception e){ runOnUiThread(()->body.setText("Não consegui consultar o tempo agora. Verifique a internet e a localização do aparelho.")); }}).start(); }
    /**
     * Stops speech as soon as the screen leaves the foreground, not only when it is destroyed.
     */
    @Override protected void onStop(){MaleOfflineVoice.stop();super.onStop();}
    @Override protected void onDestroy(){MaleOfflineVoice.stop();super.onDestroy();}
    private TextView label(String text,float sp){TextView v=new TextView(this);v.setText(text);v.setTextSize(sp);v.setTextColor(Color.WHITE);return v;}
    private Button button(String text){Button button=new Button(this);button.setText(text);button.setTextColor(UiKit.INK);button.setTextSize(15);button.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);button.setBackground(UiKit.ripple(Color.WHITE,Color.LTGRAY,18,this));return button;}
    /**
     * Full-width row of 56 dp with the given top margin in dp.
     */
    private LinearLayout.LayoutParams params(int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56));params.setMargins(0,dp(top),0,0);return params;}
    private int dp(int v){return UiKit.dp(this,v);}
}
