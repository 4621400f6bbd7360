/*
 * An action bar with a back button and two marked buttons that switch between address and airport
 * search. All three buttons share one click listener, which either forwards the back press or
 * calls setSearchMode. setSearchMode stores the mode, marks only the matching button and notifies
 * the listener. The listener field is never null: a no-op SimpleListener is used until setListener
 * supplies one, and passing null restores it.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.SearchMode;

public class ActionBarAddressSearchRelativeLayout extends RelativeLayout {
    /**
     * Shared no-op default, so calls on listener need no null checks.
     */
    private static final Listener DEFAULT_LISTENER = new SimpleListener();

    private MarkedButton airportBtn;
    private MarkedButton searchBtn;
    private IconButton backBtn;

    private SearchMode searchMode = SearchMode.ADDRESS;

    private Listener listener = DEFAULT_LISTENER;

    public ActionBarAddressSearchRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ActionBarAddressSearchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBarAddressSearchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.action_bar_address_search_full_layout, this);

        backBtn = (IconButton) rootView.findViewById(R.id.ab_addr_search_back_btn);
        backBtn.setIcon("ic_back.png");

        searchBtn = (MarkedButton) rootView.findViewById(R.id.ab_addr_search_search_btn);
        airportBtn = (MarkedButton) rootView.findViewById(R.id.ab_addr_search_airport_btn);

        searchBtn.setOnClickListener(actionBarBtnListener);
        // Starts with the address button marked, matching the initial ADDRESS mode.
        searchBtn.setMarked(true);
        airportBtn.setOnClickListener(actionBarBtnListener);
        backBtn.setOnClickListener(actionBarBtnListener);
        searchBtn.setFirst(true);
        airportBtn.setLast(true);

    }

    /**
     * A field initializer runs before the constructor body, so this listener already exists when
     * init registers it.
     */
    private OnClickListener actionBarBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            if (viewId == R.id.ab_addr_search_back_btn) {
                listener.onBackBtn();
            } else if(viewId == R.id.ab_addr_search_airport_btn) {
                // Button clicks always pass true, asking the listener to change the text.
                setSearchMode(SearchMode.AIRPORT, true);
            } else if(viewId == R.id.ab_addr_search_search_btn) {
                setSearchMode(SearchMode.ADDRESS, true);
            }
        }
    };

    public SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * The listener is notified even when the mode is unchanged.
     */
    public void setSearchMode(SearchMode searchMode, boolean cleanTextString) {
        this.searchMode = searchMode;
        updateButtons();
        listener.onSearchModeChanged(searchMode, cleanTextString);
    }

    private void updateButtons() {
        // Only ADDRESS and AIRPORT mark a button, so any other mode leaves both unmarked.
        searchBtn.setMarked(searchMode               == SearchMode.ADDRESS);
        airportBtn.setMarked(searchMode         == SearchMode.AIRPORT);
    }

    public void setListener(Listener newListener) {
        listener = newListener == null ? DEFAULT_LISTENER : newListener;
    }

    public interface Listener {
        void onSearchModeChanged(SearchMode mode, boolean shouldChangeTxt);

        void onBackBtn();
    }

    public static class SimpleListener implements Listener {

        @Override
        public void onSearchModeChanged(SearchMode mode, boolean shouldChangeTxt) {
            //NOP
        }

        @Override
        public void onBackBtn() {
            //NOP
        }
    }
}
