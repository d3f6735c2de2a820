package com.fentetor.tv;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity under Robolectric (the TV stand-in), driven by one command a line from
 * standard input: a key name as in KeyEvent, "hold KEY", "click TEXT", "wait SECONDS", "launch" (close
 * the app and open it again), "allow installs" or "return" (leave for another screen and come back).
 * After each it prints what the screen shows and the screens the app opened. Not a test: surefire
 * does not pick it up.
 */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Start.TV)
public class Start {
    static final String TV = "w960dp-h540dp-land-television-xhdpi";
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }
    @Test public void run() throws Exception {
        Tv.serverUp(); Tv tv = new Tv(); tv.launch(); System.out.println(tv.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim(); if (line.isEmpty()) continue;
            try { if (line.startsWith("wait ")) tv.pump((long) (Double.parseDouble(line.substring(5)) * 1000)); else if (line.startsWith("hold ")) tv.hold(line.substring(5).trim()); else if (line.startsWith("click ")) tv.click(line.substring(6).trim());
                  else if (line.equals("launch")) { tv.close(); tv.launch(); } else if (line.equals("allow installs")) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true); else if (line.equals("return")) tv.away(); else tv.key(line.toUpperCase()); }
            catch (Throwable t) { System.out.println("? " + t.getMessage()); }
            System.out.println("--- " + line + "\n" + tv.screen() + Tv.opened());
        }
        tv.close();
    }
}
