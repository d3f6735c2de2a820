package com.fentetor.tv;

import java.util.List;

/** Which keys act as TV keys on which screen, and list positions kept by item id. */
final class BrowseNavigation {
    private BrowseNavigation() {}
    /** Digits and the guide key: on the live home while not typing a search, or while a numbered channel plays. */
    static boolean channelKeys(boolean live, boolean typingSearch, boolean playing, int number) { return live ? !typingSearch : playing && number > 0; }
    /** Up/down step to the next item while a numbered channel or an own video plays; replays keep them for the page. */
    static boolean adjacentKeys(boolean playing, int number, String categoryId) { return playing && (number > 0 || "OWN_VIDEO".equals(categoryId)); }
    /** OK on the live list: the list is on screen and focused and the search field is not being typed in. */
    static boolean liveSelection(boolean live, boolean attached, boolean listFocus, boolean typingSearch) { return live && attached && listFocus && !typingSearch; }

    /** A list position kept as the ids of the first visible and the selected rows, with the first row's pixel offset. */
    static final class Bookmark {
        final int offset; private final String first, selected;
        Bookmark(List<String> ids, int first, int selected, int offset) { this.first = at(ids, first); this.selected = at(ids, selected); this.offset = offset; }
        private static String at(List<String> ids, int i) { return i >= 0 && i < ids.size() ? ids.get(i) : null; }
        int selectedIn(List<String> ids) { return selected == null ? -1 : ids.indexOf(selected); }
        int firstIn(List<String> ids) { return first == null ? -1 : ids.indexOf(first); }
    }
}
