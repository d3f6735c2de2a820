package com.fentetor.tv;

import java.util.Locale;

/** Where an own video was left, in ms. */
final class ResumePoint {
    final long position;
    ResumePoint(long position) { this.position = position; }
    /** Own videos keep a position; live streams, replays and channels do not. */
    static boolean eligible(String id, boolean ownVideo, String type) { return ownVideo && id.startsWith("own_") && !"live".equals(type); }
    /** m:ss, or h:mm:ss from an hour on. */
    String time() { long s = position / 1000; return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format(Locale.US, "%d:%02d", s / 60, s % 60); }
}
