package com.obberex.app;

public final class AdsCloudConfig {
    /** URL pública do Realtime Database, sem barra final. */
    public static final String DATABASE_URL = "https://ads-database.example";

    /** Endereço do serviço da mensagem de acompanhamento. */
    public static final String CAREGIVER_MESSAGE_URL =
            "https://caregiver-messages.example";

    /**
     * Manifest polling interval while listeners exist: 15 seconds.
     */
    public static final long CLOUD_REFRESH_MS = 15_000L;
    public static final long AD_ROTATION_MS = 10_000L;

    private AdsCloudConfig() {
    }

    /**
     * Always true, so refreshes are never skipped for missing configuration.
     */
    public static boolean isConfigured() {
        return true;
    }

    public static boolean isCaregiverMessagingConfigured() {
        return true;
    }
}
