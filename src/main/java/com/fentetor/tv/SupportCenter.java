/*
 * Shows the contacts in a dialog whose Report button posts a diagnostics summary on a single
 * background thread. The server's answer, or a failure notice, comes back through the main handler
 * as a new dialog. show() keeps at most one dialog open by dismissing the previous one. close()
 * marks the center closed so late results are not shown, and stops the executor.
 */
package com.fentetor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The support contacts from the experience file, and a problem report posted to the server. */
final class SupportCenter {
    private final Context context; private final boolean tv; private final ExecutorService io = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog; private boolean closed;
    SupportCenter(Context context, boolean tv) { this.context = context; this.tv = tv; }
    void open(ExperienceConfig experience, String channelId, JSONObject diagnostics) {
        // Each contact is a pair: index 0 is the label, index 1 the value.
        StringBuilder text = new StringBuilder(); for (String[] contact : experience.contacts) text.append(contact[0]).append(": ").append(contact[1]).append('\n');
        if (text.length() == 0) text.append("সহায়তার যোগাযোগ এখনো পাওয়া যায়নি।\n");
        text.append(tv ? "\nরিমোটে ‘সমস্যা জানান’ বেছে নিলে " : "\n‘সমস্যা জানান’ চাপলে ").append("চ্যানেল, সংযোগের অবস্থা ও অ্যাপের সংস্করণ পাঠানো হবে।");
        show(new AlertDialog.Builder(context).setTitle("সহায়তা").setMessage(text).setPositiveButton("সমস্যা জানান", (d, w) -> report(channelId, diagnostics)).setNegativeButton("বন্ধ করুন", null));
    }
    private void show(AlertDialog.Builder builder) { if (dialog != null) dialog.dismiss(); dialog = builder.show(); }
    private void report(String channelId, JSONObject diagnostics) {
        io.execute(() -> {
            String result;
            try {
                // Missing diagnostics keys become empty strings through optString.
                JSONObject body = new JSONObject().put("channelId", channelId).put("networkStatus", diagnostics.optString("networkStatus")).put("errorCode", diagnostics.optString("errorCode")).put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                // Any failure, including a non-2xx reply or an unparsable body, falls to the catch
                // and shows the retry notice instead.
                result = "সমস্যার খবর পাঠানো হয়েছে। নম্বর: " + new JSONObject(Remote.post(Remote.resolve(context.getString(R.string.server_url), "support"), body.toString())).optString("id");
            } catch (Exception e) { result = "এখন পাঠানো যায়নি। ইন্টারনেট দেখে আবার চেষ্টা করুন।"; }
            // Checked on the main thread, so a report that finishes after close() shows nothing.
            String shown = result; main.post(() -> { if (!closed) show(new AlertDialog.Builder(context).setTitle("সমস্যা জানান").setMessage(shown).setPositiveButton("ঠিক আছে", null)); });
        });
    }
    /**
     * shutdownNow also interrupts a report still running.
     */
    void close() { closed = true; if (dialog != null) dialog.dismiss(); io.shutdownNow(); }
}
