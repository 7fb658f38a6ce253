/*
 * Styling and motion helpers that scale sizes by display density and read the "reduce_motion" and
 * "haptics" preferences. button and card build layered gradient backgrounds and attach
 * touch-driven press or tilt animations; reveal and number play short entrance effects; backdrop
 * paints a full-bleed gradient. Every animation path first checks motion(), so enabling reduce
 * motion or turning off system animators skips them, and resetMotion restores every transform
 * these set across a view tree.
 */
package com.selsazo.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiEffects {
    private final SharedPreferences preferences;
    private final float density;

    UiEffects(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to whole pixels: at density 2.75, 16 gives 44.
     */
    int dp(float value) { return Math.round(value * density); }

    boolean motion() {
        // areAnimatorsEnabled is false when the system animator duration scale is zero.
        return !preferences.getBoolean("reduce_motion", false) && ValueAnimator.areAnimatorsEnabled();
    }

    void haptic(View view) {
        if (preferences.getBoolean("haptics", true)) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * The two colours run from the top-left corner to the bottom-right corner; radius is in dp,
     * and stroke is a colour drawn 1dp wide.
     */
    GradientDrawable gradient(int top, int bottom, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    void button(Button button, boolean primary, boolean danger) {
        // primary is tested first, so it wins when both flags are true.
        int rim = primary ? 0xFF065C67 : danger ? 0xFF0B172C : 0xFFBDDBD5;
        GradientDrawable bottom = gradient(rim, rim, 16, rim);
        GradientDrawable top = gradient(primary ? 0xFF18A6AA : danger ? 0xFF304766 : 0xFFFFFFFF,
                primary ? 0xFF087F8C : danger ? 0xFF192B45 : 0xFFEFFBF8, 16, primary ? 0xFF6BCED0 : danger ? 0xFF45638A : 0xFFB9DED8);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{bottom, top});
        // Insetting the top layer 3dp from the bottom exposes the solid bottom layer as a lip
        // under the face.
        layers.setLayerInset(1, 0, 0, 0, dp(3));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x55FFFFFF : 0x332563EB), layers, null));
        // Removing the state list animator stops the default press elevation change from fighting
        // the custom animation below.
        button.setStateListAnimator(null);
        button.setElevation(dp(primary ? 5 : 3));
        button.setSoundEffectsEnabled(false);
        // A large camera distance keeps the rotationX tilt subtle instead of distorted.
        button.setCameraDistance(dp(8000));
        button.setOnTouchListener((view, event) -> {
            // Always returns false so the button's own press and click handling still run.
            if (!motion()) return false;
            int action = event.getActionMasked();
            // Only enabled buttons press down, but release or cancel always restores, so a view
            // disabled mid-press still resets.
            if (action == MotionEvent.ACTION_DOWN && view.isEnabled()) {
                view.animate().cancel();
                view.animate().scaleX(.97f).scaleY(.97f).translationY(dp(2)).rotationX(2).translationZ(-dp(2)).setDuration(80).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                view.animate().cancel();
                view.animate().scaleX(1).scaleY(1).translationY(0).rotationX(0).translationZ(0)
                        .setInterpolator(new OvershootInterpolator(.7f)).setDuration(170).start();
            }
            return false;
        });
    }

    void icon(TextView view, String name, int color, boolean above) {
        // A null name leaves any existing compound drawables in place.
        if (name == null) return;
        UiIcon icon = new UiIcon(name, color, dp(above ? 23 : 20));
        // The icon goes in the top slot when above, otherwise in the start-left slot.
        view.setCompoundDrawables(above ? null : icon, above ? icon : null, null, null);
        view.setCompoundDrawablePadding(dp(above ? 4 : 8));
    }

    void reveal(View view) {
        if (!motion()) return;
        // Starts transparent and 8dp lower, then eases up into place.
        view.setAlpha(0); view.setTranslationY(dp(8));
        view.animate().alpha(1).translationY(0).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
    }

    void number(View view) {
        if (!motion()) return;
        // Cancelling first lets rapid repeated updates restart from 0.95 instead of stacking.
        view.animate().cancel(); view.setScaleX(.95f); view.setScaleY(.95f);
        view.animate().scaleX(1).scaleY(1).setDuration(150).setInterpolator(new OvershootInterpolator(1.0f)).start();
    }

    void resetMotion(View view) {
        // Alpha is reset too, so a view caught mid-reveal ends fully visible; children are reset
        // recursively.
        view.animate().cancel(); view.setScaleX(1); view.setScaleY(1); view.setTranslationY(0); view.setTranslationZ(0);
        view.setRotationX(0); view.setRotationY(0); view.setAlpha(1);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) resetMotion(group.getChildAt(index));
        }
    }

    LinearLayout card(Context context, boolean dark) {
        LinearLayout layout = new DepthCard(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setCameraDistance(dp(9000));
        layout.setBackground(gradient(dark ? 0xFF263C59 : 0xFFFFFFFF, dark ? 0xFF17263E : 0xFFF2FAF6,
                22, dark ? 0xFF3B577A : 0xFFC5E1D9));
        layout.setElevation(dp(5));
        return layout;
    }

    Drawable backdrop(boolean dark) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Shaders are rebuilt on each draw from the current bounds, so the gradient
                // follows resizes.
                paint.setShader(new LinearGradient(0, 0, bounds.width(), bounds.height(),
                        dark ? 0xFF101E35 : 0xFFFFFDF6, dark ? 0xFF0A1222 : 0xFFF0FAF6, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                paint.setShader(new RadialGradient(bounds.width() * .95f, bounds.height() * .2f,
                        Math.max(1, bounds.width() * .6f), dark ? 0x2238BDF8 : 0x30F6C453, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                paint.setShader(new RadialGradient(0, bounds.height() * .7f,
                        Math.max(1, bounds.width() * .65f), dark ? 0x222563EB : 0x20087F8C, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                paint.setShader(null);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            // Reports opaque since the base gradient covers the bounds; alpha and colour filters
            // are ignored.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    /**
     * Inner (non-static) class so it can read motion() and dp() from the enclosing instance.
     */
    private final class DepthCard extends LinearLayout {
        DepthCard(Context context) { super(context); }
        private float startX;
        private float startY;
        private boolean scrolling;

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (motion()) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX(); startY = event.getY(); scrolling = false; animate().cancel();
                    // Tilts toward the touch point by at most 1.5 degrees: a touch at the top edge
                    // gives rotationX (0.5 - 0) * 3 = 1.5, and a touch at the centre gives 0.
                    animate().rotationX((.5f - startY / getHeight()) * 3).rotationY((startX / getWidth() - .5f) * 3).setDuration(100).start();
                }
                // Vertical travel beyond 8dp counts as scrolling and flattens the card; scrolling
                // stays set until the next down.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - startY) > dp(8)) scrolling = true;
                if (scrolling || event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    animate().rotationX(0).rotationY(0).setDuration(180).start();
                }
            }
            // Events are always passed on, so children receive touches unchanged.
            return super.dispatchTouchEvent(event);
        }
    }
}
