package com.privotor.shisanshui;

import android.webkit.PermissionRequest;

/**
 * Static checks only; decides whether a page's audio-capture permission request may be granted.
 */
final class SessionAudioPolicy {
    private SessionAudioPolicy() {}

    static boolean allows(SessionOrigin expected,
                          String pageUrl,
                          String requestOrigin,
                          long active,
                          long requestGeneration,
                          String[] resources) {
        // Grants only for the live nonzero generation, when page and requester match the expected
        // origin and audio capture is the sole requested resource.
        return active > 0 &&
            active == requestGeneration &&
            expected.matches(pageUrl) &&
            expected.matches(requestOrigin) &&
            resources != null &&
            resources.length == 1 &&
            PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }
}
