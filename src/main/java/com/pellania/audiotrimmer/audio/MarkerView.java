/*
 * Forwards touch, focus and D-pad input on a selection handle to a MarkerListener, which does all
 * of the moving. The view keeps no position of its own, and nothing is reported until setListener
 * has been called.
 */
package com.pellania.audiotrimmer.audio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The draggable start or end handle of the selection. Touches report the screen x (getRawX), as
 * the marker moves under the finger; the D-pad moves it by a step that grows while a key repeats.
 */
public class MarkerView extends View {

    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float x);
        void onMarkerTouchMove(MarkerView marker, float x);
        void onMarkerTouchEnd(MarkerView marker);
        void onMarkerFocus(MarkerView marker);
        void onMarkerEnter(MarkerView marker);
        void onMarkerLeft(MarkerView marker, int step);
        void onMarkerRight(MarkerView marker, int step);
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /** The width asked for in the layout, known before the marker is laid out. */
    public int getParamWidth() {
        return getLayoutParams().width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the touch is declined, so it can reach the views underneath.
        if (listener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerTouchEnd(this);
                break;
        }
        // Every action is consumed once a listener is set, because without the DOWN the view would
        // not receive the MOVE and UP that follow it.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) listener.onMarkerFocus(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            // The first press has repeat count 0, so it gives step 1. The fifth auto-repeat gives
            // step 6, which lets a held key speed up.
            int step = event.getRepeatCount() + 1;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.onMarkerLeft(this, step);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.onMarkerRight(this, step);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    listener.onMarkerEnter(this);
                    return true;
            }
        }
        // Keys not handled above, and every key while no listener is set, fall through to the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }
}
