// Stand-in for the ExoMedia library's EMVideoView (not served here): the app calls only
// android.widget.VideoView's members on it, so it is a plain VideoView.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class EMVideoView extends VideoView {

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
