package com.fentetor.tv;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets a remote key act from its first press. Repeats act only while the press they belong to was
 * seen here; after clear() (a screen change) a key still held stays silent until released.
 */
final class RemoteKeyGate {
    private final Set<Integer> held = new HashSet<>();
    boolean down(int code, int repeat) { if (repeat > 0) return held.contains(code); held.add(code); return true; }
    void up(int code) { held.remove(code); }
    void clear() { held.clear(); }
}
