/*
 * Immutable description of an available update: the constructor trims each text field, cuts it to
 * a fixed maximum length and turns null into empty text, and isValid decides whether the result
 * can be offered.
 */
package com.obberex.app;

public final class AppUpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String title;
    public final String message;
    public final String downloadUrl;
    public final boolean mandatory;

    public AppUpdateInfo(
            long versionCode,
            String versionName,
            String title,
            String message,
            String downloadUrl,
            boolean mandatory
    ) {
        this.versionCode = versionCode;
        // For example, a 600-character message keeps its first 500 characters after trimming.
        this.versionName = clean(versionName, 30);
        this.title = clean(title, 80);
        this.message = clean(message, 500);
        this.downloadUrl = clean(downloadUrl, 500);
        this.mandatory = mandatory;
    }

    /**
     * Requires a positive version code, a non-empty name, and a URL under the expected download
     * path ending in .apk. The check runs on the truncated URL, so a URL longer than 500
     * characters loses its ending and fails.
     */
    public boolean isValid() {
        return versionCode > 0L
                && !versionName.isEmpty()
                && downloadUrl.startsWith(
                "https://rotinas-updates.example/downloads/"
        )
                && downloadUrl.endsWith(".apk");
    }

    private static String clean(
            String value,
            int maxLength
    ) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        if (result.length() > maxLength) {
            result = result.substring(0, maxLength);
        }
        return result;
    }
}
