package com.fentetor.tv;

import java.util.Locale;

/** Search on the live list: by name (case and spaces ignored) or by number, Bengali digits read as digits. */
final class ChannelAliases {
    private ChannelAliases() {}
    static boolean matches(String name, int number, String query) {
        String q = plain(query); if (q.isEmpty()) return true;
        return plain(name).contains(q) || q.matches("[0-9]+") && q.replaceFirst("^0+(?=.)", "").equals(String.valueOf(number));
    }
    private static String plain(String value) { StringBuilder out = new StringBuilder(); for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) if (c >= '০' && c <= '৯') out.append((char)('0' + c - '০')); else if (!Character.isWhitespace(c)) out.append(c); return out.toString(); }
}
