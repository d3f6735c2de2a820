/*
 * Plain JUnit checks without Robolectric: static helpers and small value types are called directly
 * with fixed ids and times, so each rule's edge cases are checked in isolation. Every test builds
 * its own objects, and NOW and HOUR give the time checks a fixed clock.
 */
package com.fentetor.tv;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, where a fault could slip past the job tests. */
public class RulesTest {
    /**
     * NOW is a fixed instant in milliseconds, so the windows never depend on the real clock.
     */
    private static final long HOUR = 3_600_000L, NOW = 1_800_000_000_000L;
    @Test public void bookmarkFollowsIdsWhenTheListChanges() {
        // The asserts read index 1 as the first shown id (b) and index 2 as the selected id (c).
        BrowseNavigation.Bookmark kept = new BrowseNavigation.Bookmark(Arrays.asList("a", "b", "c", "d"), 1, 2, -12);
        // c moves from index 2 of the kept list to index 3 of the new one; firstIn finds b at 0.
        assertEquals(3, kept.selectedIn(Arrays.asList("x", "a", "b", "c")));
        assertEquals(0, kept.firstIn(Arrays.asList("b", "d")));
        // A selected id that has left the list gives -1.
        assertEquals(-1, kept.selectedIn(Arrays.asList("a", "b", "d")));
        // A selected index outside the kept list gives -1 rather than throwing.
        assertEquals(-1, new BrowseNavigation.Bookmark(Collections.singletonList("a"), -1, 4, 0).selectedIn(Collections.singletonList("a")));
    }
    @Test public void whichKeysActAsTvKeys() {
        // The first flag alone is enough, but the second flag cancels it; the third flag needs a
        // count above zero.
        assertTrue(BrowseNavigation.channelKeys(true, false, false, 0)); assertFalse(BrowseNavigation.channelKeys(true, true, false, 0));
        assertTrue(BrowseNavigation.channelKeys(false, false, true, 3)); assertFalse(BrowseNavigation.channelKeys(false, false, true, 0)); assertFalse(BrowseNavigation.channelKeys(false, false, false, 3));
        // Adjacent keys need the first flag: NEWS needs a count, OWN_VIDEO works with 0, and
        // NEWS_REPLAY is always refused.
        assertTrue(BrowseNavigation.adjacentKeys(true, 2, "NEWS")); assertTrue(BrowseNavigation.adjacentKeys(true, 0, "OWN_VIDEO"));
        assertFalse(BrowseNavigation.adjacentKeys(true, 0, "NEWS_REPLAY")); assertFalse(BrowseNavigation.adjacentKeys(false, 2, "NEWS"));
        // Live selection needs the first three flags true and the last false.
        assertTrue(BrowseNavigation.liveSelection(true, true, true, false)); assertFalse(BrowseNavigation.liveSelection(true, true, false, false)); assertFalse(BrowseNavigation.liveSelection(true, true, true, true));
    }
    @Test public void keyGateRepeatsAndReleases() {
        // A repeat (count 1) of a held key passes.
        RemoteKeyGate gate = new RemoteKeyGate(); assertTrue(gate.down(20, 0)); assertTrue(gate.down(20, 1));
        // After clear(), presses are refused until the key is released. After a release only a
        // fresh press (count 0) passes, and a repeat with count 3 does not.
        gate.clear(); assertFalse(gate.down(20, 2)); gate.up(20); assertTrue(gate.down(20, 0)); gate.up(20); assertFalse(gate.down(20, 3));
    }
    @Test public void updatePromptOncePerVersionAndStretch() {
        // No prompt before a foreground stretch has begun, even with version 26 above 25.
        UpdatePromptPolicy policy = new UpdatePromptPolicy(); assertFalse(policy.shouldPrompt(26, 25, true, false, false));
        policy.beginForeground(); assertTrue(policy.shouldPrompt(26, 25, true, false, false));
        // Equal versions, a false third flag or either last flag set each block the prompt.
        assertFalse(policy.shouldPrompt(25, 25, true, false, false)); assertFalse(policy.shouldPrompt(26, 25, false, false, false)); assertFalse(policy.shouldPrompt(26, 25, true, true, false)); assertFalse(policy.shouldPrompt(26, 25, true, false, true));
        // The mark blocks only version 26; a newer 27 still prompts.
        policy.markPrompted(26); assertFalse(policy.shouldPrompt(26, 25, true, false, false)); assertTrue(policy.shouldPrompt(27, 25, true, false, false));
        // A new foreground stretch forgets the mark.
        policy.endForeground(); policy.beginForeground(); assertTrue(policy.shouldPrompt(26, 25, true, false, false));
    }
    @Test public void searchByNameOrNumber() {
        // The empty query matches every channel; case and spaces are ignored; "01" matches number
        // 1.
        assertTrue(ChannelAliases.matches("Sample News", 1, "")); assertTrue(ChannelAliases.matches("Sample News", 1, "samplen EWS")); assertTrue(ChannelAliases.matches("Sample News", 1, "01"));
        // Bengali digits match the number; "1" does not match 12, so numbers match whole. A name
        // that matches fails when the number part does not.
        assertTrue(ChannelAliases.matches("Khela Plus", 12, "১২")); assertFalse(ChannelAliases.matches("Khela Plus", 12, "1")); assertFalse(ChannelAliases.matches("Sample News", 1, "news 2"));
    }
    @Test public void newsWindowsAndStaleness() {
        // Items 1, 23 and 25 hours old fall on either side of the default 24-hour window.
        NewsCatalog.Item fresh = new NewsCatalog.Item("a", "A", "", NOW - HOUR), late = new NewsCatalog.Item("b", "B", "", NOW - 23 * HOUR), old = new NewsCatalog.Item("c", "C", "", NOW - 25 * HOUR);
        NewsCatalog.Provider one = new NewsCatalog.Provider("p", "P", false, Arrays.asList(old, fresh, late)), two = new NewsCatalog.Provider("q", "Q", true, Collections.singletonList(new NewsCatalog.Item("d", "D", "", NOW - 2 * HOUR)));
        // The 25-hour item is dropped; with a 2-hour window only the 1-hour item stays.
        assertEquals(Arrays.asList(fresh, late), one.recentItems(NOW)); assertEquals(Collections.singletonList(fresh), one.recentItems(NOW, 2 * HOUR));
        // The catalog was synced half an hour before NOW.
        NewsCatalog news = new NewsCatalog(Arrays.asList(one, two), NOW - HOUR / 2, false); List<NewsCatalog.Item> all = news.allMovies(NOW);
        // allMovies merges both providers newest first, 1h, 2h, 23h, 25h, keeping even the item
        // outside the window.
        assertEquals(Arrays.asList("a", "d", "b", "c"), Arrays.asList(all.get(0).videoId, all.get(1).videoId, all.get(2).videoId, all.get(3).videoId));
        // One hour later, an hour and a half has passed since the sync, which makes it stale; the
        // empty catalog is never stale.
        assertFalse(news.stale(NOW)); assertTrue(news.stale(NOW + HOUR)); assertFalse(NewsCatalog.empty().stale(NOW));
    }
    @Test public void campaignAndNoticeWindows() {
        ContentCatalog.Campaign ended = new ContentCatalog.Campaign("ended", "pre_roll", "", "", 5, 0, 0, NOW), open = new ContentCatalog.Campaign("open", "pre_roll", "", "", 5, 0, NOW, 0), banner = new ContentCatalog.Campaign("banner", "home_banner", "", "", 5, 0, 0, 0);
        ContentCatalog content = new ContentCatalog(Arrays.asList(ended, open, banner), Collections.emptyList(), new ContentCatalog.Policy("", 0));
        // At exactly NOW the campaign ending then is no longer active and the one starting then
        // is; one millisecond earlier it is the reverse. No campaign of that kind gives null.
        assertEquals("open", content.activeCampaign("pre_roll", NOW).id); assertEquals("ended", content.activeCampaign("pre_roll", NOW - 1).id); assertNull(content.activeCampaign("section", NOW));
        ExperienceConfig.Notice later = new ExperienceConfig.Notice("t", "m", "info", NOW + HOUR, 0);
        ExperienceConfig experience = new ExperienceConfig(ExperienceConfig.defaults().ads, Collections.singletonList(later), Collections.emptyList());
        // A notice becomes active at its start time and not before.
        assertTrue(experience.activeNotices(NOW).isEmpty()); assertEquals(1, experience.activeNotices(NOW + HOUR).size());
    }
    @Test public void resumeRules() {
        // Resuming needs an own_ id, the flag and a non-live kind.
        assertTrue(ResumePoint.eligible("own_a", true, "mp4")); assertFalse(ResumePoint.eligible("own_a", true, "live")); assertFalse(ResumePoint.eligible("news_x", false, "hls"));
        // 65_900 ms truncates to 65 s, which gives 1:05; past an hour, a field for hours is added:
        // 3_723_000 ms gives 1:02:03.
        assertEquals("1:05", new ResumePoint(65_900).time()); assertEquals("1:02:03", new ResumePoint(3_723_000).time());
    }
}
