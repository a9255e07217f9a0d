/*
 * Clicks are routed through the button's own onClick, which the constructor registers with the
 * superclass, while the overridden setOnClickListener only stores the caller's listener; the tick
 * runnable, reposted on the view's queue, drives the countdown.
 */
package com.ixtavan.live.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * The send-code button. Each tap runs the listener set on it, then disables the button and shows
 * the seconds left of its countdown until it is enabled again.
 */
public class TimeButton extends Button implements View.OnClickListener {

    private static final int COUNTDOWN_SECONDS = 60;

    private OnClickListener clickListener;
    private CharSequence idleText;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the label shows 60秒 down to 1秒, and the 60th tick reaches 0,
            // restoring the label about 60 seconds after the tap.
            secondsLeft--;
            if (secondsLeft > 0) {
                setText(secondsLeft + "秒");
                postDelayed(this, 1000);
            } else {
                setText(idleText);
                setEnabled(true);
            }
        }
    };

    public TimeButton(Context context) {
        this(context, null);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers with the superclass directly, because the override below would only store this
        // object.
        super.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        // Saved on each tap after the listener has run, so whatever label the listener leaves is
        // the one restored.
        idleText = getText();
        secondsLeft = COUNTDOWN_SECONDS;
        setEnabled(false);
        setText(secondsLeft + "秒");
        postDelayed(tick, 1000);
    }
}
