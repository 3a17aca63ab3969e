// Stand-in for the ExoMedia library's VideoSurfaceView (not served here): the app only
// implements its OnSizeChangeListener; nothing creates this view or calls the listener.
package com.devbrackets.android.exomedia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {

    public interface OnSizeChangeListener {
        void onVideoSurfaceSizeChange(int width, int height);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
