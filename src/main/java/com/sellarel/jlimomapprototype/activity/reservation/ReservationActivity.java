/*
 * Runs the main booking screen, in which a map fragment fills the reservation_fragment container
 * and a summary fragment can be stacked over it with a back-stack entry. onCreate wires the
 * toolbar and navigation drawer, adds the map fragment and inflates a progress overlay whose views
 * the protected getters expose to AbstractProgressActivity. The static isSummaryOpen flag records
 * whether the summary is stacked over the map, and it decides how back, home and resume behave.
 * Because the flag is static, its value carries over to any new instance of this activity in the
 * same process. Address search, payment selection and profile screens are started for a result:
 * the matching callback is stored in a field first, and onActivityResult then routes the returned
 * Intent by request code. onResume re-checks profile requirements, re-adds the map fragment if it
 * is missing and may run a first-run account question.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.activity.AddressSearchActivity;
import com.sellarel.jlimomapprototype.activity.FOPActivity2;
import com.sellarel.jlimomapprototype.activity.FeedbackActivity;
import com.sellarel.jlimomapprototype.activity.IFragmentContainerActivity;
import com.sellarel.jlimomapprototype.activity.JobListActivity;
import com.sellarel.jlimomapprototype.activity.SettingsActivity;
import com.sellarel.jlimomapprototype.activity.WebViewActivity;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.adapter.MenuOption;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CheckCompanyAccountDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.fragment.MiscChargeOptionsFragment;
import com.sellarel.jlimomapprototype.fragment.NavigationDrawerFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment.ReservationMapListener;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils.ScaleMode;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils.AccountHolder;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton.ReservationButtonType;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.List;

public class ReservationActivity extends AbstractProgressActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		IReservationActivity, MiscChargeOptionsFragment.MiscChargeOptionCallback, IFragmentContainerActivity {
	
	/**
	 * Request codes passed when a child activity is started for a result. onActivityResult
	 * switches on them, so each must stay distinct.
	 */
	private static final int ADDRESS_SEARCH_ACTIVITY = 1;
	private static final int PAYMENT_OPTIONS_ACTIVITY = 2;
	private static final int HANDLE_NO_PROFILE_ON_DEVICE_CODE = 3;

	/**
	 * getCanonicalName gives the fully qualified class name, which serves both as the log tag and
	 * as the prefix of the extra keys below.
	 */
	public static final String TAG = ReservationActivity.class.getCanonicalName();
	/**
	 * The keys are prefixed with the class name, e.g. JOB_ID is
	 * "com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity.JobId".
	 */
	public static final String ACTION = TAG + ".Action";
	/**
	 * onCreate reads this key, together with ACTION, from the "ARGS" bundle and forwards its value
	 * under the plain key "JOB_ID".
	 */
	public static final String JOB_ID = TAG + ".JobId";

	// Flag to open reservation summary fragment
	private static boolean isSummaryOpen = false;

	/**
	 * The ToolbarLayout shows the custom centered title. The Toolbar inside it becomes the support
	 * action bar.
	 */
	private ToolbarLayout toolbarLayout;
	private Toolbar toolbar;

	/**
	 * Found in the layout by id. The drawer fragment is used for back handling, for title locking
	 * and for showing the customer name.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;
	/**
	 * Stays null until onCreateOptionsMenu runs. setActionBarTitle checks for null, but
	 * setMenuItemIcon runs only after the menu has been assigned.
	 */
	private Menu optionsMenu;


	/**
	 * These progress overlay views are inflated in onCreate and returned by the getters that
	 * AbstractProgressActivity overrides.
	 */
	private RelativeLayout progressLayout;

	private TrTextView progressLayoutTV; // start progress textView
	private TrTextView progressCountdownTV; // countdown progress textView

	private TrTextView fadingTV;

	private ProgressBar progressBar;
	private RelativeLayout fadingProgressLayout;
	private RelativeLayout rootLayout;

	/**
	 * Used to lock the drawer closed while a screen title is shown and to unlock it again when the
	 * title is cleared.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * The default Handler constructor binds to the Looper of the thread creating the activity,
	 * which is the main thread. Posted runnables therefore run on the UI thread after the current
	 * callback returns.
	 */
	private Handler handler = new Handler();

	/**
	 * Set just before the matching child activity is launched and read in onActivityResult. A
	 * newer request overwrites an older one, and the callback is never cleared after use.
	 */
	private SelectAddressCallback selectAddressCallback = null;
	private PaymentOptionsCallback paymentOptionsCallback = null;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// activity_main must provide primary_toolbar_layout, navigation_drawer, drawer_layout,
		// reservation_fragment and reservation_activity_root_rl, because each is looked up by id
		// below.
		setContentView(R.layout.activity_main);
		toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
		toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
		// Tapping the toolbar pops every back-stack entry, including the summary fragment and
		// anything above it, and returns to the bare map, so the summary flag is cleared to match.
		toolbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				isSummaryOpen = false;
			}
		});
		setSupportActionBar(toolbar);

		// Hiding default Title of the Action Bar
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Replacing with a custom title at the center of the Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Set up the drawer.
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The drawer fragment receives the toolbar before setUp is called with the same
		// DrawerLayout that is stored in drawerLayout.
		navigationDrawerFragment.setToolbar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// The map fragment is added under its own tag so that onResume can later detect, by that
		// tag, whether it is still attached.
		ReservationMapFragment reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener, false);
		
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.reservation_fragment, reservationMapFragment, reservationMapFragment.getFragmentTag()).commit();

		// Open reservation summary if it is needed
		if (isSummaryOpen) {
			// If the static flag is still true from an earlier instance, the summary is reopened
			// in NOW mode. That path clears the reservation's requested date and time before
			// showing it.
			reservationMapListener.onReservationButton(ReservationButtonType.NOW);
		}

		

		// Instantiating progressbar layout
		final LayoutInflater inflater = LayoutInflater.from(ReservationActivity.this);

		rootLayout = (RelativeLayout) ReservationActivity.this.findViewById(R.id.reservation_activity_root_rl);

		// Inflated with a null parent, so the overlay is not attached to any view here. It is kept
		// only to be returned by getProgressLayout.
		progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, null);

		progressLayoutTV = (TrTextView) progressLayout.findViewById(R.id.progress_textview);
		progressCountdownTV = (TrTextView) progressLayout.findViewById(R.id.progress_countdown);

		fadingTV = (TrTextView) progressLayout.findViewById(R.id.progress_fading_tv);
		progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_progressbar);
		fadingProgressLayout = (RelativeLayout) progressLayout.findViewById(R.id.progress_fading_container);
		
		// Processing command from another activity
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle intentExtras = getIntent().getExtras();
			if (intentExtras.containsKey("ARGS")) {
				Bundle argsBundle = intentExtras.getBundle("ARGS");
				if (argsBundle.containsKey(ReservationActivity.ACTION) && argsBundle.containsKey(ReservationActivity.JOB_ID)) {
					if (argsBundle.getString(ReservationActivity.ACTION).equals(JobMapActivity.class.getCanonicalName())) {
						int jobId = argsBundle.getInt(JOB_ID);
						Bundle args = new Bundle();
						args.putInt("JOB_ID", jobId);
						ActivityUtils.startActivity(this, JobMapActivity.class, args);
					}
				}
			}
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The profile is read again on every resume, so changes made in the profile screen are
		// picked up when the user comes back.
		final Ws_Profile profile = AppState.getCurrentProfile(ReservationActivity.this);
		
		if (profile != null && navigationDrawerFragment != null) {
			// Builds the drawer name from its parts. First "Ann" with last "Lee" gives "Ann Lee",
			// a null first name with last "Lee" gives " Lee", and both null gives "".
			String custName = "";
			if (profile.getNameFirst() == null){
				custName += "";
			}
			else{
				custName += profile.getNameFirst();
			}
			
			if (profile.getNameLast() == null){
				custName += "";
			}
			else{
				custName += " " + profile.getNameLast();
			}

			navigationDrawerFragment.setCustNameTV(custName);
			
		
			
		}
		
		// When the init parameters require a login or a profile, the profile screen is started on
		// each resume until there is a profile with a positive custId and a valid email.
		if ((AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isRequireProfileForWork())
				&& (profile == null || profile.getCustId() <= 0 || profile.getEmail() == null || !ValidationUtils.isEmailValid(profile.getEmail()))){
			Bundle args = new Bundle();
						
			// The extra flag is added only for the isUseAlephLogin mode, not when only
			// isRequireProfileForWork is set.
			if (AppState.getInitParameters(this).isUseAlephLogin()){
				args.putBoolean(ProfileActivityUtils.SHOW_ALEPH_MESSAGE, true);
			}
			
			ActivityUtils.startActivity(this, ProfileActivityUtils.getProfileActivityClass(), args);
		}
		
		// If no fragment with the map tag is attached, the factory is called again with true and
		// the result is added. The summary is reopened on top if the flag says it was open.
		ReservationMapFragment reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener, false);
		if (getSupportFragmentManager().findFragmentByTag(reservationMapFragment.getFragmentTag()) == null){
			reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener, true);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.reservation_fragment, reservationMapFragment, reservationMapFragment.getFragmentTag()).commit();
			
			if (isSummaryOpen && reservationMapListener != null) {
				reservationMapListener.onReservationButton(ReservationButtonType.NOW);
			}
		}
		
		// The first-run question is asked only when there is no profile with a positive custId.
		// With such a profile, the first-run flag is left unchanged here.
		if (DeviceUtils.isFirstRun(this)) {
			
			if (profile == null || profile.getCustId() <= 0) {
				
				// When isLegend is false the flag is cleared at once. When it is true, every path
				// through the dialog clears it: cancel, account found, null account or check
				// error. This keeps the question from being asked again.
				if (AppState.getInitParameters(this).isLegend()) {
					
					QuestionYesNoDlg yesNoDlg = new QuestionYesNoDlg(ReservationActivity.this);
					yesNoDlg.show("Account set up", "Are you charge account user?", false, new QuestionYesNoDlg.Callback() {

						@Override
						public void onOk() {
							new CheckCompanyAccountDlg(ReservationActivity.this).show(new CheckCompanyAccountDlg.Callback() {

								@Override
								public void onOk(AccountHolder account) {
									if (account != null) {
										DeviceUtils.setAccount(ReservationActivity.this, account);
										if (ReservationActivity.this != null) {
											// The chosen account's id fills the %s in the
											// notification text.
											ToastUtils.showNotification(ReservationActivity.this, "Account %s was set as default", Toast.LENGTH_SHORT, account.accountId);
										}
									}
									DeviceUtils.setFirstRunOff(ReservationActivity.this);
								}

								@Override
								public void onError(String msg) {
									DeviceUtils.setFirstRunOff(ReservationActivity.this);
								}
							});
						}

						@Override
						public void onCancel() {
							DeviceUtils.setFirstRunOff(ReservationActivity.this);
						}
					});
				}
				else {
					DeviceUtils.setFirstRunOff(ReservationActivity.this);
				}
			}

		}
	}
	
	/**
	 * Maps the drawer position to a MenuOption and switches on its id. A null option or an id not
	 * listed here does nothing.
	 */
	@Override
	public void onNavigationDrawerItemSelected(final int position) {
		final MenuOption option = navigationDrawerFragment.getOption(position);
		if (option != null) {
			int id = option.getId();
			switch (id) {
			case NavigationDrawerFragment.MY_TRIPS:
				// Each action is posted to the handler, so the new activity starts after the
				// drawer's selection callback has returned rather than inside it.
				handler.post(new Runnable() {

					@Override
					public void run() {
						ActivityUtils.startActivity(ReservationActivity.this, JobListActivity.class);
					}
				});
				break;
			case NavigationDrawerFragment.PROFILE:
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Shares the drawer-name path, which also closes the drawer after a delay.
						onCustNameClicked();
					}
				});
				break;
				
			case NavigationDrawerFragment.PAYMENT:
				handler.post(new Runnable() {

					@Override
					public void run() {
						ActivityUtils.startActivity(ReservationActivity.this, FOPActivity2.class);
					}
				});
				break;

			case NavigationDrawerFragment.SUPPORT:
				handler.post(new Runnable() {

					@Override
					public void run() {
						Bundle args = new Bundle();
						args.putString(WebViewActivity.TITLE, "Support");
						// The support, about and terms pages differ only in the title and the
						// Config URL passed to WebViewActivity.
						args.putString(WebViewActivity.URL, Config.getSupportFileUrl());
						ActivityUtils.startActivity(ReservationActivity.this, WebViewActivity.class, args);
					}
				});
				break;
			case NavigationDrawerFragment.ABOUT:
				handler.post(new Runnable() {

					@Override
					public void run() {
						Bundle args = new Bundle();
						args.putString(WebViewActivity.TITLE, "About");
						args.putString(WebViewActivity.URL, Config.getAboutFileUrl());
						ActivityUtils.startActivity(ReservationActivity.this, WebViewActivity.class, args);
					}
				});
				break;
			case NavigationDrawerFragment.FEEDBACK:
				handler.post(new Runnable() {

					@Override
					public void run() {
						ActivityUtils.startActivity(ReservationActivity.this, FeedbackActivity.class);
					}
				});
				break;
			case NavigationDrawerFragment.SETTINGS:
				handler.post(new Runnable() {

					@Override
					public void run() {
						ActivityUtils.startActivity(ReservationActivity.this, SettingsActivity.class);
					}
				});
				break;
			case NavigationDrawerFragment.TERMS:
				handler.post(new Runnable() {
					@Override
					public void run() {
						Bundle args = new Bundle();
						args.putString(WebViewActivity.TITLE, "Terms and Conditions");
						args.putString(WebViewActivity.URL, Config.getTermsFileUrl());
						ActivityUtils.startActivity(ReservationActivity.this, WebViewActivity.class, args);
					}

				});
				break;

			}
		}
		
	}

	


	/**
	 * Prepares the shared current reservation before showing the summary: it sets the default
	 * payment, and for NOW only it clears the requested date and time. Unlike openSummary, this
	 * method does not check isSummaryOpen first.
	 */
	private void openSummaryFragment(ReservationButtonType type) {
		final Reservation reservation = AppState.getCurrentReservation(this);
		reservation.setDefaultPayment();
		if (type == ReservationButtonType.NOW) {
			reservation.setReqDatetime(null);// clear only if "Book Ride Now" pressed
		}
		// Opens Reservation Summary Fragment
		final Fragment fragment = AppFragmentFactory.getReservationSummaryFragment2(type, true);
		// The factory returns a plain Fragment, so the reservation is handed over only when it is
		// the summary type.
		if (fragment instanceof ReservationSummaryFragment2) {
			((ReservationSummaryFragment2) fragment).setReservation(AppState.getCurrentReservation(this));
		}
		// Animations in order: enter slides up from the bottom, exit stays, pop-enter stays and
		// pop-exit slides down. The back-stack entry lets back remove the summary.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
				.add(R.id.reservation_fragment, // the main fragment container,
												// always over
												// ReservationMapFragment
						fragment, ReservationSummaryFragment2.TAG).addToBackStack(null).commit();
		isSummaryOpen = true;
	}

	/**
	 * Has an empty body, so the call from onCreateOptionsMenu has no effect.
	 */
	public void restoreActionBar() {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		
		Logger.print(TAG, "onCreateOptionsMenu was called");

		// When the call icon is not to be shown, item 0 gets a blank icon and is disabled but
		// still made visible, so it keeps its place in the toolbar.
		if (!AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen()) {
			menu.getItem(0).setIcon(R.drawable.white_rectangle);
			menu.getItem(0).setEnabled(false);
		}

		menu.getItem(0).setVisible(true);

		// Must run after optionsMenu has been assigned above, because setMenuItemIcon uses it
		// without a null check.
		setMenuItemIcon();
		restoreActionBar();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The call is made only when a non-blank dispatch number exists. The item counts as
		// handled either way.
		case R.id.action_call_dispatcher: {
			final Ws_InitParam ip = AppState.getInitParameters(this);
			if (ip != null && ip.getDispatchPhoneNumber() != null && !ip.getDispatchPhoneNumber().trim().isEmpty()) {
				DeviceUtils.callNumber(this, ip.getDispatchPhoneNumber());
			}
			return true;
		}
		case android.R.id.home: {
			// While the summary is open, the home button acts like back. Otherwise it opens the
			// drawer.
			if (isSummaryOpen) {
				onBackPressed();
			}
			else {
				navigationDrawerFragment.openDrawer();
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.print(TAG, "onPause()");
		// GPS on the map fragment is stopped every time the activity leaves the foreground.
		AppFragmentFactory.getReservationMapFragment(this, false).stopGps();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
	}

	/**
	 * Passed to the map fragment. It routes the search bar to address search and the reservation
	 * buttons to the summary fragment.
	 */
	private ReservationMapListener reservationMapListener = new ReservationMapListener() {

		@Override
		public void onMapLoaded() {
			
		}

		@Override
		public void onCurrentLocationFound() {
		
		}

		/**
		 * @param targetLocation
		 *            the one where the target btn is
		 */
		@Override
		public void onSearchBar(final Location targetLocation) {
			// Opens address search with airline entry enabled and the airport tab hidden. The
			// picked address becomes the map's current address.
			showSelectAddress(targetLocation, true, false, new SelectAddressCallback() {

				@Override
				public void onAddress(final Ws_Address address) {
					AppFragmentFactory.getReservationMapFragment(ReservationActivity.this, false).setCurrentAddress(address);

				}
			});
		}
		
		// Stays true for the duration of openSummaryFragment, so a re-entrant call made during it
		// is ignored.
		private boolean targetBtnPressed = false;

		/**
		 * @param type
		 *            the mode NOW, AIRPORT etc.
		 */
		@Override
		public void onReservationButton(final ReservationButtonType type) {
			
			if (!targetBtnPressed){
				
				targetBtnPressed = true;
				openSummaryFragment(type);
				
				targetBtnPressed = false;
			}
		}
	};

	/**
	 * Back is handled in priority order: an open drawer is closed first, then the summary state is
	 * handled, then a visible map fragment gets a chance, and only then the default back runs.
	 */
	@Override
	public void onBackPressed() {
		if (navigationDrawerFragment.isDrawerOpen()) {
			navigationDrawerFragment.closeDrawer();
		}
		
		else if (isSummaryOpen) {
			// While the summary is making a reservation, back is ignored entirely.
			if (!((ReservationSummaryFragment2) AppFragmentFactory.getReservationSummaryFragment2()).isMakingReservation()) {
				
				// A visible misc charge fragment is popped, but the flag stays true because the
				// summary is still underneath it.
				if (AppFragmentFactory.getMiscChargeOptionFragment(null).isVisible()){
					super.onBackPressed();
				}
				else{
					isSummaryOpen = false;
					super.onBackPressed(); // pops the summary fragment
				}
				
				
			}
		}
		else if (AppFragmentFactory.getReservationMapFragment(this, false) instanceof BackButtonEventHandler 
				&& AppFragmentFactory.getReservationMapFragment(this, false).isVisible()) {
			// lets the ReservationMapFragment handle the back button only if it is visible
			if (!((BackButtonEventHandler) AppFragmentFactory.getReservationMapFragment(this, false)).onBackButton()) {
				// The default back runs only when the map fragment's onBackButton returns false,
				// meaning it did not consume the press.
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * A null title marks the top-level map: the drawer is unlocked, the back button is hidden and
	 * menu item 0 is shown. Any other title locks the drawer closed, shows back and hides item 0.
	 */
	public void setActionBarTitle(final String title) {
		toolbarLayout.setActionBarTitle(title);
		if (title == null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			navigationDrawerFragment.showBackButton(false);
			// optionsMenu is null until the options menu has been created, so early calls skip the
			// menu item.
			if (optionsMenu != null && optionsMenu.getItem(0) != null)
				optionsMenu.getItem(0).setVisible(true);
		}
		else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			navigationDrawerFragment.showBackButton(true);
			if (optionsMenu != null && optionsMenu.getItem(0) != null)
				optionsMenu.getItem(0).setVisible(false);
			setTitle("");// this prevents showing the default title on the
							// hidden action bar
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADDRESS_SEARCH_ACTIVITY:
			// The address comes back as a JSON string under "address". It is parsed into a
			// Ws_Address and passed to the callback stored by showSelectAddress.
			if (resultCode == RESULT_OK && data.hasExtra("address")) {
				String jsonAddress = data.getStringExtra("address");
				Ws_Address address = GsonUtils.fromJson(jsonAddress, Ws_Address.class);
				if (selectAddressCallback != null) {
					selectAddressCallback.onAddress(address);
				}
			}
			break;
		case PAYMENT_OPTIONS_ACTIVITY:
			// Two result shapes are accepted: a card row id under ID, or an account payment row id
			// together with the account JSON. Either id defaults to -1 when the extra is not a
			// long.
			if (resultCode == RESULT_OK) {
				if (data.hasExtra(FOPActivity2.ID)) {
					// credit card selected
					long id = data.getLongExtra(FOPActivity2.ID, -1L);
					DbProvider db = new DbProvider(this);
					PaymentObj obj = db.getPaymentObjById(id);
					if (paymentOptionsCallback != null && obj != null) {
						paymentOptionsCallback.onCreditCardSelected(obj);
					}
				}
				else if (data.hasExtra(FOPActivity2.ACCT_PAYMENT_ID) && data.hasExtra(FOPActivity2.WS_MOBILE_ACCT_JSON)) {
					// account selected together with its payment
					long id = data.getLongExtra(FOPActivity2.ACCT_PAYMENT_ID, -1L);
					DbProvider db = new DbProvider(this);
					PaymentObj obj = db.getPaymentObjById(id);
					Ws_MobileAccount acct = null;
					// If the account JSON fails to parse, the stack trace is printed and acct
					// stays null, so the callback is skipped.
					try {
						acct = GsonUtils.fromJson(data.getStringExtra(FOPActivity2.WS_MOBILE_ACCT_JSON), Ws_MobileAccount.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The account callback runs only when the local payment row and the parsed
					// account are both present.
					if (paymentOptionsCallback != null && obj != null && acct != null) {
						paymentOptionsCallback.onAccountSelected(acct, obj);
					}
				}
			}
			break;
		case HANDLE_NO_PROFILE_ON_DEVICE_CODE:
			// Reached after the profile screen started by handleNoProfileOnDevice returns OK. The
			// summary fragment, found by its tag, is then told to save its current data.
			if (resultCode == RESULT_OK) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG);
				if (fragment != null) {
					((ReservationSummaryFragment2) fragment).saveCurrentData();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only when the summary is visible. It removes the summary, clears the flag and opens
	 * JobMapActivity with the reservation's job id under "JOB_ID".
	 */
	@Override
	public void showJobMap(Reservation reservation) {
		if (AppFragmentFactory.getReservationSummaryFragment2().isVisible()) {
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
					.remove(AppFragmentFactory.getReservationSummaryFragment2()).commit();
			isSummaryOpen = false;
			Bundle args = new Bundle();
			args.putInt("JOB_ID", reservation.getJobId());
			ActivityUtils.startActivity(this, JobMapActivity.class, args);
		}
	}

	@Override
	public void showSelectAddress(Location location, boolean enterAirline, boolean showAirportTab, IReservationActivity.SelectAddressCallback callback) {
		// The callback must be stored before launching, because onActivityResult reads it when the
		// search returns.
		selectAddressCallback = callback;
		startAddressSearchActivity(location, enterAirline, showAirportTab);
	}

	private void startAddressSearchActivity(Location location, boolean enterAirline, boolean showAirportTab) {
		Bundle args = new Bundle();
		// The location extra is optional. Both boolean extras are always sent.
		if (location != null) {
			args.putParcelable("location", location);
		}
		args.putBoolean("enterAirline", enterAirline);
		args.putBoolean("showAirportTab", showAirportTab);

		// ADDRESS_SEARCH_ACTIVITY is the request code, so the result is routed to the address
		// branch of onActivityResult.
		ActivityUtils.startActivity(ReservationActivity.this, AddressSearchActivity.class, args, true, ADDRESS_SEARCH_ACTIVITY);
	}

	@Override
	public void showPaymentOptions(PaymentOptionsCallback callback, boolean selectPaymentForAccount, boolean continueRequestingCarAfterFinish,
			String acctName) {
		paymentOptionsCallback = callback;

		Bundle args = new Bundle();
		// The mode picks either plain payment selection or selection for an account. The account
		// name is sent only in the account mode.
		args.putInt(FOPActivity2.MODE, selectPaymentForAccount ? FOPActivity2.MODE_SELECT_FOP_FOR_ACCOUNT : FOPActivity2.MODE_SELECT);

		if (selectPaymentForAccount) {
			args.putString(FOPActivity2.ACCT_NAME, acctName);
		}
		ActivityUtils.startActivity(this, FOPActivity2.class, args, true, PAYMENT_OPTIONS_ACTIVITY);
	}

	/**
	 * Shows the given reservation unchanged, without setting a default payment or clearing the
	 * time. It does nothing when the flag already says the summary is open. The transaction is
	 * posted and the flag is set inside the runnable.
	 */
	@Override
	public void openSummary(final Reservation reservation) {

		if (!isSummaryOpen) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Opens Reservation Summary Fragment
					final Fragment fragment = AppFragmentFactory.getReservationSummaryFragment2(ReservationButtonType.NOW, true);
					if (fragment instanceof ReservationSummaryFragment2) {
						((ReservationSummaryFragment2) fragment).setReservation(reservation);
					}
					getSupportFragmentManager()
							.beginTransaction()
							.setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
							.add(R.id.reservation_fragment, // the main fragment
															// container, always
															// over
															// ReservationMapFragment
									fragment, ReservationSummaryFragment2.TAG).addToBackStack(null).commit();
					isSummaryOpen = true;
				}
			});
		}
	}

	@Override
	public void openMiscCharge(Reservation reservation) {
		
		
	}

	@Override
	public void onCustNameClicked() {
		// Starts the profile activity, then closes the drawer 300 ms later from the handler.
		ActivityUtils.startActivity(ReservationActivity.this, ProfileActivityUtils.getProfileActivityClass());
		// To close Navigation Drawer.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				navigationDrawerFragment.closeDrawer();
			}
		}, 300);
	}

	@Override
	public void onMiscChargesAccepted(List<Ws_MiscCharge> miscChargeList) {
		
		// Finds the summary fragment by the same tag used when it was added and marks its misc
		// charges as selected.
		FragmentManager fm = getSupportFragmentManager();
		final ReservationSummaryFragment2 frag = 
				(ReservationSummaryFragment2)fm.findFragmentByTag(ReservationSummaryFragment2.TAG);
		
		frag.setMiscChargesSelected();
	}

	@Override
	public int getMainFragmentId() {
		// Both the map fragment and the summary fragment are added to this container.
		return R.id.reservation_fragment;
	}

	@Override
	public void showBackButton(boolean show){
		navigationDrawerFragment.showBackButton(show);
	}

	private void setMenuItemIcon(){
		// Loads "call_dispatcher_icon.png" at 150 dp square, converted to pixels and truncated to
		// int, using ScaleMode.EXACTLY.
		Bitmap b = IconUtils.loadIcon(getApplicationContext(), "call_dispatcher_icon.png", (int)DisplayUtils.dp2pixel(this, 150), (int)DisplayUtils.dp2pixel(this, 150), ScaleMode.EXACTLY);

		// When the icon is shown, the loaded bitmap is used, or the recolored built-in phone icon
		// if loading returned null. Otherwise a blank rectangle hides it.
		if (AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen()){
			//set button icon
			if (b != null)
				optionsMenu.getItem(0).setIcon(new BitmapDrawable(b));
			else{
				optionsMenu.getItem(0).setIcon(IconUtils.recolorIcon(getApplicationContext(), R.drawable.phonenumber_icon));
			}
		}
		else{
			//hide button icon
			optionsMenu.getItem(0).setIcon(R.drawable.white_rectangle);
		}
	}
	
	/**
	 * These getters return the views found or inflated in onCreate. They return null if called
	 * before onCreate has run.
	 */
	@Override
	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	@Override
	protected RelativeLayout getProgressLayout() {
		return progressLayout;
	}

	@Override
	protected TrTextView getProgressLayoutTV() {
		return progressLayoutTV;
	}

	@Override
	protected TrTextView getProgressCountdownTV() {
		return progressCountdownTV;
	}

	@Override
	protected TrTextView getFadingTV() {
		return fadingTV;
	}

	/**
	 * These IReservationActivity callbacks have empty bodies here, so calls to them from fragments
	 * have no effect in this activity.
	 */
	@Override
	public void orderRidePressed(Reservation reservation) {
		
	}

	@Override
	public void rideRequested(Reservation reservation) {
		
	}

	@Override
	public void resetReservation() {
		
	}

	@Override
	public Reservation getReservation() {
		// The reservation is read from AppState on every call. setReservation below stores
		// nothing.
		return AppState.getCurrentReservation(ReservationActivity.this);
	}

	@Override
	public void setReservation(Reservation reservation) {
		
	}
	
	@Override
	public void enableDrawer(boolean enable) {
		// do nothing
	}
	
	@Override
	public void blockChildViews(boolean block, boolean withAnimation) {
		// do nothing
	}

	@Override
	public void enableToolBarCallButton(boolean enable) {
		// do nothing
	}
	
	@Override
	public void showMessage(String title, String msg) {
		// A null or whitespace-only message shows nothing. A null or empty title falls back to
		// "Error", while a title of only spaces is shown as it is.
		if (msg != null && !msg.trim().isEmpty()) {
			if (title != null && !title.isEmpty())
				new MessageDlg(this).show(title, msg);
			else
				new MessageDlg(this).show("Error", msg);
		}
	}
	
	@Override
	public void addReservationToMonitor(final Reservation reservation) {
		
	}
	
	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}
	@Override
	protected RelativeLayout getFadingProgressLayout() {
		return fadingProgressLayout;
	}
	
	@Override
	public Menu getMenu() {
		// Returns null until onCreateOptionsMenu has run.
		return optionsMenu;
	}
	
	@Override
	public void openJobList() {
		
	}
	
	/**
	 * Asks the user to log in or create a profile. OK starts the profile screen for a result with
	 * CHECK_PROFILE_CALLER set, and dismissing does nothing.
	 */
	public void handleNoProfileOnDevice() {
		MessageDlg dlg = new MessageDlg(this);
		dlg.show("Warning", Html.fromHtml("You are not registered user for this application. "
				+ "Would you like to loging or create new profile?"), 
				"Login or create profile", new MessageDlg.Callback() {
			
			@Override
			public void onOk() {
				Bundle args = new Bundle();
				args.putBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER, true);
				
				// The request code sends the result to the branch of onActivityResult that tells
				// the summary fragment to save its data.
				ActivityUtils.startActivity(ReservationActivity.this, ProfileActivityUtils.getProfileActivityClass(), args, true, HANDLE_NO_PROFILE_ON_DEVICE_CODE);
			}
			
			@Override
			public void onDismiss() {
			}
		});
	}
}
