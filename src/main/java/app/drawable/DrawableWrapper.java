/*
 * Passes drawing, sizing, state, level, tint and hotspot calls on to a replaceable inner Drawable,
 * so a subclass overrides only the calls it needs to change. The wrapper also registers itself as
 * the inner drawable's callback and re-issues its invalidate and schedule requests as its own, so
 * whatever listens to the wrapper sees them. Bounds are pushed down on change, while visibility is
 * decided first by the wrapper itself.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import app.graphics.DrawableCompat;

public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {

    /**
     * The forwarding methods dereference this without a check, so it must be non-null before the
     * wrapper is drawn, measured or styled.
     */
    public Drawable delegate;

    public DrawableWrapper(Drawable delegate) {
        setDelegate(delegate);
    }

    public void setDelegate(Drawable newDelegate) {
        // Clearing the old delegate's callback first stops it from invalidating this wrapper after
        // it has been replaced.
        if (delegate != null) {
            delegate.setCallback(null);
        }

        delegate = newDelegate;
        if (delegate != null) {
            // Registering the wrapper as callback routes the delegate's requests through
            // invalidateDrawable, scheduleDrawable and unscheduleDrawable below.
            delegate.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return delegate.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return delegate.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return delegate.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return delegate.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return delegate.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return delegate.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return delegate.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Ignores which drawable asked and invalidates the wrapper itself, so the wrapper's own
        // callback redraws.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(delegate);
    }

    @Override
    public boolean isStateful() {
        return delegate.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        delegate.jumpToCurrentState();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // Keeps the delegate's bounds equal to the wrapper's; for example, setBounds(0, 0, 48, 48)
        // on the wrapper gives the delegate that same rectangle.
        delegate.setBounds(bounds);
    }

    @Override
    public boolean onLevelChange(int level) {
        // Returns the delegate's answer, so the wrapper reports a level change only when the
        // delegate changed.
        return delegate.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Schedules under the wrapper's identity; the who argument is dropped.
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(delegate, mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        delegate.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        delegate.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        delegate.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(delegate, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(delegate, left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] state) {
        return delegate.setState(state);
    }

    @Override
    public void setTint(int tintColor) {
        DrawableCompat.setTint(delegate, tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(delegate, tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(delegate, tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Short-circuit order: when the wrapper's own visibility changes, super returns true and
        // the delegate's setVisible is not called; for example, hiding a visible wrapper leaves
        // the delegate's visibility as it was.
        return super.setVisible(visible, restart) || delegate.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // Mirrors scheduleDrawable, so the runnable is removed under the wrapper's identity.
        unscheduleSelf(what);
    }
}
