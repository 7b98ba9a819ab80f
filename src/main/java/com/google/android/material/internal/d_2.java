package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * A {@link LinearLayoutCompat} that supports a {@link #setForeground(Drawable) foreground drawable}. The foreground drawable is
 * drawn over the inner content of this view.
 */
public abstract class d_2 extends LinearLayoutCompat {

    /**
     * selfBounds is the box the foreground is placed in and overlayBounds the box Gravity.apply
     * computes inside it; both are reused on every recompute, so draw allocates nothing.
     */
    private final Rect selfBounds;
    private final Rect overlayBounds;

    private Drawable foreground;
    private int foregroundGravity = Gravity.FILL;
    /**
     * foregroundInsidePadding true places the foreground over the whole view, ignoring padding;
     * false keeps it inside the padding.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * foregroundBoundsChanged marks the foreground bounds as stale; draw recomputes them only while
     * it is set.
     */
    boolean foregroundBoundsChanged = false;


    public d_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(
                context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // The attribute defaults keep FILL gravity and padding-ignoring placement when the style
        // sets nothing.
        foregroundGravity = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        final Drawable d = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }
        foregroundInsidePadding = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        attributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first so that the foreground paints on top of them.
        super.draw(canvas);
        if (foreground != null) {
            if (foregroundBoundsChanged) {
                foregroundBoundsChanged = false;

                int w = getRight() - getLeft();
                int h = getBottom() - getTop();

                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }

                // For example, with FILL, a 300x200 view and foregroundInsidePadding true, the
                // bounds become 0,0,300,200 whatever the drawable's size; with CENTER and a 40x40
                // drawable they become 130,80,170,120.
                Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    /**
     * Describes how the foreground is positioned.
     *
     * @return foreground gravity.
     */
    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a recompute already requested by onSizeChanged or setForeground; a layout
        // pass with changed false must not clear it.
        foregroundBoundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        foregroundBoundsChanged = true;
    }

    /**
     * Returns the drawable used as the foreground of this layout. The foreground drawable, if non-null, is drawn on top of the child views in this
     * view group.
     *
     * @return a {@link Drawable} or {@code null} if no foreground is defined
     */
    @Override
    public Drawable getForeground() {
        return foreground;
    }

    /**
     * Supply a Drawable that is to be rendered on top of all of the child views in the layout.
     *
     * @param drawable The Drawable to be drawn on top of the children.
     */
    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            if (foreground != null) {
                // Detaching the old drawable stops its invalidations and scheduled frames from
                // reaching this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;
            foregroundBoundsChanged = true;
            if (drawable != null) {
                // A ViewGroup that will not draw skips draw(), and the foreground would never
                // appear.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    /**
     * Describes how the foreground is positioned. A missing horizontal or vertical part defaults to START or TOP.
     *
     * @param gravity See {@link Gravity}
     */
    @Override
    public void setForegroundGravity(int gravity) {
        if (foregroundGravity != gravity) {
            // A missing axis is filled in, so CENTER_VERTICAL alone becomes CENTER_VERTICAL|START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            foregroundGravity = gravity;

            if (foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here lets its invalidations and animation frames act on this
        // view.
        return super.verifyDrawable(who) || (who == foreground);
    }
}
