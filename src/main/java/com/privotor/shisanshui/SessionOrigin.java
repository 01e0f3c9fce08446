package com.privotor.shisanshui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class SessionOrigin {
    private final String value;

    private SessionOrigin(String value) { this.value = value; }

    static SessionOrigin from(String candidate) {
        // Backslashes and whitespace are rejected before URI parsing.
        if (candidate == null ||
            candidate.indexOf('\\') >= 0 ||
            candidate.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Invalid session origin");
        }
        try {
            URI uri = new URI(candidate);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            int port = uri.getPort();
            if ((!scheme.equals("http") && !scheme.equals("https")) ||
                host == null ||
                uri.getRawUserInfo() != null ||
                port == 0 ||
                port < -1 ||
                port > 65535) {
                throw new IllegalArgumentException("Invalid session origin");
            }
            int defaultPort = scheme.equals("https") ? 443 : 80;
            String authority = host.toLowerCase(Locale.ROOT);
            String suffix = port == -1 || port == defaultPort
                ? "" : ":" + port;
            return new SessionOrigin(scheme + "://" + authority + suffix);
        } catch (URISyntaxException cause) {
            throw new IllegalArgumentException("Invalid session origin");
        }
    }

    String value() { return value; }

    /**
     * Null, unparsable or non-http(s) candidates yield false rather than throwing.
     */
    boolean matches(String candidate) {
        try {
            return value.equals(from(candidate).value);
        } catch (IllegalArgumentException cause) {
            return false;
        }
    }
}
