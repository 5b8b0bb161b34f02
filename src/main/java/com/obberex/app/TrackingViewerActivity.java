/*
 * Shows the viewer side of live tracking. With no saved viewer URL it offers a QR scan; otherwise
 * it loads that URL in a WebView, with buttons to configure the home, scan again or remove the
 * pairing. render() rebuilds the whole screen from TrackingViewerStore after each change and on
 * every resume. A resume with home monitoring enabled also starts TrackingMonitorService. Scanned
 * codes are accepted only when they match the expected https viewer page with s and t parameters,
 * the same parameters the monitor service reads.
 */
package com.obberex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class TrackingViewerActivity extends BaseActivity {
  /**
   * Replaced with a fresh layout on every render().
   */
  private LinearLayout root;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    render();
  }

  /**
   * Builds a new root and replaces the content view, so calling it after a store change refreshes
   * the screen; the WebView reloads each time.
   */
  private void render() {
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(14), dp(18), dp(14), dp(18));
    root.setBackgroundColor(UiKit.BACKGROUND);
    setContentView(root);

    TextView title = createText("🗺 Acompanhar usuário", 26, UiKit.INK, true);
    root.addView(title);

    String url = TrackingViewerStore.get(this);
    // get() returns "" when no URL has been saved.
    if (url.isEmpty()) {
      showEmpty();
      return;
    }
    showMap(url);
  }

  private void showEmpty() {
    root.addView(createText("No celular acompanhado, abra Compartilhar minha localização. Depois aponte a câmera deste aparelho para o QR Code exibido.", 16, UiKit.MUTED, false), marginParams(10, ViewGroup.LayoutParams.WRAP_CONTENT));
    Button scan = button("ESCANEAR QR CODE", UiKit.BLUE);
    scan.setOnClickListener(view -> scan());
    // The 60 passed to marginParams is a height in dp.
    root.addView(scan, marginParams(20, 60));
  }

  private void showMap(String url) {
    root.addView(createText(TrackingViewerStore.homeEnabled(this) ? "● Monitorando chegada na residência" : "● Acompanhamento vinculado",
        15, UiKit.MINT, true), marginParams(8, ViewGroup.LayoutParams.WRAP_CONTENT));
    WebView webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to a
    // browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(url);
    // Height 0 with weight 1 lets the map take the space left between the header and the buttons.
    LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    webParams.setMargins(0, dp(10), 0, 0);
    root.addView(webView, webParams);

    Button home = button(TrackingViewerStore.homeEnabled(this) ? "ALTERAR RESIDÊNCIA" : "CONFIGURAR RESIDÊNCIA", UiKit.PURPLE);
    home.setOnClickListener(view -> startActivity(new Intent(this, TrackingHomeActivity.class)));
    root.addView(home, marginParams(10, 54));

    LinearLayout actions = new LinearLayout(this);
    Button rescan = button("NOVO QR", UiKit.BLUE);
    rescan.setOnClickListener(view -> scan());
    actions.addView(rescan, new LinearLayout.LayoutParams(0, dp(54), 1));
    Button remove = button("REMOVER", UiKit.CORAL);
    remove.setOnClickListener(view -> new AlertDialog.Builder(this)
        .setTitle("Remover acompanhamento?")
        .setMessage("Será necessário escanear o QR Code novamente.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Remover", (dialog, which) -> {
          // Stopping the service before clearing ends polling at once, and render() afterwards
          // shows the empty scan screen.
          stopService(new Intent(this, TrackingMonitorService.class));
          TrackingViewerStore.clear(this);
          render();
        }).show());
    LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(0, dp(54), 1);
    removeParams.setMargins(dp(8), 0, 0, 0);
    actions.addView(remove, removeParams);
    root.addView(actions, marginParams(8, 54));
  }

  @Override protected void onResume() {
    super.onResume();
    if (TrackingViewerStore.homeEnabled(this)) {
      Intent service = new Intent(this, TrackingMonitorService.class);
      // startForegroundService requires the service to call startForeground soon, which
      // TrackingMonitorService does in onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
      else startService(service);
    }
    // Rebuilds so that a home set in TrackingHomeActivity appears on return.
    if (root != null) render();
  }

  private void scan() {
    new IntentIntegrator(this)
        .setDesiredBarcodeFormats("QR_CODE")
        .setPrompt("Aponte para o QR Code do celular acompanhado")
        .setBeepEnabled(true)
        .setOrientationLocked(false)
        .initiateScan();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns null for results that are not from the scanner; those go to the superclass. A
    // cancelled scan gives null contents and is ignored.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null) {
      if (result.getContents() == null) return;
      String scanned = result.getContents().trim();
      if (valid(scanned)) {
        // save() clears all viewer preferences first, so a new QR code drops the previous home and
        // monitoring state.
        TrackingViewerStore.save(this, scanned);
        render();
      } else {
        Toast.makeText(this, "Este QR Code não pertence ao acompanhamento do Agente de Rotinas.", Toast.LENGTH_LONG).show();
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean valid(String value) {
    try {
      Uri uri = Uri.parse(value);
      // Any parse failure counts as invalid.
      return "https".equals(uri.getScheme())
          && "viewer.example".equals(uri.getHost())
          && "/acompanhar.html".equals(uri.getPath())
          && uri.getQueryParameter("s") != null
          && uri.getQueryParameter("t") != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  private Button button(String text, int color) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // The ripple colour is always PURPLE_DARK, over a rounded fill of the given colour with 17 dp
    // corners.
    button.setBackground(UiKit.ripple(color, UiKit.PURPLE_DARK, 17, this));
    return button;
  }

  private int dp(int value) { return UiKit.dp(this, value); }
  /**
   * A negative height means WRAP_CONTENT, which callers pass directly; other heights and the top
   * margin are in dp.
   */
  private LinearLayout.LayoutParams marginParams(int margin, int height) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(height));
    params.setMargins(0, dp(margin), 0, 0);
    return params;
  }

  private TextView createText(String value, float size, int color, boolean bold) {
    TextView text = new TextView(this);
    text.setText(value);
    // Without a unit argument, setTextSize treats size as sp.
    text.setTextSize(size);
    text.setTextColor(color);
    if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return text;
  }
}
