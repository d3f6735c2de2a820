/*
 * Drives MainActivity end to end through Tv: each test launches the app while the local server
 * runs, presses keys and texts, lets time pass with pump, then checks the screen text, the
 * WebView's last URL, the intents the app started or the events the server received. Event checks
 * take a posted() snapshot before acting and read only since() afterwards, so events from earlier
 * tests are ignored.
 */
package com.fentetor.tv;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Replays, own videos, the app's own campaigns, notices, support, usage and updates, through MainActivity. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Start.TV)
public class MoreJobsTest extends Tv {
    /**
     * The first shown WebView, searched depth first from the top window (a shown dialog first),
     * gives the URL of the video being played.
     */
    private String page() { return shadowOf(view(WebView.class)).getLastLoadedUrl(); }
    /** Providers with their 24-hour counts, a provider's list, a replay, the next item, Back to the list; a failed sync still shows when the list is opened again. */
    @Test public void news() {
        // pump(4500) gives the worker threads real time to fetch the feeds before the provider
        // rows with their counts are checked.
        home(); click("খবর"); pump(4500); shows("Sample Khobor 2টি সাম্প্রতিক ভিডিও", "Desh Khobor 1টি সাম্প্রতিক ভিডিও");
        // The item this provider has outside the recent window must not be listed.
        click("Sample Khobor"); shows("সকালের খবর", "দুপুরের খবর"); hides("গতকালের খবর");
        click("সকালের খবর"); assertEquals("https://www.youtube.com/embed/khobAAAA001?autoplay=1", page());
        // The check only asks that the second video's id appear in the loaded URL.
        key("DPAD_RIGHT"); click("পরের ›"); assertTrue(page().contains("khobAAAA002"));
        // Back returns to the provider's list, whose header names the provider.
        key("BACK"); shows("‹ সংবাদমাধ্যম • Sample Khobor", "সকালের খবর");
        // With the server stopped, a dialog may appear after the refresh; it is dismissed only if
        // present so the next clicks reach the activity. Reopening the section must still show the
        // kept list under the no-connection header.
        serverDown(); click("হালনাগাদ"); pump(1500); if (screen().contains("[dialog]")) click("পরে"); click("হোম"); click("খবর"); shows("সার্ভারে সংযোগ হয়নি • রাখা তালিকা • ");
    }
    @Test public void movies() {
        home(); click("সিনেমা"); pump(4500); shows("সব প্রকাশক • 3টি সিনেমা");
        // The order is checked by where each title first appears in the screen text.
        String list = screen(); assertTrue(list.indexOf("নতুন ডাবিং সিনেমা") < list.indexOf("ক্লাসিক সিনেমা") && list.indexOf("ক্লাসিক সিনেমা") < list.indexOf("পুরোনো ডাবিং সিনেমা"));
        click("ক্লাসিক সিনেমা"); assertTrue(page().contains("clasDDDD001"));
    }
    /** The list, playback, the resume offer ("শুরু থেকে" starts at 0), clearing kept positions in settings. */
    @Test public void ownVideos() {
        // pump(2100) lets the video play before Back returns to the list.
        home(); click("ভিডিও"); pump(4500); shows("▶  স্টুডিওর ভেতরে"); click("▶  Sample Vision-এ স্বাগতম"); pump(2100); key("BACK"); shows("Sample Vision-এ স্বাগতম");
        // The offer is matched on "0:0"; with the m:ss format that ResumePoint.time gives, this
        // covers 0:00 to 0:09.
        pump(9000); key("BACK"); click("▶  Sample Vision-এ স্বাগতম"); shows("যেখান থেকে দেখছিলেন", "0:0"); click("শুরু থেকে");
        // Choosing to start over must drop the kept position at once, checked straight through
        // ResumeStore.
        ResumeStore kept = new ResumeStore(activity); assertNull(kept.get("own_welcome")); pump(2100); key("BACK"); shows("Sample Vision-এ স্বাগতম");
        // A position is put back by hand so the settings action has something to clear.
        kept.put("own_welcome", 9000); key("BACK"); click("হোম"); click("সেটিংস"); click("ভিডিওর রাখা অবস্থান মুছুন"); shows("[toast] রাখা অবস্থান মুছে দেওয়া হয়েছে"); assertNull(kept.get("own_welcome"));
    }
    @Test public void preRollSkipAndEvents() throws Exception {
        // The snapshot comes before home() so since() covers only this test. DPAD_CENTER on home
        // starts a channel, which is preceded by the countdown.
        String before = posted(); home(); key("DPAD_CENTER"); shows("প্রচার • 5", "2 সেকেন্ড পর এড়ানো যাবে");
        // The first Back during the countdown leaves the pre-roll shown; after pump(2000) the
        // second Back skips it and reaches the channel. pump(500) lets the event posts arrive.
        key("BACK"); shows("প্রচার • "); pump(2000); key("BACK"); shows("CH 01  •  Sample News"); pump(500);
        String sent = since(before); assertTrue(sent, sent.contains("\"name\":\"ad_shown\"") && sent.contains("\"name\":\"ad_skipped\"") && sent.contains("preroll-1"));
    }
    @Test public void sectionCampaign() {
        // The picker stays hidden while the section campaign runs; pump(4200) moves just past it.
        home(); click("খবর"); shows("প্রচার • 4"); hides("সংবাদমাধ্যম বেছে নিন"); pump(4200); shows("সংবাদমাধ্যম বেছে নিন");
        click("হোম"); shows("সরাসরি টিভি"); hides("প্রচার • ");
    }
    @Test public void homeBanner() throws Exception {
        // pump(300) gives the ad_opened post time to reach the server.
        String before = posted(); home(); click("প্রচার"); shows("Back চাপলে বন্ধ হবে"); key("BACK"); hides("Back চাপলে বন্ধ হবে"); shows("সরাসরি টিভি"); pump(300);
        String sent = since(before); assertTrue(sent, sent.contains("\"name\":\"ad_opened\"") && sent.contains("banner-1"));
    }
    @Test public void notices() {
        home(); click("● নতুন চ্যানেল • খেলার বিভাগে Khela Plus যোগ হয়েছে।"); shows("সংযোগের খবর", "নতুন চ্যানেল খেলার বিভাগে Khela Plus যোগ হয়েছে।");
    }
    @Test public void supportReport() throws Exception {
        String before = posted(); home(); click("সহায়তা"); shows("ফোন: +880 1700-000000", "ইমেইল: help@sample.example");
        click("সমস্যা জানান"); pump(1000); shows("সমস্যার খবর পাঠানো হয়েছে। নম্বর: ");
        // The report sent here has an empty errorCode.
        String sent = since(before); assertTrue(sent, sent.contains("\"path\":\"support\"") && sent.contains("\"networkStatus\":\"") && sent.contains("\"errorCode\":\"\"") && sent.contains("\"appVersion\":\"10.5-pro\""));
    }
    /** The offer of the first home; a check from settings; download, verification, the permission step, the installer. */
    @Test public void update() {
        // launch() rather than home(), so the first home keeps its update offer.
        launch(); shows("নতুন সংস্করণ 10.6-pro", "আপডেট করুন"); click("পরে"); pump(300); hides("আপডেট করুন\\n");
        // The pauses give the download and its verification real time to finish.
        click("সেটিংস"); click("অ্যাপ আপডেট পরীক্ষা করুন"); pump(1000); click("আপডেট করুন"); pump(1500); shows("আপডেট প্রস্তুত");
        // Without install permission the app first opens the system screen for unknown sources.
        click("ইনস্টল"); shows("ইনস্টলের অনুমতি"); click("অনুমতির সেটিংস"); assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // away() pauses and resumes the app so it sees the newly granted permission before Install
        // is pressed again.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); away(); click("ইনস্টল");
        Intent install = shadowOf(activity).getNextStartedActivity(); assertEquals("application/vnd.android.package-archive", install.getType());
    }
    /** Open and close reach the server, with no channel; nothing once counting is off. */
    @Test public void usageCounting() throws Exception {
        // pause().stop() is what makes the app report the close event.
        String before = posted(); home(); controller.pause().stop(); pump(800);
        // The events carry an install id but no channel id; close() ends this run so home() below
        // launches afresh.
        String sent = since(before); assertTrue(sent, sent.contains("\"name\":\"open\"") && sent.contains("\"name\":\"close\"") && sent.contains("\"install\":\"") && !sent.contains("sample-news")); close();
        home(); click("সেটিংস"); click("বেনামি ব্যবহার গণনা: চালু"); shows("বেনামি ব্যবহার গণনা: বন্ধ"); key("BACK");
        // With counting off, starting and leaving a channel and then stopping the app must post no
        // event at all.
        before = posted(); key("DPAD_CENTER"); pump(2100); key("BACK"); controller.pause().stop(); pump(800); assertFalse(since(before).contains("\"name\""));
    }
}
