package com.obberex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * One current fix from the device. Both callbacks run on the main thread, and exactly one of them
 * runs per call.
 */
public final class DeviceLocation {
    /** How long a fresh fix may take before the last known one is used instead. */
    private static final long TIMEOUT_MS = 20_000L;

    public interface Callback {
        void onLocation(Location location);
        void onError(String message);
    }

    private DeviceLocation() {}

    /**
     * Needs coarse permission and an enabled provider; the network provider is preferred, then
     * GPS. Without a fresh fix in time the last known fix is delivered, and without either an
     * error.
     */
    public static void locate(Context context, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            main.post(() -> callback.onError("Permita o acesso à localização para saber onde você está."));
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager == null ? null
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : null;
        if (provider == null) {
            main.post(() -> callback.onError("A localização do aparelho está desligada. Ative-a nas configurações."));
            return;
        }
        Request request = new Request(manager, provider, callback, main);
        main.post(request::begin);
    }

    /**
     * Runs on the main thread. It listens for one update and, as the timeout Runnable, falls back
     * to the last known fix; whichever comes first ends the request.
     */
    private static final class Request implements LocationListener, Runnable {
        private final LocationManager manager;
        private final String provider;
        private final Callback callback;
        private final Handler main;
        private boolean done;

        Request(LocationManager manager, String provider, Callback callback, Handler main) {
            this.manager = manager;
            this.provider = provider;
            this.callback = callback;
            this.main = main;
        }

        void begin() {
            try {
                manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                main.postDelayed(this, TIMEOUT_MS);
            } catch (RuntimeException error) {
                // A provider that refuses the request leaves only the last known fix.
                run();
            }
        }

        @Override public void run() {
            Location last = null;
            try { last = manager.getLastKnownLocation(provider); } catch (RuntimeException ignored) {}
            finish(last);
        }

        @Override public void onLocationChanged(Location location) { finish(location); }

        // Declared for devices before API 30, where these methods have no default body.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}

        private void finish(Location location) {
            if (done) return;
            done = true;
            main.removeCallbacks(this);
            manager.removeUpdates(this);
            if (location != null) callback.onLocation(location);
            else callback.onError("Não consegui obter sua localização agora. Tente novamente ao ar livre.");
        }
    }
}
