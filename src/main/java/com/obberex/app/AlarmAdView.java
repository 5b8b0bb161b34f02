/*
 * Shows one sponsor image inside an alarm screen, with a loading placeholder and a fixed badge
 * layered over it. Once the view is attached it listens to AdRepository, using either the lunch
 * list or the alarm list. Each time the ad list changes, it picks one ad and asks the repository
 * for its bitmap asynchronously. In lunch mode the pick is simply the first ad. Otherwise
 * selectForEvent picks under a process-wide lock and keeps its rotation state in
 * SharedPreferences, so every view built for the same trigger shows the same sponsor.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Exibe a imagem de um patrocinador nos alarmes. A propaganda pode ser
 * escolhida automaticamente por evento ou fixada no modo das 12h.
 */
public final class AlarmAdView extends FrameLayout implements AdRepository.Listener {
    /**
     * Preference keys: the last event key, the ad chosen for that event, the last ad shown, and a
     * comma-separated list of ad ids already shown in the current rotation cycle.
     */
    private static final String PREFS = "patrocinadores_dos_alarmes";
    private static final String KEY_EVENT = "ultimo_evento";
    private static final String KEY_EVENT_AD = "patrocinador_do_evento";
    private static final String KEY_LAST_AD = "ultimo_patrocinador";
    private static final String KEY_USED_ADS = "patrocinadores_exibidos";
    private static final int FEW_ROUTINES_MAX = 3;
    /**
     * Static so that selection is serialized across every instance; a second view for the same
     * trigger then reads the values the first one stored, because apply updates the in-memory
     * preferences before returning.
     */
    private static final Object SELECTION_LOCK = new Object();

    private final AdRepository repository;
    private final ImageView image;
    private final TextView placeholder;
    private final String eventKey;
    private final boolean lunchMode;
    /**
     * selectedId and selectedUpdatedAt identify the ad now shown, so an unchanged ad is not
     * reloaded; pendingId is the ad whose bitmap is still awaited, and it is reset to empty when
     * nothing should be shown.
     */
    private String selectedId = "";
    private long selectedUpdatedAt = Long.MIN_VALUE;
    private String pendingId = "";

    public AlarmAdView(Context context, String eventKey) {
        this(context, eventKey, false);
    }

    public AlarmAdView(Context context, String eventKey, boolean lunchMode) {
        super(context);
        // A null key becomes empty so equals and hashCode in selectForEvent cannot throw.
        this.eventKey = eventKey == null ? "" : eventKey;
        this.lunchMode = lunchMode;
        repository = AdRepository.get(context);
        setBackgroundColor(UiKit.PURPLE_DARK);

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setBackgroundColor(Color.rgb(8, 25, 64));
        // Stays invisible until a bitmap arrives; the placeholder, added afterwards, is drawn on
        // top of it.
        image.setVisibility(INVISIBLE);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        placeholder = new TextView(context);
        placeholder.setText("Carregando patrocinador...");
        placeholder.setTextSize(16);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackground(UiKit.gradient(UiKit.PURPLE_DARK, UiKit.BLUE, 0, context));
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(context);
        badge.setText("PATROCINADO");
        badge.setTextSize(9);
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setLetterSpacing(0.12f);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), dp(5), dp(10), dp(5));
        badge.setBackground(UiKit.rounded(Color.argb(170, 0, 0, 0), 12, context));
        LayoutParams badgeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        badgeLp.setMargins(dp(12), dp(12), dp(12), dp(12));
        // Added last, so the badge sits above both the image and the placeholder.
        addView(badge, badgeLp);
    }

    /**
     * Um identificador por acionamento. O aniversario ganha prefixo proprio,
     * distinto do das rotinas.
     */
    public static String eventKey(int itemId, long scheduledAt, boolean isBirthday) {
        // For example, eventKey(7, 5000, false) returns "rotina:7:5000"; the same routine with the
        // birthday flag set yields a different key.
        return (isBirthday ? "aniversario" : "rotina") + ":" + itemId + ":" + scheduledAt;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached, which keeps the repository
        // from calling a detached view.
        if (lunchMode) repository.addLunchListener(this); else repository.addAlarmListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        if (lunchMode) repository.removeLunchListener(this); else repository.removeAlarmListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onAdsChanged(List<AdItem> ads) {
        List<AdItem> available = ads == null ? new ArrayList<AdItem>() : new ArrayList<>(ads);
        if (available.isEmpty()) {
            image.setVisibility(INVISIBLE);
            placeholder.setVisibility(VISIBLE);
            placeholder.setText("Agente de Rotina");
            pendingId = "";
            return;
        }

        // Lunch mode always takes the first ad and skips the persisted rotation entirely.
        AdItem selected = lunchMode ? available.get(0) : selectForEvent(available);
        if (selected == null) {
            image.setVisibility(INVISIBLE);
            placeholder.setVisibility(VISIBLE);
            placeholder.setText(lunchMode ? "Propaganda fixa das 12h indisponível" : "Agente de Rotina");
            pendingId = "";
            return;
        }
        // Nao recarrega o mesmo anuncio, na mesma versao, se ja estiver visivel.
        if (selected.id.equals(selectedId) && selected.updatedAt == selectedUpdatedAt
                && image.getVisibility() == VISIBLE) return;

        selectedId = selected.id;
        selectedUpdatedAt = selected.updatedAt;
        pendingId = selected.id;
        image.setContentDescription("Patrocinador: " + selected.title);
        placeholder.setText("Carregando patrocinador...");
        placeholder.setVisibility(VISIBLE);
        // The callback passes the requested ad along so applyBitmap can drop results that arrive
        // after a newer selection.
        repository.loadImage(selected, bitmap -> applyBitmap(selected, bitmap));
    }

    /**
     * Rotinas que compartilham o mesmo disparo recebem o mesmo patrocinador.
     * A escolha e guardada no aparelho. A selecao tambem evita repeticao
     * enquanto houver patrocinadores ainda nao exibidos e evita o
     * patrocinador imediatamente anterior.
     */
    private AdItem selectForEvent(List<AdItem> ads) {
        // Reads, choice and write all happen under the lock, so two views for one trigger cannot
        // both pick a fresh ad.
        synchronized (SELECTION_LOCK) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String storedEvent = prefs.getString(KEY_EVENT, "");
            String storedAdId = prefs.getString(KEY_EVENT_AD, "");
            // Re-running the same trigger reuses its stored ad, as long as that ad is still in the
            // list.
            if (eventKey.equals(storedEvent)) {
                AdItem sameRun = findById(ads, storedAdId);
                if (sameRun != null) return sameRun;
            }

            Set<String> usedIds = new LinkedHashSet<>();
            String usedRaw = prefs.getString(KEY_USED_ADS, "");
            if (usedRaw != null && !usedRaw.isEmpty()) {
                // Ids of ads no longer offered are dropped. For example, ads A, B, C with stored
                // "A,X" give usedIds {A}.
                for (String id : usedRaw.split(",")) {
                    if (findById(ads, id) != null) usedIds.add(id);
                }
            }
            // Once every current ad has been shown, the cycle restarts with nothing marked used.
            if (usedIds.size() >= ads.size()) usedIds.clear();

            String lastAdId = prefs.getString(KEY_LAST_AD, "");
            List<AdItem> unusedAds = new ArrayList<>();
            for (AdItem candidate : ads) {
                if (!usedIds.contains(candidate.id)) unusedAds.add(candidate);
            }
            // This guard covers a list that repeats an id: used ids can cover every ad while still
            // counting fewer than the ads.
            if (unusedAds.isEmpty()) unusedAds.addAll(ads);

            AdItem restaurant = null;
            // A keyword-matched ad is preferred only at the start of a cycle and when at most
            // three routines are enabled; when found, it bypasses both the random draw and the
            // last-ad avoidance.
            if (usedIds.isEmpty() && countEnabledRoutines(getContext()) <= FEW_ROUTINES_MAX) {
                restaurant = findRestaurantAd(unusedAds);
            }

            List<AdItem> eligible = unusedAds;
            // Continuing the example, with last ad A and unused {B, C}, both remain eligible. A
            // lone candidate is kept even if it was the last one shown.
            if (restaurant == null && unusedAds.size() > 1) {
                List<AdItem> differentFromLast = new ArrayList<>();
                for (AdItem candidate : unusedAds) {
                    if (!lastAdId.equals(candidate.id)) differentFromLast.add(candidate);
                }
                if (!differentFromLast.isEmpty()) eligible = differentFromLast;
            }

            // Mixes two clocks with the event key, so the seed differs between views created in
            // quick succession.
            long seed = System.nanoTime() ^ eventKey.hashCode() ^ System.currentTimeMillis();
            AdItem selected = restaurant != null
                    ? restaurant
                    : eligible.get(new Random(seed).nextInt(eligible.size()));
            usedIds.add(selected.id);
            // All four keys are written in one edit, so the event, its ad, the last ad and the
            // used list stay consistent; the stored list becomes "A,B" if B was chosen.
            prefs.edit()
                    .putString(KEY_EVENT, eventKey)
                    .putString(KEY_EVENT_AD, selected.id)
                    .putString(KEY_LAST_AD, selected.id)
                    .putString(KEY_USED_ADS, joinIds(usedIds))
                    .apply();
            return selected;
        }
    }

    private int countEnabledRoutines(Context context) {
        int enabled = 0;
        for (RoutineItem item : RoutineStore.load(context)) {
            if (item.enabled) enabled++;
        }
        return enabled;
    }

    private AdItem findRestaurantAd(List<AdItem> ads) {
        for (AdItem ad : ads) {
            String normalized = normalize(ad.title);
            // Matching runs on the normalized title, so accents, case and punctuation do not
            // matter.
            if (normalized.contains("restaurante") || normalized.contains("marmitex")
                    || normalized.contains("marmita") || normalized.contains("cardapio")
                    || normalized.contains("almoco") || normalized.contains("refeicao")
                    || normalized.contains("sabor da vila") || normalized.contains("10 card")) {
                return ad;
            }
        }
        return null;
    }

    private String joinIds(Set<String> ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            if (out.length() > 0) out.append(',');
            out.append(id);
        }
        return out.toString();
    }

    private String normalize(String value) {
        String text = value == null ? "" : value.toLowerCase(new Locale("pt", "BR"));
        // Example: "Almoço Já!" is lowercased, NFD splits "ç" and "á" into letter plus mark, and
        // removing marks gives "almoco ja!"; the next line turns it into "almoco ja".
        text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return text.replaceAll("[^a-z0-9]+", " ").trim();
    }

    private AdItem findById(List<AdItem> ads, String id) {
        // A null or empty id never matches, so an empty stored preference finds no ad.
        if (id == null || id.isEmpty()) return null;
        for (AdItem ad : ads) if (id.equals(ad.id)) return ad;
        return null;
    }

    private void applyBitmap(AdItem request, Bitmap bitmap) {
        // Ignora imagens de um anuncio que ja foi substituido por outro.
        if (!request.id.equals(pendingId)) return;
        if (bitmap == null) {
            image.setVisibility(INVISIBLE);
            placeholder.setVisibility(VISIBLE);
            placeholder.setText("Agente de Rotina");
            return;
        }
        image.setImageBitmap(bitmap);
        // Starts fully transparent so the image fades in over 300 ms; the placeholder becomes GONE
        // and leaves the layout.
        image.setAlpha(0f);
        image.setVisibility(VISIBLE);
        image.animate().alpha(1f).setDuration(300).start();
        placeholder.setVisibility(GONE);
    }

    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
