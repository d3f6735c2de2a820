package com.fentetor.tv;

import android.content.Context;

/** Channel logos, loaded and cached apart from posters and thumbnails. */
final class ChannelLogos extends MediaImages {
    ChannelLogos(Context context) { super(context); }
}
