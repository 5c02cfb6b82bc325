/*
 * An on-screen keyboard layout read from an XML resource in the classic Android keyboard form:
 * <Keyboard> with default android:keyWidth/keyHeight/horizontalGap/verticalGap, <Row> elements
 * that may override them, and <Key> elements with android:codes, keyLabel, keyIcon, keyOutputText,
 * isRepeatable and their own sizes. Widths given as "%p" are fractions of the keyboard width (the
 * display width); KeyboardView scales the keys to its own width when it draws them.
 */
package com.lorrerio.restlibrary.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Keyboard {

    private static final String TAG_KEYBOARD = "Keyboard";
    private static final String TAG_ROW = "Row";
    private static final String TAG_KEY = "Key";

    /** Size attributes of Keyboard, Row and Key, in ascending id order as obtainAttributes wants. */
    private static final int[] SIZE_ATTRS = sorted(
            android.R.attr.keyWidth, android.R.attr.keyHeight,
            android.R.attr.horizontalGap, android.R.attr.verticalGap);
    /** Content attributes of a Key, in ascending id order. */
    private static final int[] KEY_ATTRS = sorted(
            android.R.attr.codes, android.R.attr.keyLabel, android.R.attr.keyIcon,
            android.R.attr.keyOutputText, android.R.attr.isRepeatable);

    /** One key: its codes, what it shows, and its place in keyboard pixels. */
    public static class Key {
        public int[] codes;
        public CharSequence label;
        public Drawable icon;
        public CharSequence text;
        public boolean repeatable;
        public int x;
        public int y;
        public int width;
        public int height;
        public int gap;
    }

    private final List<Key> keys = new ArrayList<>();
    private final int displayWidth;
    private int totalHeight;

    public Keyboard(Context context, int xmlLayoutResId) {
        displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        Resources res = context.getResources();
        try (XmlResourceParser parser = res.getXml(xmlLayoutResId)) {
            parse(res, parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad keyboard layout " + xmlLayoutResId, e);
        }
    }

    public List<Key> getKeys() {
        return keys;
    }

    /** The width the key positions refer to. */
    public int getMinWidth() {
        return displayWidth;
    }

    public int getHeight() {
        return totalHeight;
    }

    /**
     * Walks the layout: each Row starts at x = 0 below the previous one, each Key is placed after
     * the previous key and its own horizontal gap. A Row or Key without a size takes the one of
     * the enclosing element.
     */
    private void parse(Resources res, XmlResourceParser parser) throws XmlPullParserException, IOException {
        int[] keyboardSizes = {displayWidth / 10, 0, 0, 0};
        int[] rowSizes = keyboardSizes;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (TAG_KEYBOARD.equals(tag)) {
                    keyboardSizes = readSizes(res, parser, new int[]{displayWidth / 10, 0, 0, 0});
                    rowSizes = keyboardSizes;
                } else if (TAG_ROW.equals(tag)) {
                    rowSizes = readSizes(res, parser, keyboardSizes.clone());
                    x = 0;
                    rowHeight = rowSizes[1];
                } else if (TAG_KEY.equals(tag)) {
                    int[] keySizes = readSizes(res, parser, rowSizes.clone());
                    Key key = readKey(res, parser);
                    key.gap = keySizes[2];
                    key.width = keySizes[0];
                    key.height = keySizes[1];
                    key.x = x + key.gap;
                    key.y = y;
                    x = key.x + key.width;
                    rowHeight = Math.max(rowHeight, key.height);
                    keys.add(key);
                }
            } else if (event == XmlPullParser.END_TAG && TAG_ROW.equals(parser.getName())) {
                y += rowHeight + rowSizes[3];
                totalHeight = y;
            }
        }
    }

    /** Reads {keyWidth, keyHeight, horizontalGap, verticalGap} in pixels over the given defaults. */
    private int[] readSizes(Resources res, XmlResourceParser parser, int[] defaults) {
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), SIZE_ATTRS);
        try {
            defaults[0] = dimensionOrFraction(a, indexOf(SIZE_ATTRS, android.R.attr.keyWidth), displayWidth, defaults[0]);
            defaults[1] = dimensionOrFraction(a, indexOf(SIZE_ATTRS, android.R.attr.keyHeight), displayWidth, defaults[1]);
            defaults[2] = dimensionOrFraction(a, indexOf(SIZE_ATTRS, android.R.attr.horizontalGap), displayWidth, defaults[2]);
            defaults[3] = dimensionOrFraction(a, indexOf(SIZE_ATTRS, android.R.attr.verticalGap), displayWidth, defaults[3]);
        } finally {
            a.recycle();
        }
        return defaults;
    }

    private Key readKey(Resources res, XmlResourceParser parser) {
        Key key = new Key();
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), KEY_ATTRS);
        try {
            key.label = a.getText(indexOf(KEY_ATTRS, android.R.attr.keyLabel));
            key.text = a.getText(indexOf(KEY_ATTRS, android.R.attr.keyOutputText));
            key.repeatable = a.getBoolean(indexOf(KEY_ATTRS, android.R.attr.isRepeatable), false);
            key.icon = a.getDrawable(indexOf(KEY_ATTRS, android.R.attr.keyIcon));
            TypedValue codes = a.peekValue(indexOf(KEY_ATTRS, android.R.attr.codes));
            if (codes == null) {
                // A key with no codes types its label's first character.
                key.codes = key.label != null && key.label.length() > 0
                        ? new int[]{key.label.charAt(0)} : new int[0];
            } else if (codes.type == TypedValue.TYPE_INT_DEC || codes.type == TypedValue.TYPE_INT_HEX) {
                key.codes = new int[]{codes.data};
            } else {
                key.codes = parseCsv(codes.coerceToString().toString());
            }
        } finally {
            a.recycle();
        }
        return key;
    }

    static int[] parseCsv(String value) {
        String[] parts = value.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i].trim());
        return values;
    }

    private static int dimensionOrFraction(TypedArray a, int index, int base, int defValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) return defValue;
        if (value.type == TypedValue.TYPE_DIMENSION) return a.getDimensionPixelOffset(index, defValue);
        if (value.type == TypedValue.TYPE_FRACTION) return Math.round(a.getFraction(index, base, base, defValue));
        return defValue;
    }

    private static int[] sorted(int... ids) {
        int[] copy = ids.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }

    private static int indexOf(int[] array, int id) {
        for (int i = 0; i < array.length; i++) if (array[i] == id) return i;
        return -1;
    }
}
