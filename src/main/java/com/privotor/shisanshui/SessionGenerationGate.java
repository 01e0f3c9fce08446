package com.privotor.shisanshui;

/**
 * Each begin or invalidate bumps the generation, so generation tokens handed out earlier stop
 * passing isCurrent.
 */
final class SessionGenerationGate {
    interface Operation {
        void run() throws Exception;
    }

    private final SessionOrigin allowedOrigin;
    private long generation;
    private boolean originAllowed;

    SessionGenerationGate(SessionOrigin allowedOrigin) {
        this.allowedOrigin = allowedOrigin;
    }

    synchronized long begin(String url) {
        generation++;
        originAllowed = allowedOrigin.matches(url);
        return generation;
    }

    synchronized void invalidate() {
        generation++;
        originAllowed = false;
    }

    synchronized long current() {
        return generation;
    }

    synchronized boolean isCurrent(long expected, String url) {
        return originAllowed && generation == expected && allowedOrigin.matches(url);
    }

    /**
     * Runs the operation while holding the lock, so no begin or invalidate can slip between the
     * check and the run.
     */
    synchronized boolean run(long expected, String url, Operation operation) throws Exception {
        if (!isCurrent(expected, url)) return false;
        operation.run();
        return true;
    }
}
