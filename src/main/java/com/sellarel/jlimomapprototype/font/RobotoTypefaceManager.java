/*
 * Lazy per-process cache of Roboto typefaces. obtainTypeface looks the requested value up in a
 * static SparseArray. Only on a miss does it ask createTypeface to map the value to an asset path
 * and load the font, and it then stores the result for later calls.
 */
package com.sellarel.jlimomapprototype.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Loads the Roboto typefaces from assets/fonts once and keeps them for the life of the process.
 */
public class RobotoTypefaceManager {

    /**
     * These values are only keys for the cache and for the switch in createTypeface; any other int
     * throws IllegalArgumentException.
     */
    public static final int ROBOTO_REGULAR = 4;
    public static final int ROBOTO_ITALIC = 5;
    public static final int ROBOTO_MEDIUM = 6;

    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    /**
     * @param typefaceValue ROBOTO_REGULAR, ROBOTO_ITALIC or ROBOTO_MEDIUM
     */
    public static Typeface obtainTypeface(Context context, int typefaceValue) {
        // Lookup and insert run under one lock, so two threads asking for the same typeface at
        // once load it only once.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(typefaceValue);
            if (typeface == null) {
                typeface = createTypeface(context, typefaceValue);
                typefaces.put(typefaceValue, typeface);
            }
            return typeface;
        }
    }

    private static Typeface createTypeface(Context context, int typefaceValue) {
        String path;
        switch (typefaceValue) {
            case ROBOTO_REGULAR:
                path = "fonts/Roboto-Regular.ttf";
                break;
            case ROBOTO_ITALIC:
                path = "fonts/Roboto-Italic.ttf";
                break;
            case ROBOTO_MEDIUM:
                path = "fonts/Roboto-Medium.ttf";
                break;
            default:
                throw new IllegalArgumentException("Unknown typeface value " + typefaceValue);
        }
        return Typeface.createFromAsset(context.getAssets(), path);
    }
}
