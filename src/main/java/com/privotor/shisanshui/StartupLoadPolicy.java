package com.privotor.shisanshui;

final class StartupLoadPolicy {
    private final String url;
    private final boolean clearCache;

    private StartupLoadPolicy(String url, boolean clearCache) {
        this.url = url;
        this.clearCache = clearCache;
    }

    /**
     * On a cache miss adds app_ts before any fragment, e.g. a?b=1#x with stamp 5 gives
     * a?b=1&app_ts=5#x, and asks for a cache clear.
     */
    static StartupLoadPolicy create(String launchUrl, boolean cacheMiss, long stamp) {
        if (!cacheMiss) return new StartupLoadPolicy(launchUrl, false);
        int hash = launchUrl.indexOf('#');
        String base = hash >= 0 ? launchUrl.substring(0, hash) : launchUrl;
        String fragment = hash >= 0 ? launchUrl.substring(hash) : "";
        String sep = base.contains("?") ? "&" : "?";
        return new StartupLoadPolicy(base + sep + "app_ts=" + stamp + fragment, true);
    }

    String getUrl() { return url; }

    boolean shouldClearCache() { return clearCache; }
}
