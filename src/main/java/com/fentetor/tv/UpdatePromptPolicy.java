package com.fentetor.tv;

import java.util.HashSet;
import java.util.Set;

/** When the app may offer an update by itself: a newer version, in front, idle, once per version per foreground stretch. */
final class UpdatePromptPolicy {
    private final Set<Integer> prompted = new HashSet<>(); private boolean stretch;
    void beginForeground() { stretch = true; }
    void endForeground() { stretch = false; prompted.clear(); }
    boolean shouldPrompt(int version, int current, boolean foreground, boolean playing, boolean busy) { return version > current && stretch && foreground && !playing && !busy && !prompted.contains(version); }
    void markPrompted(int version) { prompted.add(version); }
}
