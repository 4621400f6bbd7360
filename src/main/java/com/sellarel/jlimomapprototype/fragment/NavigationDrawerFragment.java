/*
 * Builds the navigation drawer panel, which holds a list of app menu options and a header showing
 * the customer name and a switchable list of stored profiles. Tapping a menu row closes the
 * drawer. The row's list position is stored and sent to the host activity's
 * NavigationDrawerCallbacks only once the drawer has finished closing. The host must call setUp
 * after the fragment's view exists, to bind the DrawerLayout and the ActionBarDrawerToggle that
 * drive those open and close events. openDrawer and closeDrawer post their work to a Handler. The
 * "opened once" flag is saved in the default SharedPreferences.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.adapter.MenuOption;
import com.sellarel.jlimomapprototype.adapter.MenuOptionsAdapter;
import com.sellarel.jlimomapprototype.adapter.ProfileListItem;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    public static final String TAG = NavigationDrawerFragment.class.getCanonicalName();

    /**
     * Ids stored in each MenuOption. They do not match list positions: with Config.NEW_UI on,
     * NEW_RIDE (8) is at position 0 and MY_TRIPS (0) is at position 1. The callback receives the
     * position, and getOption maps it back to the option.
     */
    public static final int MY_TRIPS = 0;
    public static final int PROFILE = 1;
    public static final int PAYMENT = 2;
    public static final int SUPPORT = 3;
    public static final int ABOUT = 4;
    public static final int FEEDBACK = 5;
    public static final int SETTINGS = 6;
    public static final int TERMS = 7;
    public static final int NEW_RIDE = 8;
    public static final int DEBUG_MENU = 9;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callback;

    /**
     * Preference key holding the "user has opened the drawer" flag; it is written in
     * onDrawerOpened and read in onCreate.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private ListView profileListLV;

    private Handler handler;

    private ListView drawerListView;

    private View fragmentContainerView;

    /**
     * -1 means no menu tap is waiting. selectItem sets it, and onDrawerClosed delivers it and
     * resets it to -1.
     */
    private int pendingMenuPosition = -1;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Set once the user has opened the drawer.
     */
    private boolean userLearnedDrawer;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private List<MenuOption> optionList;

    private TrRobotoTextView custNameTV;

    private IconView companyLogoIV;

    /**
     * The Handler is created here, so it posts to the looper of the thread that builds the
     * fragment. optionList is created once per instance and refilled in onCreateView.
     */
    public NavigationDrawerFragment() {
        handler = new Handler();
        optionList = new ArrayList<MenuOption>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the key was never written, so a fresh install counts as not
        // having opened the drawer yet.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would never
        // be called, and the toggle would not handle home taps.
        this.setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);


        custNameTV = (TrRobotoTextView) rootView.findViewById(R.id.nd_cust_name_tv);
        custNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile list toggles only when multiple profiles are enabled and the list
                // has rows. After onResume it always has at least the "Add new profile" row;
                // before that its adapter is null and the tap does nothing.
                if (AppState.getInitParameters(getActivity()) != null &&
                        AppState.getInitParameters(getActivity()).isEnableMultipleProfiles()) {
                    if (profileListLV != null && profileListLV.getAdapter() != null &&
                            profileListLV.getAdapter().getCount() > 0) {
                        switchProfileListVisibility();
                    }
                }
            }
        });

        profileListLV = (ListView) rootView.findViewById(R.id.nd_profile_listview);
        profileListLV.setOnItemClickListener(profileListOnItemClickListener);

        companyLogoIV = (IconView) rootView.findViewById(R.id.nd_company_logo);
        companyLogoIV.setIcon(IconUtils.loadIcon(getActivity(), "company_title_icon_white.png"));
        // Alpha 00 makes the logo's back paint fully transparent.
        companyLogoIV.setBackPaintColor(Color.parseColor("#00ffffff"));

        RelativeLayout menuHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.menu_drawer_header_relativelayout);
        // An empty listener still makes the header clickable, so taps on it are consumed instead
        // of reaching the views behind it.
        menuHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        drawerListView = (ListView) rootView.findViewById(R.id.menu_drawer_listview);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // onCreateView can run again for the same instance, for example when the view is
        // recreated. Clearing first stops the options from being duplicated.
        optionList.clear();
        if (Config.NEW_UI) {
            optionList.add(new MenuOption(NEW_RIDE, "New ride", "ic_reodrer_24dp.png"));
        }
        optionList.add(new MenuOption(MY_TRIPS, "My rides", "menu_trips.png"));
        optionList.add(new MenuOption(PROFILE, "Profile", "menu_profile.png"));
        optionList.add(new MenuOption(PAYMENT, "Payment", "menu_payment.png"));
        optionList.add(new MenuOption(SETTINGS, "Settings", "menu_settings.png"));
        optionList.add(new MenuOption(SUPPORT, "Support", "menu_support.png"));
        optionList.add(new MenuOption(ABOUT, "About", "menu_about.png"));
        // Terms appears only when the init parameters ask for it, which also moves Feedback and
        // Debug down one position.
        if (AppState.getInitParameters(getActivity()).isShowTermsAndConditionsInMobileAppMenu()) {
            optionList.add(new MenuOption(TERMS, "Terms and Conditions", "menu_about.png"));
        }
        optionList.add(new MenuOption(FEEDBACK, "Feedback", "menu_feedback.png"));

        if (Config.ENABLE_LOGS) {
            optionList.add(new MenuOption(DEBUG_MENU, "Debug", "debug_icon.png"));
        }

        MenuOptionsAdapter aa = new MenuOptionsAdapter(getActivity(), optionList);
        drawerListView.setAdapter(aa);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so profiles created in another activity show up. The list starts
        // hidden each time.
        profileListLV.setAdapter(generateAdapter());
        profileListLV.setDivider(null);
        setProfileListVisibility(false);
    }

    /**
     * Collects every stored profile into rows labeled "first last". It skips null entries, ids of
     * 0 or below, profiles with both names null, and the current profile. For example, first "Ann"
     * with last null gives "Ann", and first null with last "Lee" gives " Lee". A sentinel row with
     * id -1 is always appended last.
     */
    private ArrayAdapter<ProfileListItem> generateAdapter() {
        List<ProfileListItem> data = new ArrayList<ProfileListItem>();
        DbProvider db = new DbProvider(getActivity());

        List<Ws_Profile> profList = db.getAllProfiles();
        Ws_Profile curProf = AppState.getCurrentProfile(getActivity());

        // A current profile with a non-positive id is treated as none, so no stored profile is
        // excluded for it.
        if (curProf != null && curProf.getCustId() <= 0) {
            curProf = null;
        }

        for (Ws_Profile prof : profList) {
            if (prof == null || prof.getCustId() <= 0 || (prof.getNameFirst() == null
                    && prof.getNameLast() == null)) {
                continue;
            }
            ProfileListItem item = new ProfileListItem(prof.getCustId(),
                    (prof.getNameFirst() == null ? "" : prof.getNameFirst())
                            + (prof.getNameLast() == null ? "" : " " + prof.getNameLast()));
            if (curProf != null && item.getCustId() == curProf.getCustId()) {
                continue;
            }
            data.add(item);
        }

        data.add(new ProfileListItem(-1, " + Add new profile"));

        ArrayAdapter<ProfileListItem> adapter = new ArrayAdapter<ProfileListItem>(getActivity(),
                R.layout.simple_list_item, R.id.simple_list_item_tv, data);

        return adapter;
    }

    /**
     * A row with a positive id switches the current profile, and the -1 sentinel starts profile
     * creation. Other ids cannot occur, because generateAdapter filters them out.
     */
    private AdapterView.OnItemClickListener profileListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (AppState.getInitParameters(getActivity()) != null &&
                    AppState.getInitParameters(getActivity()).isEnableMultipleProfiles() &&
                    profileListLV.getAdapter() != null) {

                @SuppressWarnings("unchecked") ArrayAdapter<ProfileListItem> adapter =
                        (ArrayAdapter<ProfileListItem>) profileListLV.getAdapter();

                // Guards against a stale position if the adapter was replaced between the tap and
                // this callback.
                if (position < adapter.getCount()) {
                    ProfileListItem selectedProfileItem = adapter.getItem(position);
                    int custId = selectedProfileItem.getCustId();

                    if (custId > 0) {
                        DbProvider db = new DbProvider(getActivity());
                        Ws_Profile prof = db.getProfile(custId);

                        // The profile is switched only if the database still holds a record with
                        // the same id.
                        if (prof != null && prof.getCustId() == custId) {

                            AppState.setCurrentProfile(getActivity(), prof);

                            // Rebuilding removes the new current profile from the list and puts
                            // the previously current one back.
                            profileListLV.setAdapter(generateAdapter());

                            setCustNameTV((prof.getNameFirst() == null ? "" : prof.getNameFirst())
                                    + (prof.getNameLast() == null ? ""
                                    : " " + prof.getNameLast()));

                            setProfileListVisibility(false);
                        }
                    } else if (custId == -1) {
                        // "Add new profile" entry
                        profileListLV.setVisibility(View.GONE);
                        // Also resets the header arrow to its closed icon. That method skips its
                        // work unless multiple profiles are enabled, which the outer check already
                        // guarantees here.
                        setProfileListVisibility(false);

                        Bundle args = new Bundle();
                        // The flag tells the profile activity to open in create mode rather than
                        // edit the current profile.
                        args.putBoolean(ProfileActivityUtils.CREATE_NEW_PROFILE, true);

                        ActivityUtils.startActivity(getActivity(),
                                ProfileActivityUtils.getProfileActivityClass(), args);

                        closeDrawer();
                    }

                }
            }
        }
    };

    /**
     * Maps a list position from the callback back to its MenuOption. An out-of-range position logs
     * the exception and returns null.
     */
    public MenuOption getOption(int position) {
        MenuOption res = null;
        if (optionList != null) {
            try {
                res = optionList.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId is the id of the activity view holding this fragment. That view is what every
        // open, close and isDrawerOpen call targets.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // getActionBar casts the activity to ActionBarActivity, so the host must be one and must
        // have a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null and setProfileListVisibility would fail.
                if (!isAdded()) {
                    return;
                }

                setProfileListVisibility(false);
                // The tap is delivered only here, after the close finishes, then cleared so a
                // later close without a tap reports nothing. It is also dropped if no callback is
                // attached.
                if (pendingMenuPosition != -1
                        && callback != null) {
                    callback.onNavigationDrawerItemSelected(pendingMenuPosition);
                    pendingMenuPosition = -1;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                setProfileListVisibility(false);
                // The flag is persisted only on the first open, so later opens skip the preference
                // write. apply() writes it in the background.
                if (!userLearnedDrawer) {
                    // The user opened the drawer; store this flag.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        };

        // This icon is shown in place of the drawer icon when showBackButton(true) disables the
        // drawer indicator.
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_back);

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so syncState runs after the DrawerLayout has restored its open or closed
                // state; otherwise the icon could show the wrong state.
                drawerToggle.syncState();
            }
        });
        // Registers the toggle as the listener, which is what makes its onDrawerOpened and
        // onDrawerClosed overrides run.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectItem(int position) {
        // closeDrawer only posts the close, so pendingMenuPosition is already set when the close
        // runs and onDrawerClosed reads it.
        closeDrawer();
        pendingMenuPosition = position;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer message. The
            // reference is cleared in onDetach, which is why onDrawerClosed checks it for null.
            callback = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        // See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // The global menu and action bar mode are used only while the drawer is open. With it
            // closed, the host activity's own items are left alone.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home/up taps and opens or closes the drawer. Other items go to the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);

        void onCustNameClicked();
    }


    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void closeDrawer() {
        // The close runs in a later message on the handler's looper, not inside the current event.
        // drawerLayout is checked when the message runs, since setUp may not have been called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null) {
                    setProfileListVisibility(false);
                    drawerLayout.closeDrawer(fragmentContainerView);
                }
            }
        });
    }

    public void openDrawer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null) {
                    setProfileListVisibility(false);
                    // The profile list is collapsed before the drawer slides in, so every open
                    // starts with only the menu visible.
                    drawerLayout.openDrawer(fragmentContainerView);
                }
            }
        });
    }

    /**
     * show=true hides the drawer icon so the toggle shows the ic_back indicator set in setUp.
     * show=false restores the drawer icon.
     */
    public void showBackButton(boolean show) {
        this.drawerToggle.setDrawerIndicatorEnabled(!show);
    }

    public void setCustNameTV(String custName) {
        // A null, empty or whitespace-only name hides the header text entirely instead of showing
        // a blank row.
        if (custName == null || custName.trim().isEmpty()) {
            custNameTV.setVisibility(View.GONE);
        } else {
            custNameTV.setVisibility(View.VISIBLE);
            custNameTV.setTrText(custName);
        }
    }

    private void setProfileListVisibility(boolean visible) {
        // When multiple profiles are disabled, neither the list nor the arrow icon is touched. The
        // list's visibility and the header's right-side slider icon, sized 20 dp, are always
        // changed together so they stay in step.
        if (AppState.getInitParameters(getActivity()).isEnableMultipleProfiles()) {
            if (profileListLV != null) {
                profileListLV.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            if (custNameTV != null) {
                String s = "slider_close.png";
                if (visible) {
                    s = "slider_open.png";
                }

                IconUtils.setTextViewIcon(getActivity(), custNameTV,
                        s, IconUtils.loadIcon(getActivity(), s),
                        (int) DisplayUtils.dp2pixel(getActivity(), 20f), IconUtils.ButtonIconPlace.RIGHT);
            }
        }
    }

    private void switchProfileListVisibility() {
        if (AppState.getInitParameters(getActivity()).isEnableMultipleProfiles() &&
                profileListLV != null) {
            // Any state other than VISIBLE counts as hidden, so a GONE or INVISIBLE list is shown
            // on the next tap.
            if (profileListLV.getVisibility() == View.VISIBLE) {
                setProfileListVisibility(false);
            } else {
                setProfileListVisibility(true);
            }
        }
    }
}
