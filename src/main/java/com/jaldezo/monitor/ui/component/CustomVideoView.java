package com.jaldezo.monitor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** The video view of the local player. */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
