package com.fentetor.tv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** The TV and its remote for the start and the tests: keys, presses, time, and what the screen shows. */
class Tv {
    static HttpServer server; static Path data;
    ActivityController<MainActivity> controller; MainActivity activity; private int toasts;

    /** Starts the stand-in server in this process on a copy of its data (tests may change it), unless one is listening on server_url's port. */
    static void serverUp() throws Exception {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", 8085), 300); return; } catch (Exception none) {}
        if (data == null) { Path from = Path.of("stubs/data"), to = Files.createTempDirectory("stub-data"); try (Stream<Path> all = Files.walk(from)) { for (Path p : (Iterable<Path>) all::iterator) if (!p.equals(from)) Files.copy(p, to.resolve(from.relativize(p).toString())); } data = to; }
        server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, Path.class).invoke(null, 8085, data);
    }
    @Before public void up() throws Exception { serverUp(); }
    @After public void down() { close(); }
    /** Launches and answers the update offer of the first home with "পরে". */
    void home() { launch(); if (screen().contains("নতুন সংস্করণ")) click("পরে"); }
    static String posted() throws Exception { return Remote.get("http://127.0.0.1:8085/posted"); }
    /** What was posted after before (an earlier posted()). */
    static String since(String before) throws Exception { return posted().substring(before.length() - 1); }
    void shows(String... texts) { String screen = screen(); for (String t : texts) if (!screen.contains(t)) throw new AssertionError("no " + t + " in\n" + screen); }
    void hides(String... texts) { String screen = screen(); for (String t : texts) if (screen.contains(t)) throw new AssertionError(t + " in\n" + screen); }
    /** Lets ms pass on the main looper at once, without real time for the workers. */
    void skip(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    <T extends View> T view(Class<T> type) { return view(top(), type); }
    private static <T extends View> T view(View v, Class<T> type) { if (type.isInstance(v) && v.isShown()) return type.cast(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = view(((ViewGroup) v).getChildAt(i), type); if (f != null) return f; } return null; }
    static void serverDown() { server.stop(0); server = null; }
    MainActivity launch() { host(); controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); pump(3000); return activity; }
    /** The host's part of an update: what the downloaded archive holds (version 26) and that it and this app share one signer. */
    static void host() { Context app = RuntimeEnvironment.getApplication(); shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = archive(26, "5a17"); }
    /** Tells the host what the downloaded archive holds: this package at version, signed by signer (none when null); returns its signing info. */
    static SigningInfo archive(int version, String signer) {
        Context app = RuntimeEnvironment.getApplication(); SigningInfo signing = null; if (signer != null) { signing = new SigningInfo(); shadowOf(signing).setSignatures(new Signature[]{new Signature(signer)}); }
        PackageInfo info = new PackageInfo(); info.packageName = app.getPackageName(); info.setLongVersionCode(version); info.signingInfo = signing;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getFilesDir(), "updates/update.apk").getPath(), info); return signing;
    }
    void close() { if (controller != null) controller.pause().stop().destroy(); controller = null; }
    /** The app leaves for another screen and comes back to the front. */
    void away() { controller.pause().stop(); pump(300); controller.restart().resume(); pump(500); }
    /** The screens the app opened since the last call, a line each. */
    static String opened() { StringBuilder out = new StringBuilder(); for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) out.append("[opens] ").append(i.getAction()).append(' ').append(i.getData()).append(' ').append(i.getType()).append('\n'); return out.toString(); }
    /** Lets ms pass on the main looper in small steps, with real time for the worker threads and the player. */
    void pump(long ms) { for (long t = 0; t < ms; t += 25) { ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS); try { Thread.sleep(8); } catch (InterruptedException e) { return; } } }

    private Dialog dialog() { List<Dialog> shown = ShadowDialog.getShownDialogs(); for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i); return null; }
    private View top() { Dialog d = dialog(); return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(); }
    /** A key name as in KeyEvent (DPAD_DOWN, BACK, 7, …), pressed and released; arrows move the focus as Android's view root would. */
    void key(String name) { press(name, 0); }
    void hold(String name) { press(name, 700); }
    private void press(String name, long heldMs) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name); long now = android.os.SystemClock.uptimeMillis();
        boolean handled = send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)); pump(heldMs);
        send(new KeyEvent(now, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focus = top().findFocus(); if (!handled && direction != 0 && focus != null) { View next = focus.focusSearch(direction); if (next != null) next.requestFocus(direction); }
        pump(300);
    }
    private boolean send(KeyEvent e) { Dialog d = dialog(); return d != null ? d.dispatchKeyEvent(e) : activity.dispatchKeyEvent(e); }
    /** Presses the shown view or list row whose text is text, else the first that contains it; texts nothing would take a press on are passed over. */
    void click(String text) { View v = find(top(), text, true); if (v == null) v = find(top(), text, false); if (v == null) throw new AssertionError("nothing shows " + text + "\n" + screen()); View row = v; while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent(); if (row.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) row.getParent(); int p = list.getPositionForView(row); list.performItemClick(row, p, list.getItemIdAtPosition(p)); } else { while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent(); v.performClick(); } pump(400); }
    private static boolean pressable(View v) { for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v.isClickable() || v.getParent() instanceof AdapterView) return true; return false; }
    private View find(View v, String text, boolean exact) { if (!v.isShown()) return null; if (pressable(v) && v instanceof TextView && (exact ? ((TextView) v).getText().toString().trim().equals(text) : ((TextView) v).getText().toString().contains(text)) || pressable(v) && !(v instanceof TextView) && v.getContentDescription() != null && v.getContentDescription().toString().equals(text)) return v; if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text, exact); if (f != null) return f; } return null; }
    /** The shown texts in order, a list row on one line, the focused view or selected row marked with »; then a new toast. */
    String screen() { StringBuilder out = new StringBuilder(); Dialog d = dialog(); if (d != null) out.append("[dialog]\n"); texts(top(), out, false); if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n'); } return out.toString(); }
    /** In a FrameLayout, the topmost shown child that covers it whole with a (nearly) opaque colour hides those below. */
    private static int covered(ViewGroup group) {
        if (group instanceof FrameLayout) for (int i = group.getChildCount() - 1; i > 0; i--) { View c = group.getChildAt(i); if (c.isShown() && c.getWidth() == group.getWidth() && c.getHeight() == group.getHeight() && c.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) c.getBackground()).getColor()) >= 200) return i; }
        return 0;
    }
    private void texts(View v, StringBuilder out, boolean inRow) {
        if (!v.isShown()) return; boolean row = !inRow && v.getParent() instanceof AdapterView; if (row) out.append(v.isSelected() || ((View) v.getParent()).hasFocus() && ((AdapterView<?>) v.getParent()).getSelectedView() == v ? "» " : "• ");
        if (!(v instanceof TextView) && v.getContentDescription() != null && !(v.getParent() instanceof AdapterView)) out.append(v.isFocused() ? "» " : "").append('[').append(v.getContentDescription()).append(inRow || row ? "] " : "]\n");
        if (v instanceof WebView) out.append("[web] ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        if (v instanceof EditText && ((TextView) v).getText().length() == 0) out.append(v.isFocused() ? "» " : "").append('[').append(((TextView) v).getHint()).append("]\n");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) { out.append(v.isFocused() ? "» " : "").append(((TextView) v).getText().toString().replace('\n', ' ')).append(inRow || row ? " | " : "\n"); }
        if (v instanceof ViewGroup) for (int i = covered((ViewGroup) v); i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out, inRow || row);
        if (row) out.append('\n');
    }
}
