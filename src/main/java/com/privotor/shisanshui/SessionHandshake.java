package com.privotor.shisanshui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Not synchronized. Collects up to six candidate ports per attempt until one is acknowledged as
 * the selected port.
 */
final class SessionHandshake<Port> {
    private final List<Port> candidates = new ArrayList<>();
    private Port selected;
    private boolean evaluating;
    private long attempt;

    boolean canStart() {
        return !evaluating && candidates.isEmpty() && selected == null;
    }

    boolean active() {
        return selected != null;
    }

    long beginAttempt() {
        if (active()) return -1;
        evaluating = true;
        return ++attempt;
    }

    boolean isAttempt(long value) {
        return value == attempt && !active();
    }

    /**
     * Any call for the current attempt ends evaluation; calls from a superseded attempt, or beyond
     * the sixth candidate, are rejected.
     */
    boolean addCandidate(long value, Port port) {
        if (!isAttempt(value)) return false;
        evaluating = false;
        if (port == null || candidates.size() >= 6) return false;
        candidates.add(port);
        return true;
    }

    boolean accepts(Port port) {
        if (active()) return selected == port;
        for (Port candidate : candidates) if (candidate == port) return true;
        return false;
    }

    /**
     * Returns the other candidates as stale; acknowledging the already selected port again returns
     * an empty list.
     */
    List<Port> acknowledge(Port port) {
        if (!accepts(port)) return Collections.emptyList();
        selected = port;
        List<Port> stale = new ArrayList<>();
        for (Port candidate : candidates) if (candidate != port) stale.add(candidate);
        candidates.clear();
        candidates.add(port);
        return Collections.unmodifiableList(stale);
    }

    List<Port> clear() {
        List<Port> stale = Collections.unmodifiableList(new ArrayList<>(candidates));
        candidates.clear();
        selected = null;
        evaluating = false;
        // Bumping the attempt makes any in-flight attempt number fail isAttempt.
        attempt++;
        return stale;
    }
}
