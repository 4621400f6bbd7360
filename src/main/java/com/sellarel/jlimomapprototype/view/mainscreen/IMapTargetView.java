package com.sellarel.jlimomapprototype.view.mainscreen;

import android.view.View;

/**
 * The target drawn in the middle of the map: it shows which address is being set and the ETA.
 */
public interface IMapTargetView {

    /**
     * The address the target sets. The message is drawn on the target (translated by MapTargetView2)
     * and must not be empty.
     */
    public enum ViewState {
        PU("PICK UP", true),
        DO("DROP OFF", false),
        ST("STOP", false),
        ADDRESS_SEARCH("SEARCH", false);

        private final String message;
        private final boolean showEta;

        ViewState(String message, boolean showEta) {
            this.message = message;
            this.showEta = showEta;
        }

        public String getMessage() {
            return message;
        }

        public boolean isShowEta() {
            return showEta;
        }
    }

    public interface TouchListener {
        public void onTouch(IMapTargetView view, ViewState currentState);
    }

    public interface TargetViewStateListener {
        public void onViewStateChanged(ViewState oldState, ViewState newState);
    }

    public static final TouchListener EMPTY_TOUCH_LISTENER = new TouchListener() {
        @Override
        public void onTouch(IMapTargetView view, ViewState currentState) {
        }
    };

    public static final TargetViewStateListener EMPTY_TARGET_VIEW_STATE_LISTENER = new TargetViewStateListener() {
        @Override
        public void onViewStateChanged(ViewState oldState, ViewState newState) {
        }
    };

    /**
     * @param eta minutes
     */
    public void setEta(int eta);
    public int getEta();
    public ViewState getViewState();
    public void setViewState(ViewState state);
    public View getView();
    public void setVisibility(int visibility);
    public int getVisibility();
    public void setTouchListener(TouchListener l);
    public void setTargetViewStateListener(TargetViewStateListener l);
}
