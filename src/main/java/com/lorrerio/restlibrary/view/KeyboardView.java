/*
 * Draws a Keyboard as rounded keys scaled to the view's width and reports touches to an
 * OnKeyboardActionListener: onPress when a finger lands on a key, onKey (or onText for a key with
 * output text) when it lifts on the same key, onRelease after, and the four swipes for a long
 * stroke. Repeatable keys fire on touch and again every REPEAT_INTERVAL while held. A disabled
 * view ignores touches. Colours and text sizes come from the framework's keyboard attributes
 * (android:keyBackground, keyTextColor, keyTextSize, labelTextSize) when the layout sets them.
 */
package com.lorrerio.restlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch events, drawing and the repeat runnable on the main-looper Handler all run on the main
 * thread and share pressedKey, which links the touch path to the highlight in onDraw.
 */
public class KeyboardView extends View {

    /**
     * onKey and the four swipes must be implemented. onPress, onRelease and onText default to
     * doing nothing, so a listener that skips onText drops keys with output text.
     */
    public interface OnKeyboardActionListener {
        default void onPress(int primaryCode) {}

        default void onRelease(int primaryCode) {}

        void onKey(int primaryCode, int[] keyCodes);

        default void onText(CharSequence text) {}

        void swipeLeft();

        void swipeRight();

        void swipeDown();

        void swipeUp();
    }

    /**
     * Milliseconds for Handler.postDelayed: a held repeatable key fires on touch, again 400 ms
     * later, then every 50 ms, about 20 sends a second.
     */
    private static final long REPEAT_START_DELAY = 400;
    private static final long REPEAT_INTERVAL = 50;
    /**
     * Ids in ascending order, as obtainStyledAttributes requires; indexOf maps each id to its slot
     * here.
     */
    private static final int[] STYLE_ATTRS = sortedAttrs();

    private Keyboard keyboard;
    private OnKeyboardActionListener listener;
    private boolean previewEnabled = true;
    /**
     * Key under the finger since ACTION_DOWN, or null. onDraw highlights it, repeat resends it and
     * releaseKey clears it.
     */
    private Keyboard.Key pressedKey;
    /**
     * Down position in view pixels, subtracted at ACTION_UP to measure a swipe.
     */
    private float downX;
    private float downY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // releaseKey also removes pending runs, so this only guards a run that finds the key
            // already cleared.
            if (pressedKey == null) return;
            sendKey(pressedKey);
            // Reposting keeps the repeat going until releaseKey removes it.
            handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF keyRect = new RectF();
    private final Rect iconBounds = new Rect();
    /**
     * When this is null, keys are drawn as rounded rectangles in keyColor or pressedKeyColor.
     */
    private Drawable keyBackground;
    private int keyColor = Color.WHITE;
    private int pressedKeyColor = Color.rgb(0xCC, 0xCC, 0xCC);
    private float keyTextSize;
    private float labelTextSize;
    private final float cornerRadius;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 6 dp in pixels, for example 18 px at density 3.
        cornerRadius = 6 * density;
        keyTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        int textColor = Color.rgb(0x33, 0x33, 0x33);
        if (attrs != null) {
            // The four getters below return their fallback when the layout leaves an attribute
            // unset, so the 24 sp and 16 sp defaults survive.
            TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS);
            try {
                keyBackground = a.getDrawable(indexOf(android.R.attr.keyBackground));
                textColor = a.getColor(indexOf(android.R.attr.keyTextColor), textColor);
                keyTextSize = a.getDimension(indexOf(android.R.attr.keyTextSize), keyTextSize);
                labelTextSize = a.getDimension(indexOf(android.R.attr.labelTextSize), labelTextSize);
            } finally {
                a.recycle();
            }
        }
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        // Releases a key held on the previous keyboard, stopping its repeat and sending onRelease,
        // so pressedKey never points into a keyboard no longer shown.
        releaseKey(false);
        requestLayout();
        invalidate();
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    /** With the preview on, the pressed key is drawn with its label enlarged. */
    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setOnMKeyboardActionListener(OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit from the parent, the keyboard's minimum width is used; otherwise the
        // given width is taken and keys are scaled to fit it.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && keyboard != null) {
            width = keyboard.getMinWidth();
        }
        // Height is the keyboard's unscaled height plus padding, fitted to the parent by
        // resolveSize; 0 without a keyboard.
        int height = keyboard == null ? 0 : keyboard.getHeight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /** Horizontal scale from keyboard pixels to the view's inner width. */
    private float scale() {
        int inner = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: inner width 1080 over minimum width 540 gives 2.0. Before layout, without a
        // keyboard, or with a zero minimum width, the scale is 1.
        return keyboard == null || keyboard.getMinWidth() == 0 || inner <= 0 ? 1f : inner / (float) keyboard.getMinWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (keyboard == null) return;
        float sx = scale();
        for (Keyboard.Key key : keyboard.getKeys()) {
            boolean pressed = key == pressedKey;
            // Only x and width are scaled; y and height stay in keyboard pixels, matching
            // onMeasure's unscaled height.
            keyRect.set(getPaddingLeft() + key.x * sx, getPaddingTop() + key.y,
                    getPaddingLeft() + (key.x + key.width) * sx, getPaddingTop() + key.y + key.height);
            if (keyBackground != null) {
                keyBackground.setState(pressed ? PRESSED_ENABLED_STATE_SET : ENABLED_STATE_SET);
                // Drawable bounds are integers, so the float rect is rounded into the reused Rect.
                keyRect.round(iconBounds);
                keyBackground.setBounds(iconBounds);
                keyBackground.draw(canvas);
            } else {
                keyPaint.setColor(pressed ? pressedKeyColor : keyColor);
                canvas.drawRoundRect(keyRect, cornerRadius, cornerRadius, keyPaint);
            }
            if (key.label != null) {
                String label = key.label.toString();
                // Single characters use the large size, words the label size.
                float size = label.length() > 1 ? labelTextSize : keyTextSize;
                // A pressed key with preview on draws its label 1.5 times larger, so 72 px becomes
                // 108 px.
                if (pressed && previewEnabled) size *= 1.5f;
                textPaint.setTextSize(size);
                // ascent is negative, so this centres glyphs vertically: with ascent -20 and
                // descent 5 the baseline is 7.5 px below the key centre.
                float baseline = keyRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(label, keyRect.centerX(), baseline, textPaint);
            } else if (key.icon != null) {
                // An icon without intrinsic size gets half the key height. Either way it is capped
                // at the key's width, and below at its height, then centred.
                int w = Math.min(key.icon.getIntrinsicWidth() > 0 ? key.icon.getIntrinsicWidth() : (int) keyRect.height() / 2, (int) keyRect.width());
                int h = Math.min(key.icon.getIntrinsicHeight() > 0 ? key.icon.getIntrinsicHeight() : (int) keyRect.height() / 2, (int) keyRect.height());
                int left = (int) (keyRect.centerX() - w / 2f);
                int top = (int) (keyRect.centerY() - h / 2f);
                key.icon.setBounds(left, top, left + w, top + h);
                key.icon.draw(canvas);
            }
        }
    }

    /** The key under a point of the view, or null in a gap or outside the keys. */
    private Keyboard.Key keyAt(float x, float y) {
        if (keyboard == null) return null;
        float sx = scale();
        // Undoes onDraw's transform: x is unpadded and unscaled, y only unpadded.
        float kx = (x - getPaddingLeft()) / sx;
        float ky = y - getPaddingTop();
        for (Keyboard.Key key : keyboard.getKeys()) {
            // Half-open ranges stop a shared edge from matching two keys; the first key in list
            // order wins.
            if (kx >= key.x && kx < key.x + key.width && ky >= key.y && ky < key.y + key.height) return key;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Otherwise every action is consumed, so the matching UP comes back here.
        if (!isEnabled() || keyboard == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A down in a gap leaves pressedKey null, but the UP can still be a swipe.
                pressedKey = keyAt(downX, downY);
                if (pressedKey != null) {
                    if (listener != null) listener.onPress(primaryCode(pressedKey));
                    if (pressedKey.repeatable) {
                        sendKey(pressedKey);
                        handler.postDelayed(repeat, REPEAT_START_DELAY);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The swipe test comes first: a long stroke fires only the swipe, and
                // releaseKey(false) still sends onRelease for the pressed key.
                if (swipe(event.getX() - downX, event.getY() - downY)) {
                    releaseKey(false);
                } else {
                    // The key is sent only if the finger lifts on the key it pressed; sliding off
                    // drops it.
                    releaseKey(keyAt(event.getX(), event.getY()) == pressedKey);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseKey(false);
                return true;
            default:
                // Moves change nothing; the key chosen at down stays pressed.
                return true;
        }
    }

    /** Sends the pressed key if asked (repeatable keys were sent on touch) and clears it. */
    private void releaseKey(boolean send) {
        handler.removeCallbacks(repeat);
        Keyboard.Key key = pressedKey;
        pressedKey = null;
        if (key == null) return;
        // Repeatable keys already fired from onTouchEvent and repeat, so only the others are sent
        // here.
        if (send && !key.repeatable) sendKey(key);
        if (listener != null) listener.onRelease(primaryCode(key));
        invalidate();
    }

    /** A stroke longer than half the view in one direction is a swipe, not a key. */
    private boolean swipe(float dx, float dy) {
        if (listener == null) return false;
        // Example: on a 1080 px wide view, dx 600 with dy 100 exceeds 540 and outweighs dy, giving
        // swipeRight. Without a listener no stroke is a swipe.
        if (Math.abs(dx) > getWidth() / 2f && Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) listener.swipeRight(); else listener.swipeLeft();
            return true;
        }
        if (Math.abs(dy) > getHeight() / 2f && Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) listener.swipeDown(); else listener.swipeUp();
            return true;
        }
        return false;
    }

    private void sendKey(Keyboard.Key key) {
        if (listener == null) return;
        // A key with output text goes to onText only, never to onKey.
        if (key.text != null) listener.onText(key.text);
        else listener.onKey(primaryCode(key), key.codes);
    }

    private static int primaryCode(Keyboard.Key key) {
        // A key with no codes reports 0.
        return key.codes.length > 0 ? key.codes[0] : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes a pending repeat that would otherwise stay posted on the main-looper handler.
        releaseKey(false);
    }

    private static int[] sortedAttrs() {
        int[] ids = {android.R.attr.keyBackground, android.R.attr.keyTextColor,
                android.R.attr.keyTextSize, android.R.attr.labelTextSize};
        java.util.Arrays.sort(ids);
        return ids;
    }

    private static int indexOf(int id) {
        // Every id the constructor passes is in STYLE_ATTRS, so -1 is not returned there.
        for (int i = 0; i < STYLE_ATTRS.length; i++) if (STYLE_ATTRS[i] == id) return i;
        return -1;
    }
}
