/* Stand-in for SkinsRestorer's SkinsRestorerProvider: hands out the API of the enabled stand-in plug-in. */
package net.skinsrestorer.api;

public final class SkinsRestorerProvider {
    private static volatile SkinsRestorer api;

    private SkinsRestorerProvider() {}

    public static SkinsRestorer get() {
        if (api == null) throw new IllegalStateException("SkinsRestorer is not enabled");
        return api;
    }

    public static void set(SkinsRestorer enabled) { api = enabled; }
}
