/*
 * Reports soft-keyboard show and hide for an activity by watching layout passes of its content
 * view and comparing the view's height with the window's visible display frame.
 * setKeyboardVisibilityListener wraps each caller listener in one OnGlobalLayoutListener stored in
 * a static map keyed by that listener, so registering it again reattaches the stored wrapper
 * rather than building a new one. removeKeyboardVisibilityListener detaches the stored wrapper
 * from the activity's content view and drops the map entry, and does nothing for a listener that
 * was never registered.
 */
package com.sellarel.jlimomapprototype.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class KeyboardUtils {

    public static interface KeyboardVisibilityListener {
        public void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Holds one layout wrapper per caller listener, and keeps both referenced until
     * removeKeyboardVisibilityListener drops the entry.
     */
    private static Map<KeyboardVisibilityListener, OnGlobalLayoutListener> listenerMap = new ConcurrentHashMap<KeyboardVisibilityListener, ViewTreeObserver.OnGlobalLayoutListener>();


    public static void setKeyboardVisibilityListener(Activity act, final KeyboardVisibilityListener keyboardVisibilityListener) {

        final View contentView = act.findViewById(android.R.id.content);

        if (listenerMap.containsKey(keyboardVisibilityListener)) {
            // The stored wrapper keeps its keyboardShown state and the content view it was first
            // built with.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(listenerMap.get(keyboardVisibilityListener));

        } else {

            OnGlobalLayoutListener vto = new OnGlobalLayoutListener() {
                // Per-wrapper state, so the callback fires only when visibility changes, not on
                // every layout pass.
                private boolean keyboardShown = false;

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    contentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getHeight();
                    // Height hidden below the visible frame: a 1800 px content view with a 1000 px
                    // visible frame gives 800, above the 100 threshold, so the keyboard counts as
                    // shown.
                    int keypadHeight = screenHeight - (r.bottom - r.top);
                    if (keypadHeight > 100) {
                        if (keyboardShown == false) {
                            keyboardVisibilityListener.onKeyboardVisibilityChanged(true);
                            keyboardShown = true;
                        }
                    } else if (keyboardShown == true) {
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(false);
                        keyboardShown = false;
                    }
                }
            };

            listenerMap.put(keyboardVisibilityListener, vto);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(vto);

        }
    }


    public static void removeKeyboardVisibilityListener(Activity act, KeyboardVisibilityListener keyboardVisiblityListener) {

        if (listenerMap.containsKey(keyboardVisiblityListener)) {

            OnGlobalLayoutListener list = listenerMap.get(keyboardVisiblityListener);
            if (list != null) {
                final View contentView = act.findViewById(android.R.id.content);

                // removeOnGlobalLayoutListener exists from API level 16; older levels only have
                // the removeGlobalOnLayoutListener spelling.
                if (Build.VERSION.SDK_INT >= 16) {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(list);
                } else {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(list);
                }

                listenerMap.remove(keyboardVisiblityListener);

            }
        }
    }

}
