/*
 * Positions live in the "resume" preferences keyed by id, so a stored 0 or a missing key both read
 * as nothing to resume.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Positions of own videos left midway, by id, kept across restarts. */
final class ResumeStore {
    private final SharedPreferences kept;
    ResumeStore(Context context) { kept = context.getSharedPreferences("resume", Context.MODE_PRIVATE); }
    /**
     * put(id, 0) therefore behaves like clear(id) for reading, though the key stays.
     */
    ResumePoint get(String id) { long position = kept.getLong(id, 0); return position > 0 ? new ResumePoint(position) : null; }
    void put(String id, long position) { kept.edit().putLong(id, position).apply(); }
    void clear(String id) { kept.edit().remove(id).apply(); }
    void clearAll() { kept.edit().clear().apply(); }
}
