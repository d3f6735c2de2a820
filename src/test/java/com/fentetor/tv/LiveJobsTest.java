package com.fentetor.tv;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertTrue;

/** The live channel jobs, each through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Start.TV)
public class LiveJobsTest extends Tv {
    /** Live home from the server; the kept copy with the server down; the splash error with neither. */
    @Test public void start() throws Exception {
        home(); shows("01  Sample News", "সব  4", "খবর  2", "খেলা  2", "4টি চ্যানেল  •  তালিকা হালনাগাদ"); close();
        serverDown();
        try {
            home(); shows("01  Sample News", "রাখা তালিকা ব্যবহার হচ্ছে"); close();
            for (File kept : activity.getFilesDir().listFiles()) kept.delete();
            launch(); shows("চ্যানেল তালিকা খোলা যায়নি।"); hides("Sample News");
        } finally { serverUp(); }
    }
    @Test public void categoriesAndSearch() {
        home(); click("খেলা  2"); shows("03  Sample Sports", "12  Khela Plus"); hides("01  Sample News");
        click("সব  4"); EditText search = view(EditText.class); search.setText("desh KHOBOR"); pump(100); shows("02  Desh Khobor"); hides("01  Sample News", "03  Sample Sports");
        search.setText("১২"); pump(100); shows("12  Khela Plus"); hides("02  Desh Khobor");
    }
    /** The pre-roll first; the lan source fails and the internet one plays; a dead stream fails and retry tries again. */
    @Test public void playChannel() {
        home(); key("DPAD_CENTER"); shows("প্রচার • "); pump(2100); key("BACK");
        shows("CH 01  •  Sample News", "চ্যানেল চালু হচ্ছে…"); pump(10000); hides("চ্যানেল চালু হচ্ছে…", "বিকল্প উৎস", "চালানো যাচ্ছে না");
        key("1"); key("2"); pump(10000); shows("CH 12  •  Khela Plus", "চ্যানেলটি এখন চালানো যাচ্ছে না।", "আবার চেষ্টা করুন");
        click("আবার চেষ্টা করুন"); shows("চ্যানেল চালু হচ্ছে…"); hides("আবার চেষ্টা করুন");
    }
    /** Plays the selected channel past its pre-roll. */
    private void watchFirst() { key("DPAD_CENTER"); pump(2100); key("BACK"); pump(10000); }
    @Test public void zapping() {
        home(); watchFirst(); key("DPAD_DOWN"); shows("CH 02  •  Desh Khobor"); hides("প্রচার • ");
        click("পরের ›"); shows("CH 03  •  Sample Sports"); click("‹ আগের"); shows("CH 02  •  Desh Khobor");
        key("9"); pump(1200); shows("এই নম্বরে চ্যানেল নেই", "CH 02");
        key("MENU"); shows("চ্যানেল তালিকা", "12   Khela Plus"); click("03   Sample Sports"); shows("CH 03  •  Sample Sports");
    }
    @Test public void playPause() {
        home(); watchFirst(); key("MEDIA_PLAY_PAUSE"); shows("Ⅱ থামানো আছে"); key("MEDIA_PLAY_PAUSE"); hides("থামানো");
    }
    /** Holding OK and the preview's button; the favourites list. */
    @Test public void favourites() {
        home(); hold("DPAD_CENTER"); shows("[toast] পছন্দের তালিকায় রাখা হয়েছে", "01  Sample News | ISP + অনলাইন | ★"); hides("প্রচার • ");
        key("DPAD_DOWN"); click("☆ পছন্দের তালিকায়"); click("★ পছন্দ"); shows("পছন্দের চ্যানেল", "01  Sample News", "02  Desh Khobor"); hides("03  Sample Sports");
    }
    @Test public void recentlyWatched() {
        home(); key("DPAD_DOWN"); watchFirst(); key("BACK"); click("সম্প্রতি দেখা"); shows("02  Desh Khobor"); hides("01  Sample News");
    }
    /** Data saving and auto-play of the last channel (it plays at the next start); easy mode rebuilds the home. */
    @Test public void settingsSwitches() {
        home(); key("DPAD_DOWN"); watchFirst(); key("BACK"); click("সেটিংস");
        click("ডেটা সাশ্রয়: বন্ধ"); shows("ডেটা সাশ্রয়: চালু", "[toast] পরের চ্যানেল থেকে কার্যকর হবে"); click("শেষ চ্যানেল নিজে চালু: বন্ধ"); shows("শেষ চ্যানেল নিজে চালু: চালু");
        click("সহজ মোড: বন্ধ"); key("BACK"); shows("কী করতে চান?"); close();
        launch(); shows("প্রচার • "); pump(2500); shows("CH 02  •  Desh Khobor");
    }
    @Test public void easyHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putBoolean("easy_mode", true).commit();
        home(); shows("কী করতে চান?", "● নতুন চ্যানেল"); click("★ পছন্দের চ্যানেল"); shows("পছন্দের চ্যানেল", "সব  4");
        key("BACK"); shows("কী করতে চান?"); click("সব বিভাগ ও সেটিংস"); hides("কী করতে চান?"); key("BACK"); shows("অ্যাপ বন্ধ করবেন?");
    }
    /** A user refresh; a catalog that arrives while a channel plays waits for the next screen. */
    @Test public void sync() throws Exception {
        home(); click("সেটিংস"); click("চ্যানেল তালিকা হালনাগাদ করুন"); shows("[toast] পেছনে পরীক্ষা চলছে।"); pump(1500); shows("[toast] চ্যানেল তালিকা পরীক্ষা শেষ।");
        while (screen().startsWith("[dialog]")) key("BACK"); // the settings, and the update offer that the same press checks for
        Path file = data.resolve("catalog.json"); String kept = Files.readString(file);
        try {
            watchFirst(); Files.writeString(file, kept.replace("Desh Khobor", "Notun Khobor")); skip(5 * 60 * 1000); pump(1500);
            hides("সরাসরি টিভি"); key("BACK"); shows("02  Notun Khobor");
        } finally { Files.writeString(file, kept); }
    }
    /** Playback, then the search field, then the exit confirmation. */
    @Test public void backAndExit() {
        home(); watchFirst(); key("BACK"); view(EditText.class).setText("khela"); pump(100); hides("02  Desh Khobor");
        key("BACK"); shows("02  Desh Khobor"); key("BACK"); shows("অ্যাপ বন্ধ করবেন?"); click("বন্ধ করুন"); assertTrue(activity.isFinishing());
    }
}
