/*
 * Stacks an initials label under an image inside a panel-backed frame. bind shows the initials and
 * clears the image, then asks the logo loader to fill the image and hide the initials once it
 * shows. If loading fails, the image stays empty and the initials remain visible.
 */
package com.fentetor.tv;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** A channel's logo, or the initials of its name when it has none or it fails to load. */
final class ChannelLogoView extends FrameLayout {
    private final ImageView image; private final TextView initials;
    ChannelLogoView(Context context, int textSp) {
        super(context); setBackground(Ui.shape(context, Ui.PANEL, 0));
        initials = Ui.text(context, "", textSp, Ui.GOLD, true); initials.setGravity(Gravity.CENTER); addView(initials, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER); addView(image, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    void bind(ChannelLogos logos, Catalog.Channel channel) {
        // Takes the first code point of at most two words. For example, "Sky News One" gives "SN".
        // A blank name splits to one empty word, so no letters are shown.
        StringBuilder letters = new StringBuilder(); for (String word : channel.name.trim().split("\\s+")) if (!word.isEmpty() && letters.length() < 2) letters.appendCodePoint(word.codePointAt(0));
        initials.setText(letters.toString().toUpperCase()); initials.setVisibility(VISIBLE); image.setImageDrawable(null);
        logos.load(image, channel.logoUrl, () -> initials.setVisibility(GONE));
    }
}
