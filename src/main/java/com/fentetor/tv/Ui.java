package com.fentetor.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.TextView;

/** Colours, sizes and the few styled views every screen is built from. */
final class Ui {
    static final int NAVY = Color.rgb(8,21,34), WHITE = Color.WHITE, GOLD = Color.rgb(240,185,60), TEAL = Color.rgb(64,200,190), MUTED = Color.rgb(150,170,185), PANEL = Color.rgb(17,38,55);
    private Ui() {}
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    static TextView text(Context context, String value, int sp, int color, boolean bold) { TextView t = new TextView(context); t.setText(value); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    static Button button(Context context, String value, boolean tv) { Button b = new Button(context); b.setText(value); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(tv ? 16 : 14); b.setBackground(focus(context)); b.setFocusable(true); int p = dp(context, tv ? 14 : 10); b.setPadding(p, 0, p, 0); return b; }
    /** The main action: gold with navy text, a white ring while focused. */
    static void primary(Context context, Button button) { StateListDrawable s = new StateListDrawable(); s.addState(new int[]{android.R.attr.state_focused}, shape(context, GOLD, WHITE)); s.addState(new int[0], shape(context, GOLD, GOLD)); button.setBackground(s); button.setTextColor(NAVY); }
    static GradientDrawable shape(Context context, int fill, int stroke) { GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(context, 8)); if (stroke != 0) g.setStroke(dp(context, 2), stroke); return g; }
    /** Panel at rest; teal with a gold ring when focused or pressed; a teal ring when selected. */
    static Drawable focus(Context context) { StateListDrawable s = new StateListDrawable(); GradientDrawable on = shape(context, Color.rgb(20,92,98), GOLD); s.addState(new int[]{android.R.attr.state_focused}, on); s.addState(new int[]{android.R.attr.state_pressed}, on); s.addState(new int[]{android.R.attr.state_selected}, shape(context, PANEL, TEAL)); s.addState(new int[0], shape(context, PANEL, 0)); return s; }
    /** A list selector drawn over the focused row: a gold ring on a clear middle. */
    static Drawable selection(Context context) { return shape(context, Color.TRANSPARENT, GOLD); }
}
