/*
 * Runs the TV app's user interface from one activity that builds its screens in code inside a
 * single root FrameLayout: the live-channel home, an easy-mode landing, news and movie feeds, own
 * videos, the player, and settings dialogs. Startup loads cached catalogs on a worker thread and
 * posts them back to the main thread. sync later refreshes them in the background and swaps them
 * in, holding back a new channel catalog while something plays. Each screen builder starts with
 * prepareBrowseScreen, which stops playback, clears key state and drops view references, so
 * delayed callbacks check liveHome, alive or view identity before touching views. Remote keys go
 * through dispatchKeyEvent, and app updates move through check, offer, download, verify and
 * install.
 */
package com.fentetor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Acts as the PlayerController listener: state and ready report playback progress back here, and
 * both ignore calls once the activity is destroyed or the player screen is no longer active.
 */
public final class MainActivity extends Activity implements PlayerController.Listener {
    /**
     * Fixed to true, so every tv ? a : b choice in this class takes its first branch, and the
     * TV-only paths in configureYoutubeChrome, hidePlayerChrome and the key handler are live.
     */
    private final boolean tv = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * io runs repository loads, syncs and usage flushes on two threads. updateIo is a single
     * thread, so an update check and an APK download run one after the other, and readyLoaded is
     * only touched from that thread.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2), updateIo = Executors.newSingleThreadExecutor();
    /**
     * Each flag is set with compareAndSet before background work starts and cleared on the main
     * thread when the results are posted back, so at most one update check and one sync are in
     * flight.
     */
    private final AtomicBoolean updateChecking = new AtomicBoolean(), syncRunning = new AtomicBoolean();
    private final UpdatePromptPolicy updatePrompts = new UpdatePromptPolicy();
    /**
     * Scroll bookmarks keyed by feed, such as movies, news/providers or news/ plus a provider id.
     * They are kept for the activity's lifetime, so returning to a feed restores its position.
     */
    private final Map<String, BrowseNavigation.Bookmark> feedBookmarks = new HashMap<>();
    private final List<String> feedIds = new ArrayList<>();
    /**
     * feedKey names the feed on screen and is empty when none is shown. pendingFeedFocus carries a
     * button label across a feed rebuild and is used up by the next focusFeed call.
     */
    private String updateStatus = "অ্যাপের আপডেট পরীক্ষা হবে…", feedKey = "", pendingFeedFocus = "";
    private CatalogRepository repository; private ContentRepository contentRepository; private ExperienceRepository experienceRepository;
    private NewsRepository newsRepository, moviesRepository; private ReleaseUpdater updater; private PlayerController controller;
    private MediaImages images; private ChannelLogos logos; private SupportCenter support; private PreRoll preRoll;
    private UsageQueue usage; private AdEventQueue adEvents; private StablePreferences preferences;
    private HomePosters homePosters; private SectionAds sectionAds; private ResumeStore resumeStore;
    private AbsListView feedList; private TextView feedFreshness; private ContentCatalog content = ContentCatalog.empty();
    /**
     * The fetch-failed flags come from the last sync and only change the freshness text. A failed
     * fetch keeps the previous catalog in place.
     */
    private NewsCatalog news = NewsCatalog.empty(), movies = NewsCatalog.empty(); private boolean newsFetchFailed, moviesFetchFailed;
    private String browseKind = "", newsProvider = "", movieProvider = "";
    /**
     * Count of recent news items at the moment the news screen was built. newsExpiry compares
     * against it to notice items ageing out.
     */
    private int displayedNewsCount;
    /**
     * Feed items behind the replay now playing, so next can step through neighbouring news or
     * movie videos.
     */
    private List<NewsCatalog.Item> replayItems = new ArrayList<>();
    private final RemoteKeyGate remoteKeys = new RemoteKeyGate();
    private ExperienceConfig experience = ExperienceConfig.defaults();
    /**
     * pendingCatalog holds a channel catalog synced while something played or a pre-roll ran.
     * prepareBrowseScreen promotes it to catalog when the next screen is built.
     */
    private Catalog catalog, pendingCatalog; private boolean playing, locked, fullscreen, playerFailed, browsingVideos, permissionVisit;
    private boolean centerHeld, longFired, foreground, recommendShownThisOpen, simpleLanding, opened, readyLoaded, verifiedUpdate;
    private FrameLayout root, videoFrame; private LinearLayout home, searchBox, playerScreen, categoryBar, playerFeedback, playerButtons, playerOverlay;
    private View playerHud, playerControls; private TextView noticeView; private TextView networkText, playerTitle, playerStatus, guideHeading, previewTitle, previewMeta, updateStatusView, numberToast;
    /**
     * numberCommitHeld keeps OK swallowed after it committed a typed number, until its key-up
     * arrives. downloadBusy blocks new syncs, update checks and downloads while an APK is fetched.
     * alive turns false in onDestroy, and background results check it before touching state.
     */
    private boolean numberCommitHeld, downloadBusy, alive = true;
    private Button lockButton, favoriteButton, screenButton, retryButton, updateBanner, settingsUpdateAction;
    private ChannelLogoView playerLogo, previewLogo; private ProgressBar spinner; private PlayerView playerView; private EditText search; private ListView grid;
    private final List<Catalog.Channel> visible = new ArrayList<>(); private ChannelAdapter adapter;
    /**
     * mode is all, favorites or recent. A category of ALL means no category filter. numberBuffer
     * holds up to three digits typed on the remote.
     */
    private String category = "ALL", mode = "all", query = "", numberBuffer = "";
    private boolean youtubeLayout;
    /**
     * All three hold elapsedRealtime milliseconds. lastSync and lastReleaseCheck limit automatic
     * refreshes to once a minute, and lastChannelSwitch drops channel steps that come within 180
     * ms of the last one.
     */
    private long lastSync, lastReleaseCheck, lastChannelSwitch;
    private ReleaseUpdater.Release offeredRelease;
    private AlertDialog updateDialog;
    private Catalog.Channel previewChannel;

    /**
     * Sums each news provider's recentItems at the current time. For example, providers with 4 and
     * 7 recent items give 11, which is the figure displayedNewsCount and newsExpiry compare.
     */
    private int newsCount() { long now = System.currentTimeMillis(); int n = 0; for (NewsCatalog.Provider p : news.providers) n += p.recentItems(now).size(); return n; }
    /**
     * Rebuilds the news screen in place. If a button has focus, its text is stored so that
     * focusFeed can find a button with the same label in the new layout and focus it again.
     */
    private void refreshNewsView() { View focus = getCurrentFocus(); if (focus instanceof Button) pendingFeedFocus = ((Button)focus).getText().toString(); showFeed(false); }
    /**
     * Searches depth-first from v for the first Button whose text equals label, and returns null
     * when none matches. Labels are compared as text, so two buttons with the same text resolve to
     * the first in child order.
     */
    private View buttonNamed(View v, String label) { if (v instanceof Button && label.contentEquals(((Button)v).getText())) return v; if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) { View f = buttonNamed(((ViewGroup)v).getChildAt(i), label); if (f != null) return f; } return null; }
    /**
     * Picks the freshness line for the feed on screen. While a sync runs it shows a syncing
     * notice, and when the catalog was never fetched (updatedAtMillis 0) it shows a retry hint.
     * Otherwise it shows a prefix for failed, stale or fresh data, followed by the update time as
     * day, month and clock time. It returns early when no feed is shown.
     */
    private void updateFeedFreshness() { if (feedFreshness == null || browseKind.isEmpty()) return; boolean movies = "movies".equals(browseKind); NewsCatalog data = movies ? this.movies : news; boolean failed = movies ? moviesFetchFailed : newsFetchFailed; feedFreshness.setText(syncRunning.get() ? "তালিকা হালনাগাদ হচ্ছে…" : data.updatedAtMillis == 0 ? "এখন তালিকা পাওয়া যায়নি। ‘আবার চেষ্টা করুন’ চাপুন।" : (failed ? "সার্ভারে সংযোগ হয়নি • রাখা তালিকা • " : data.stale(System.currentTimeMillis()) ? "রাখা তালিকা • " : "হালনাগাদ • ") + DateFormat.format("dd MMM, h:mm a", data.updatedAtMillis)); }
    /**
     * True only when the channel-list home is on screen: nothing playing, no video, news or movie
     * screen, not the easy landing, and home still attached to root. Many delayed callbacks use it
     * to skip work after the screen has changed.
     */
    private boolean liveHome() { return !playing && !browsingVideos && browseKind.isEmpty() && !simpleLanding && home != null && home.getParent() == root; }
    /**
     * Records how the current feed list is scrolled: first visible position, selected position and
     * the pixel top of the first child, stored with the feed's id list under feedKey. It is
     * skipped when the list is detached or no feed key is set, so it must run before the list is
     * torn down.
     */
    private void saveFeedPosition() { if (feedList == null || !feedList.isAttachedToWindow() || feedKey.isEmpty()) return; int first = feedList.getFirstVisiblePosition(); int selected = feedList.getSelectedItemPosition(); int offset = feedList.getChildAt(0) != null ? feedList.getChildAt(0).getTop() : 0; feedBookmarks.put(feedKey, new BrowseNavigation.Bookmark(feedIds, first, selected, offset)); }
    /**
     * Registers view as the current feed, then restores focus after layout through post. A saved
     * bookmark is mapped onto the new ids, so a changed list still lands on the same item. It
     * tries the saved selection first, then the first visible row with its pixel offset for a
     * ListView, then that row alone. With no bookmark the first item is selected. The posted task
     * gives up if another feed replaced this one, playback started or the view was detached.
     */
    private void focusFeed(AbsListView view, String key, List<String> ids) { feedList = view; feedKey = key; feedIds.clear(); feedIds.addAll(ids); view.setFocusable(true); view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); view.setSelector(Ui.selection(this)); view.setDrawSelectorOnTop(true); BrowseNavigation.Bookmark bookmark = feedBookmarks.get(key); String focusLabel = pendingFeedFocus; pendingFeedFocus = ""; view.post(() -> { if (feedList != view || playing || !view.isAttachedToWindow()) return; view.requestFocus(); if (bookmark != null) { int selected = bookmark.selectedIn(ids), first = bookmark.firstIn(ids); if (selected >= 0) view.setSelection(selected); else if (first >= 0 && view instanceof ListView) ((ListView)view).setSelectionFromTop(first, bookmark.offset); else if (first >= 0) view.setSelection(first); } else if (!ids.isEmpty()) view.setSelection(0); if (!focusLabel.isEmpty()) { View focusable = buttonNamed(root, focusLabel); if (focusable != null) focusable.requestFocus(); } }); }
    /**
     * Shared teardown before any screen is built. It stops pre-roll, section ads, posters, pending
     * HUD timers and playback. It saves the feed position while feedList still points at the old
     * list, and applies a pending catalog. Then it removes all views and nulls the view fields, so
     * stale callbacks find null instead of detached views.
     */
    private void prepareBrowseScreen() { if (homePosters != null) { homePosters.close(); homePosters = null; } if (sectionAds != null) sectionAds.cancel(); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); saveFeedPosition(); cancelKeys(); numberCommitHeld = false; preRoll.cancel(); if (hideHud != null) main.removeCallbacks(hideHud); if (hidePhoneZap != null) main.removeCallbacks(hidePhoneZap); browsingVideos = false; browseKind = ""; playing = false; locked = false; fullscreen = false; controller.stop(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (pendingCatalog != null) { catalog = pendingCatalog; pendingCatalog = null; } root.removeAllViews(); simpleLanding = false; noticeView = null; home = null; grid = null; search = null; searchBox = null; categoryBar = null; adapter = null; networkText = null; feedList = null; feedFreshness = null; feedKey = ""; feedIds.clear(); }

    /**
     * Sets up helpers on the main thread and shows a splash, then loads the cached channel,
     * content, experience, news and movie catalogs on io. The repository objects are created
     * inside the worker, so repository, updater and the others stay null until this job runs. sync
     * and checkAppUpdate return early while they are null.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // From API 33 on, back gestures arrive through this dispatcher. Older versions reach back
        // through onBackPressed and dispatchKeyEvent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); getWindow().setStatusBarColor(Ui.NAVY); getWindow().setNavigationBarColor(Ui.NAVY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); preferences = new StablePreferences(this);
        usage = new UsageQueue(this); adEvents = new AdEventQueue(this, usage); support = new SupportCenter(this, tv); resumeStore = new ResumeStore(this);
        controller = new PlayerController(this, this); controller.setLowData(preferences.lowData()); images = new MediaImages(this);
        sectionAds = new SectionAds(this, tv, images, preferences.raw);
        configureAds(); logos = new ChannelLogos(this); preRoll = new PreRoll(this, images);
        // Each ad event is queued and, while the activity lives, flushed on io right away. The
        // same sink is built in configureAds and addHomePoster.
        preRoll.events((name, tags) -> { adEvents.enqueue(name, tags); if (alive) io.execute(adEvents::flush); });
        root = new FrameLayout(this); root.setBackgroundColor(Ui.NAVY); root.setFitsSystemWindows(true); setContentView(root);
        TextView splash = Ui.text(this, "Sample Vision\nচ্যানেল সাজানো হচ্ছে…", tv ? 24 : 20, Ui.WHITE, true);
        splash.setGravity(Gravity.CENTER); root.addView(splash, match());
        io.execute(() -> {
            try {
                repository = new CatalogRepository(getApplicationContext());
                Catalog loaded = repository.load();
                preferences.migrate(loaded); updater = new ReleaseUpdater(getApplicationContext()); usage.policy(loaded);
                contentRepository = new ContentRepository(getApplicationContext());
                ContentCatalog loadedContent = contentRepository.load();
                experienceRepository = new ExperienceRepository(getApplicationContext());
                ExperienceConfig loadedExperience = experienceRepository.load();
                newsRepository = new NewsRepository(getApplicationContext(), false); moviesRepository = new NewsRepository(getApplicationContext(), true);
                NewsCatalog loadedNews = newsRepository.load(), loadedMovies = moviesRepository.load();
                // Results are applied on the main thread only if the activity was not destroyed in
                // the meantime. configureAds runs again because experience now holds the loaded ad
                // settings instead of the defaults.
                main.post(() -> {
                    if (!alive) return;
                    catalog = loaded; content = loadedContent; experience = loadedExperience; configureAds(); news = loadedNews; movies = loadedMovies; showHome();
                    // onResume may have run before loading finished and skipped foreground work
                    // because catalog was null, so the work is started here instead.
                    if (foreground) startForegroundWork();
                    Catalog.Channel last = catalog.byId.get(preferences.last());
                    // Auto-play resumes the last channel only if its id still exists in the loaded
                    // catalog.
                    if (preferences.autoPlay() && last != null) play(last);
                });
            } catch (Exception ignored) {
                // Any load failure leaves catalog null. Screens stay unbuilt, keys other than back
                // get default handling, and the splash shows an error message.
                main.post(() -> { if (alive) splash.setText("চ্যানেল তালিকা খোলা যায়নি।\nঅ্যাপটি আবার খুলুন অথবা সহায়তা নিন।"); });
            }
        });
    }
    private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); }
    private int dp(int v) { return Ui.dp(this, v); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private void pad(View v, int d) { int value=dp(d); v.setPadding(value,value,value,value); }
    /**
     * Adds an empty square spacer of w dp. In a horizontal row it acts as a gap of that width.
     */
    private void space(LinearLayout row, int w) { row.addView(new View(this), new LinearLayout.LayoutParams(dp(w), dp(w))); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    private Button action(String text, Runnable action) { Button b = Ui.button(this, text, tv); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Reapplies ad settings from experience. Section ads get the current config and event sink. A
     * running pre-roll is released when ads are off or set to 0 percent. Queued ad events are
     * dropped when usage counting is disabled.
     */
    private void configureAds() { if (sectionAds != null) sectionAds.configure(experience.ads, (name, tags) -> { adEvents.enqueue(name, tags); if (alive) io.execute(adEvents::flush); }); if ((!experience.ads.enabled || experience.ads.probabilityPercent == 0) && preRoll != null && preRoll.active()) preRoll.continueWithoutSkip(); if (!usage.enabled()) adEvents.clear(); }
    /**
     * Adds a notice line to page and keeps it in noticeView, so refreshNotice can update it later.
     * The line is hidden while no notice is active.
     */
    private void addNotice(LinearLayout page) {
        noticeView = Ui.text(this, "", tv ? 16 : 14, Ui.TEAL, false); noticeView.setMaxLines(2); noticeView.setEllipsize(TextUtils.TruncateAt.END);
        noticeView.setPadding(0, dp(8), 0, dp(8));
        // Clicking shows every active notice, title then message, separated by blank lines.
        // Nothing opens when all notices have expired.
        noticeView.setOnClickListener(v -> { List<ExperienceConfig.Notice> active = experience.activeNotices(System.currentTimeMillis()); if (active.isEmpty()) return; StringBuilder text = new StringBuilder(); for (ExperienceConfig.Notice item : active) { if (text.length() > 0) text.append("\n\n"); text.append(item.title).append("\n").append(item.message); } new AlertDialog.Builder(this).setTitle("সংযোগের খবর").setMessage(text).setPositiveButton("ঠিক আছে", null).show(); });
        noticeView.setFocusable(true); page.addView(noticeView); refreshNotice();
    }
    private void refreshNotice() {
        if (noticeView == null) return; List<ExperienceConfig.Notice> active = experience.activeNotices(System.currentTimeMillis());
        noticeView.setVisibility(active.isEmpty() ? View.GONE : View.VISIBLE); if (active.isEmpty()) return;
        // Shows only the first active notice plus a count of the rest; with three active notices
        // the suffix reports 2 more. A warning level switches the colour to gold.
        ExperienceConfig.Notice first = active.get(0); noticeView.setText("● " + first.title + " • " + first.message + (active.size() > 1 ? " • আরও " + (active.size()-1) + "টি" : ""));
        noticeView.setTextColor(first.level.equals("warning") ? Ui.GOLD : Ui.TEAL);
    }
    /**
     * Gathers a small diagnostics object and opens the support flow. Key state is cleared first,
     * so a pending number entry or long press does not fire behind the support screen.
     */
    private void openSupport() {
        cancelKeys();
        remoteKeys.clear();
        JSONObject diagnostics = new JSONObject();
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork(); NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            // The status is offline when there is no active network or no capabilities, online
            // when the network is validated, and unknown otherwise.
            diagnostics.put("networkStatus", capabilities == null ? "offline" : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "online" : "unknown");
            diagnostics.put("errorCode", playerFailed ? "PLAYBACK_UNAVAILABLE" : "");
        } catch (Exception ignored) { try { diagnostics.put("networkStatus", "unknown"); diagnostics.put("errorCode", ""); } catch (Exception ignoredAgain) {} }
        Catalog.Channel current = controller.current();
        // Only a catalog channel is reported. Replays and own videos use ids built from a prefix
        // that are not in byId, so they send an empty id.
        support.open(experience, current != null && catalog != null && catalog.byId.containsKey(current.id) ? current.id : "", diagnostics);
    }
    /**
     * Simplified landing with three large actions and a way out to the full home. It returns
     * before building anything when the catalog has not loaded.
     */
    private void showEasyHome() {
        prepareBrowseScreen(); if (catalog == null) return;
        simpleLanding = true; pad(home = column(), tv ? 28 : 10); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(home); root.addView(scroll, match());
        home.addView(Ui.text(this, "Sample Vision", tv ? 34 : 30, Ui.GOLD, true));
        home.addView(Ui.text(this, "কী করতে চান?", tv ? 26 : 24, Ui.WHITE, true));
        addNotice(home);
        String[] labels = {"▶ টিভি দেখুন", "★ পছন্দের চ্যানেল", "☎ সহায়তা"};
        // Runs parallel to labels: entry i of actions runs for button i.
        Runnable[] actions = {() -> setMode("all"), () -> setMode("favorites"), this::openSupport};
        // The first button is styled primary and takes focus, so the remote starts on watching TV.
        for (int i = 0; i < labels.length; i++) { Button b = action(labels[i], actions[i]); b.setTextSize(tv ? 25 : 22); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(tv ? 72 : 70)); params.topMargin = dp(12); home.addView(b, params); if (i == 0) { Ui.primary(this, b); b.requestFocus(); } }
        // Turning easy mode off is saved before the full home is built, so showHome picks the full
        // home from then on.
        space(home, 12); home.addView(action("সব বিভাগ ও সেটিংস", () -> { preferences.raw.edit().putBoolean("easy_mode", false).apply(); showChannelHome(); }));
        home.addView(Ui.text(this, "সহজ মোড আবার চালু করতে সেটিংসে যান।", tv ? 16 : 13, Ui.MUTED, false));
        // Posted so the update prompt check runs after the new screen is in place, when
        // simpleLanding or liveHome already reflects it.
        main.post(this::maybeOfferUpdate);
    }
    /**
     * Runs open, showing a section interstitial first when switching to a different section.
     * Requests are ignored while an interstitial is on screen.
     */
    private void openSection(String section, Runnable open) {
        if (sectionAds != null && sectionAds.active()) return;
        // The current section is derived from screen state: videos, the feed kind, or live for the
        // channel home.
        String current = browsingVideos ? "videos" : browseKind.isEmpty() ? "live" : browseKind;
        // There is no interstitial when the app is backgrounded, during playback or a pre-roll,
        // when staying in the same section, or before section ads exist; open then runs at once.
        if (!foreground || playing || preRoll.active() || section.equals(current) || sectionAds == null) { open.run(); return; }
        cancelKeys(); remoteKeys.clear();
        // The continuation runs only if the activity is still alive and in the foreground when the
        // interstitial ends.
        sectionAds.enter(content, () -> { if (alive && foreground) open.run(); });
    }
    /**
     * Picks the home from the saved easy_mode flag, which defaults to off.
     */
    private void showHome() { if (preferences.raw.getBoolean("easy_mode", false)) showEasyHome(); else showChannelHome(); }
    /**
     * Builds the full home: a tab row on top, a channel guide with search and category filters on
     * the left, and a preview of one channel on the right. The layout switches between a
     * poster-banner variant and a large preview-art variant, depending on whether a home_banner
     * campaign is active.
     */
    private void showChannelHome() {
        prepareBrowseScreen();
        if (catalog == null) return;
        // The preview channel is looked up again by id in the current catalog, since a sync may
        // have replaced it. If it disappeared, the last watched channel is used, then the first
        // catalog channel.
        if (previewChannel != null) previewChannel = catalog.byId.get(previewChannel.id);
        if (previewChannel == null) previewChannel = catalog.byId.get(preferences.last());
        if (previewChannel == null) previewChannel = catalog.channels.get(0);
        root.removeAllViews(); pad(home = column(), tv ? 24 : 10); root.addView(home, match());
        boolean noBanner = content.activeCampaigns("home_banner", System.currentTimeMillis()).isEmpty();
        // compact is true when the screen is under 1100 dp wide. A 1920 px screen at density 2.0
        // is 960 dp and goes compact; the same screen at density 1.0 does not.
        float density = getResources().getDisplayMetrics().density; boolean compact = tv && getResources().getDisplayMetrics().widthPixels / density < 1100f;
        LinearLayout top = row(); ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.company_wordmark); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); logo.setContentDescription("Sample Company"); logo.setBackground(Ui.shape(this, Color.WHITE, 0)); logo.setClipToOutline(true); top.addView(logo, new LinearLayout.LayoutParams(dp(compact?136:180), dp(compact?44:54))); space(top, tv?10:8); top.addView(Ui.text(this, "TV", compact?22:27, Ui.GOLD, true));
        // A weight-1 spacer pushes the tabs to the right edge in the wide layout. In compact mode
        // the tab scroller itself takes the remaining width.
        if (!compact) top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout row = row();
        row.addView(action("লাইভ", () -> openSection("live", () -> setMode("all")))); space(row,6); row.addView(action("★ পছন্দ", () -> setMode("favorites")));
        space(row,6); row.addView(action("খবর", () -> openSection("news", () -> { newsProvider=""; showFeed(false); })));
        space(row,6); row.addView(action("সিনেমা", () -> openSection("movies", () -> showFeed(true)))); space(row,6); row.addView(action("ভিডিও", () -> openSection("videos", this::showVideos)));
        space(row,6); row.addView(action("সম্প্রতি দেখা", () -> setMode("recent"))); space(row,6); row.addView(action("সহায়তা", this::openSupport)); space(row,6); row.addView(action("সেটিংস", this::settings));
        HorizontalScrollView scrollTabs = new HorizontalScrollView(this); scrollTabs.setHorizontalScrollBarEnabled(false); scrollTabs.setFillViewport(false); scrollTabs.addView(row);
        if (compact) { LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, dp(56), 1f); tabParams.leftMargin = dp(12); top.addView(scrollTabs, tabParams); }
        else top.addView(scrollTabs, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(56)));
        home.addView(top);
        addNotice(home);

        LinearLayout body = row(); LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f); bodyParams.topMargin = dp(20); home.addView(body, bodyParams);
        LinearLayout left = column(); LinearLayout right = column();
        guideHeading = Ui.text(this, mode.equals("recent") ? "সম্প্রতি দেখা" : mode.equals("favorites") ? "পছন্দের চ্যানেল" : "সরাসরি টিভি", tv?20:17, Ui.TEAL, true);
        guideHeading.setPadding(0,0,0,dp(8)); left.addView(guideHeading);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.36f); guideParams.rightMargin=dp(tv?22:18); body.addView(left, guideParams); body.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.64f));

        previewTitle = Ui.text(this, previewChannel.name, tv ? 27 : 22, Ui.WHITE, true); previewTitle.setPadding(0,0,0,dp(noBanner?(tv?12:8):6)); right.addView(previewTitle);
        // With a banner, the poster goes under the title and a weighted spacer takes the free
        // height. previewArt and its big play button are then not attached.
        if (!noBanner) { addHomePoster(right); right.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f)); }
        FrameLayout previewArt = new FrameLayout(this); previewArt.setBackground(Ui.shape(this, Color.rgb(2,10,17), Color.rgb(34,61,79))); previewArt.setClipToOutline(true);
        if (noBanner) right.addView(previewArt, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        Button play = action(tv?"▶\nদেখা শুরু করুন":"▶ চালান", () -> play(previewChannel)); play.setTextSize(tv?28:20); Ui.primary(this, play);
        previewArt.addView(play, new FrameLayout.LayoutParams(tv?WRAP_CONTENT:MATCH_PARENT, tv?WRAP_CONTENT:dp(76), Gravity.CENTER));
        TextView brand = Ui.text(this, "SAMPLE VISION", tv ? 13 : 9, Ui.MUTED, true); pad(brand, tv?14:8); previewArt.addView(brand, new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.LEFT));
        previewLogo = new ChannelLogoView(this, tv ? 24 : 18); FrameLayout.LayoutParams previewLogoParams = new FrameLayout.LayoutParams(dp(tv ? 84 : 64), dp(tv ? 60 : 44), Gravity.TOP|Gravity.RIGHT); previewLogoParams.setMargins(dp(12),dp(12),dp(12),0);
        // Without a banner, the logo sits in the art's top-right corner. With a banner, the title
        // is moved into a row with a small logo, and that row is reinserted at the top of the
        // right column.
        if (noBanner) { previewArt.addView(previewLogo, previewLogoParams); }
        else { right.removeView(previewTitle); LinearLayout titleLine = row(); titleLine.addView(previewTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); titleLine.addView(previewLogo, new LinearLayout.LayoutParams(dp(tv?44:36), dp(tv?32:26))); right.addView(titleLine,0); }
        previewMeta = Ui.text(this, "", tv ? 14 : 12, Ui.MUTED, false); previewMeta.setPadding(0,dp(tv?8:4),0,dp(tv?8:4)); right.addView(previewMeta);
        LinearLayout actions = row(); actions.addView(action("☆ পছন্দের তালিকায়", () -> favorite(previewChannel)), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); space(actions,10);
        // When a banner hides the art, this is the primary play button; otherwise it repeats play
        // under a full-screen label.
        Button playNow = action(!noBanner?"▶ দেখা শুরু করুন":"পূর্ণ পর্দা", () -> play(previewChannel)); if (!noBanner) Ui.primary(this, playNow); actions.addView(playNow, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); right.addView(actions);
        TextView hints = Ui.text(this, "↑ ↓  চ্যানেল বাছুন     OK  দেখুন     Back  ফিরুন", tv?14:13, Ui.MUTED, false); hints.setGravity(Gravity.CENTER); hints.setPadding(0,dp(tv?14:7),0,0); if (noBanner) right.addView(hints);

        searchBox = row(); search = new EditText(this); search.setSingleLine(true); search.setTextSize(tv ? 20 : 18); search.setTextColor(Ui.WHITE); search.setHintTextColor(Ui.MUTED); search.setHint("⌕  চ্যানেল খুঁজুন…"); search.setBackground(Ui.shape(this, Ui.PANEL, Color.rgb(38,69,88))); pad(search, tv ? 12 : 9); search.setText(query);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done hides the keyboard, leaves the field and selects the first channel row, skipping
        // any list headers.
        search.setOnEditorActionListener((field, actionId, event) -> { ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0); search.clearFocus(); if (grid != null) grid.setSelection(grid.getHeaderViewsCount()); return true; });
        searchBox.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(tv?54:46)));
        left.addView(searchBox);
        // Each keystroke stores the query and refilters the guide. setMode clears the text, which
        // also runs this listener.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){ query=s.toString(); filter(); } public void afterTextChanged(Editable s){} });

        categoryBar = row(); addCategory("ALL", "সব");
        for (Catalog.Category value : catalog.categories) addCategory(value.id, value.name);
        HorizontalScrollView categoryScroll = new HorizontalScrollView(this); categoryScroll.setHorizontalScrollBarEnabled(false); categoryScroll.addView(categoryBar);
        LinearLayout.LayoutParams catParams=new LinearLayout.LayoutParams(MATCH_PARENT,dp(tv?55:48)); catParams.topMargin=dp(tv?8:6); left.addView(categoryScroll,catParams);
        grid = new ListView(this); grid.setDivider(null); grid.setDividerHeight(dp(tv ? 8 : 6)); grid.setPadding(0, dp(4), 0, dp(6)); grid.setClipToPadding(false); grid.setSelector(Ui.focus(this)); grid.setDrawSelectorOnTop(false); grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        TextView empty = Ui.text(this, "এখানে চ্যানেল নেই।\nঅন্য বিভাগ বা নাম দিয়ে চেষ্টা করুন।", tv ? 20 : 18, Ui.MUTED, false); empty.setGravity(Gravity.CENTER); left.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); grid.setEmptyView(empty);
        // The adapter reads the shared visible list directly, so filter must call
        // notifyDataSetChanged after changing it.
        left.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); adapter = new ChannelAdapter(visible, tv ? 67 : 52); grid.setAdapter(adapter);
        // Positions are shifted by the header count before indexing visible. A click both updates
        // the preview and starts playback.
        grid.setOnItemClickListener((parent, view, position, id) -> { int channelPosition = position - grid.getHeaderViewsCount(); if (channelPosition >= 0 && channelPosition < visible.size()) { updatePreview(visible.get(channelPosition)); play(visible.get(channelPosition)); } });
        // A long press toggles the favourite instead of playing and consumes the event.
        grid.setOnItemLongClickListener((parent, view, position, id) -> { int channelPosition = position - grid.getHeaderViewsCount(); if (channelPosition >= 0 && channelPosition < visible.size()) favorite(visible.get(channelPosition)); return true; });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> parent, View view, int position, long id){ int channelPosition=position-grid.getHeaderViewsCount(); if(channelPosition>=0 && channelPosition<visible.size()) updatePreview(visible.get(channelPosition)); } public void onNothingSelected(AdapterView<?> parent){} });
        filter(); updatePreview(previewChannel);
        networkText = Ui.text(this, catalog.channels.size() + "টি চ্যানেল  •  চ্যানেল ধরে রাখলে পছন্দের হবে", tv ? 11 : 10, Ui.MUTED, false);
        networkText.setPadding(0, dp(tv ? 6 : 3), 0, 0); home.addView(networkText);
        updateBanner = action("", this::openAvailableUpdate); updateBanner.setVisibility(View.GONE); home.addView(updateBanner); refreshUpdateUi();
        ListView target = grid;
        // Initial focus waits until after layout. It is skipped if the home was replaced or
        // rebuilt in the meantime, which is checked by comparing grid with the list captured here.
        target.post(() -> { if (liveHome() && grid == target && target.isAttachedToWindow()) { target.requestFocus(); if (!visible.isEmpty()) target.setSelection(0); } });
        main.post(this::maybeOfferUpdate);
    }
    /**
     * Scrolls target back to its first row, but only if it is still the guide on the live home.
     */
    private void resetGridSelection(ListView target) { if (liveHome() && grid == target && target.isAttachedToWindow()) target.setSelectionFromTop(0, 0); }
    /**
     * Remembers channel as the preview target and refreshes whichever preview views exist; null is
     * ignored. The network text depends only on the first source.
     */
    private void updatePreview(Catalog.Channel channel) {
        if (channel == null) return; previewChannel = channel;
        if (previewLogo != null) previewLogo.bind(logos, channel); if (previewTitle != null) previewTitle.setText(channel.name);
        if (previewMeta != null) previewMeta.setText(channel.sources.get(0).network.equals("lan")?"ISP নেটওয়ার্ক  •  OK চাপুন অথবা দেখা শুরু করুন":"অনলাইন চ্যানেল  •  দেখা শুরু করুন");
    }
    /**
     * Adds a category button labelled with how many catalog channels it holds, ignoring mode and
     * search; ALL counts every channel. With 40 channels, 12 of them in category NEWS, the NEWS
     * button shows 12 and ALL shows 40.
     */
    private void addCategory(String id, String name) {
        int count=0; for(Catalog.Channel channel:catalog.channels) if(id.equals("ALL")||id.equals(channel.categoryId)) count++;
        // A click stores the id, refilters and marks the matching button selected. The id in the
        // tag is what refreshCategories compares against.
        Button button=action(name+"  "+count,()->{category=id;filter();refreshCategories();}); button.setTag(id);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(tv?44:40)); params.rightMargin=dp(tv?6:5); categoryBar.addView(button,params); button.setSelected(id.equals(category));
    }
    /**
     * Marks as selected only the category button whose tag equals category.
     */
    private void refreshCategories(){ for(int i=0;i<categoryBar.getChildCount();i++){ View child=categoryBar.getChildAt(i); child.setSelected(category.equals(child.getTag())); } }
    /**
     * Switches guide mode and resets the filters. When the live home is not on screen it is
     * rebuilt first; a null search afterwards means the rebuild stopped because no catalog is
     * loaded.
     */
    private void setMode(String next) { mode = next; category = "ALL"; query = ""; if (!liveHome()) showChannelHome(); if (search == null) return; search.setText(""); filter(); refreshCategories(); guideHeading.setText(mode.equals("recent")?"সম্প্রতি দেখা":mode.equals("favorites")?"পছন্দের চ্যানেল":"সরাসরি টিভি"); grid.requestFocus(); }
    private void showSearch() { if (!liveHome()) showChannelHome(); searchBox.setVisibility(View.VISIBLE); search.requestFocus(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT); }
    /**
     * Rebuilds visible from the current mode, category and query, keeping the selected channel
     * selected when it survives the filter.
     */
    private void filter() {
        // The selected channel is remembered by id before the list is cleared, since positions
        // change with the filter.
        if (adapter == null || catalog == null || grid == null) return; int rawPosition = grid.getSelectedItemPosition() - grid.getHeaderViewsCount(); String selectedId = rawPosition >= 0 && rawPosition < visible.size() ? visible.get(rawPosition).id : "";
        visible.clear(); List<Catalog.Channel> source = new ArrayList<>();
        // Recent mode follows the saved recent_ids order and drops ids no longer in the catalog.
        // The other modes start from the full catalog order.
        if (mode.equals("recent")) for (String id : preferences.ids("recent_ids")) { Catalog.Channel channel = catalog.byId.get(id); if (channel != null) source.add(channel); }
        else source.addAll(catalog.channels);
        // The query is trimmed and lower-cased with the root locale before ChannelAliases checks
        // it against each channel's name and number.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Catalog.Channel channel : source) {
            // A channel is skipped when a category other than ALL does not match it, or when
            // favourites mode is on and it is not a favourite.
            if ((!category.equals("ALL") && !category.equals(channel.categoryId)) || (mode.equals("favorites") && !preferences.favorite(channel.id))) continue;
            if (ChannelAliases.matches(channel.name, channel.number, q)) visible.add(channel);
        }
        // Restores the selection by id. If the channel that sat at row 5 is now the first match,
        // row 0 plus the header count is selected. When it was filtered out, selection is left to
        // the list.
        adapter.notifyDataSetChanged(); for (int i=0;i<visible.size();i++) if(visible.get(i).id.equals(selectedId)) { grid.setSelection(i + grid.getHeaderViewsCount()); break; }
    }

    /**
     * Creates the home poster carousel for the live home. It must be closed on leaving, which
     * prepareBrowseScreen and watchAt do. At creation it takes on the activity's foreground state.
     */
    private void addHomePoster(LinearLayout page) {
        homePosters = new HomePosters(this, tv, images, content);
        homePosters.events((name, tags) -> { adEvents.enqueue(name, tags); if (alive) io.execute(adEvents::flush); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(6);
        params.bottomMargin = dp(8);
        page.addView(homePosters.view(), params);
        homePosters.foreground(foreground);
    }

    /**
     * Lists the active own videos, and a click plays the video through playVideo. With none active
     * it shows a message and no list.
     */
    private void showVideos() {
        prepareBrowseScreen(); browsingVideos=true; LinearLayout page=column(); pad(page,tv?28:20); page.setBackgroundColor(Ui.NAVY); root.addView(page,match());
        LinearLayout top=row(); top.addView(Ui.text(this,"আমাদের ভিডিও",tv?28:25,Ui.GOLD,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); top.addView(action("হোম",()->openSection("live", this::showHome))); page.addView(top);
        List<ContentCatalog.Video> videos=content.activeVideos(); if(videos.isEmpty()){TextView empty=Ui.text(this,"এখন কোনো ভিডিও প্রকাশিত নেই।\nনতুন ভিডিও এখানে পাওয়া যাবে।",tv?23:20,Ui.MUTED,false);empty.setGravity(Gravity.CENTER);page.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));return;}
        ListView list=new ListView(this); list.setDividerHeight(dp(8)); list.setSelector(Ui.focus(this));
        list.setAdapter(new BaseAdapter(){public int getCount(){return videos.size();}public Object getItem(int p){return videos.get(p);}public long getItemId(int p){return p;}
            // Builds a new row on every call. The poster image is added only when the video has a
            // poster address.
            public View getView(int p,View converted,ViewGroup parent){ContentCatalog.Video video=videos.get(p);LinearLayout item=row();pad(item,10);item.setBackground(Ui.focus(MainActivity.this));
                if(!video.posterUrl.isEmpty()){ImageView poster=new ImageView(MainActivity.this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);item.addView(poster,new LinearLayout.LayoutParams(dp(tv?138:92),dp(tv?78:58)));images.load(poster,video.posterUrl,null);space(item,12);}
                item.addView(Ui.text(MainActivity.this,"▶  "+video.title,tv?23:18,Ui.WHITE,true),new LinearLayout.LayoutParams(0,dp(tv?82:64),1));return item;}});
        list.setOnItemClickListener((parent,view,position,id)->playVideo(videos.get(position)));
        page.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); list.requestFocus();
    }
    /**
     * Toggles a favourite for catalog channels only: replays and own videos are not in byId and
     * are ignored, as is any call while locked. The player title or the guide is refreshed to show
     * the new state.
     */
    private void favorite(Catalog.Channel channel) { if (locked || channel == null || !catalog.byId.containsKey(channel.id)) return; toast(preferences.toggleFavorite(channel.id)?"পছন্দের তালিকায় রাখা হয়েছে":"পছন্দের তালিকা থেকে সরানো হয়েছে"); if(playing) updatePlayerTitle(); else filter(); }
    /**
     * Builds the news or movies screen. For news it first shows a provider picker until
     * newsProvider matches one, then that provider's items from the last 24 hours. Movies list the
     * items from every provider.
     */
    private void showFeed(boolean movies) {
        // window is 24 × 60 × 60 × 1000 = 86,400,000 ms for news. Movies get Long.MAX_VALUE, but
        // window is only passed on the news path.
        prepareBrowseScreen(); browseKind = movies ? "movies" : "news"; if (!movies) displayedNewsCount = newsCount(); NewsCatalog data = movies ? this.movies : news; long now = System.currentTimeMillis(); long window = movies ? Long.MAX_VALUE : 24L * 60L * 60L * 1000L;
        root.removeAllViews(); LinearLayout page = column(); pad(page, tv ? 24 : 18); root.addView(page, match());
        LinearLayout top = row(); top.addView(Ui.text(this, movies ? "বাংলা ডাবিং সিনেমা" : "গত ২৪ ঘণ্টার খবর", tv ? 27 : 23, Ui.GOLD, true), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); top.addView(action("হালনাগাদ", () -> sync(true))); space(top, 8); top.addView(action("হোম", () -> openSection("live", this::showHome))); page.addView(top);
        // Before the first successful fetch, the label says whether a fetch is running. Otherwise
        // updateFeedFreshness fills in the full text.
        feedFreshness = Ui.text(this, data.updatedAtMillis == 0 ? (syncRunning.get()?"তালিকা আনা হচ্ছে…":"তালিকা এখনো পাওয়া যায়নি। আবার চেষ্টা করুন।") : "", tv?14:12, Ui.MUTED, false); page.addView(feedFreshness); if (data.updatedAtMillis != 0) updateFeedFreshness();
        if (data.sourceLimited) page.addView(Ui.text(this, movies ? "সাম্প্রতিক ও নির্বাচিত বাংলা ডাবিং সিনেমা • প্রকাশের তারিখ দেখুন।" : "অফিশিয়াল ফিডে পাওয়া সাম্প্রতিক ভিডিও; পুরো দিনের সব খবর নাও আসতে পারে।", tv?14:11, Ui.MUTED, false));
        page.addView(Ui.text(this, tv?"তীর চিহ্নে বাছুন  •  OK দেখুন  •  Back আগের তালিকা":"বাছাই করুন  •  দেখুন  •  Back তালিকা", tv?14:12, Ui.TEAL, false));
        // When there are no providers at all, the screen shows a message and a focused retry
        // button that starts a user sync.
        if (data.providers.isEmpty()) { TextView empty=Ui.text(this,"এখন তালিকা পাওয়া যাচ্ছে না।\nলাইভ চ্যানেল দেখা চালিয়ে যেতে পারেন।",tv?22:18,Ui.WHITE,false); empty.setGravity(Gravity.CENTER); page.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); Button retry=action("আবার চেষ্টা করুন",()->sync(true)); page.addView(retry); retry.requestFocus(); return; }
        // Finds the provider chosen earlier. When its id is no longer present, selected stays null
        // and the picker is shown again.
        NewsCatalog.Provider selected=null; for(NewsCatalog.Provider provider:data.providers) if(provider.id.equals(newsProvider)) selected=provider;
        // Provider cards use 3 columns when the screen is at least 760 dp wide, otherwise 2. Each
        // card shows the provider's count of recent items at now.
        if(!movies&&selected==null){page.addView(Ui.text(this,"সংবাদমাধ্যম বেছে নিন",tv?23:19,Ui.WHITE,true));GridView cards=new GridView(this);boolean wide=getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density >= 760f;cards.setNumColumns(wide?3:2);cards.setHorizontalSpacing(dp(10));cards.setVerticalSpacing(dp(10));cards.setSelector(Ui.focus(this));cards.setAdapter(new BaseAdapter(){public int getCount(){return data.providers.size();}public Object getItem(int p){return data.providers.get(p);}public long getItemId(int p){return p;}
            public View getView(int p,View converted,ViewGroup parent){NewsCatalog.Provider value=data.providers.get(p);TextView card=Ui.text(MainActivity.this,value.name+"\n"+value.recentItems(now).size()+"টি সাম্প্রতিক ভিডিও",tv?22:16,Ui.WHITE,true);card.setGravity(Gravity.CENTER);card.setPadding(dp(tv?10:7),dp(tv?18:14),dp(tv?10:7),dp(tv?18:14));card.setMinHeight(dp(tv?105:78));card.setBackground(Ui.focus(MainActivity.this));return card;}});
            cards.setOnItemClickListener((parent,view,position,id)->{newsProvider=data.providers.get(position).id;showFeed(false);});
            // The picker is bookmarked under its own key with the provider ids, so backing out of
            // a provider restores focus to its card.
            page.addView(cards,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));List<String> ids=new ArrayList<>();for(NewsCatalog.Provider item:data.providers)ids.add(item.id);focusFeed(cards,"news/providers",ids);return;}
        if (!movies) { page.addView(action("‹ সংবাদমাধ্যম • "+selected.name,()->{newsProvider="";showFeed(false);})); if(selected.stale) page.addView(Ui.text(this,"নতুন তথ্য এখন পাওয়া যায়নি; গত ২৪ ঘণ্টার রাখা ভিডিও দেখানো হচ্ছে।",tv?14:11,Ui.MUTED,false)); }
        // Items are computed once against now, so an open list does not shrink by itself;
        // newsExpiry rebuilds it when the recent count changes.
        List<NewsCatalog.Item> items = movies ? data.allMovies(now) : selected.recentItems(now, window);
        if(movies) page.addView(Ui.text(this,"সব প্রকাশক • "+items.size()+"টি সিনেমা • নতুন প্রকাশ আগে",tv?17:13,Ui.TEAL,true));
        // An empty item list gets a message and a retry button that runs a user sync.
        if (items.isEmpty()) { TextView empty=Ui.text(this,movies?"এখন বাংলা ডাবিং সিনেমার তালিকা পাওয়া যায়নি।\nপরে আবার দেখুন।":"গত ২৪ ঘণ্টার ভিডিও এখন পাওয়া যায়নি।\nঅন্য সংবাদমাধ্যম বেছে নিন।",tv?23:19,Ui.WHITE,false); empty.setGravity(Gravity.CENTER); page.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); Button retry=action("আবার চেষ্টা করুন",()->sync(true)); page.addView(retry); retry.requestFocus(); return; }
        ListView list = new ListView(this); list.setDividerHeight(dp(tv?8:6)); list.setSelector(Ui.focus(this)); list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        list.setAdapter(new BaseAdapter() { public int getCount(){return items.size();} public Object getItem(int p){return items.get(p);} public long getItemId(int p){return p;} public View getView(int p, View c, ViewGroup parent){ return feedRow(c, items.get(p), movies); }});
        // The whole shown list becomes replayItems, so next can step through it from the player.
        list.setOnItemClickListener((parent, view, position, id) -> { replayItems=items; playReplay(items.get(position), movies); });
        // The feed key is movies, or news/ plus the provider id. Video ids form the bookmark, so a
        // refreshed list restores the same video.
        page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); List<String> ids=new ArrayList<>(); for(NewsCatalog.Item item:items) ids.add(item.videoId); focusFeed(list, movies ? "movies" : "news/" + newsProvider, ids);
    }
    /**
     * Builds or recycles a feed row. The child views are kept as an array in the row tag, so a
     * recycled row is refilled without a view search.
     */
    private View feedRow(View convert, NewsCatalog.Item item, boolean movies) {
        LinearLayout row; ImageView poster; TextView title, date;
        if (convert == null) { row=row(); pad(row,tv?10:8); row.setBackground(Ui.focus(this)); poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(poster,new LinearLayout.LayoutParams(dp(tv?150:112),dp(tv?90:70))); space(row,12); LinearLayout text=column(); title=Ui.text(this,"",tv?22:17,Ui.WHITE,true); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title); date=Ui.text(this,"",tv?13:11,Ui.MUTED,false); text.addView(date); row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.setTag(new View[]{poster,title,date}); convert=row; }
        else { View[] parts=(View[])convert.getTag(); poster=(ImageView)parts[0]; title=(TextView)parts[1]; date=(TextView)parts[2]; }
        // Movies show day, month and year; news shows day, month and clock time. The poster
        // drawable is cleared before loading, so a recycled row does not keep its previous
        // thumbnail while the new one loads.
        title.setText(item.title); date.setText(DateFormat.format(movies ? "dd MMM yyyy" : "dd MMM, h:mm a", item.publishedAtMillis)); poster.setContentDescription(item.title); poster.setImageDrawable(null); images.load(poster,item.thumbnailUrl,null); return convert;
    }
    /**
     * Wraps a feed item into a one-off channel with a YouTube watch address for its video id. Its
     * number is 0 and its category is NEWS_REPLAY or MOVIES_REPLAY, which hides the logo and
     * favourite button, makes next step through replayItems, and sends back to the feed.
     */
    private void playReplay(NewsCatalog.Item item, boolean movies) {
        Catalog.Source source=new Catalog.Source("https://www.youtube.com/watch?v="+item.videoId,"internet","youtube",new LinkedHashMap<>());
        Catalog.Channel replay=new Catalog.Channel((movies?"movie_":"news_")+item.videoId,item.title,movies?"MOVIES_REPLAY":"NEWS_REPLAY","",0,Collections.singletonList(source));
        watch(replay, false, "hls");
    }
    /**
     * Live channels go through the resume check with the hls type and ownVideo false.
     */
    private void play(Catalog.Channel channel) { watch(channel, false, "hls"); }
    /**
     * Own videos get an own_ id prefix and the OWN_VIDEO category, and pass the video's own type
     * on to the controller.
     */
    private void playVideo(ContentCatalog.Video video) { Catalog.Source source=new Catalog.Source(video.url,"internet",new LinkedHashMap<>()); watch(new Catalog.Channel("own_"+video.id,video.title,"OWN_VIDEO","",0,Collections.singletonList(source)), true, video.type); }

    /**
     * Entry point for playback; nothing happens while locked. When ResumePoint allows resuming
     * this kind of item and a saved point exists, the user picks continue, start over (which
     * deletes the saved point) or cancel. Otherwise playback starts at 0.
     */
    private void watch(Catalog.Channel channel, boolean ownVideo, String type) {
        if (channel == null || locked) return;
        ResumePoint saved = ResumePoint.eligible(channel.id, ownVideo, type) ? resumeStore.get(channel.id) : null;
        if (saved != null) {
            new AlertDialog.Builder(this).setTitle("যেখান থেকে দেখছিলেন")
                .setMessage(channel.name + "\n" + saved.time() + " থেকে আবার দেখবেন?")
                .setPositiveButton("চালিয়ে যান", (dialog, which) -> watchAt(channel, ownVideo, type, saved.position))
                .setNeutralButton("শুরু থেকে", (dialog, which) -> { resumeStore.clear(channel.id); watchAt(channel, ownVideo, type, 0); })
                .setNegativeButton("ফিরুন", null).show();
        } else watchAt(channel, ownVideo, type, 0);
    }

    /**
     * Starts playback at start ms, possibly behind a pre-roll. Home posters and the feed position
     * are handled before the screen is replaced. Key state is cleared, the keyboard hidden and the
     * screen kept on.
     */
    private void watchAt(Catalog.Channel channel, boolean ownVideo, String type, long start) {
        if (channel == null || locked) return;
        if (homePosters != null) { homePosters.close(); homePosters = null; }
        saveFeedPosition();
        // A pre-roll is only considered when nothing is playing and no pre-roll is running, so
        // switching channels from the player does not show one.
        boolean preRollEligible = !playing && !preRoll.active(), youtube = false;
        cancelKeys(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(),0); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Deferred because a pre-roll may call it later. It rechecks alive, then renders the
        // player before asking the controller to play into it.
        Runnable play = () -> {
            if (!alive) return; browsingVideos=false; playing=true; locked=false; renderPlayer(channel);
            if (ownVideo) controller.playVideo(channel, type, start); else controller.play(channel, start);
            updatePlayerTitle();
        };
        // Any YouTube source rules out a pre-roll.
        for (Catalog.Source source : channel.sources) if ("youtube".equals(source.type)) youtube = true;
        // A pre-roll needs ads enabled with a non-zero probability and a pre_roll campaign active
        // at this moment.
        ContentCatalog.Campaign contentAd = preRollEligible && !youtube && experience.ads.enabled && experience.ads.probabilityPercent > 0 ? content.activeCampaign("pre_roll", System.currentTimeMillis()) : null;
        if (contentAd != null) preRoll.show(root, contentAd, play); else play.run();
    }

    /**
     * Rebuilds the player screen: a video frame with a top info overlay, centred status feedback
     * with a retry button, a transparent touch shield, and a scrollable button row below.
     * onConfigurationChanged also calls it, so it resets youtubeLayout and playerFailed each time.
     */
    private void renderPlayer(Catalog.Channel channel) {
        youtubeLayout = false; playerFailed = false; root.removeAllViews();
        playerScreen = column(); playerScreen.setBackgroundColor(Color.BLACK); root.addView(playerScreen, match());
        videoFrame = new FrameLayout(this); playerScreen.addView(videoFrame, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The PlayerView is created once and reused. It is detached from any previous parent
        // before being added, because a view can only have one parent.
        if (playerView == null) { playerView = new PlayerView(this); playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); playerView.setUseController(false); playerView.setControllerShowTimeoutMs(4000); }
        if (playerView.getParent() != null) ((ViewGroup)playerView.getParent()).removeView(playerView); videoFrame.addView(playerView, match());
        controller.bind(playerView);
        LinearLayout overlay=column(); pad(overlay,tv?14:10); overlay.setBackgroundColor(Color.argb(165,8,21,34));
        // Logos appear only for numbered catalog channels; replays and own videos have number 0.
        LinearLayout titleLine=row(); playerLogo=new ChannelLogoView(this, tv ? 18 : 14); LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(dp(tv?44:36),dp(tv?32:27)); logoParams.rightMargin=dp(tv?10:8); titleLine.addView(playerLogo,logoParams); playerLogo.setVisibility(channel.number>0?View.VISIBLE:View.GONE);
        if(channel.number>0)playerLogo.bind(logos,channel); playerTitle=Ui.text(this,channel.name,tv?24:20,Ui.WHITE,true); titleLine.addView(playerTitle,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));overlay.addView(titleLine);
        overlay.addView(Ui.text(this,channel.sources.get(0).network.equals("lan")?"ISP সংযোগ • বিকল্প উৎস থাকলে নিজে চেষ্টা করবে":"অনলাইন চ্যানেল",tv?14:11,Ui.MUTED,false));
        videoFrame.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP)); playerHud=overlay; playerOverlay=overlay;
        playerFeedback=column(); playerFeedback.setGravity(Gravity.CENTER); pad(playerFeedback,tv?20:12); spinner=new ProgressBar(this); playerFeedback.addView(spinner,new LinearLayout.LayoutParams(dp(tv?42:34),dp(tv?42:34)));
        playerStatus=Ui.text(this,"চ্যানেল চালু হচ্ছে…",tv?21:17,Ui.WHITE,false); playerStatus.setGravity(Gravity.CENTER); playerFeedback.addView(playerStatus); retryButton=action("আবার চেষ্টা করুন",()->controller.manualRetry()); retryButton.setVisibility(View.GONE); playerFeedback.addView(retryButton);
        videoFrame.addView(playerFeedback,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER));
        playerButtons=row(); pad(playerButtons,tv?8:6); playerButtons.setBackgroundColor(Ui.NAVY);
        playerButtons.addView(action("‹ আগের",()->next(-1))); space(playerButtons,tv?6:4); playerButtons.addView(action("▶ / Ⅱ",()->controller.togglePause())); space(playerButtons,tv?6:4); playerButtons.addView(action("পরের ›",()->next(1)));
        space(playerButtons,tv?6:4); favoriteButton=action("☆ পছন্দ",()->favorite(controller.current()!=null?controller.current():channel)); playerButtons.addView(favoriteButton);
        // The list button's label and target follow the category: a feed, the video list or the
        // channel guide.
        space(playerButtons,tv?6:4); String label="NEWS_REPLAY".equals(channel.categoryId)?"খবরের তালিকা":"MOVIES_REPLAY".equals(channel.categoryId)?"সিনেমার তালিকা":"OWN_VIDEO".equals(channel.categoryId)?"ভিডিও তালিকা":"চ্যানেল তালিকা"; playerButtons.addView(action(label,()->openPlayerList(channel)));
        space(playerButtons,tv?6:4); playerButtons.addView(action("সহায়তা", this::openSupport));
        space(playerButtons,tv?6:4); playerButtons.addView(action("হোম", () -> openSection("live", this::showHome)));
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(playerButtons); playerScreen.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); playerControls=scroll;
        // Consumes every touch while visible; toggleLock shows it to block touches on the video.
        touchShield=new View(this); touchShield.setBackgroundColor(Color.TRANSPARENT); touchShield.setOnTouchListener((v,event)->true); touchShield.setVisibility(View.GONE); videoFrame.addView(touchShield,match());
        if (lockButton != null) lockButton.bringToFront();
        // If the controller already plays this channel, its current state is replayed into the new
        // views. Child 2 of the button row is play/pause, after the previous button and a spacer.
        configureYoutubeChrome("youtube".equals(channel.sources.get(0).type)); updatePlayerTitle(); if(controller.current()==channel) controller.renderState(); playerButtons.getChildAt(2).requestFocus();
    }
    /**
     * The HUD-hide and long-press runnables are stored so they can be removed from the main
     * handler before being replaced.
     */
    private View touchShield, phoneZap; private Runnable hideHud, hidePhoneZap, longPress;
    private void onZapState(int state){ if(state==0) revealPhoneZap(); }
    /**
     * Plays the catalog channel at the picked position unless locked.
     */
    private void onChannelPicked(AdapterView<?> parent,View view,int position,long id){ if(!locked)play(catalog.channels.get(position)); }
    /**
     * Formats the title from the controller's current channel. Number 7 named News gives CH 07  •
     * News, while number 0 shows just the name and hides the logo and favourite button. The
     * favourite label reflects the saved state.
     */
    private void updatePlayerTitle(){ Catalog.Channel c=controller.current(); if(c!=null && playerTitle!=null) playerTitle.setText(c.number==0?c.name:String.format(Locale.US,"CH %02d  •  %s",c.number,c.name)); if(c!=null&&playerLogo!=null){playerLogo.setVisibility(c.number>0?View.VISIBLE:View.GONE);if(c.number>0)playerLogo.bind(logos,c);} if(favoriteButton!=null&&c!=null){favoriteButton.setVisibility(c.number==0?View.GONE:View.VISIBLE);favoriteButton.setText(preferences.favorite(c.id)?"★ পছন্দের":"☆ পছন্দ");} }

    /**
     * TV layout for YouTube playback. The info overlay moves from over the video into the column
     * above it, status and spinner go into that overlay, and retry joins the button row. System
     * bars are hidden and the chrome is hidden at once. The youtubeLayout guard makes this run
     * once per renderPlayer.
     */
    private void configureYoutubeChrome(boolean youtube) {
        if (!tv || !youtube || youtubeLayout || playerOverlay == null || playerButtons == null) return;
        youtubeLayout = true; if (hideHud != null) main.removeCallbacks(hideHud);
        ((ViewGroup) playerOverlay.getParent()).removeView(playerOverlay);
        playerScreen.addView(playerOverlay, 0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        playerOverlay.setVisibility(View.VISIBLE);
        ((ViewGroup) playerFeedback.getParent()).removeView(playerFeedback);
        playerOverlay.addView(playerFeedback, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        playerFeedback.setPadding(0, 0, 0, 0);
        playerOverlay.setPadding(dp(14), dp(6), dp(14), dp(6)); playerTitle.setMaxLines(1); playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        playerStatus.setTextSize(16); playerStatus.setMaxLines(2); playerStatus.setEllipsize(TextUtils.TruncateAt.END);
        ((ViewGroup) retryButton.getParent()).removeView(retryButton); playerButtons.addView(retryButton);
        if (phoneZap != null) phoneZap.setVisibility(View.GONE); if (screenButton != null) screenButton.setVisibility(View.GONE);
        // Immersive sticky keeps the navigation and status bars hidden; a swipe only reveals them
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        hidePlayerChrome();
    }

    /**
     * Steps to the previous (d = -1) or next (d = 1) item, ignoring requests within 180 ms of the
     * last switch. Replays step through replayItems, own videos through the active videos, and
     * anything else through the catalog channels. The index wraps: with 5 items at index 0, d = -1
     * gives (0 - 1 + 5) % 5 = 4. An item that is not found counts as index 0.
     */
    private void next(int d){ if(locked || preRoll.active()) return; long now=SystemClock.elapsedRealtime(); if(now-lastChannelSwitch<180)return; lastChannelSwitch=now; Catalog.Channel current=controller.current(); if(current!=null&&(current.categoryId.equals("NEWS_REPLAY")||current.categoryId.equals("MOVIES_REPLAY"))&&!replayItems.isEmpty()){boolean movies=current.categoryId.equals("MOVIES_REPLAY");int index=0;for(int i=0;i<replayItems.size();i++)if(current.id.endsWith(replayItems.get(i).videoId))index=i;playReplay(replayItems.get((index+d+replayItems.size())%replayItems.size()),movies);return;} if(controller.isVideo()){List<ContentCatalog.Video> videos=content.activeVideos();if(videos.isEmpty())return;int index=0;for(int i=0;i<videos.size();i++)if(("own_"+videos.get(i).id).equals(current==null?"":current.id))index=i;playVideo(videos.get((index+d+videos.size())%videos.size()));return;} int index=0; for(int i=0;i<catalog.channels.size();i++) if(catalog.channels.get(i).id.equals(current==null?"":current.id)) index=i; play(catalog.channels.get((index+d+catalog.channels.size())%catalog.channels.size()));
    }
    private void toggleLock(){
        // Locking pins the current orientation. Unlocking restores sensor landscape in fullscreen,
        // otherwise portrait.
        locked = !locked; setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : (fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        // While locked, every button except the lock button is disabled and dimmed.
        for(int i=0;i<playerButtons.getChildCount();i++){View child=playerButtons.getChildAt(i); if(child!=lockButton){child.setEnabled(!locked);child.setAlpha(locked?.35f:1f);}}
        playerView.setUseController(!locked); if(touchShield!=null)touchShield.setVisibility(locked?View.VISIBLE:View.GONE); if(lockButton!=null)lockButton.bringToFront(); if(tv&&phoneZap!=null)phoneZap.setVisibility(locked?View.GONE:View.VISIBLE); if(screenButton!=null) screenButton.setEnabled(!locked); lockButton.setText(locked?"খুলুন":"লক");
        if(!locked) revealPhoneZap();
        toast(locked?"পর্দা লক হয়েছে। খুলতে ‘খুলুন’ চাপুন":"পর্দা খোলা হয়েছে");
    }
    /**
     * Controller callback with status text plus loading and failed flags. It is ignored unless the
     * player screen is active. It applies the YouTube layout once the controller reports YouTube
     * playback, and a failure shows the HUD and focuses retry.
     */
    @Override public void state(String text, boolean loading, boolean failed) {
        if (!alive || !playing) return; configureYoutubeChrome(controller.isYoutube()); playerFailed = failed;
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE); playerStatus.setText(text); playerStatus.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); retryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) { revealHud(); retryButton.requestFocus(); }
    }
    /**
     * Playback has started: only catalog channels are recorded as watched, the title is refreshed
     * and the HUD hide timer starts.
     */
    @Override public void ready(Catalog.Channel channel) { if (!alive || !playing) return; playerFailed=false; if (catalog.byId.containsKey(channel.id)) preferences.watched(channel.id); updatePlayerTitle(); scheduleHudHide(); }


    /**
     * Returns from the player to the list the item came from, using the same category rules as
     * back. Live channels open the guide dialog.
     */
    private void openPlayerList(Catalog.Channel channel) {
        if (locked) return;
        if ("NEWS_REPLAY".equals(channel.categoryId)) { showFeed(false); return; }
        if ("MOVIES_REPLAY".equals(channel.categoryId)) { showFeed(true); return; }
        if ("OWN_VIDEO".equals(channel.categoryId)) { showVideos(); return; }
        guide();
    }

    /**
     * Dialog listing every catalog channel with a two-digit number, its name and a star for
     * favourites. The picked index maps straight to catalog.channels. Ignored while locked or
     * before the catalog loads.
     */
    private void guide(){
        if(catalog==null||locked)return; String[] labels=new String[catalog.channels.size()];
        for(int i=0;i<labels.length;i++){Catalog.Channel channel=catalog.channels.get(i);labels[i]=String.format(Locale.US,"%02d   %s%s",channel.number,channel.name,preferences.favorite(channel.id)?"  ★":"");}
        new AlertDialog.Builder(this).setTitle("চ্যানেল তালিকা").setItems(labels,(dialog,which)->play(catalog.channels.get(which))).setNegativeButton("ফিরুন",null).show();
    }
    /**
     * Settings dialog. Each toggle writes its preference key directly and relabels itself. The
     * update status and action views are stored so refreshUpdateUi can update them while the
     * dialog is open.
     */
    private void settings(){
        if(catalog==null)return; LinearLayout page=column(); pad(page,tv?18:12);
        page.addView(Ui.text(this,"Sample Vision 10.5-pro\nSample Company • "+catalog.channels.size()+"টি চ্যানেল",tv?18:14,Ui.WHITE,true));
        page.addView(updateStatusView=Ui.text(this,updateStatus,tv?14:10,Ui.TEAL,false));
        page.addView(action("অ্যাপ আপডেট পরীক্ষা করুন", () -> checkAppUpdate(true)));
        page.addView(action("চ্যানেল তালিকা হালনাগাদ করুন",()->sync(true)));
        page.addView(settingsUpdateAction=action("",this::openAvailableUpdate));
        refreshUpdateUi();
        page.addView(Ui.text(this,"সার্ভার বন্ধ থাকলেও রাখা চ্যানেল তালিকা ব্যবহার করা যায়। ISP চ্যানেলের জন্য একই ISP নেটওয়ার্ক লাগতে পারে।",tv?15:12,Ui.MUTED,false));
        Button easy=action("সহজ মোড: " + (preferences.raw.getBoolean("easy_mode", false) ? "চালু" : "বন্ধ"), () -> {});
        // Changing easy mode rebuilds the home right away unless something is playing.
        easy.setOnClickListener(v -> { boolean next = !preferences.raw.getBoolean("easy_mode", false); preferences.raw.edit().putBoolean("easy_mode", next).apply(); easy.setText("সহজ মোড: " + (next ? "চালু" : "বন্ধ")); if (!playing) showHome(); toast(next ? "সহজ মোড চালু হয়েছে" : "পূর্ণ মোড চালু হয়েছে"); });
        page.addView(easy);
        page.addView(action("সহায়তা / সমস্যা জানান", this::openSupport));
        page.addView(action("ভিডিওর রাখা অবস্থান মুছুন", () -> { resumeStore.clearAll(); toast("রাখা অবস্থান মুছে দেওয়া হয়েছে");}));
        Button low=action("ডেটা সাশ্রয়: "+(preferences.lowData()?"চালু":"বন্ধ"),()->{});
        // Data saving is passed to the controller now, and the toast says it takes effect from the
        // next channel.
        low.setOnClickListener(v->{boolean next=!preferences.lowData();preferences.raw.edit().putBoolean("low_ram_safe_mode",next).apply();controller.setLowData(next);low.setText("ডেটা সাশ্রয়: "+(next?"চালু":"বন্ধ"));toast("পরের চ্যানেল থেকে কার্যকর হবে");});
        page.addView(low);
        Button auto=action("শেষ চ্যানেল নিজে চালু: "+(preferences.autoPlay()?"চালু":"বন্ধ"),()->{});
        auto.setOnClickListener(v->{boolean next=!preferences.autoPlay();preferences.raw.edit().putBoolean("auto_play_last",next).apply();auto.setText("শেষ চ্যানেল নিজে চালু: "+(next?"চালু":"বন্ধ")); });
        page.addView(auto);
        Button usageToggle=action("বেনামি ব্যবহার গণনা: "+(usage.enabled()?"চালু":"বন্ধ"),()->{});
        // Disabling usage counting also drops queued ad events.
        usageToggle.setOnClickListener(v->{usage.setEnabled(!usage.enabled());if(!usage.enabled())adEvents.clear();usageToggle.setText("বেনামি ব্যবহার গণনা: "+(usage.enabled()?"চালু":"বন্ধ"));});
        page.addView(usageToggle);
        page.addView(Ui.text(this,"অ্যাপ খোলা/চালু থাকা ও প্রচার দেখা/এড়িয়ে যাওয়ার সংখ্যা। নাম, ফোন, অবস্থান বা দেখা চ্যানেল পাঠানো হয় না।",tv?13:10,Ui.MUTED,false));
        page.addView(Ui.text(this,"Sample Company\nস্ট্রিম সরবরাহ: "+catalog.support,tv?15:12,Ui.TEAL,false));
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.NAVY); scroll.addView(page);
        new AlertDialog.Builder(this).setTitle("সেটিংস ও সহায়তা").setView(scroll).setNegativeButton("বন্ধ করুন",null).show();
    }

    /**
     * Called on resume and after loading. Removing each timer before posting keeps a single
     * heartbeat (5 min) and a single news-expiry (30 s) timer. The open event is sent once per
     * activity instance, then a throttled sync runs.
     */
    private void startForegroundWork(){
        if(!foreground||catalog==null)return; main.removeCallbacks(heartbeat); main.postDelayed(heartbeat,5*60*1000L); main.removeCallbacks(newsExpiry); main.postDelayed(newsExpiry,30*1000L);
        checkAppUpdate(false);
        if(!opened){ opened=true; io.execute(()->{usage.enqueue("open");usage.flush();}); }
        sync(false);
    }
    /**
     * Recommend mode only counts when its minVersionCode is above 25, the same value
     * maybeOfferUpdate passes to the prompt policy.
     */
    private boolean recommended(){ ContentCatalog.Policy p=content.tvPolicy; return "recommend".equals(p.mode)&&25<p.minVersionCode; }
    /**
     * Every five minutes while in the foreground, it sends a heartbeat, runs a throttled sync and
     * posts itself again. Once the app is in the background it stops reposting.
     */
    private final Runnable heartbeat=new Runnable(){public void run(){ if(foreground&&usage!=null){io.execute(()->{usage.enqueue("heartbeat");usage.flush();});sync(false);main.postDelayed(this,5*60*1000L);}}};
    /**
     * Refreshes all remote data in the background and applies it on the main thread. user marks a
     * refresh the user asked for, which skips the throttle and reports the result.
     */
    private void sync(boolean user) {
        // The update check runs first on every call, under its own throttle, even when the sync
        // itself is skipped.
        checkAppUpdate(user);
        if(repository==null || downloadBusy || !syncRunning.compareAndSet(false,true)) return;
        // Automatic syncs within 60,000 ms of the last one are dropped. The flag is released here
        // because compareAndSet has already set it.
        long now=SystemClock.elapsedRealtime(); if(!user&&lastSync!=0&&now-lastSync<60_000){syncRunning.set(false);return;} lastSync=now; updateFeedFreshness();
        if(user) toast("পেছনে পরীক্ষা চলছে। আপনি চ্যানেল দেখতে পারেন।");
        io.execute(()->{
            // Each source refreshes on its own; a failure leaves its value null so the current
            // data stays in place.
            ExperienceConfig nextExperience=null; try{nextExperience=experienceRepository.refresh();}catch(Exception ignored){}
            Catalog nextCatalog=null; boolean catalogOk=false; try{nextCatalog=repository.refresh(); catalogOk=true; if(nextCatalog!=null) usage.policy(nextCatalog);}catch(Exception exception){Log.w("SampleSync","Catalog unavailable: "+exception.getClass().getSimpleName());}
            ContentCatalog nextContent=null; try{nextContent=contentRepository.refresh();}catch(Exception exception){Log.w("SampleSync","Content unavailable: "+exception.getClass().getSimpleName());}
            boolean newsOk=false; NewsCatalog nextNews=null; try{nextNews=newsRepository.refresh();newsOk=true;}catch(Exception ignored){}
            boolean moviesOk=false; NewsCatalog nextMovies=null; try{nextMovies=moviesRepository.refresh();moviesOk=true;}catch(Exception ignored){}
            usage.flush(); adEvents.flush();
            // Effectively final copies for the main-thread lambda.
            boolean finalNewsOk=newsOk, finalMoviesOk=moviesOk; ExperienceConfig syncedExperience=nextExperience; Catalog syncedChannels=nextCatalog; ContentCatalog syncedContent=nextContent; NewsCatalog syncedNews=nextNews; NewsCatalog syncedMovies=nextMovies; boolean finalCatalogOk=catalogOk;
            // Applies the results: experience and content at once, while new channels wait in
            // pendingCatalog during playback or a pre-roll. The screen is rebuilt only when idle.
            // News is rebuilt only if news changed, and movies only when asked or when no list
            // exists yet, so an open list keeps its place. Videos are rebuilt if content changed,
            // and the home when channels or content changed. The toast reflects the source behind
            // the current screen.
            main.post(()->{syncRunning.set(false); if(!alive)return; newsFetchFailed=!finalNewsOk; moviesFetchFailed=!finalMoviesOk; if(syncedExperience!=null){experience=syncedExperience; configureAds(); refreshNotice();} boolean changed=false, homeChanged=false; if(syncedChannels!=null){if(playing||preRoll.active()){pendingCatalog=syncedChannels;}else{catalog=syncedChannels;changed=true;homeChanged=true;}} if(syncedContent!=null){content=syncedContent;changed=true;homeChanged=true;} if(syncedNews!=null){news=syncedNews;changed=true;} if(syncedMovies!=null){movies=syncedMovies;changed=true;} if(changed&&!playing&&!preRoll.active()&&(sectionAds==null||!sectionAds.active())){if("news".equals(browseKind)){if(syncedNews!=null)refreshNewsView();}else if("movies".equals(browseKind)){if(user||feedList==null||feedIds.isEmpty())showFeed(true);}else if(browsingVideos){if(syncedContent!=null)showVideos();}else if(homeChanged){if(simpleLanding)showEasyHome();else showChannelHome();}} updateFeedFreshness(); if(networkText!=null&&!playing&&!browsingVideos)networkText.setText(catalog.channels.size()+"টি চ্যানেল  •  "+(finalCatalogOk?"তালিকা হালনাগাদ":"রাখা তালিকা ব্যবহার হচ্ছে")); if(user&&foreground) toast(("news".equals(browseKind)?finalNewsOk:"movies".equals(browseKind)?finalMoviesOk:finalCatalogOk)?"চ্যানেল তালিকা পরীক্ষা শেষ।":"এখন তালিকা সার্ভারে যোগাযোগ হয়নি। রাখা তালিকা ব্যবহার করতে পারেন।");});
        });
    }
    /**
     * Runs every 30 s in the foreground. It refreshes notices and rebuilds the news screen when
     * the recent count differs from when it was built, for example after items pass the 24-hour
     * mark.
     */
    private final Runnable newsExpiry=new Runnable(){public void run(){ if(!foreground)return; refreshNotice(); if(!playing&&"news".equals(browseKind)&&newsCount()!=displayedNewsCount) refreshNewsView(); main.postDelayed(this,30_000L);}};

    /**
     * The install label wins over an offered version. An empty label hides both the home banner
     * and the settings action.
     */
    private void refreshUpdateUi() {
        if (updateStatusView != null) updateStatusView.setText(updateStatus);
        String label = verifiedUpdate ? "প্রস্তুত আপডেট ইনস্টল করুন"
            : offeredRelease == null ? "" : "আপডেট করুন • " + offeredRelease.name;
        if (settingsUpdateAction != null) { settingsUpdateAction.setText(label); settingsUpdateAction.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE); }
        if (updateBanner != null) { updateBanner.setText(label); updateBanner.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE); }
    }
    /**
     * One action for every state: install a verified download, offer a known release, or start a
     * user check.
     */
    private void openAvailableUpdate() {
        if (verifiedUpdate) installReady();
        else if (offeredRelease != null) offerUpdate(offeredRelease);
        else checkAppUpdate(true);
    }
    /**
     * Shows an update prompt only on the live home or the easy landing. The prompt policy also
     * weighs foreground, playback, and whether a download, pre-roll or update dialog is busy.
     */
    private void maybeOfferUpdate() {
        if (!alive || offeredRelease == null || !(liveHome() || simpleLanding)) return;
        if (!updatePrompts.shouldPrompt(offeredRelease.version, 25, foreground,
            playing, downloadBusy || preRoll.active() || (updateDialog != null && updateDialog.isShowing()))) return;
        if (verifiedUpdate) { updatePrompts.markPrompted(offeredRelease.version); installReady(); }
        else offerUpdate(offeredRelease);
    }
    /**
     * Checks for a release on updateIo and applies the result on the main thread. Automatic checks
     * within 60,000 ms reuse the last result by going straight to maybeOfferUpdate.
     */
    private void checkAppUpdate(boolean user) {
        if (updater == null || downloadBusy || !alive) return;
        long now = SystemClock.elapsedRealtime();
        if (!user && lastReleaseCheck != 0 && now - lastReleaseCheck < 60_000L) { maybeOfferUpdate(); return; }
        // Only one check runs at a time; a user who asks during one gets a toast.
        if (!updateChecking.compareAndSet(false, true)) { if (user) toast("আপডেট পরীক্ষা চলছে…"); return; }
        lastReleaseCheck = now; updateStatus = "অ্যাপ আপডেট পরীক্ষা চলছে…"; refreshUpdateUi();
        updateIo.execute(() -> {
            ReleaseUpdater.Release ready = null;
            // A release downloaded earlier is looked up only on the first check of this activity
            // instance.
            if (!readyLoaded) { try { ready = updater.loadReady(); } catch (Exception ignored) {} readyLoaded = true; }
            ReleaseUpdater.Release fetched = null; Exception failure = null;
            try { fetched = updater.check(); } catch (Exception exception) { failure = exception; }
            ReleaseUpdater.Release finalReady = ready, finalFetched = fetched; Exception finalFailure = failure;
            main.post(() -> {
                updateChecking.set(false); if (!alive) return;
                if (finalReady != null) { offeredRelease = finalReady; verifiedUpdate = true; }
                // A fetched release with a different version clears the verified flag, so an older
                // downloaded file is not installed in its place. The same version keeps the flag.
                if (finalFetched != null) { if (offeredRelease == null || offeredRelease.version != finalFetched.version) verifiedUpdate = false; offeredRelease = finalFetched; }
                if (verifiedUpdate) updateStatus = "আপডেট ডাউনলোড করা আছে • ইনস্টল করুন";
                else if (offeredRelease != null) updateStatus = "নতুন সংস্করণ " + offeredRelease.name + " পাওয়া গেছে" + (finalFailure == null ? "" : " • এখন সার্ভার পাওয়া যায়নি");
                else if (finalFailure != null) updateStatus = finalFailure instanceof SecurityException
                    ? "আপডেটের পরিচয় যাচাই হয়নি। পরে আবার পরীক্ষা করুন।"
                    : "আপডেট সার্ভারে যোগাযোগ হয়নি। ইন্টারনেট/সার্ভার চালু হলে আবার চেষ্টা করুন।";
                else updateStatus = "আপনি সর্বশেষ সংস্করণ 10.5-pro ব্যবহার করছেন";
                refreshUpdateUi();
                // A user check opens the update flow if anything is available, and otherwise
                // reports the status.
                if (user && foreground) { if (offeredRelease != null) openAvailableUpdate(); else toast(updateStatus); }
                else maybeOfferUpdate();
            });
        });
    }
    /**
     * Shows the update dialog unless the app is in the background, a download is running, a
     * pre-roll is active or another update dialog is showing. The release is marked as prompted
     * before the dialog appears, so the policy can limit repeats.
     */
    private void offerUpdate(ReleaseUpdater.Release release) {
        if (!foreground || downloadBusy || preRoll.active() || updateDialog != null && updateDialog.isShowing()) return;
        updatePrompts.markPrompted(release.version); boolean recommended = recommended();
        updateDialog = new AlertDialog.Builder(this).setTitle(recommended ? "আপডেট করার অনুরোধ" : "নতুন সংস্করণ " + release.name)
            .setMessage((recommended ? "ভালো অভিজ্ঞতার জন্য নতুন সংস্করণটি ব্যবহার করুন।\n\n" : "") + release.notes
                + "\n\nআপনার অনুমতি নিয়েই Android ইনস্টল করবে। ‘পরে’ চাপলে অ্যাপ ব্যবহার করা যাবে; হোম বা সেটিংস থেকে আপডেট করতে পারবেন।")
            .setPositiveButton("আপডেট করুন", (dialog, which) -> download(release))
            .setNegativeButton("পরে", null).create(); updateDialog.show();
    }
    /**
     * Downloads and verifies the release on updateIo behind a progress dialog. Cancelling, by
     * button or by dismissing the dialog, calls updater.cancel. Success sets verifiedUpdate and
     * moves on to installReady when in the foreground. Failure maps the exception to a message and
     * offers a retry.
     */
    private void download(ReleaseUpdater.Release release) {
        if (downloadBusy) return; downloadBusy = true; updater.begin(); updateStatus = "আপডেট ডাউনলোড হচ্ছে…"; refreshUpdateUi();
        LinearLayout page = column(); pad(page,tv?20:16); TextView status = Ui.text(this,"ডাউনলোড হচ্ছে… 0%",tv?17:14,Ui.NAVY,true); page.addView(status);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); page.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(12)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("আপডেট ডাউনলোড").setView(page).setNegativeButton("বাতিল", (d,w)->updater.cancel()).create();
        dialog.setOnCancelListener(d -> updater.cancel()); dialog.show();
        updateIo.execute(() -> {
            try {
                // A negative percent switches the bar to indeterminate and shows the verifying
                // text. Updates are dropped once the dialog is gone.
                updater.download(release, percent -> main.post(() -> { if(alive&&dialog.isShowing()){progress.setIndeterminate(percent<0);if(percent>=0)progress.setProgress(percent);status.setText(percent<0?"ডাউনলোড শেষ • APK যাচাই হচ্ছে…":"ডাউনলোড হচ্ছে… "+percent+"%");} }));
                // downloadBusy is cleared and verifiedUpdate set before the alive check, so both
                // change even if the activity was destroyed.
                main.post(() -> { downloadBusy = false; verifiedUpdate=true; if(!alive)return; dialog.dismiss(); updateStatus="আপডেট প্রস্তুত • ইনস্টল করুন"; refreshUpdateUi(); if(foreground)installReady(); });
            } catch (Exception exception) {
                main.post(() -> { downloadBusy=false; if(!alive)return; dialog.dismiss(); updateStatus=updateFailure(exception); Log.w("SampleUpdate",exception.getClass().getSimpleName()+": "+exception.getMessage()); refreshUpdateUi(); if(foreground)new AlertDialog.Builder(this).setTitle("আপডেট ইনস্টলের জন্য প্রস্তুত হয়নি").setMessage(updateStatus+"\n\nঅ্যাপ ব্যবহার চালিয়ে যেতে পারেন। প্রয়োজনে TV-এর ব্রাউজারে tv.sample.example থেকে TV APK নামিয়ে ইনস্টল করুন।").setPositiveButton("আবার চেষ্টা", (d,w)->download(release)).setNegativeButton("পরে", null).show(); });
            }
        });
    }
    /**
     * Maps a download failure to a user message plus a short code. The message text is checked
     * first, then the exception type, and the first match wins: a message containing signer
     * mismatch gives APK_SIGNER even if its type would match a later case.
     */
    private String updateFailure(Exception exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        if (message.contains("APK_PARSE")) return "এই TV ডাউনলোড করা APK পড়তে পারেনি। (APK_PARSE)";
        if (message.contains("APK_SIGNATURE_UNAVAILABLE")) return "এই TV-তে APK-এর স্বাক্ষর পড়া যায়নি। (APK_SIGNATURE)";
        if (message.contains("signer mismatch")) return "পুরোনো অ্যাপ ও নতুন APK-এর স্বাক্ষর মেলেনি। (APK_SIGNER)";
        if (message.contains("checksum") || message.contains("size") || message.contains("limit")) return "পুরো APK সঠিকভাবে আসেনি। আবার ডাউনলোড করুন। (APK_BYTES)";
        // SocketTimeoutException is a subclass of InterruptedIOException, so it has to be tested
        // before the CANCELLED case.
        if (exception instanceof SocketTimeoutException) return "ডাউনলোডে সময় শেষ হয়েছে। ইন্টারনেট দেখে আবার চেষ্টা করুন। (TIMEOUT)";
        if (exception instanceof InterruptedIOException) return "আপডেট ডাউনলোড বাতিল হয়েছে। (CANCELLED)";
        if (exception instanceof SecurityException) return "নতুন APK-এর পরিচয় যাচাই হয়নি। (APK_VERIFY)";
        return "APK নামানো বা সংরক্ষণ করা যায়নি। ইন্টারনেট ও TV-র খালি জায়গা পরীক্ষা করুন। (DOWNLOAD_IO)";
    }
    /**
     * Asks before installing a verified download. Without install permission it explains why and
     * opens the permission settings, setting permissionVisit so onResume tries again.
     */
    private void installReady() {
        if (!verifiedUpdate || !foreground || updateDialog != null && updateDialog.isShowing()) return;
        updateDialog = new AlertDialog.Builder(this).setTitle("আপডেট প্রস্তুত")
            .setMessage("ফাইলের স্বাক্ষর ও পরিচয় যাচাই হয়েছে। Android-এর ইনস্টল বোতাম চাপলে নতুন সংস্করণ বসবে।")
            .setPositiveButton("ইনস্টল", (dialog, which) -> {
                if (updater.allowed()) {
                    try { updater.install(this); }
                    catch (Exception exception) { toast("এই ডিভাইসে ইনস্টলার খোলা যায়নি। ওয়েবসাইট থেকে APK নামিয়ে ইনস্টল করতে পারেন।"); }
                } else {
                    // If the settings screen cannot be opened, permissionVisit is reset so
                    // onResume does not retry.
                    new AlertDialog.Builder(this).setTitle("ইনস্টলের অনুমতি").setMessage("Sample Vision থেকে আপডেট ইনস্টল করার অনুমতি চালু করুন। ফিরে এলে ইনস্টলের ধাপ আবার দেখাবে।")
                        .setPositiveButton("অনুমতির সেটিংস", (permissionDialog, button) -> { permissionVisit=true; try { updater.requestPermission(this);} catch(Exception exception){permissionVisit=false;toast("ডিভাইসের সেটিংস থেকে অনুমতি দিন।");} })
                        .setNegativeButton("পরে", null).show();
                }
            })
            .setNegativeButton("পরে", null).create(); updateDialog.show();
    }
    /**
     * Central remote-key router, where order matters because earlier branches consume keys. Most
     * handled keys act only on a key-down that RemoteKeyGate accepts, and return true for both
     * down and up so nothing reaches the focused view.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code=event.getKeyCode(), action=event.getAction();
        // Every key-up is reported to the gate first, even for keys a later branch ignores.
        if(action==KeyEvent.ACTION_UP)remoteKeys.up(code);
        // Back is consumed on key-down and acts on a key-up that was not cancelled.
        if(code==KeyEvent.KEYCODE_BACK){ if(action==KeyEvent.ACTION_UP&&!event.isCanceled()) back(); return true; }
        // Before the catalog loads or during a pre-roll, other keys get default handling.
        if(catalog==null||preRoll.active())return super.dispatchKeyEvent(event);
        // While locked, every key except the volume keys is swallowed.
        if(locked&&(code!=KeyEvent.KEYCODE_VOLUME_UP&&code!=KeyEvent.KEYCODE_VOLUME_DOWN&&code!=KeyEvent.KEYCODE_VOLUME_MUTE))return true;
        boolean live=liveHome(), typingSearch=live&&search!=null&&search.isAttachedToWindow()&&search.hasFocus();
        Catalog.Channel current=controller.current();
        boolean channelKeys=BrowseNavigation.channelKeys(live,typingSearch,playing,current==null?0:current.number);
        // KEYCODE_7 and NUMPAD_7 both give 7; other keys give -1.
        int digit=code>=KeyEvent.KEYCODE_0&&code<=KeyEvent.KEYCODE_9?code-KeyEvent.KEYCODE_0
            : code>=KeyEvent.KEYCODE_NUMPAD_0&&code<=KeyEvent.KEYCODE_NUMPAD_9?code-KeyEvent.KEYCODE_NUMPAD_0:-1;
        // Digits feed the channel-number buffer when BrowseNavigation allows channel keys.
        if(channelKeys&&digit>=0){if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount())){number(digit);}return true;}
        boolean confirm=code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER;
        // OK commits a typed number. numberCommitHeld keeps OK swallowed until its key-up, so the
        // commit does not also click the focused item.
        if(confirm&&(!numberBuffer.isEmpty()||numberCommitHeld)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount())){numberCommitHeld=true;main.removeCallbacks(dial);finishNumber();}
            if(action==KeyEvent.ACTION_UP)numberCommitHeld=false;
            return true;
        }
        // During playback, up and down switch channels directly when BrowseNavigation allows it
        // for this channel.
        if(current!=null&&BrowseNavigation.adjacentKeys(playing,current.number,current.categoryId)&&(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount()))next(code==KeyEvent.KEYCODE_DPAD_UP?-1:1);
            return true;
        }
        if(channelKeys&&(code==KeyEvent.KEYCODE_MENU||code==KeyEvent.KEYCODE_INFO)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount()))guide(); return true;
        }
        if(playing&&(code==KeyEvent.KEYCODE_MEDIA_PLAY||code==KeyEvent.KEYCODE_MEDIA_PAUSE)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount()))controller.setPlaying(code==KeyEvent.KEYCODE_MEDIA_PLAY); return true;
        }
        if(playing&&(code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||code==KeyEvent.KEYCODE_SPACE)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(code,event.getRepeatCount()))controller.togglePause(); return true;
        }
        // During playback, OK, left or right first reveal the HUD. When it was hidden, focus moves
        // to play/pause and the key is consumed, so it does not press a button.
        if(playing&&action==KeyEvent.ACTION_DOWN&&(confirm||code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){
            boolean wasHidden=playerControls!=null&&playerControls.getVisibility()!=View.VISIBLE;
            revealHud();
            if(tv&&wasHidden){playerButtons.getChildAt(2).requestFocus();return true;}
        }
        // OK on the live guide: a tap plays the selected channel, while a hold of 550 ms or a
        // repeat event marks it as a favourite instead.
        if(grid!=null&&BrowseNavigation.liveSelection(live,grid.isAttachedToWindow(),grid.hasFocus(),typingSearch)&&confirm){
            if(action==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){centerHeld=true;longFired=false;final Catalog.Channel pressed=selected();
                longPress=()->{if(centerHeld&&!longFired&&pressed!=null){longFired=true;favorite(pressed);}};main.postDelayed(longPress,550);}
            if(action==KeyEvent.ACTION_DOWN&&event.getRepeatCount()>0&&centerHeld&&!longFired){longFired=true;if(longPress!=null)main.removeCallbacks(longPress);Catalog.Channel pressed=selected();if(pressed!=null)favorite(pressed);}
            // Playback starts on key-up only if no long press fired and the key was not cancelled.
            if(action==KeyEvent.ACTION_UP){if(longPress!=null)main.removeCallbacks(longPress);boolean shouldPlay=centerHeld&&!longFired&&!event.isCanceled();centerHeld=false;if(shouldPlay)play(selected());}
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Returns the channel under the guide's selection, or null when the live guide is not showing
     * or nothing valid is selected.
     */
    private Catalog.Channel selected(){if(!liveHome() || grid==null || !grid.isAttachedToWindow())return null;int position=grid.getSelectedItemPosition()-grid.getHeaderViewsCount();return position>=0&&position<visible.size()?visible.get(position):null;}
    /**
     * Stored once so the same instance can be removed from the handler.
     */
    private final Runnable dial=this::finishNumber;
    /**
     * Appends a digit and starts over once three are held, so typing 4 after 123 leaves just 4.
     * The buffer commits after 1,100 ms without input, or after 400 ms once it has three digits.
     */
    private void number(int digit){main.removeCallbacks(dial); if(numberBuffer.length()>=3)numberBuffer=""; numberBuffer+=digit; showNumber("চ্যানেল "+numberBuffer); main.postDelayed(dial,numberBuffer.length()==3?400:1_100);}
    /**
     * Looks up the buffered number and plays that channel, or shows a not-found note that hides
     * after 1,500 ms. An empty buffer makes parseInt throw, which just clears the buffer.
     */
    private void finishNumber(){ try{ Catalog.Channel target=catalog.numbered(Integer.parseInt(numberBuffer)); numberBuffer=""; if(target!=null)play(target); else{showNumber("এই নম্বরে চ্যানেল নেই"); main.postDelayed(()->{if(numberToast!=null)numberToast.setVisibility(View.GONE);},1500);} }catch(Exception ignored){ numberBuffer=""; } }
    /**
     * Replaces any earlier number note with a new label in the top-right corner of root.
     */
    private void showNumber(String text){ if(numberToast!=null&&numberToast.getParent()!=null)((ViewGroup)numberToast.getParent()).removeView(numberToast); numberToast=Ui.text(this,text,tv?26:22,Ui.WHITE,true); pad(numberToast,tv?16:12); numberToast.setBackground(Ui.shape(this,Ui.PANEL,Ui.TEAL)); FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.RIGHT|Gravity.TOP); params.setMargins(dp(20),dp(24),dp(20),0); root.addView(numberToast,params); }
    /**
     * Hides the HUD and controls only on TV while playing, unlocked and not failed, so an error
     * keeps retry visible.
     */
    private void hidePlayerChrome() { if (tv && playing && !locked && !playerFailed && playerHud != null && playerControls != null) { playerHud.setVisibility(View.GONE); playerControls.setVisibility(View.GONE); } }
    /**
     * Restarts the 6,000 ms hide timer.
     */
    private void scheduleHudHide() { if (hideHud != null) main.removeCallbacks(hideHud); hideHud = this::hidePlayerChrome; main.postDelayed(hideHud, 6_000L); }
    private void revealHud() { if(playerHud!=null)playerHud.setVisibility(View.VISIBLE); if(playerControls!=null)playerControls.setVisibility(View.VISIBLE); scheduleHudHide(); }
    private void revealHudForYoutube() { if (alive && playing && youtubeLayout && !locked) revealHud(); }

    @Override public boolean dispatchTouchEvent(MotionEvent event){return super.dispatchTouchEvent(event);}
    private void revealPhoneZap(){}
    private void hidePhoneZapTask(){if(phoneZap!=null&&tv)phoneZap.setVisibility(View.GONE);}
    private void toggleFullscreen(){}
    /**
     * Cancels number entry and any pending long press; called before most screen changes.
     */
    private void cancelKeys(){main.removeCallbacks(dial);numberBuffer="";if(numberToast!=null)numberToast.setVisibility(View.GONE);if(longPress!=null)main.removeCallbacks(longPress);centerHeld=false;longFired=false;}
    /**
     * Back unwinds in order: section ad, poster preview, pre-roll skip, then unlock. From the
     * player it returns to the list the item came from, and from a provider's items to the picker.
     * Feeds and videos return home, then a search is cleared. Next it goes to the easy landing
     * when easy mode is saved, and finally asks before closing.
     */
    private void back(){ remoteKeys.clear(); cancelKeys(); if(sectionAds!=null&&sectionAds.skip())return; if(homePosters!=null&&homePosters.closePreview())return; if(preRoll.active()){preRoll.skip();return;} if(locked){toggleLock();return;}
        if(playing){Catalog.Channel current=controller.current();if(current!=null&&"NEWS_REPLAY".equals(current.categoryId)){showFeed(false);return;}if(current!=null&&"MOVIES_REPLAY".equals(current.categoryId)){showFeed(true);return;}if(current!=null&&"OWN_VIDEO".equals(current.categoryId)){showVideos();return;}showHome();return;}
        if("news".equals(browseKind)&&!newsProvider.isEmpty()){newsProvider="";showFeed(false);return;} if(browsingVideos||!browseKind.isEmpty()){showHome();return;}
        if(liveHome()&&search!=null&&(!query.isEmpty()||search.hasFocus())){query="";search.setText("");grid.requestFocus();return;}
        if(!simpleLanding&&preferences.raw.getBoolean("easy_mode",false)){showEasyHome();return;}
        new AlertDialog.Builder(this).setTitle("অ্যাপ বন্ধ করবেন?").setPositiveButton("বন্ধ করুন",(d,w)->finish()).setNegativeButton("থাকুন",null).show(); }
    @Override public void onBackPressed(){back();}

    /**
     * Marks the foreground, then resumes playback and foreground work. If the user came back from
     * the install-permission settings with a verified update, the install dialog is retried after
     * 350 ms when permission is now granted.
     */
    @Override protected void onResume() { super.onResume(); foreground=true; if(homePosters!=null)homePosters.foreground(true); updatePrompts.beginForeground(); controller.resume(); boolean checkInstall=permissionVisit; permissionVisit=false; if(catalog!=null)startForegroundWork(); if (checkInstall&&verifiedUpdate) main.postDelayed(()->{ if (!alive||!foreground) return; if (updater.allowed()) installReady(); else toast("ইনস্টলের অনুমতি দেওয়া হয়নি। অ্যাপ ব্যবহার চালিয়ে যেতে পারেন।"); },350); }
    /**
     * Stops timers, section ads and key state, suspends the player, and lets a running pre-roll
     * continue without its skip option.
     */
    @Override protected void onPause() { foreground=false; if(sectionAds!=null)sectionAds.cancel(); if(homePosters!=null)homePosters.foreground(false); updatePrompts.endForeground(); main.removeCallbacks(heartbeat); main.removeCallbacks(newsExpiry); cancelKeys(); remoteKeys.clear(); numberCommitHeld=false; controller.suspend(); if(preRoll.active())preRoll.continueWithoutSkip(); super.onPause(); }
    /**
     * Queues and flushes a close usage event on io.
     */
    @Override protected void onStop(){ if(usage!=null) io.execute(()->{usage.enqueue("close");usage.flush();}); super.onStop(); }
    /**
     * The player is rebuilt for the new configuration. Lock is cleared and then toggled back on,
     * so toggleLock reapplies it to the new views.
     */
    @Override public void onConfigurationChanged(Configuration configuration){ super.onConfigurationChanged(configuration); if(playing&&controller.current()!=null){boolean wasLocked=locked; renderPlayer(controller.current()); if(wasLocked){locked=false;toggleLock();}} }
    /**
     * alive is cleared first so posted results bail out. All handler callbacks are removed and
     * both executors are interrupted.
     */
    @Override protected void onDestroy(){alive=false; if(sectionAds!=null)sectionAds.cancel(); if(homePosters!=null)homePosters.close(); main.removeCallbacksAndMessages(null); remoteKeys.clear(); preRoll.cancel(); images.close(); logos.close(); support.close(); controller.close(); if(updater!=null)updater.cancel(); io.shutdownNow(); updateIo.shutdownNow(); super.onDestroy();}

    /**
     * Adapter over the shared visible list. Rows are recycled, with their child views kept in the
     * row tag.
     */
    private final class ChannelAdapter extends BaseAdapter {
        private final List<Catalog.Channel> channels; private final int height;
        ChannelAdapter(List<Catalog.Channel> channels,int height){this.channels=channels;this.height=height;}
        /**
         * Item ids are channel numbers.
         */
        public int getCount(){return channels.size();} public Object getItem(int position){return channels.get(position);} public long getItemId(int position){return channels.get(position).number;}
        /**
         * The info text depends on the first source: a lan source plus an internet source, lan
         * only, or online. Each row is forced to the configured height in dp.
         */
        public View getView(int position,View converted,ViewGroup parent){LinearLayout row;ChannelLogoView logo;TextView name,info,fav;if(converted==null){row=row();pad(row,tv?9:7);row.setBackground(Ui.focus(MainActivity.this));logo=new ChannelLogoView(MainActivity.this,tv?21:17);row.addView(logo,new LinearLayout.LayoutParams(dp(tv?43:35),dp(tv?43:35)));space(row,12);LinearLayout text=column();name=Ui.text(MainActivity.this,"",tv?18:14,Ui.WHITE,true);name.setSingleLine();name.setEllipsize(TextUtils.TruncateAt.END);info=Ui.text(MainActivity.this,"",tv?11:9,Ui.MUTED,false);text.addView(name);text.addView(info);row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));fav=Ui.text(MainActivity.this,"",tv?25:21,Ui.TEAL,true);fav.setGravity(Gravity.CENTER);fav.setFocusable(false);row.addView(fav,new LinearLayout.LayoutParams(dp(tv?35:29),MATCH_PARENT));row.setTag(new View[]{logo,name,info,fav});converted=row;}else{View[] parts=(View[])converted.getTag();logo=(ChannelLogoView)parts[0];name=(TextView)parts[1];info=(TextView)parts[2];fav=(TextView)parts[3];}Catalog.Channel channel=channels.get(position);logo.bind(logos,channel);name.setText(String.format(Locale.US,"%02d  %s",channel.number,channel.name));info.setText(channel.sources.get(0).network.equals("lan")?(channel.hasInternet()?"ISP + অনলাইন":"ISP নেটওয়ার্ক"):"অনলাইন");fav.setText(preferences.favorite(channel.id)?"★":"☆");converted.setContentDescription(channel.name+", চ্যানেল "+channel.number);converted.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,dp(height)));return converted;}}
}
