/*
 * Wraps one ExoPlayer and an optional WebView to play a channel. begin saves the outgoing
 * position, resets to the first source and calls open(); player callbacks then drive state reports
 * and the move to the next source. The last message, loading and failed flags are remembered so
 * renderState() can repeat them to a new screen. An embed page needs a bound PlayerView to appear;
 * one opened before bind() is attached when bind() is called.
 */
package com.fentetor.tv;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Plays a channel's sources in order, moving on to the next one on an error and reporting failure
 * only when all failed. Own videos play by their type. YouTube sources (replays) show the embed
 * page in a WebView over the video. Positions of own videos are kept in ResumeStore.
 */
final class PlayerController implements Player.Listener {
    /**
     * state carries the message plus loading and failure flags. ready fires once per source
     * attempt, on its first READY, or at once for an embed page.
     */
    interface Listener { void state(String text, boolean loading, boolean failed); void ready(Catalog.Channel channel); }
    private final Context context; private final Listener listener; private final ExoPlayer player; private final ResumeStore resume;
    /**
     * source is the index into channel.sources being tried, and start is the millisecond position
     * every attempt begins at.
     */
    private Catalog.Channel channel; private String type = "hls", text = ""; private int source; private long start;
    /**
     * resumeOnStart remembers whether playback was running when suspend() was called, so resume()
     * restarts only in that case.
     */
    private boolean video, lowData, loading, failed, readyOnce, resumeOnStart; private PlayerView view; private WebView web;
    PlayerController(Context context, Listener listener) { this.context = context; this.listener = listener; resume = new ResumeStore(context); player = new ExoPlayer.Builder(context).build(); player.addListener(this); }
    void play(Catalog.Channel channel, long start) { begin(channel, false, "hls", start); }
    void playVideo(Catalog.Channel channel, String type, long start) { begin(channel, true, type, start); }
    /**
     * keep() runs before channel is replaced, so the outgoing video's position is saved under its
     * own id.
     */
    private void begin(Catalog.Channel next, boolean ownVideo, String kind, long at) { keep(); channel = next; video = ownVideo; type = kind; start = at; source = 0; open(); }
    private void open() {
        // Each attempt clears readyOnce, so a fallback source still reports ready the first time
        // it becomes ready.
        hideWeb(); readyOnce = false; Catalog.Source s = channel.sources.get(source);
        // For a youtube source the player is stopped and the video id comes from the url's v
        // parameter. The page counts as ready at once, without waiting for playback, and its
        // errors never reach onPlayerError, so no fallback follows.
        if ("youtube".equals(s.type)) { player.stop(); web = new WebView(context); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setMediaPlaybackRequiresUserGesture(false); web.loadUrl("https://www.youtube.com/embed/" + Uri.parse(s.url).getQueryParameter("v") + "?autoplay=1"); if (view != null) view.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); report("", false, false); listener.ready(channel); return; }
        // The first source shows the starting message, and later sources show the
        // alternative-source message.
        report(source == 0 ? "চ্যানেল চালু হচ্ছে…" : "বিকল্প উৎস চেষ্টা হচ্ছে…", true, false);
        // Own videos use the caller's type and channels use the source's. hls and dash get their
        // MIME types, and any other kind passes null, leaving the format for ExoPlayer to detect.
        String kind = video ? type : s.type, mime = "hls".equals(kind) ? MimeTypes.APPLICATION_M3U8 : "dash".equals(kind) ? MimeTypes.APPLICATION_MPD : null;
        // Low data caps video at 854x480 and 1.5 Mbit/s, and otherwise there is no cap. This is
        // read on each open, so a change applies at the next source or channel.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSize(lowData ? 854 : Integer.MAX_VALUE, lowData ? 480 : Integer.MAX_VALUE).setMaxVideoBitrate(lowData ? 1_500_000 : Integer.MAX_VALUE).build());
        // The source's headers go on every request, and redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(s.headers).setAllowCrossProtocolRedirects(true);
        // Every source, fallbacks included, starts at the same start position.
        player.setMediaSource(new DefaultMediaSourceFactory(http).createMediaSource(new MediaItem.Builder().setUri(s.url).setMimeType(mime).build()), start); player.prepare(); player.setPlayWhenReady(true);
    }
    private void report(String text, boolean loading, boolean failed) { this.text = text; this.loading = loading; this.failed = failed; listener.state(text, loading, failed); }
    @Override public void onPlaybackStateChanged(int state) {
        // After stop() clears the channel, late callbacks are ignored.
        if (channel == null) return;
        // READY clears the message. Buffering after the first READY shows loading without text,
        // and ENDED clears the kept position so a finished video starts over next time.
        if (state == Player.STATE_READY) { report("", false, false); if (!readyOnce) { readyOnce = true; listener.ready(channel); } }
        else if (state == Player.STATE_BUFFERING && readyOnce) report("", true, false);
        else if (state == Player.STATE_ENDED) { resume.clear(channel.id); report("শেষ হয়েছে", false, false); }
    }
    /** The next source takes over; only the last one's error reaches the screen. */
    @Override public void onPlayerError(PlaybackException error) {
        if (channel == null) return;
        // With three sources, errors on 0 and 1 move on to 1 and 2, and an error on 2 reports
        // failure.
        if (source + 1 < channel.sources.size()) { source++; open(); }
        else report(video ? "ভিডিওটি এখন চালানো যাচ্ছে না।" : "চ্যানেলটি এখন চালানো যাচ্ছে না।\nইন্টারনেট দেখে আবার চেষ্টা করুন।", false, true);
    }
    /** The position of an own video left midway; not the first or last 5 s. */
    private void keep() {
        // Nothing is kept while an embed page plays, or for content ResumePoint does not accept.
        if (channel == null || web != null || !ResumePoint.eligible(channel.id, video, type)) return;
        long position = player.getCurrentPosition(), duration = player.getDuration();
        // At 12 s of a 60 s video the position is kept, but at 3 s or 57 s it is not. With an
        // unknown duration, only the 5 s start limit applies.
        if (position >= 5000 && (duration == C.TIME_UNSET || position < duration - 5000)) resume.put(channel.id, position);
    }
    /**
     * Detaches the WebView from its parent before destroying it.
     */
    private void hideWeb() { if (web == null) return; if (web.getParent() != null) ((FrameLayout) web.getParent()).removeView(web); web.destroy(); web = null; }
    Catalog.Channel current() { return channel; }
    /**
     * The embed view moves from any former parent into the new PlayerView.
     */
    void bind(PlayerView view) { this.view = view; view.setPlayer(player); if (web != null) { if (web.getParent() != null) ((FrameLayout) web.getParent()).removeView(web); view.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); } }
    void stop() { keep(); player.stop(); hideWeb(); channel = null; }
    void renderState() { listener.state(text, loading, failed); }
    /**
     * Restarts from the first source at the start position given to the last begin.
     */
    void manualRetry() { if (channel != null) { source = 0; open(); } }
    void togglePause() { setPlaying(!player.getPlayWhenReady()); }
    /**
     * Ignored when nothing plays, while an embed page shows, or after every source failed.
     */
    void setPlaying(boolean play) { if (channel == null || web != null || failed) return; player.setPlayWhenReady(play); report(play ? "" : "Ⅱ থামানো আছে", false, false); }
    boolean isVideo() { return channel != null && video; }
    boolean isYoutube() { return web != null; }
    /**
     * Saves the position and pauses both the player and any embed page, remembering the previous
     * play state for resume().
     */
    void suspend() { keep(); resumeOnStart = player.getPlayWhenReady(); player.setPlayWhenReady(false); if (web != null) web.onPause(); }
    void resume() { if (resumeOnStart && channel != null) player.setPlayWhenReady(true); resumeOnStart = false; if (web != null) web.onResume(); }
    /**
     * After this the ExoPlayer is released and this controller cannot play again.
     */
    void close() { keep(); hideWeb(); player.release(); }
    /** A lower picture size and bitrate, from the next channel on. */
    void setLowData(boolean low) { lowData = low; }
}
