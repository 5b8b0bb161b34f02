/*
 * Shows the screen for installing and trying the offline male voice, and picks its texts and
 * button labels from VoicePackageManager.isInstalled. A click on the single button either starts
 * the download through VoicePackageManager.install or plays a sample phrase through
 * MaleOfflineVoice. Download callbacks update the shared status, progress and button fields on the
 * UI thread, and on success the button is switched to playing the sample. Closing the screen stops
 * any speech still playing.
 */
package com.obberex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class VoiceSetupActivity extends BaseActivity {
    /**
     * Status line; install callbacks overwrite it with progress, success or the error message.
     */
    private TextView status;
    private ProgressBar progress;
    /**
     * Single action button whose label and click behaviour change with the install state.
     */
    private Button action;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(UiKit.PURPLE_DARK);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL); root.setPadding(dp(24),dp(36),dp(24),dp(28)); root.setBackgroundColor(UiKit.BACKGROUND);
        TextView icon=text("🎙️",54,UiKit.PURPLE); icon.setGravity(Gravity.CENTER); root.addView(icon);
        TextView title=text("Voz Natural do Agente",28,UiKit.INK); title.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView sub=text("Voz neural masculina treinada exclusivamente em português brasileiro, com pronúncia humana e consistente. Baixe uma vez e use offline em rotinas, clima, horóscopo, mensagens e dicas antigolpe.",17,UiKit.MUTED); sub.setGravity(Gravity.CENTER); sub.setPadding(0,dp(12),0,dp(24)); root.addView(sub);
        status=text(VoicePackageManager.isInstalled(this)?"✓ Voz brasileira masculina instalada e pronta":"Nova voz masculina brasileira nítida • aproximadamente 64 MB",17,UiKit.PETROL); status.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); status.setGravity(Gravity.CENTER); root.addView(status);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(16)); progressParams.setMargins(0,dp(22),0,dp(18)); root.addView(progress,progressParams);
        // The click handler checks isInstalled again at click time, so the label chosen here at
        // creation only affects display.
        action=new Button(this); action.setText(VoicePackageManager.isInstalled(this)?"TESTAR VOZ NATURAL":"BAIXAR E INSTALAR VOZ"); action.setTextColor(Color.WHITE); action.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); action.setBackground(UiKit.ripple(UiKit.PETROL,UiKit.PURPLE_DARK,18,this)); action.setOnClickListener(v->{ if(VoicePackageManager.isInstalled(this)) test(); else install(); }); root.addView(action,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58)));
        TextView note=text("Recomendamos Wi\u2011Fi. O pacote é verificado antes de ser instalado. A voz não envia suas rotinas para a internet.",14,UiKit.MUTED); note.setGravity(Gravity.CENTER); note.setPadding(0,dp(18),0,0); root.addView(note);
        setContentView(root);
    }

    private void install() {
        // Disabling the button first keeps a second tap from starting a parallel install; each
        // callback below turns it back on except progress.
        action.setEnabled(false); status.setText("Conectando ao pacote de voz…");
        VoicePackageManager.install(this,new VoicePackageManager.Listener(){
            // Bytes become MB by dividing by 1048576, so done=33554432 shows "32.0 MB"; the
            // percent goes to the bar, which has a max of 100.
            @Override public void onProgress(int percent,long done,long total){ runOnUiThread(()->{progress.setProgress(percent);status.setText(String.format(Locale.getDefault(),"Baixando voz… %d%% (%.1f MB)",percent,done/1048576f));});}
            // Replaces the click listener so later taps play the sample directly, without going
            // through the install check.
            @Override public void onReady(){ runOnUiThread(()->{progress.setProgress(100);status.setText("✓ Voz natural instalada e pronta");action.setEnabled(true);action.setText("OUVIR A NOVA VOZ");action.setOnClickListener(v->test());});}
            // Keeps the original listener, so "try again" runs the isInstalled check once more
            // and, while nothing is installed, calls install again.
            @Override public void onError(String message){ runOnUiThread(()->{status.setText("Não foi possível concluir: "+message);action.setEnabled(true);action.setText("TENTAR NOVAMENTE");});}
        });
    }
    /**
     * Plays at a speed factor of 0.94; the last argument runs only when speech cannot start, and
     * it shows a toast on the UI thread.
     */
    private void test(){ MaleOfflineVoice.speak(this,"Olá, Joaquim. Eu sou a nova voz brasileira do seu Agente de Rotinas. Estou pronta para cuidar do seu dia.",0.94f,()->runOnUiThread(()->Toast.makeText(this,"Não foi possível iniciar a voz.",Toast.LENGTH_LONG).show())); }
    private TextView text(String value,float size,int color){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(color);return view;}
    /**
     * Turns a dp value into pixels through UiKit, using this activity's display metrics.
     */
    private int dp(int value){return UiKit.dp(this,value);}
    /**
     * Stops playback so a sample does not keep speaking after the screen is gone.
     */
    @Override protected void onDestroy(){MaleOfflineVoice.stop();super.onDestroy();}
}
