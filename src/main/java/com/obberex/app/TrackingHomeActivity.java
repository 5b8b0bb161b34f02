/*
 * Builds a setup form in code and fills it from TrackingViewerStore. Tapping save checks the
 * radius, asks for location permission when needed, and then calls locate. locate disables the
 * button, asks DeviceLocation for this phone's position and, on success, saves the trimmed name,
 * the address, the coordinates and the radius before closing the screen. On error it re-enables
 * the button and shows the message in the status line.
 */
package com.obberex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Home setup for the arrival monitor: the tracked person's name, an address label and the radius
 * in metres. Saving takes this phone's current position as the home, so it is done at the home.
 */
public class TrackingHomeActivity extends BaseActivity {
  /**
   * Lets onRequestPermissionsResult recognise the answer to this screen's own permission request.
   */
  private static final int REQUEST_LOCATION = 31;
  private EditText nameInput;
  private EditText addressInput;
  private EditText radiusInput;
  private TextView status;
  private Button save;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(14), dp(18), dp(14), dp(18));
    root.setBackgroundColor(UiKit.BACKGROUND);
    setContentView(root);

    root.addView(createText("🏠 Residência", 26, UiKit.INK, true));
    root.addView(createText("Faça isto estando na residência: a localização atual deste celular será salva como a casa. Você recebe um alerta quando a pessoa acompanhada chegar dentro do raio.", 16, UiKit.MUTED, false), marginParams(10, ViewGroup.LayoutParams.WRAP_CONTENT));

    root.addView(createText("Nome da pessoa acompanhada", 14, UiKit.INK, true), marginParams(14, ViewGroup.LayoutParams.WRAP_CONTENT));
    nameInput = field("Exemplo: Maria", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    nameInput.setText(TrackingViewerStore.name(this));
    root.addView(nameInput, marginParams(6, 56));
    root.addView(createText("Endereço (apenas para identificação)", 14, UiKit.INK, true), marginParams(12, ViewGroup.LayoutParams.WRAP_CONTENT));
    addressInput = field("Exemplo: Rua das Flores, 10", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    addressInput.setText(TrackingViewerStore.address(this));
    root.addView(addressInput, marginParams(6, 56));
    root.addView(createText("Raio em metros", 14, UiKit.INK, true), marginParams(12, ViewGroup.LayoutParams.WRAP_CONTENT));
    radiusInput = field("Exemplo: 150", InputType.TYPE_CLASS_NUMBER);
    // The stored radius is rounded for display, so 150.4 shows as 150.
    radiusInput.setText(String.valueOf(Math.round(TrackingViewerStore.radius(this))));
    root.addView(radiusInput, marginParams(6, 56));

    status = createText("", 15, UiKit.CORAL, true);
    root.addView(status, marginParams(10, ViewGroup.LayoutParams.WRAP_CONTENT));
    save = button("SALVAR LOCALIZAÇÃO ATUAL", UiKit.PURPLE);
    save.setOnClickListener(view -> save());
    root.addView(save, marginParams(14, 56));
  }

  private void save() {
    // Zero, negative and unreadable input are all rejected here, before any permission or location
    // work begins.
    if (radius() <= 0) {
      radiusInput.setError("Informe o raio em metros.");
      return;
    }
    // Only coarse permission is checked, yet both fine and coarse are requested. Coarse alone is
    // enough to go on to locate.
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
      return;
    }
    locate();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    // A refusal is reported through DeviceLocation's error, like any other location failure.
    if (requestCode == REQUEST_LOCATION) locate();
  }

  private void locate() {
    // Keeps a second tap from starting another lookup while this one is pending.
    save.setEnabled(false);
    status.setTextColor(UiKit.MUTED);
    status.setText("Obtendo a localização atual deste celular…");
    DeviceLocation.locate(this, new DeviceLocation.Callback() {
      @Override public void onLocation(Location location) {
        // radius() is parsed again here, so what gets saved is the field's value when the position
        // arrives.
        TrackingViewerStore.saveHome(TrackingHomeActivity.this, nameInput.getText().toString().trim(),
            addressInput.getText().toString().trim(), location.getLatitude(), location.getLongitude(), radius());
        Toast.makeText(TrackingHomeActivity.this, "Residência salva. Monitorando a chegada.", Toast.LENGTH_LONG).show();
        // TrackingViewerActivity starts the monitor when it resumes.
        finish();
      }

      @Override public void onError(String message) {
        save.setEnabled(true);
        status.setTextColor(UiKit.CORAL);
        status.setText(message);
      }
    });
  }

  /** An empty or unreadable radius reads as 0. */
  private float radius() {
    try {
      // For example, " 150 " trims and parses to 150.0f.
      return Float.parseFloat(radiusInput.getText().toString().trim());
    } catch (NumberFormatException unreadable) {
      return 0;
    }
  }

  private EditText field(String hint, int inputType) {
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setTextColor(UiKit.INK);
    input.setInputType(inputType);
    input.setTextSize(16);
    input.setSingleLine(true);
    input.setPadding(dp(15), 0, dp(15), 0);
    input.setBackground(UiKit.outlined(Color.WHITE, UiKit.LINE, 15, this));
    return input;
  }

  private Button button(String text, int color) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackground(UiKit.ripple(color, UiKit.PURPLE_DARK, 17, this));
    return button;
  }

  private int dp(int value) { return UiKit.dp(this, value); }
  /**
   * A negative height, such as WRAP_CONTENT, passes through unscaled. Anything else is taken as
   * dp, so 56 becomes dp(56) pixels.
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
    text.setTextSize(size);
    text.setTextColor(color);
    if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return text;
  }
}
