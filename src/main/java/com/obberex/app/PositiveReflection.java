/*
 * Immutable holder for one reflection: reference, verse text, reflection text, a page URL, and
 * whether the content came from the online source.
 */
package com.obberex.app;

public final class PositiveReflection {
    public final String reference;
    public final String verse;
    public final String reflection;
    public final String sourcePageUrl;
    public final boolean fromOnlineSource;

    public PositiveReflection(String reference, String verse, String reflection,
                              String sourcePageUrl, boolean fromOnlineSource) {
        this.reference = reference;
        this.verse = verse;
        this.reflection = reflection;
        this.sourcePageUrl = sourcePageUrl;
        this.fromOnlineSource = fromOnlineSource;
    }
}
