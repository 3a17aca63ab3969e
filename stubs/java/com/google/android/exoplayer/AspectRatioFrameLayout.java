// Stand-in for ExoPlayer's AspectRatioFrameLayout (not served here): the app only finds it
// in a layout and casts it, so it is a plain FrameLayout.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
