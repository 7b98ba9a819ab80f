/*
 * Draws a stroked main path, a trim path as a blurred black stroke under a dashed magenta one, and
 * round control points that a finger can drag up and down. Touches go through the
 * GestureDetectorCompat built in attachActivity: onDown picks a point within touchTolerance, and
 * onScroll reports each new y to the OnFingerTouchListener. The view never moves points itself, so
 * the listener's owner must push new coordinates back through setControlPoints. startAnimation
 * switches touch on or off and, on show, starts a size pulse that onDraw advances by invalidating
 * every frame.
 */
package com.pellania.audiotrimmer.myviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.pellania.audiotrimmer.AudioFileUtils;
import com.pellania.audiotrimmer.R;

public class Envolvente extends View {

    public interface OnFingerTouchListener {
        void onPress();
        void onDrag(int index, int newY);
        void onRelease();
    }

    public boolean enabled = true;

    private final int unselectedColor = 0xcc3dcccc;
    /**
     * Static, so each new instance's readDimensions overwrites it for all instances; it sets both
     * the point diameter and the pulse amplitude.
     */
    public static int strokeWidthDefault = 8;

    /**
     * Flat pairs [x0, y0, x1, y1, ...], where point k sits at indices 2k and 2k+1.
     */
    private int[] controlPoints = null;
    private int touchTolerance = 16;
    private final int strokeWidth;
    private int selectedColor = unselectedColor;

    private int lastX = 0, lastY = 0;
    private final Paint paint = new Paint();
    private final Path path = new Path(), trimPath = new Path();
    /**
     * Pair index of the pressed point, not its array index, or -1 when onDown missed every point.
     */
    int selectedIndex;
    private OnFingerTouchListener fingerTouchListener = null;
    private GestureDetectorCompat gestureDetector = null;
    /**
     * True between onDown and the first onScroll, which then only snaps lastX and lastY to the
     * point's exact position.
     */
    private boolean dragging = false;

    final DashPathEffect dashEffect = new DashPathEffect(new float[]{8, 8}, 0);
    final BlurMaskFilter blurFilter = new BlurMaskFilter(4, BlurMaskFilter.Blur.OUTER);

    final float animationDuration = .25f;
    int animationOffset = 0;
    boolean showing = false;
    long animationStart = 0;

    public Envolvente(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.envolvente_stroke);
        readDimensions(context);
    }

    private void readDimensions(Context context) {
        strokeWidthDefault = (int) AudioFileUtils.dpToPx(context, 8f);
        touchTolerance = (int) AudioFileUtils.dpToPx(context, 16f);
        paint.setAntiAlias(true);
    }

    private void drawControlPoints(Canvas c) {
        // Each point is a black dot 12.5% wider under a magenta dot, which leaves a dark rim; a
        // width of 8 with offset 0 gives 9, then 8.
        for (int i = 0; i < controlPoints.length; i += 2) {
            int x = controlPoints[i];
            int y = controlPoints[i + 1];
            paint.setStrokeCap(Paint.Cap.ROUND);
            float outerStroke = 1.125f * (strokeWidthDefault + animationOffset);
            paint.setStrokeWidth(outerStroke);
            paint.setColor(Color.BLACK);
            c.drawPoint(x, y, paint);
            paint.setColor(Color.MAGENTA);
            paint.setStrokeWidth(strokeWidthDefault + animationOffset);
            c.drawPoint(x, y, paint);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    /**
     * Returns the pair index of the first point whose box of plus or minus touchTolerance on both
     * axes holds (x, y), else -1. With tolerance 16 and a point at (100, 50), a touch at (110, 64)
     * hits and one at (120, 50) misses. Where boxes overlap, the earlier point wins.
     */
    private int findControlPoint(int x, int y) {
        int result = -1;
        if (controlPoints != null) {
            for (int i = 0; i < controlPoints.length; i += 2) {
                int posX = controlPoints[i], posY = controlPoints[i + 1];
                if (Math.abs(posX - x) <= touchTolerance
                        && Math.abs(posY - y) <= touchTolerance) {
                    result = i / 2;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Until this is called, onTouchEvent has no detector and returns false for every event.
     */
    public void attachActivity(Activity act) {
        gestureDetector = new GestureDetectorCompat(act, gestureListener);
    }

    final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            dragging = true;
            lastX = (int) e.getX();
            lastY = (int) e.getY();
            selectedIndex = findControlPoint(lastX, lastY);
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view; a
            // miss or a disabled view lets it pass.
            if (enabled && selectedIndex != -1) {
                if (fingerTouchListener != null) fingerTouchListener.onPress();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll only snaps the drag origin to the touched control point
            if (dragging) {
                dragging = false;
                lastX = controlPoints[selectedIndex * 2];
                lastY = controlPoints[selectedIndex * 2 + 1];
                return true;
            }
            // distanceY is the previous finger y minus the current one, so subtracting it follows
            // the finger: with lastY at 200 and the finger 15 px higher, lastY becomes 185. The
            // compound assignment truncates to int, and x movement is ignored.
            if (selectedIndex != -1) {
                lastY -= distanceY;
                if (fingerTouchListener != null) fingerTouchListener.onDrag(selectedIndex, lastY);
                return true;
            }
            return false;
        }
    };

    // Pulses the control point size while the show/hide animation runs
    private void updateAnimation() {
        // t goes from 0 to 1 over 250 ms, and sin(t·π) rises to 1 midway and falls back. At 125
        // ms, t is 0.5 and the offset equals strokeWidthDefault, so the dots reach double width.
        float delta = (System.currentTimeMillis() - animationStart) / 1000f;
        float t = delta / animationDuration;
        if(t >= 1f){
            showing = false;
            animationOffset = enabled ? 0 : -strokeWidthDefault;
            return;
        }
        t = (float) Math.sin(t * Math.PI);
        animationOffset = (int) (strokeWidthDefault * t);
    }

    /**
     * Touch follows what is shown, and only a show starts the timed pulse; a hide just sets the
     * shrunken offset.
     */
    public void startAnimation(boolean show){
        enabled = show;
        animationOffset = show ? 0 : -strokeWidthDefault;
        showing = show;
        animationStart = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        paint.setColor(selectedColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        c.drawPath(path, paint);
        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);
        paint.setMaskFilter(blurFilter);
        c.drawPath(trimPath, paint);
        paint.setPathEffect(dashEffect);
        paint.setMaskFilter(null);
        paint.setColor(Color.MAGENTA);
        c.drawPath(trimPath, paint);
        paint.setPathEffect(null);
        if (controlPoints != null) drawControlPoints(c);
        // Each frame advances the pulse and asks for the next, until updateAnimation clears
        // showing.
        if(showing){
            updateAnimation();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector != null && gestureDetector.onTouchEvent(event);
        whenMotionUp(event);
        return handled;
    }

    private boolean whenMotionUp(MotionEvent event){
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            if (selectedIndex != -1 && fingerTouchListener != null) fingerTouchListener.onRelease();
        }
        return false;
    }

    @Override
    public void setSelected(boolean b) {
        if (b) {
            selectedColor = 0xff209c60;
            invalidate();
        } else selectedColor = unselectedColor;
        invalidate();
    }

    /**
     * The array is stored as given and needs an even length, since both point loops read index i +
     * 1.
     */
    public void setControlPoints(int[] controlPoints) {
        this.controlPoints = controlPoints;
        invalidate();
    }

    public void setOnFingerTouchListener(OnFingerTouchListener fingerTouchListener) {
        this.fingerTouchListener = fingerTouchListener;
    }

    public void setPath(Path path) {
        this.path.reset();
        this.path.set(path);
        invalidate();
    }

    public void setTrimPath(Path trimPath) {
        this.trimPath.reset();
        this.trimPath.set(trimPath);
        invalidate();
    }
}
