/*
 * Wraps an activity's content in a vertical layout with a rotating ad banner and a bottom
 * navigation bar below it. setContentView builds that layout and installs it on the activity. The
 * nested banner view registers with the shared AdRepository only while attached to a window, takes
 * new ad lists through onAdsChanged, and cycles through them with a main-thread Handler. Each ad
 * shown starts an asynchronous image load, and the result is applied only if that ad is still the
 * current one when it arrives.
 */
package com.obberex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class AdFooter {
    private AdFooter() {
    }

    /**
     * Replaces the activity's whole content view; the content gets zero height with weight 1 so it
     * fills whatever space the 112dp banner and the 68dp navigation bar leave.
     */
    public static void setContentView(Activity activity, View content) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(UiKit.BACKGROUND);

        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        root.addView(new BannerView(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiKit.dp(activity, 112)
        ));
        // Picks the navigation tab from the activity's type: 0 when it is none of the three listed
        // classes, otherwise 1 to 3.
        int selected = 0;
        if (activity instanceof MainActivity) selected = 1;
        else if (activity instanceof MedicationHistoryActivity) selected = 2;
        else if (activity instanceof ProfileActivity) selected = 3;
        root.addView(
                BottomNavigation.create(activity, selected),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        UiKit.dp(activity, 68)
                )
        );

        activity.setContentView(root);
    }

    private static final class BannerView extends LinearLayout implements AdRepository.Listener {
        private final AdRepository repository;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ImageView image;
        private final TextView label;
        private final TextView placeholder;
        private final FrameLayout frame;
        /**
         * Replaced as a whole by onAdsChanged rather than changed in place; index always points
         * into it while it is non-empty, and pendingId holds the id of the ad whose image is
         * awaited, or empty when no ad is shown.
         */
        private List<AdItem> ads = new ArrayList<>();
        private int index;
        private String pendingId = "";

        /**
         * Advances circularly, so with 3 ads index 2 becomes (2 + 1) % 3 = 0; the empty check
         * keeps the modulo from dividing by zero.
         */
        private final Runnable rotate = new Runnable() {
            @Override
            public void run() {
                if (!ads.isEmpty()) {
                    index = (index + 1) % ads.size();
                    showCurrent();
                }
            }
        };

        BannerView(Activity activity) {
            super(activity);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(
                    UiKit.dp(activity, 10),
                    UiKit.dp(activity, 4),
                    UiKit.dp(activity, 10),
                    UiKit.dp(activity, 8)
            );
            setBackground(UiKit.gradient(Color.rgb(255, 239, 229), Color.rgb(245, 235, 255), 0, activity));
            setElevation(UiKit.dp(activity, 8));

            label = new TextView(activity);
            label.setText("PUBLICIDADE");
            label.setTextSize(9);
            label.setTextColor(UiKit.MUTED);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setLetterSpacing(0.12f);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 18)));

            frame = new FrameLayout(activity);
            frame.setBackground(UiKit.rounded(Color.WHITE, 14, activity));
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Starts invisible so the placeholder text is what shows until the first bitmap
            // arrives.
            image.setVisibility(INVISIBLE);
            frame.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            placeholder = new TextView(activity);
            placeholder.setText(AdsCloudConfig.isConfigured()
                    ? "Carregando propagandas..."
                    : "Espaço para publicidade");
            placeholder.setTextSize(14);
            placeholder.setTextColor(UiKit.MUTED);
            placeholder.setGravity(Gravity.CENTER);
            frame.addView(placeholder, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            addView(frame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The repository is fetched here, but the listener is only registered once the view is
            // attached.
            repository = AdRepository.get(activity);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Pairs with removeListener in onDetachedFromWindow, so updates are received only
            // while the banner is on screen.
            repository.addListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            repository.removeListener(this);
            // Cancels any scheduled rotation so the Runnable cannot call showCurrent on a detached
            // view.
            handler.removeCallbacks(rotate);
            super.onDetachedFromWindow();
        }

        @Override
        public void onAdsChanged(List<AdItem> next) {
            // Copies the incoming list so later changes by the caller cannot alter ads; a null
            // list is treated as empty.
            List<AdItem> stableNext = next == null ? new ArrayList<>() : new ArrayList<>(next);
            // Identical content is ignored so repeated deliveries neither restart the rotation
            // timer nor reload the image.
            if (sameAds(ads, stableNext)) return;
            // Keep showing the same ad if it is still in the new list.
            String currentId = !ads.isEmpty() && index < ads.size() ? ads.get(index).id : "";
            ads = stableNext;
            // Keeps the current ad when possible: showing id "b" at index 1, a new list [b, c]
            // gives index 0, still "b"; if "b" is gone, index resets to 0.
            index = findIndexById(currentId);
            showCurrent();
        }

        /**
         * Linear search over the new list; returns 0 for a null or empty id and when the id is not
         * found.
         */
        private int findIndexById(String currentId) {
            if (currentId == null || currentId.isEmpty()) return 0;
            for (int i = 0; i < ads.size(); i++) {
                if (currentId.equals(ads.get(i).id)) return i;
            }
            return 0;
        }

        /**
         * Compares element by element in order, so a reordered list or a change in any listed
         * field counts as different; the string fields are dereferenced, so they must be non-null.
         */
        private boolean sameAds(List<AdItem> current, List<AdItem> next) {
            if (current == next) return true;
            if (current == null || next == null || current.size() != next.size()) return false;
            for (int i = 0; i < current.size(); i++) {
                AdItem a = current.get(i);
                AdItem b = next.get(i);
                if (!a.id.equals(b.id)
                        || !a.title.equals(b.title)
                        || !a.imageUrl.equals(b.imageUrl)
                        || !a.clickUrl.equals(b.clickUrl)
                        || a.order != b.order
                        || a.updatedAt != b.updatedAt) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Cancels the pending rotation first so at most one is ever scheduled, then either falls
         * back to the placeholder when the list is empty or loads the ad at index and schedules
         * the next rotation AD_ROTATION_MS later.
         */
        private void showCurrent() {
            handler.removeCallbacks(rotate);
            if (ads.isEmpty()) {
                pendingId = "";
                image.setImageDrawable(null);
                image.setVisibility(INVISIBLE);
                placeholder.setVisibility(VISIBLE);
                placeholder.setText(AdsCloudConfig.isConfigured()
                        ? "Aguardando propagandas"
                        : "Espaço para publicidade");
                frame.setOnClickListener(null);
                frame.setClickable(false);
                return;
            }

            AdItem ad = ads.get(index);
            // Set before loadImage so applyBitmap can recognise this ad's bitmap even if the
            // callback runs immediately.
            pendingId = ad.id;
            placeholder.setText("Carregando...");
            placeholder.setVisibility(VISIBLE);
            image.setContentDescription(ad.title);
            configureClick(ad);
            repository.loadImage(ad, bitmap -> applyBitmap(ad, bitmap));
            handler.postDelayed(rotate, AdsCloudConfig.AD_ROTATION_MS);
        }

        /**
         * A null bitmap leaves the "Carregando..." placeholder showing until the next rotation
         * tries another ad.
         */
        private void applyBitmap(AdItem ad, Bitmap bitmap) {
            // Ignore images that arrive after the banner has moved on to another ad.
            if (!ad.id.equals(pendingId) || bitmap == null) return;
            image.setImageBitmap(bitmap);
            // Resetting alpha to 0 before animating gives every new image the same 320 ms fade-in,
            // even if the previous one was fully opaque.
            image.setAlpha(0f);
            image.setVisibility(VISIBLE);
            image.animate().alpha(1f).setDuration(320L).start();
            placeholder.setVisibility(GONE);
        }

        /**
         * Only trimmed http or https links make the frame clickable; anything else, including an
         * empty or null link, removes the listener left over from the previous ad. Any exception
         * from startActivity, such as no app able to open the link, is swallowed.
         */
        private void configureClick(AdItem ad) {
            String clickUrl = ad.clickUrl == null ? "" : ad.clickUrl.trim();
            if (!clickUrl.startsWith("https://") && !clickUrl.startsWith("http://")) {
                frame.setOnClickListener(null);
                frame.setClickable(false);
                return;
            }
            frame.setClickable(true);
            frame.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        }
    }
}
