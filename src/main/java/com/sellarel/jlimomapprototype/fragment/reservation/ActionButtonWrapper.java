/*
 * Immutable holder that pairs a TrButton with an icon string and a click listener, and whose
 * identity is the button alone.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.view.View;

import com.sellarel.jlimomapprototype.view.TrButton;

/** an entity class to store action button and its parameters **/
class ActionButtonWrapper {

    private final TrButton actionButton;

    private final String icon;

    private final View.OnClickListener onClickListener;

    ActionButtonWrapper(TrButton actionButton, String icon, View.OnClickListener onClickListener) {
        this.actionButton = actionButton;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public TrButton getActionButton() {
        return actionButton;
    }

    public String getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Two wrappers are equal when their buttons are equal, whatever the icon or listener, and
     * hashCode uses the same button, so a set or map keyed by wrappers holds one entry per button;
     * actionButton must be non-null or both methods throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActionButtonWrapper that = (ActionButtonWrapper) o;

        return actionButton.equals(that.actionButton);
    }

    @Override
    public int hashCode() {
        return actionButton.hashCode();
    }

}
